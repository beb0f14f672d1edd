/*
 * Lets the user browse shared internal storage, tick files and folders, and move them to a
 * removable volume by copying each one and then deleting it. onResume gates everything on
 * all-files access: without it the settings screen opens, and with it refresh rebuilds the status
 * lines, path label and list. Clicks toggle membership in the shared selected set, and long clicks
 * descend into a folder; each is followed by another refresh. The move reads that set on a
 * background thread and hands its counts back to the UI thread, which clears the selection and
 * refreshes.
 */
package com.norvilix.quickmove

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

class MainActivity : Activity() {

    /**
     * Folder being listed. It starts at, and the up button returns to, the primary shared storage
     * root, which isAtRoot compares against by absolute path.
     */
    private var currentDir: File = Environment.getExternalStorageDirectory()
    /**
     * Ticked items are matched by File equality, which compares paths, so a ticked item stays
     * ticked after refresh builds new File objects.
     */
    private val selected = mutableSetOf<File>()
    /**
     * Snapshot of the rows as last shown. The click handlers index into it by position, so it is
     * replaced together with the adapter.
     */
    private var entries: List<File> = emptyList()

    private lateinit var statusBar: TextView
    private lateinit var pathLabel: TextView
    private lateinit var listView: ListView
    private lateinit var moveButton: Button
    private lateinit var upButton: Button

    // Common top-level internal folders. When we're at the root of internal storage,
    // these get pinned to the top of the list.
    private val commonFolderNames = listOf(
        "DCIM", "Download", "Documents", "Pictures", "Movies", "Music", "WhatsApp"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buildUi()
    }

    override fun onResume() {
        super.onResume()
        // This check runs on every resume, so coming back from the settings screen with access
        // granted lands in refresh. Without the grant, the settings screen opens again.
        if (!Environment.isExternalStorageManager()) {
            requestAllFilesAccess()
        } else {
            refresh()
        }
    }

    private fun requestAllFilesAccess() {
        val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
        // The package URI opens the settings screen on this app's own toggle.
        intent.data = Uri.parse("package:$packageName")
        startActivity(intent)
    }

    private fun buildUi() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

        statusBar = TextView(this).apply { setPadding(24, 24, 24, 8); textSize = 12f }
        root.addView(statusBar)

        pathLabel = TextView(this).apply { setPadding(24, 8, 24, 8); textSize = 13f }
        root.addView(pathLabel)

        upButton = Button(this).apply {
            text = "↑ Up to internal storage root"
            setOnClickListener { currentDir = Environment.getExternalStorageDirectory(); refresh() }
        }
        root.addView(upButton)

        listView = ListView(this).apply {
            // Zero height with weight 1 gives the list whatever height the status lines and
            // buttons leave.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }
        root.addView(listView)

        moveButton = Button(this).apply {
            text = "Move selected to USB"
            setOnClickListener { moveSelectedToUsb() }
        }
        root.addView(moveButton)

        setContentView(root)
    }

    /**
     * Uses decimal units: 1_500_000_000 bytes gives "1.5 GB", while 750_000_000 bytes is below 1
     * GB and gives "750 MB".
     */
    private fun humanSize(bytes: Long): String {
        val gb = bytes / 1_000_000_000.0
        return if (gb >= 1.0) "%.1f GB".format(gb) else "%.0f MB".format(bytes / 1_000_000.0)
    }

    private fun statFor(path: File): String {
        return try {
            // Used space is derived as total minus available. Any exception from StatFs, such as
            // one for an unmounted path, yields "unreadable".
            val stat = StatFs(path.absolutePath)
            val total = stat.totalBytes
            val free = stat.availableBytes
            "${humanSize(total - free)} used / ${humanSize(total)} total"
        } catch (e: Exception) {
            "unreadable"
        }
    }

    private fun refreshStatusBar() {
        val internal = Environment.getExternalStorageDirectory()
        val internalLine = "Internal: ${statFor(internal)}"
        val usb = findUsbRoot()
        // Always show a USB line, even if nothing is detected yet
        val usbLine = if (usb != null) {
            "USB (${usb.name}): ${statFor(usb)}"
        } else {
            "USB: not detected"
        }
        statusBar.text = "$internalLine\n$usbLine"
    }

    private fun isAtRoot(): Boolean =
        currentDir.absolutePath == Environment.getExternalStorageDirectory().absolutePath

    /**
     * Called after every click, navigation and finished move. It re-reads the disk and
     * re-registers the listeners each time.
     */
    private fun refresh() {
        refreshStatusBar()
        pathLabel.text = currentDir.absolutePath
        upButton.visibility = if (isAtRoot()) View.GONE else View.VISIBLE

        // Sort: folders before files, then alphabetical
        val raw = currentDir.listFiles()
            ?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
            ?: emptyList()

        // If we're at the root of internal storage, pin common folders to the top
        val ordered: List<File> = if (isAtRoot()) {
            // Because raw is already sorted, the pinned folders keep alphabetical order, not the
            // order of commonFolderNames. For example, Download, DCIM and Documents come out as
            // DCIM, Documents, Download. Name matching is case-sensitive.
            val pinned = raw.filter { it.isDirectory && commonFolderNames.contains(it.name) }
            val rest = raw.filterNot { it in pinned }
            pinned + rest
        } else {
            raw
        }

        entries = ordered
        val labels = ordered.map { f ->
            val mark = when {
                f in selected -> "[x] "
                f.isDirectory -> "[ ] "
                else -> "    "
            }
            // Counts direct children only. A folder that can't be listed shows 0 items, because
            // listFiles returns null.
            val itemCount = if (f.isDirectory) "  (${f.listFiles()?.size ?: 0} items)" else ""
            "$mark${f.name}$itemCount"
        }
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, labels)

