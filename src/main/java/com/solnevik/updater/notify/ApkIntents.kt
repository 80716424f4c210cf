package com.solnevik.updater.notify

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File

object ApkIntents {

    object Install {

        fun create(context: Context, apkFile: File): Intent {
            // NEW_TASK is required when the context is not an Activity.
            val intent = Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // From Android N on a file:// URI may not leave the app: the manifest's FileProvider shares it.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Without this read grant the installer cannot open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The authority is packageName plus ".fileprovider" and must equal the provider's
                // declared authority.
                FileProvider.getUriForFile(context, context.packageName + ".fileprovider", apkFile)
            } else {
                Uri.fromFile(apkFile)
            }
            return intent.setDataAndType(uri, "application/vnd.android.package-archive")
        }
    }
}
