package com.solnevik.updater.core

import android.graphics.Bitmap

/** What the update notifications show; each default can be replaced. */
class UpdaterConfig(
    val notificationId: Int = 1001,
    val channelId: String = "app_update",
    val channelName: String = "App update",
    val smallIcon: Int = android.R.drawable.stat_sys_download,
    val largeIcon: Bitmap? = null,
    val startTitle: String = "Downloading update",
    val startText: String = "The download has started",
    val progressTitle: String = "Downloading update",
    val completeTitle: String = "Download complete",
    val completeText: String = "Tap to install"
)
