package com.soldemex.fastsaver

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityCompat

import com.soldemex.fastsaver.Clergy.Servant

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Servant saves into external storage, which needs the user's grant from Android 6 on.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
        // requestPermissions returns before the user answers, so the service starts whether or not
        // writing was granted.
        startService(Intent(this, Servant::class.java))
    }
}
