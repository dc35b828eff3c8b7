/*
 * Shows the file names in external storage's fastsaver folder as a plain list, sorted by name.
 */
package com.soldemex.fastsaver

import android.app.ListActivity
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter

import java.io.File

// Lists the files that Servant saved into the fastsaver folder.
class Bucket : ListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val folder = File(Environment.getExternalStorageDirectory().absolutePath, "fastsaver")
        // list() gives null when the folder is missing or unreadable, and then the list is empty.
        val saved = folder.list()?.sorted() ?: listOf()
        listAdapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, saved)
    }
}
