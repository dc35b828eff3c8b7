/*
 * Runs the real MainActivity and Servant on a link chosen at run time. It is a manual check rather
 * than assertions: it passes unless something throws, even when nothing was saved.
 */
package com.soldemex.fastsaver

import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Environment
import android.os.Looper

import com.soldemex.fastsaver.Clergy.Servant

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Starts the app as a phone would, copies the link given with -Dlink, waits up to 10 s for the
// download to finish, then prints what was saved and the notifications. Run with -Dtest=Launch.
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app: Context = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Builds Servant from the intent MainActivity started, so it gets that same intent.
        Robolectric.buildService(Servant::class.java, shadowOf(activity).nextStartedService).create()
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("link", System.getProperty("link")))
        val notes = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val end = System.currentTimeMillis() + 10000
        // Stops once the finished title shows up or when the deadline passes. A timeout still goes
        // on to print what exists.
        while (System.currentTimeMillis() < end &&
            notes.allNotifications.none { shadowOf(it).contentTitle == app.getString(R.string.download_pari) }) {
            // Idling each round lets main-thread callbacks run, including the one that posts the
            // finished notification.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        // listFiles gives null when the folder was never created.
        val saved = File(Environment.getExternalStorageDirectory(), "fastsaver").listFiles() ?: arrayOf()
        if (saved.isEmpty()) println("saved: nothing")
        for (file in saved) println("saved: ${file.path} (${file.length()} bytes)")
        for (note in notes.allNotifications) println("notification: ${shadowOf(note).contentTitle} / ${shadowOf(note).contentText}")
    }
}