        listView.setOnItemClickListener { _, _, pos, _ ->
            val f = entries[pos]
            // A ticked folder is later moved with its whole tree.
            if (f in selected) selected.remove(f) else selected.add(f)
            refresh()
        }
        listView.setOnItemLongClickListener { _, _, pos, _ ->
            val f = entries[pos]
            if (f.isDirectory) {
                currentDir = f
                refresh()
            }
            // Returning true consumes the long press, so the plain click toggle does not also
            // fire.
            true
        }

        moveButton.text = "Move ${selected.size} selected to USB"
    }

    private fun findUsbRoot(): File? {
        val sm = getSystemService(StorageManager::class.java) ?: return null
        for (v in sm.storageVolumes) {
            // Volumes are taken in the order StorageManager reports them, and the first
            // non-primary, mounted one with a writable directory wins. A read-only mount passes
            // the state check but is skipped once canWrite fails.
            if (!v.isPrimary && (v.state == Environment.MEDIA_MOUNTED || v.state == Environment.MEDIA_MOUNTED_READ_ONLY)) {
                val dir = v.directory
                if (dir != null && dir.canWrite()) return dir
            }
        }
        return null
    }

    private fun debugStorageListing(): String {
        // Lists every volume with the fields findUsbRoot checks, so the no-USB dialog shows why
        // each one was passed over.
        val sm = getSystemService(StorageManager::class.java)
            ?: return "StorageManager service unavailable"
        val volumes = sm.storageVolumes
        if (volumes.isEmpty()) return "getStorageVolumes() returned no volumes at all"
        return volumes.joinToString("\n\n") { v ->
            "name=${v.getDescription(this)}  " +
            "isPrimary=${v.isPrimary}  " +
            "isRemovable=${v.isRemovable}  " +
            "state=${v.state}  " +
            "directory=${v.directory?.absolutePath ?: "null"}  " +
            "canWrite=${v.directory?.canWrite()}"
        }
    }

    private fun moveSelectedToUsb() {
        if (selected.isEmpty()) {
            Toast.makeText(this, "No files/folders selected", Toast.LENGTH_SHORT).show()
            return
        }
        val usbRoot = findUsbRoot() ?: run {
            AlertDialog.Builder(this)
                .setTitle("No USB drive detected")
                .setMessage(debugStorageListing())
                .setPositiveButton("OK", null)
                .show()
            // Returns with nothing copied or deleted and the selection left as it was.
            return
        }
        var ok = 0
        var fail = 0
        // Snapshots the selection, so the worker never iterates the set that clicks on the UI
        // thread can still change.
        val items = selected.toList()
        // Copying can take minutes, so it runs off the UI thread; the button stays off until it
        // ends, so the same items are not moved twice at once.
        moveButton.isEnabled = false
        Thread {
            val names = mutableSetOf<String>()
            for (src in items) {
                try {
                    // Every item lands directly in the USB root under its own name. An item whose
                    // name an earlier item of this move took fails and stays, so none is overwritten.
                    if (!names.add(src.name)) throw IOException("${src.name} is already in this move")
                    val dest = File(usbRoot, src.name)
                    // The copy must finish without throwing before deleteRecursive runs, so a
                    // failed copy leaves the source in place.
                    copyRecursive(src, dest)
                    deleteRecursive(src)
                    ok++
                } catch (e: Exception) {
                    fail++
                }
            }
            // Views may only be touched on the main thread, so the clearing, re-enabling and
            // refresh are posted there.
            runOnUiThread {
                selected.clear()
                moveButton.isEnabled = true
                Toast.makeText(this, "Moved $ok item(s) to ${usbRoot.name}${if (fail > 0) ", $fail failed" else ""}", Toast.LENGTH_LONG).show()
                refresh()
            }
        }.start()
    }

    private fun copyRecursive(src: File, dest: File) {
        if (src.isDirectory) {
            // mkdirs also creates missing parents, and each child is then copied under its own
            // name, recursing depth-first into subfolders.
            dest.mkdirs()
            src.listFiles()?.forEach { copyRecursive(it, File(dest, it.name)) }
        } else {
            FileInputStream(src).use { input ->
                FileOutputStream(dest).use { output -> input.copyTo(output) }
            }
        }
    }

    private fun deleteRecursive(f: File) {
        // Children go first, because File.delete fails on a non-empty directory.
        // A file or folder that can't be deleted throws, so the item counts as failed.
        if (f.isDirectory) f.listFiles()?.forEach { deleteRecursive(it) }
        if (!f.delete()) throw IOException("Could not delete $f")
    }
}
