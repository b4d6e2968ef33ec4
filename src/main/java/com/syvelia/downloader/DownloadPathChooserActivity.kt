/*
 * Lets the user walk the device's folders and save one as the download location. onCreate wires
 * the list and button, then observes the settings LiveData: the first emission picks the start
 * folder, and later ones only refresh the held Setting. showFolder rebuilds the folders list and
 * the adapter together, so a tapped position maps straight to a File. selectFolder writes the
 * folder into the held Setting, saves it in the background and closes.
 */
package com.syvelia.downloader

import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.syvelia.downloader.data.AppDatabase
import com.syvelia.downloader.data.Setting
import com.syvelia.downloader.data.SettingRepo

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Walks the folders; the chosen one becomes Setting.downloadLocation
class DownloadPathChooserActivity : AppCompatActivity() {

    private lateinit var settingRepo: SettingRepo
    /**
     * The latest settings row from the observer; selectFolder does nothing until it has arrived.
     */
    private var setting: Setting? = null
    /**
     * Null until the first settings emission, which is how the observer knows to choose a start
     * folder only once.
     */
    private var currentFolder: File? = null
    /**
     * Backs the list rows in the same order, so a row position indexes it directly; the parent,
     * when there is one, sits at index 0.
     */
    private val folders = ArrayList<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_path_chooser)
        settingRepo = SettingRepo.getInstance(AppDatabase.getInstance(this).settingDao())
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { finish() }
        // Tapping the first row opens the parent, since that row is the parent folder.
        findViewById<ListView>(R.id.listFolders).setOnItemClickListener { _, _, position, _ ->
            showFolder(folders[position])
        }
        findViewById<Button>(R.id.btnSelectFolder).setOnClickListener { selectFolder() }
        // Starts in the stored folder, or in the storage root when that is gone
        settingRepo.settings.observe(this, Observer {
            setting = it
            if (currentFolder == null) {
                val stored = it?.downloadLocation?.let { path -> File(path) }
                showFolder(if (stored?.isDirectory == true) stored else Environment.getExternalStorageDirectory())
            }
        })
    }

    // Lists the visible sub folders, after ".." for the parent
    private fun showFolder(folder: File) {
        currentFolder = folder
        val parent = folder.parentFile
        folders.clear()
        // The root has no parent, so no ".." row is listed there.
        parent?.let { folders.add(it) }
        // listFiles returns null for a folder it cannot read; then only the ".." row is shown.
        folder.listFiles()?.filter { it.isDirectory && !it.isHidden }?.sortedBy { it.name.lowercase() }
            ?.let { folders.addAll(it) }
        findViewById<TextView>(R.id.lblCurrentPath).text = folder.absolutePath
        findViewById<ListView>(R.id.listFolders).adapter = ArrayAdapter(this,
            android.R.layout.simple_list_item_1, folders.map { if (it == parent) ".." else it.name })
    }

    private fun selectFolder() {
        // Without settings or a current folder the tap is ignored and the screen stays open.
        val setting = setting ?: return
        val folder = currentFolder ?: return
        // Stored with a trailing separator, e.g. /storage/emulated/0/Download becomes
        // /storage/emulated/0/Download/.
        setting.downloadLocation = folder.absolutePath + File.separator
        // Not tied to this screen, so the write finishes after it closes
        GlobalScope.launch {
            settingRepo.update(setting)
        }
        finish()
    }
}
