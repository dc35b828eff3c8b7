/*
 * Replaces MediaScannerConnection.scanFile in Robolectric, reporting each path as scanned at once,
 * on the caller's thread, with a file Uri.
 */
package com.soldemex.fastsaver

import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// Stands for the device's media scanner: Robolectric's records paths but never calls back.
@Implements(MediaScannerConnection::class)
class ScannerShadow {
    companion object {
        /**
         * scanFile is static, so the replacement must compile to a static method.
         */
        @JvmStatic
        @Implementation
        fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?,
                     callback: MediaScannerConnection.OnScanCompletedListener?) {
            // The callback runs once per path, in order, and nothing runs when it is null.
            for (path in paths) callback?.onScanCompleted(path, Uri.fromFile(java.io.File(path)))
        }
    }
}
