/*
 * Shows and updates one system notification for an app update download: a start notice, a
 * percentage progress bar, and a completion notice that opens an installer for the downloaded APK.
 * showStart creates the channel on Android O and later and builds the shared
 * NotificationCompat.Builder. showProgress and showComplete reuse that builder and return without
 * posting if showStart has not built it. All calls post under config.notificationId, so each
 * replaces the previous notice, and failures are printed and passed to
 * UpdaterGlobals.errorListener instead of thrown.
 */
package com.solnevik.updater.notify

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.app.NotificationCompat
import com.solnevik.updater.core.UpdaterGlobals
import java.io.File

open class NotifyHelper(
    private val context: Context
) {

    private val nManager: NotificationManager
    private val config = UpdaterGlobals.config
    /**
     * Set only by showStart; while null, progress and completion updates are skipped.
     */
    private var nBuilder: NotificationCompat.Builder? = null

    init {
        nManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    @SuppressLint("NewApi")
    fun cancel(){
        try {
            nManager.cancel(config.notificationId)
        }catch (e:Throwable){
            e.printStackTrace()
            UpdaterGlobals.errorListener?.invoke(e)
        }
    }

    @SuppressLint("NewApi")
    fun showStart() {
        try {
            // Notification channels exist only from API 26, so older devices post through the
            // builder alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel =
                    NotificationChannel(config.channelId, config.channelName, NotificationManager.IMPORTANCE_HIGH)
                channel.enableLights(false)
                channel.enableVibration(false)
                nManager.createNotificationChannel(channel)
            }

            // With no configured large icon, the app's own launcher icon is rendered to a bitmap
            // and used instead.
            var largeBit = config.largeIcon
            if (largeBit == null) {
                largeBit = drawableToBitmap(getAppIcon(context))
            }

            nBuilder = NotificationCompat.Builder(context, config.channelId)
                .setContentTitle(config.startTitle)
                .setContentText(config.startText)
                .setSmallIcon(config.smallIcon)
                .setOngoing(true)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())

            if (largeBit != null) {
                nBuilder!!.setLargeIcon(largeBit)
            }
            nManager.notify(config.notificationId, nBuilder!!.build())
        } catch (e: Throwable) {
            e.printStackTrace()
            UpdaterGlobals.errorListener?.invoke(e)
        }
    }


    @SuppressLint("DefaultLocale")
    fun showProgress(max: Long, progress: Long) {
        try {
            if (nBuilder == null) return
            // Guards the division against zero; progress 512 of max 2048 gives the text "25%", and
            // integer division drops any fraction.
            if (max > 0) {
                nBuilder!!.setContentText("${(100 * progress / max)}%")
            }
            // setProgress takes Int, so both Long values are narrowed with toInt().
            nBuilder!!.setContentTitle(config.progressTitle)
                .setProgress(max.toInt(), progress.toInt(), false)
                .setWhen(System.currentTimeMillis())
            nManager.notify(config.notificationId, nBuilder!!.build())
        } catch (e: Throwable) {
            e.printStackTrace()
            UpdaterGlobals.errorListener?.invoke(e)
        }
    }

    fun showComplete(apkFile: File) {
        try {
            // Removes the progress notice first; if the builder was never built, nothing is posted
            // in its place.
            nManager.cancel(config.notificationId)
            if (nBuilder == null) {
                return
            }
            val installIntent = ApkIntents.Install.create(context, apkFile)
            val pendingIntent =
                PendingIntent.getActivity(
                    context,
                    0,
                    installIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            nBuilder!!.setContentIntent(pendingIntent)
                .setContentTitle(config.completeTitle)
                .setContentText(config.completeText)
                .setProgress(0, 0, false)
                .setDefaults(Notification.DEFAULT_ALL)
            val notification = nBuilder!!.build()
            // Replaces all flags with auto-cancel alone, so the ongoing flag set in showStart no
            // longer applies and a tap dismisses the notice.
            notification.flags = Notification.FLAG_AUTO_CANCEL
            nManager.notify(config.notificationId, notification)
        } catch (e: Throwable) {
            e.printStackTrace()
            UpdaterGlobals.errorListener?.invoke(e)

        }

    }

    companion object {

        fun drawableToBitmap(drawable: Drawable): Bitmap? {
            // Opaque drawables use 16-bit RGB_565; any transparency needs the alpha channel of
            // ARGB_8888.
            val config =
                if (drawable.opacity != PixelFormat.OPAQUE) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
            val bitmap = Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                config
            )
            val canvas = Canvas(bitmap)
            // A drawable paints only inside its bounds, so they are set to cover the whole bitmap.
            drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
            drawable.draw(canvas)
            return bitmap
        }


        fun getAppIcon(context: Context): Drawable {
            return context.packageManager.getApplicationIcon(context.packageName)
        }

    }
}
