/*
 * Watches the clipboard and, when a copied link contains the post-page pattern checked below,
 * downloads that post's media into a folder on external storage. The clipboard listener fetches
 * the page on a plain thread, picks a video or image address from the page's meta tags and hands
 * it to save(). save() streams the file through an RxJava Observable on the IO scheduler and
 * reports percentages to a main-thread subscriber, which updates a progress notification. On
 * completion, scanMedia() registers the file with the media scanner and rewrites that notification
 * so that tapping it opens Bucket. save() sets mNotifyManager, and scanMedia() relies on that
 * value.
 */
package com.soldemex.fastsaver.Clergy

import android.app.DownloadManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.widget.Toast

import com.soldemex.fastsaver.Bucket
import com.soldemex.fastsaver.MainActivity
import com.soldemex.fastsaver.R

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

import rx.Observable
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class Servant : Service() {
    var fileName: String? = null

    internal var mStartMode: Int = 0
    internal var extensions: String? = null
    internal var mBinder: IBinder? = null
    internal var diceRoll: Int = 0
    private var mCM: ClipboardManager? = null
    var newClip: String? = null
    /**
     * Starts in the foreground before registering the listener, so the service keeps its
     * notification while it waits for clipboard changes.
     */
    override fun onCreate() {
        super.onCreate()
        runAsForeground()
        mCM = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager? //Clipboard
        mCM!!.addPrimaryClipChangedListener {
            val clipData = mCM!!.primaryClip
            val item = clipData?.getItemAt(0)
            // With an empty clipboard, the safe calls give a null text, and toString() turns it
            // into the string "null", so the contains check fails instead of throwing.
            newClip = item?.text.toString()
            if (newClip!!.contains("https://www.instagram.com/p/")) {
                Toast.makeText(applicationContext, "Downloading", Toast.LENGTH_LONG).show()
                // Fetch the post page and pick the media link from its meta tags
                val link = newClip
                // The page fetch is blocking network work, so it runs on its own thread rather
                // than in the listener.
                Thread(Runnable {
                    var doc: Document? = null
                    try {
                        doc = Jsoup.connect(link).get()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    // A failed fetch has already been logged above, so the thread just ends and
                    // nothing is downloaded.
                    if (doc == null) return@Runnable

                    val mediumTag = doc.select("meta[name=medium]").first()
                    val titleTag = doc.select("meta[property=og:title]").first()
                    val mediaTag: Element?
                    if (mediumTag?.attr("content")?.contains("video") == true) {
                        mediaTag = doc.select("meta[property=og:video]").first()
                    } else {
                        mediaTag = doc.select("meta[property=og:image]").first()
                    }
                    // If the chosen meta tag is absent, the thread ends without calling save().
                    val mediaUrl = mediaTag?.attr("content") ?: return@Runnable
                    fileName = titleTag?.attr("content")
                    val sdf = SimpleDateFormat("yyyy.MM.dd.HH.mm.ss")
                    val currentDateAndTime = sdf.format(Date())
                    // Removing the dots turns the yyyy.MM.dd.HH.mm.ss pattern into a run of
                    // fourteen digits, which becomes the file's base name.
                    save(mediaUrl, currentDateAndTime.replace("/", "").replace(".", ""))
                }).start()
            }
        }
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        return mStartMode
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    internal var rand: Random = Random()
    private var mNotifyManager: NotificationManager? = null

    private fun runAsForeground() {
        val notificationIntent = Intent(applicationContext, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0)
        val notification = NotificationCompat.Builder(applicationContext, "hello")
            .setSmallIcon(R.drawable.ic_flash)
            .setBadgeIconType(R.drawable.product)
            .setContentTitle(getString(R.string.note_title))
            .setContentText(getString(R.string.note_message))
            .setContentIntent(pendingIntent).build()
        // Uses notification id 101 for the foreground notification, separate from the per-download
        // ids created in save().
        startForeground(101, notification)
    }

    private var downloadManager: DownloadManager? = null

    fun save(url: String, filename: String) {
        val r = Random()
        val Low = 101
        // nextInt(99900) returns 0 to 99899, so the id falls between 101 and 100000, which lets
        // concurrent downloads keep separate notifications.
        val notificationId = r.nextInt(99900) + Low
        val choice: String
        // Any "mp4" in the URL, including in its query, selects the video label.
        if (url.contains("mp4"))
            choice = getString(R.string.save_video)
        else
            choice = getString(R.string.save_photo)
        mNotifyManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(applicationContext, "Hello")
        builder!!.setContentTitle(getString(R.string.app_name)).setContentText(choice)
            .setSmallIcon(R.drawable.ic_flash)
        builder!!.setProgress(100, 0, false)
        mNotifyManager!!.notify(notificationId, builder!!.build())
        val folder = File(Environment.getExternalStorageDirectory().absolutePath, "fastsaver")
        if (!folder.exists()) folder.mkdirs()
        // The extension is the text after the last dot before the query; "…/a.mp4?x=1" gives "mp4".
        val ext = url.substringBefore("?").substringAfterLast(".")
        val target = File(folder, "$filename.$ext")
        // Keeps the file directly inside the fastsaver folder: an extension such as "b/../../x"
        // taken from the URL path would resolve outside it, so the notification is dropped and
        // nothing is fetched.
        if (!target.canonicalPath.startsWith(folder.canonicalPath + File.separator)) {
            mNotifyManager!!.cancel(notificationId)
            return
        }
        // The emitter runs on the IO scheduler, so the blocking OkHttp call and the file writes
        // stay off the main thread.
        val downloadObservable = Observable.create(Observable.OnSubscribe { subscriber ->
            val client = OkHttpClient().newBuilder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(url)
                .build()
            var input: InputStream? = null
            var output: OutputStream? = null
            try {
                val response = client.newCall(request).execute()
                if (response.isSuccessful) {
                    input = response.body().byteStream()
                    val contentLength = response.body().contentLength()
                    output = FileOutputStream(target)
                    val data = ByteArray(1024)
                    var total: Long = 0
                    var count: Int
                    // Emits 0 before the first read so the bar starts at zero once the response is
                    // known to be good.
                    subscriber.onNext(0)
                    count = input!!.read(data)
                    while (count != -1) {
                        total += count.toLong()
                        // Percent of bytes written so far; for example, 512 of 2048 bytes gives
                        // 25.
                        val progress = (total * 100 / contentLength).toInt()
                        subscriber.onNext(progress)
                        output!!.write(data, 0, count)
                        count = input!!.read(data)
                    }
                    output!!.flush()
                    output!!.close()
                    input!!.close()
                } else {
                    // The body is closed before throwing to release the connection, and the thrown
                    // IOException reaches the subscriber's onError through the catch below.
                    response.body().close()
                    throw IOException(response.message())
                }
            } catch (e: IOException) {
                subscriber.onError(e)
            } finally {
                if (input != null) {
                    try {
                        input!!.close()
                    } catch (e: IOException) {
                    }

                }
                if (output != null) {
                    try {
                        output!!.close()
                    } catch (e: IOException) {
                    }

                }
            }
            subscriber.onCompleted()
        })

        // Its callbacks run on the main thread because of observeOn, so notification updates
        // happen there.
        val mySubscriber = object : Subscriber<Int>() {
            override fun onCompleted() {
                // Completion hands the same builder and id to scanMedia(), so the progress
                // notification is reused rather than replaced.
                scanMedia(target, notificationId, builder)
            }

            override fun onError(e: Throwable) {
                // A failed download removes its notification entirely.
                mNotifyManager!!.cancel(notificationId)
            }

            override fun onNext(percentProgress: Int?) {
                builder!!.setProgress(100, percentProgress!!, false)
                mNotifyManager!!.notify(notificationId, builder!!.build())
            }
        }

        // One progress value is emitted per 1 KB chunk, which can outpace main-thread updates, so
        // up to 10000 values are buffered.
        downloadObservable!!.subscribeOn(Schedulers.io())
            .onBackpressureBuffer(10000)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(mySubscriber)

    }

    fun scanMedia(file: File, notificationId: Int, builder: NotificationCompat.Builder?) {
        val path = file.absolutePath
        // The callback runs once the scan finishes, so the notification changes only after the
        // file is registered with the media store.
        MediaScannerConnection.scanFile(applicationContext, arrayOf(path), null) { _, _ ->
            builder!!.mContentTitle = getString(R.string.download_pari)
            val bucketIntent = Intent(applicationContext, Bucket::class.java)
            // A fixed request code with FLAG_UPDATE_CURRENT makes every finished download share
            // one PendingIntent to Bucket.
            val pendingIntent = PendingIntent.getActivity(
                applicationContext,
                1,
                bucketIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder!!.setContentIntent(pendingIntent)
            builder!!.setContentText(getString(R.string.download_redirect))
            builder!!.setSmallIcon(R.drawable.ic_check)
            // A maximum of 0 removes the progress bar from the finished notification.
            builder!!.setProgress(0, 0, false)
            mNotifyManager!!.notify(notificationId, builder!!.build())
        }

    }
}
