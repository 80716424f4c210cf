/*
 * Checks with Robolectric how NotifyHelper posts, updates and removes the update notice, read back
 * from the shadowed NotificationManager. The helper reads the shared UpdaterGlobals settings when
 * it is created, so each test sets the config first and the After method restores defaults,
 * keeping config and error listener from leaking into later tests. Progress and completion need
 * showStart first; a helper that skipped it posts nothing.
 */
package com.solnevik.updater.notify

import android.app.Notification
import android.app.Notification.*
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.ShapeDrawable
import com.solnevik.updater.core.UpdaterConfig
import com.solnevik.updater.core.UpdaterGlobals
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NotifyHelperTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Builds a square drawable whose intrinsic size and paint alpha the icon and bitmap tests
     * choose.
     */
    private fun icon(size: Int, alpha: Int = 255) =
        ShapeDrawable().apply { intrinsicWidth = size; intrinsicHeight = size; paint.alpha = alpha }

    /**
     * The config is set before the helper is built, because the helper reads it then.
     */
    private fun started(config: UpdaterConfig = UpdaterConfig()): NotifyHelper {
        UpdaterGlobals.config = config
        // Without a registered app icon, showStart reports an error and posts nothing, as the
        // missing-icon test shows.
        shadowOf(context.packageManager).setApplicationIcon(context.packageName, icon(48))
        return NotifyHelper(context).apply { showStart() }
    }

    /**
     * 1001 is UpdaterConfig's default notificationId, which every test here keeps.
     */
    private fun posted(): Notification = shadowOf(manager).getNotification(1001)

    private fun count() = shadowOf(manager).size()

    @After
    fun reset() {
        UpdaterGlobals.config = UpdaterConfig()
        UpdaterGlobals.errorListener = null
    }

    @Test
    fun showStartPostsAnOngoingNoticeWithTheAppIcon() {
        started()
        val channel = manager.getNotificationChannel("app_update")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        assertTrue(!channel.shouldShowLights() && !channel.shouldVibrate())
        assertEquals("The download has started", posted().extras.getString(EXTRA_TEXT))
        assertTrue(posted().flags and FLAG_ONGOING_EVENT != 0)
        // The 48 matches the app icon registered in started, so no large icon was configured.
        assertEquals(48, posted().getLargeIcon().bitmap.width)
    }

    @Test
    fun aConfiguredLargeIconWinsOverTheAppIcon() {
        started(UpdaterConfig(largeIcon = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888)))
        // A height of 20 can only come from the configured 10 by 20 bitmap, not the 48-pixel app
        // icon.
        assertEquals(20, posted().getLargeIcon().bitmap.height)
    }

    @Test
    fun showProgressUpdatesTheNoticeOnlyAfterShowStart() {
        NotifyHelper(context).showProgress(2048, 512)
        assertEquals(0, count())
        val helper = started(UpdaterConfig(progressTitle = "Progress"))
        helper.showProgress(2048, 512)
        assertEquals("Progress", posted().extras.getString(EXTRA_TITLE))
        // 512 out of 2048 is one quarter, shown as 25%.
        assertEquals("25%", posted().extras.getString(EXTRA_TEXT))
        helper.showProgress(0, 0)
        // After the zero-sized call the text stays 25% while the progress maximum becomes 0.
        assertEquals("25%", posted().extras.getString(EXTRA_TEXT))
        assertEquals(0, posted().extras.getInt(EXTRA_PROGRESS_MAX))
    }

    @Test
    fun showCompletePostsADismissableNoticeWhoseTapInstallsTheApk() {
        val apk = File(context.cacheDir, "update.apk").apply { writeText("apk") }
        val helper = started()
        NotifyHelper(context).showComplete(apk)
        assertEquals(0, count())
        helper.showComplete(apk)
        // Flags equal auto-cancel alone, so the ongoing flag from showStart is gone.
        assertEquals(FLAG_AUTO_CANCEL, posted().flags)
        assertEquals("Download complete", posted().extras.getString(EXTRA_TITLE))
        assertTrue(shadowOf(posted().contentIntent).isImmutable)
        val intent = shadowOf(posted().contentIntent).savedIntent
        // A content scheme means the FileProvider branch of ApkIntents built the URI.
        assertEquals("android.intent.action.VIEW application/vnd.android.package-archive content",
            "${intent.action} ${intent.type} ${intent.data!!.scheme}")
        // Reading the bytes back proves the URI resolves to the written file.
        assertEquals("apk", context.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
    }

    @Test
    fun cancelRemovesTheNotice() {
        started().cancel()
        assertEquals(0, count())
    }

    @Test
    fun aMissingIconReachesTheErrorListenerAndNothingIsPosted() {
        var error: Throwable? = null
        UpdaterGlobals.errorListener = { error = it }
        // No application icon is registered here, unlike in started.
        NotifyHelper(context).showStart()
        assertTrue(error is PackageManager.NameNotFoundException)
        assertEquals(0, count())
    }

    @Test
    fun drawableToBitmapKeepsAlphaOnlyWhenTheDrawableNeedsIt() {
        // A fully opaque drawable gives RGB_565; alpha 128 needs ARGB_8888.
        assertEquals(Bitmap.Config.RGB_565, NotifyHelper.drawableToBitmap(icon(8))!!.config)
        assertEquals(Bitmap.Config.ARGB_8888, NotifyHelper.drawableToBitmap(icon(8, 128))!!.config)
    }
}
