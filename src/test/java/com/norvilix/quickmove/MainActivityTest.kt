/*
 * Robolectric tests drive MainActivity through the children of its layout root, picked by index: 0
 * is the storage status text, 1 the current path, 2 the up button, 3 the file list and 4 the move
 * button. Before each test, external storage points at a temporary "internal" folder and a sibling
 * "USB1" folder stands in as the drive. A test builds its files with make and its volumes with
 * addVolume before launch, because the activity reads both while it is being set up. List rows are
 * read back as plain label strings and matched by name.
 */
package com.norvilix.quickmove

import android.app.AppOpsManager
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

/** Launches MainActivity as the launcher does, on a temporary internal storage and USB folder. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A fresh temporary folder is created for each test and deleted afterwards, so no files carry
     * over between tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var internal: File
    private lateinit var usb: File
    private lateinit var activity: MainActivity

    @Before fun setUp() {
        internal = tmp.newFolder("internal")
        usb = tmp.newFolder("USB1")
        ShadowEnvironment.setExternalStorageDirectory(internal.toPath())
        ShadowEnvironment.addExternalDir(internal.absolutePath)
    }

    /**
     * The volume is primary only for the internal folder and removable only for the USB folder,
     * and its label is the folder name, which is why the default volume appears as "USB1" in
     * toasts and dialogs.
     */
    private fun addVolume(state: String = Environment.MEDIA_MOUNTED, dir: File = usb) =
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder(dir.name, dir, dir.name, Process.myUserHandle(), state)
                .setIsPrimary(dir == internal).setIsRemovable(dir == usb).build()
        )

    /**
     * A path ending in "/" becomes a folder, and any other path becomes a file whose content is
     * its own path. Parents are created first, so "docs/sub/f.txt" works, and after a move the
     * content shows which source a copy came from.
     */
    private fun make(vararg paths: String) = paths.forEach {
        val f = File(internal, it)
        f.parentFile!!.mkdirs()
        if (it.endsWith("/")) f.mkdirs() else f.writeText(it)
    }

    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Child indexes follow the layout order described above; the double cast assumes the content
     * view has a single ViewGroup holding them.
     */
    private fun view(i: Int): View =
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(i)
    private fun text(i: Int) = (view(i) as TextView).text.toString()
    private val list get() = view(3) as ListView
    private fun labels() = (0 until list.adapter.count).map { list.adapter.getItem(it) as String }
    /**
     * The first four characters are the selection marker ("[ ] ", "[x] " or spaces), and a
     * folder's "  (n items)" suffix is cut off, so "[ ] DCIM  (2 items)" matches "DCIM". An absent
     * name yields -1.
     */
    private fun index(name: String) = labels().indexOfFirst { it.drop(4).substringBefore("  (") == name }
    private fun tap(name: String) = list.performItemClick(null, index(name), 0)
    private fun longPress(name: String) = list.onItemLongClickListener.onItemLongClick(list, null, index(name), 0)
    private fun move() {
        view(4).performClick()
        awaitMove()
    }
    // The move runs on a worker thread, which re-enables the button through the main looper.
    private fun awaitMove() = repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!view(4).isEnabled) Thread.sleep(10)
    }

    @Test fun withoutAllFilesAccessOpensTheSettingsScreenForThisPackage() {
        // MODE_ERRORED on the manage-external-storage op denies all files access before launch.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED
        )
        launch()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:com.norvilix.quickmove", intent.dataString)
        assertNull(list.adapter)
    }

    @Test fun withAllFilesAccessListsTheStorageFolder() {
        make("a.txt")
        launch()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(listOf("    a.txt"), labels())
    }

    @Test fun statusBarShowsInternalAndUsbUsageInDecimalUnits() {
        // The arguments are block count, free blocks and available blocks, with the shadow's
        // 4096-byte blocks. Internal total is 1,000,000 × 4096 = 4.096e9, shown as 4.1 GB, and
        // used is total minus available, 500,000 × 4096 = 2.048e9, shown as 2.0 GB. USB gives
        // 409.6 MB → 410 and 204.8 MB → 205.
        ShadowStatFs.registerStats(internal, 1_000_000, 0, 500_000)
        ShadowStatFs.registerStats(usb, 100_000, 0, 50_000)
        addVolume()
        launch()
        assertEquals("Internal: 2.0 GB used / 4.1 GB total\nUSB (USB1): 205 MB used / 410 MB total", text(0))
    }

    @Test fun statusBarSaysNotDetectedWhenNoOtherVolumeIsMounted() {
        // A mounted primary volume plus an unmounted USB volume still counts as no drive.
        addVolume(dir = internal)
        addVolume(Environment.MEDIA_UNMOUNTED)
        launch()
        assertTrue(text(0).endsWith("\nUSB: not detected"))
    }

    @Test fun browseSortsFoldersFirstIgnoringCaseAndPinsCommonFoldersAtTheRoot() {
        // The expected order puts DCIM and Download first, then apps before Zoo with case ignored,
        // then files, with a.txt before B.txt.
        make("B.txt", "a.txt", "Zoo/", "apps/", "Download/", "DCIM/1.jpg", "DCIM/2.jpg")
        launch()
        assertEquals(
            listOf("[ ] DCIM  (2 items)", "[ ] Download  (0 items)", "[ ] apps  (0 items)", "[ ] Zoo  (0 items)",
                "    a.txt", "    B.txt"),
            labels()
        )
        assertEquals(internal.absolutePath, text(1))
        assertEquals(View.GONE, view(2).visibility)
    }

    @Test fun longPressOpensFoldersOnlyAndUpReturnsToTheRoot() {
        make("x.txt", "docs/Music/", "docs/album/")
        launch()
        longPress("x.txt")
        assertEquals(internal.absolutePath, text(1))
        longPress("docs")
        assertEquals(File(internal, "docs").absolutePath, text(1))
        assertEquals(View.VISIBLE, view(2).visibility)
        assertEquals(listOf("[ ] album  (0 items)", "[ ] Music  (0 items)"), labels())
        view(2).performClick()
        assertEquals(internal.absolutePath, text(1))
        assertEquals(View.GONE, view(2).visibility)
    }

    @Test fun tapTogglesSelectionWhichIsKeptAcrossFolders() {
        make("a.txt", "docs/f.txt")
        launch()
        tap("a.txt")
        assertEquals("[x] a.txt", labels()[index("a.txt")])
        assertEquals("Move 1 selected to USB", text(4))
        tap("a.txt")
        assertEquals("    a.txt", labels()[index("a.txt")])
        tap("a.txt")
        longPress("docs")
        tap("f.txt")
        assertEquals("Move 2 selected to USB", text(4))
        view(2).performClick()
        assertEquals("[x] a.txt", labels()[index("a.txt")])
    }

    @Test fun moveCopiesFilesAndFoldersToTheUsbRootThenDeletesThem() {
        make("a.txt", "docs/sub/f.txt", "keep.txt")
        addVolume()
        launch()
        tap("a.txt")
        tap("docs")
        // Clicking without waiting shows the move in progress: the button is disabled and no toast
        // has appeared yet.
        view(4).performClick()
        assertFalse(view(4).isEnabled)
        assertNull(ShadowToast.getLatestToast())
        awaitMove()
        assertEquals("Moved 2 item(s) to USB1", ShadowToast.getTextOfLatestToast())
        assertEquals("a.txt", File(usb, "a.txt").readText())
        assertEquals("docs/sub/f.txt", File(usb, "docs/sub/f.txt").readText())
        assertFalse(File(internal, "a.txt").exists() || File(internal, "docs").exists())
        assertEquals(listOf("    keep.txt"), labels())
        assertEquals("Move 0 selected to USB", text(4))
    }

    @Test fun moveCountsAFailedCopyAndKeepsItsSource() {
        make("a.txt", "b.txt", "docs/b.txt")
        // A directory already named a.txt on the drive makes that copy fail.
        File(usb, "a.txt").mkdir()
        addVolume()
        launch()
        tap("a.txt")
        tap("b.txt")
        // After the root b.txt is copied, the b.txt inside docs collides with it on the drive,
        // giving the second failure; the drive keeps the root file's content.
        longPress("docs")
        tap("b.txt")
        move()
        assertEquals("Moved 1 item(s) to USB1, 2 failed", ShadowToast.getTextOfLatestToast())
        assertTrue(File(internal, "a.txt").exists())
        assertFalse(File(internal, "b.txt").exists())
        assertEquals("b.txt", File(usb, "b.txt").readText())
        assertEquals("docs/b.txt", File(internal, "docs/b.txt").readText())
    }

    @Test fun moveRefusesWithNothingSelectedOrNoUsbDrive() {
        make("a.txt")
        // The USB volume exists but is unmounted, so the second move must stop at the dialog and
        // leave a.txt in place.
        addVolume(Environment.MEDIA_UNMOUNTED)
        launch()
        move()
        assertEquals("No files/folders selected", ShadowToast.getTextOfLatestToast())
        tap("a.txt")
        move()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("No USB drive detected", dialog.title)
        assertTrue(dialog.message.contains("name=USB1"))
        assertTrue(File(internal, "a.txt").exists())
    }
}
