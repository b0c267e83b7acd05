/*
 * Drives MainActivity's sessions screens under Robolectric, with sessions written by hand into the
 * app's external datasets directory alongside one the app records itself. Host grants permissions
 * or starts capture, advances the app with run and runUntil, and reports the visible texts. The
 * click helper finds a unique clickable node by its text and scrolls to it first when it sits in a
 * scrollable container. Exports are read back from cacheDir/exports and through the FileProvider,
 * whose static path cache is emptied before every test.
 */
package com.selvotro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvotro.camera.CameraCatalog
import com.selvotro.stubs.Host
import com.selvotro.ui.RecorderViewModel
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** The sessions list, the device report, and a session's detail, repair, share, save and delete. */
@RunWith(AndroidJUnit4::class)
class SessionsJobsTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val temp = TemporaryFolder()

    private val host = Host(compose)
    /**
     * This is a getter rather than a stored value, so the activity is looked up only after the
     * rule has launched it.
     */
    private val datasets get() = File(compose.activity.getExternalFilesDir(null), "datasets")

    /**
     * Robolectric keeps static state across the tests of a class, but gives each its own cache dir;
     * FileProvider caches the paths of the first one by authority.
     */
    @Before
    fun forgetFileProviderPaths() {
        ReflectionHelpers.getStaticField<MutableMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    private fun click(text: String) {
        val node = hasText(text) and hasClickAction()
        // performScrollTo needs a scrollable ancestor, so scrolling is tried only when one exists;
        // fetchSemanticsNodes checks this without failing the test.
        if (compose.onAllNodes(node and hasAnyAncestor(hasScrollAction())).fetchSemanticsNodes().isNotEmpty()) {
            compose.onNode(node).performScrollTo()
        }
        // onNode demands exactly one match, so the label must be unique among clickable nodes; the
        // delete dialog is the case where it is not.
        compose.onNode(node).performClick()
    }

    private fun waitFor(text: String) = host.runUntil { text in host.texts() }

    /** A complete session: 120 frames written and 30 dropped over 65 s. */
    private fun complete(id: String) = File(datasets, id).apply {
        mkdirs()
        // One 4-byte frame at offset 0, which the 4-byte blob covers, so the index and the blob
        // agree.
        File(this, "frames.jsonl").writeText("{\"seq\":0,\"offset\":0,\"length\":4}\n")
        File(this, "frames.bin").writeBytes(ByteArray(4) { it.toByte() })
        File(this, "metadata.json").writeText(
            "{\"device\":{\"manufacturer\":\"Acme\",\"model\":\"X1\"},\"session\":{\"duration_ms\":65000," +
                "\"frames_written\":120,\"frames_dropped\":30,\"imu_samples_written\":900}}",
        )
    }

    /** An interrupted session: its index lists three 10-byte frames, but the blob holds only 25 bytes. */
    private fun interrupted(id: String) = File(datasets, id).apply {
        mkdirs()
        // Frames sit at offsets 0, 10 and 20, each 10 bytes long; the third needs bytes 20 to 30,
        // which runs past the 25-byte blob.
        File(this, "frames.jsonl").writeText((0..2).joinToString("") { "{\"seq\":$it,\"offset\":${it * 10},\"length\":10}\n" })
        File(this, "frames.bin").writeBytes(ByteArray(25))
        // Unlike a complete session, no metadata.json is written here.
        File(this, "imu.csv").writeText("#header\n1,0,0,0,0,0,0\n2,0,0,0,0,0,0\n")
    }

    /** From the capture screen to the sessions list. */
    private fun openSessions() {
        host.grantPermissions()
        click("⊞")
        host.run(100)
    }

    @Test
    fun sessionsListShowsNewestFirstWithTheirState() {
        host.startCapture()
        click("⊞")
        // The list is first opened while still empty, then the test goes back to record a session
        // of its own.
        waitFor("No recordings yet.")
        click("<<")
        click("RECORD")
        host.run(500)
        click("STOP")
        complete("20250101_090000_000")
        interrupted("20250102_090000_000")

        click("⊞")
        waitFor("3 sessions")
        val texts = host.texts()
        // The recording is taken to be the greatest directory name, which relies on the hand-made
        // ids sorting below it.
        val recorded = datasets.list()!!.max()
        assertEquals(
            listOf(recorded, "20250102_090000_000", "20250101_090000_000"),
            texts.filter { it.startsWith("20") && it.length == 19 },
        )
        // These are the complete session's values: 65 000 ms shows as 1m 5s, 30 dropped out of 120
        // + 30 is 20.0%, and its 4-byte blob rounds to 0 kB.
        listOf("INTERRUPTED", "complete", "1m 5s", "120 frames", "0 kB", "20.0% dropped").forEach { assertTrue(it, it in texts) }
    }

    @Test
    fun deviceReportIsSharedThroughTheFileProvider() {
        openSessions()
        click("Device")

        val report = File(compose.activity.cacheDir, "exports/device-report.json").readText()
        // The shared file must hold exactly the catalog's JSON for the cameras that the running
        // service reports.
        assertEquals(CameraCatalog.toJson(host.service().state.value.cameras), report)
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.selvotro.fileprovider", uri.authority)
        // Reading through the content resolver proves that the URI resolves to the written report.
        assertEquals(report, compose.activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }

    @Test
    fun detailShowsContentsAndMetadataOrNotFound() {
        val dir = complete("20250101_090000_000")
        openSessions()
        click("20250101_090000_000")
        waitFor("Acme X1")
        val texts = host.texts()
        // The detail screen gives the drop rate to two decimals where the list gives one, and it
        // shows metadata.json verbatim.
        listOf("120", "900", "1m 5s", "20.00%", "yes", dir.resolve("metadata.json").readText())
            .forEach { assertTrue(it, it in texts) }

        dir.deleteRecursively()
        // ViewModelProvider on the activity returns the view model the screens use, so refreshing
        // it makes the open detail find its directory gone.
        ViewModelProvider(compose.activity)[RecorderViewModel::class.java].refreshSessions()
        waitFor("Session not found.")
    }

    @Test
    fun repairKeepsTheWholeFramesAndLeavesTheSessionMarkedInterrupted() {
        val dir = interrupted("20250102_090000_000")
        openSessions()
        click("20250102_090000_000")
        waitFor("Repair")
        click("Repair")

        // Of the three indexed frames, only two fit in 25 bytes, so 2 are kept and 1 is discarded.
        waitFor("Repaired: kept 2 frames, discarded 1.")
        assertFalse("Repair" in host.texts())
        // The blob is cut to the end of the kept frames, 2 × 10 = 20 bytes, and the index is cut
        // to their two lines.
        assertEquals(20L, File(dir, "frames.bin").length())
        assertEquals(2, File(dir, "frames.jsonl").readLines().size)
        assertTrue(File(dir, "metadata.json").isFile)
        click("back")
        waitFor("INTERRUPTED")
        // Repair writes metadata.json, yet the list still shows the session as INTERRUPTED and
        // gives no drop rate for it.
        assertTrue(host.texts().none { it.endsWith("dropped") })
    }

    @Test
    fun shareZipsTheSessionAndOffersItThroughTheFileProvider() {
        val dir = complete("20250101_090000_000")
        openSessions()
        click("20250101_090000_000")
        click("share")
        // The zip appears only after the app has run a while; peek leaves the chooser in place for
        // nextStartedActivity to take below.
        host.runUntil { shadowOf(compose.activity).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }

        val zip = File(compose.activity.cacheDir, "exports/20250101_090000_000.zip")
        assertZipHolds(dir, zip.readBytes())
        val chooser = shadowOf(compose.activity).nextStartedActivity
        val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The bytes behind the shared URI must equal the zip in the exports folder.
        assertArrayEquals(zip.readBytes(), compose.activity.contentResolver.openInputStream(uri)!!.readBytes())
    }

    @Test
    fun saveToWritesTheZipToTheChosenDocument() {
        val dir = complete("20250101_090000_000")
        openSessions()
        click("20250101_090000_000")
        click("save to…")

        val picker = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        val chosen = temp.newFile("chosen.zip")
        // A file URI in the result acts as the document the user picked, and the app writes the
        // zip into it.
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        waitFor("Saved.")
        assertZipHolds(dir, chosen.readBytes())
    }

    @Test
    fun deleteAsksFirstThenRemovesTheSessionAndGoesBack() {
        val dir = complete("20250101_090000_000")
        openSessions()
        click("20250101_090000_000")

        click("delete")
        click("cancel")
        assertTrue(dir.isDirectory)

        click("delete")
        waitFor("Delete 20250101_090000_000?")
        // Both the screen's button and the dialog's confirm button read delete, so click cannot
        // pick one; the last matching node is taken as the dialog's.
        compose.onAllNodesWithText("delete").onLast().performClick()
        waitFor("No recordings yet.")
        assertFalse(dir.exists())
    }

    private fun assertZipHolds(dir: File, zip: ByteArray) {
        val entries = mutableMapOf<String, ByteArray>()
        ZipInputStream(zip.inputStream()).use { z ->
            while (true) entries[(z.nextEntry ?: break).name] = z.readBytes()
        }
        // Entries are named dirName/fileName, and their set must match the directory's listing
        // exactly, with equal bytes for each file.
        assertEquals(dir.list()!!.map { "${dir.name}/$it" }.toSet(), entries.keys)
        dir.listFiles()!!.forEach { assertArrayEquals(it.readBytes(), entries["${dir.name}/${it.name}"]) }
    }
}
