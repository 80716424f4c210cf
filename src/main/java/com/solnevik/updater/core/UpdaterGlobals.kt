package com.solnevik.updater.core

/** Settings shared by the updater's parts; each part reads them when it is created. */
object UpdaterGlobals {
    /**
     * Tests assign this before building a NotifyHelper and restore the default afterwards.
     */
    var config = UpdaterConfig()
    var errorListener: ((Throwable) -> Unit)? = null
}
