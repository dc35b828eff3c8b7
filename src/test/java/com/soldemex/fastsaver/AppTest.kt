/*
 * Drives Servant under Robolectric against a MockWebServer. Each test queues a post page and then
 * the media response, puts text on the clipboard, and checks toasts, notifications, server
 * requests and the files in the fastsaver folder. The server answers requests in the order they
 * were queued, so the responses must be queued before copy. The helpers poll because Servant's
 * work finishes on other threads.
 */
package com.soldemex.fastsaver

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Looper

import com.soldemex.fastsaver.Clergy.Servant

import java.io.File

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val server = MockWebServer()

    private val app: Context = RuntimeEnvironment.getApplication()
    private val saved = File(Environment.getExternalStorageDirectory(), "fastsaver")

    /**
     * The page names the medium and carries both an og:image and an og:video address on the mock
     * server, so a test can see which one Servant fetched.
     */
    private fun post(medium: String) = server.enqueue(MockResponse().setBody(
        "<meta name=medium content=$medium><meta property=og:image content=${server.url("/cat.jpg?x")}>" +
            "<meta property=og:video content=${server.url("/dog.mp4")}>"))

    // Starts Servant and copies the text, as a user copies a post's link.
    private fun copy(text: String = server.url("/p/cat/").toString() + "?https://www.instagram.com/p/cat/") {
        // Each call creates a new Servant, so it is running before the clip changes.
        Robolectric.buildService(Servant::class.java).create()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The default text points at the mock server but also contains the real site's post link.
        // otherTextIsIgnored shows that a bare /p/ link without it draws no request.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", text))
    }

    /**
     * Skips the foreground notification by its title, so this is the download's own notification,
     * or null when there is none.
     */
    private fun download(): Notification? =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
            .firstOrNull { shadowOf(it).contentTitle != app.getString(R.string.note_title) }

    /**
     * Tries up to 200 times, 50 ms apart, which is about 10 s. With idle false the main looper is
     * not run, so a test can read the progress notification before the finishing callback replaces
     * it.
     */
    private fun <T> waitFor(idle: Boolean, found: () -> T?): T {
        repeat(200) {
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            // Because repeat is inline, this return leaves waitFor itself as soon as found gives a
            // non-null value.
            found()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    // The notification that the scan's callback turns into the finished one.
    private fun finished() = waitFor(true) {
        download()?.takeIf { shadowOf(it).contentTitle == app.getString(R.string.download_pari) }
    }

    /**
     * Gives the class that tapping the notification opens; !! fails the test if the intent has no
     * component.
     */
    private fun opens(note: Notification) = shadowOf(note.contentIntent).savedIntent.component!!.className

    @Test
    fun launchingStartsServantInTheForeground() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = shadowOf(activity).nextStartedService
        assertEquals(Servant::class.java.name, started.component!!.className)
        // Built from the intent that MainActivity started; onCreate alone must already have put
        // Servant in the foreground.
        val servant = Robolectric.buildService(Servant::class.java, started).create().get()
        val note = shadowOf(servant).lastForegroundNotification
        assertEquals(app.getString(R.string.note_title), shadowOf(note).contentTitle)
        assertEquals(MainActivity::class.java.name, opens(note))
    }

    @Test
    fun photoPostIsSaved() {
        post("image")
        // The second queued response is the media file, because the page is requested first.
        server.enqueue(MockResponse().setBody("photo bytes"))
        copy()
        assertEquals("Downloading", ShadowToast.getTextOfLatestToast())
        val progress = waitFor(false) { download() }
        assertEquals(app.getString(R.string.save_photo), shadowOf(progress).contentText)
        assertEquals(100, shadowOf(progress).max)
        val done = finished()
        assertEquals(app.getString(R.string.download_redirect), shadowOf(done).contentText)
        assertEquals(Bucket::class.java.name, opens(done))
        val file = saved.listFiles()!!.single()
        // Only the extension comes from the medium; the rest of the name is 14 digits.
        assertTrue(file.name, file.name.matches(Regex("\\d{14}\\.jpg")))
        assertEquals("photo bytes", file.readText())
    }

    @Test
    fun videoPostTakesOgVideo() {
        post("video")
        server.enqueue(MockResponse().setBody("video bytes"))
        copy()
        assertEquals(app.getString(R.string.save_video), shadowOf(waitFor(false) { download() }).contentText)
        finished()
        // The first request is the page, and the second must be the og:video address rather than
        // og:image.
        server.takeRequest()
        assertEquals("/dog.mp4", server.takeRequest().path)
        assertTrue(saved.listFiles()!!.single().name.endsWith(".mp4"))
    }

    @Test
    fun otherTextIsIgnored() {
        copy("https://example.com/p/cat/")
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newRawUri("", Uri.EMPTY))
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(0, server.requestCount)
        assertNull(download())
        // Servant must not even create the folder for ignored text.
        assertFalse(saved.exists())
    }

    @Test
    fun missingPostSavesNothing() {
        server.enqueue(MockResponse().setResponseCode(404))
        copy()
        // Blocks until Servant has asked for the page that returns 404.
        server.takeRequest()
        // The page's thread ends once the failed fetch returns.
        Thread.getAllStackTraces().keys.filter { thread ->
            thread.stackTrace.any { it.className.startsWith(Servant::class.java.name) }
        }.forEach { it.join(10000) }
        // Runs anything those threads posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(download())
        assertFalse(saved.exists())
    }

    @Test
    fun missingMediaDropsItsNotification() {
        post("image")
        server.enqueue(MockResponse().setResponseCode(404))
        copy()
        waitFor(false) { download() }
        // waitFor stops only on a non-null value, so true is returned only once the notification
        // has been cancelled.
        waitFor(true) { true.takeIf { download() == null } }
        // The folder exists but stays empty, so the failed fetch leaves no partial file; list()!!
        // would throw if the folder were missing.
        assertEquals(0, saved.list()!!.size)
    }

    @Test
    fun bucketListsSavedFiles() {
        saved.mkdirs()
        File(saved, "20260101120000.jpg").writeText("a")
        File(saved, "20260101120500.mp4").writeText("b")
        val list = Robolectric.buildActivity(Bucket::class.java).setup().get().listAdapter
        // The adapter must hold the names in ascending order.
        assertEquals(listOf("20260101120000.jpg", "20260101120500.mp4"), (0 until list.count).map { list.getItem(it) })
    }
}
