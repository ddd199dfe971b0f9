/*
 * Runs MainActivity under Robolectric against a local UploadServer and checks the chooser dialog,
 * the bytes and file name the server received, the redirect and the progress bar. start builds the
 * activity, pick clicks a dialog item and returns the launched request, and deliver feeds a result
 * back, then settle runs the main looper until the uploads end. Each test gets its own server,
 * closed afterwards.
 */
package photoupload

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowDialog
import stubs.UploadServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoUploaderTest {

    private val redirect = Uri.parse("evbag://done")
    /**
     * Compared byte for byte with what the server parsed out of the multipart body.
     */
    private val image = byteArrayOf(1, 2, 3, 0, 13, 10)
    private val server = UploadServer()

    /**
     * Empties FileProvider's static cache of path strategies so that each test's application
     * builds its own; the reflection throws if the field is absent.
     */
    @Before
    fun clearFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.close()

    /**
     * setup runs the activity through create, start and resume, so the chooser is already showing.
     */
    private fun start(uploadUri: String = server.uploadUri) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent().setData(Uri.parse(uploadUri)).putExtra("redirect_uri", redirect.toString())
    ).setup()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Item 0 is "Kamera" and 1 is "Galerie", as startShowsSourceChooser checks.
     */
    private fun pick(activity: Activity, item: Int): IntentForResult {
        shadowOf(dialog().listView).performItemClick(item)
        return shadowOf(activity).nextStartedActivityForResult
    }

    /** Picks "Kamera" and stores the shot where the camera is told to. */
    private fun shoot(activity: Activity) = pick(activity, 0).also {
        // The photo is written where EXTRA_OUTPUT points before any result is delivered, as a
        // camera would.
        val photo = it.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("content", photo.scheme)
        activity.contentResolver.openOutputStream(photo)!!.use { out -> out.write(image) }
    }

    private fun galleryImage(activity: Activity) =
        Intent().setData(Uri.fromFile(File(activity.cacheDir, "gallery.jpg").apply { writeBytes(image) }))

    /** Runs the main looper until the activity's uploads have ended. */
    private fun settle(activity: MainActivity) {
        // The uploads run as children of the scope's job. The loop idles the main looper, returns
        // once no child is left, and otherwise sleeps 25 ms so IO work can go on, giving up
        // silently after 200 rounds.
        val job = activity.serviceLocator.coroutineScope().coroutineContext.job
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (job.children.none()) return
            Thread.sleep(25)
        }
    }

    private fun deliver(activity: MainActivity, request: IntentForResult, resultCode: Int, data: Intent?) {
        // The result is matched to its launcher through the request's intent.
        shadowOf(activity).receiveResult(request.intent, resultCode, data)
        settle(activity)
    }

    private fun assertUploadedAndRedirected(activity: Activity) {
        assertArrayEquals(image, server.bytes)
        // The started activity is the ACTION_VIEW intent from uploadComplete.
        assertEquals(redirect, shadowOf(activity).nextStartedActivity.data)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startShowsSourceChooser() {
        start()
        val dialog = dialog()
        assertEquals("Quelle wählen", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(listOf("Kamera", "Galerie"), (0..1).map { dialog.listView.adapter.getItem(it) })
    }

    @Test
    fun cameraShotIsUploaded() {
        val activity = start().get()
        // No data Intent: the camera's photo is already at the EXTRA_OUTPUT URI.
        deliver(activity, shoot(activity), Activity.RESULT_OK, null)
        assertUploadedAndRedirected(activity)
    }

    @Test
    fun galleryImageIsUploaded() {
        val activity = start().get()
        val request = pick(activity, 1)
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", request.intent.action to request.intent.type)
        deliver(activity, request, Activity.RESULT_OK, galleryImage(activity))
        assertEquals("image.jpg", server.fileName)
        assertUploadedAndRedirected(activity)
    }

    @Test
    fun cameraShotIsUploadedAfterRecreation() {
        val controller = start()
        val request = shoot(controller.get())
        // The result goes to the recreated activity's registry by request code, so the pending
        // choice must come through saveState and attach.
        val activity = controller.recreate().get()
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        settle(activity)
        assertUploadedAndRedirected(activity)
    }

    @Test
    fun cancelledShotOrNoPickUploadsNothing() {
        // One fresh activity for each item; a cancelled result must leave server.bytes null and
        // the activity open.
        for (item in 0..1) {
            val activity = start().get()
            deliver(activity, pick(activity, item), Activity.RESULT_CANCELED, null)
            assertNull(server.bytes)
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun failedUploadOpensNothingAndHidesProgress() {
        // Closing the server right away leaves a port that nothing listens on; the other case hits
        // the live server on a path it answers with 404.
        val closedPort = UploadServer().use { it.uploadUri }
        for (uploadUri in listOf(server.uploadUri.replace("upload", "other"), closedPort)) {
            val activity = start(uploadUri).get()
            deliver(activity, pick(activity, 1), Activity.RESULT_OK, galleryImage(activity))
            assertFalse(activity.isFinishing)
            // Child 0 of the content view is the progress bar.
            assertEquals(View.GONE, activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).visibility)
        }
    }

    @Test
    fun reattachedUploaderLaunchesAndCompletesToNewCallback() {
        val activity = start().get()
        // A second PhotoUploader sharing the activity's ServiceLocator. After attach, detach and
        // attach again, attachCallback swaps in a callback that delegates all else to the
        // activity, so completion must reach it and not finish the activity.
        val uploader = PhotoUploader(activity.serviceLocator)
        var completed: Uri? = null
        val callback = object : PhotoUploaderCallback by activity {
            override fun uploadComplete(uri: Uri) {
                completed = uri
            }
        }
        uploader.attach(activity, null, activity)
        uploader.detach()
        uploader.attach(activity, null, activity)
        uploader.attachCallback(activity, callback)
        uploader.chooseSource(activity, Uri.parse(server.uploadUri), redirect)
        deliver(activity, pick(activity, 1), Activity.RESULT_OK, galleryImage(activity))
        assertEquals(redirect, completed)
        assertFalse(activity.isFinishing)
    }
}
