/*
 * Shows a progress bar as the only view and hands choosing and uploading the photo to a
 * PhotoUploader, serving as its callback for progress, completion and the activity result
 * registry. On a first start it passes the Intent's data as the upload target and the
 * "redirect_uri" extra as the redirect. After recreation it only reattaches with the saved state.
 * When the upload completes it opens the redirect and finishes.
 */
package photoupload

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import n2.ServiceLocator

/**
 * Start: uploads a photo to the Intent's data URI, then opens the "redirect_uri" extra.
 */
class MainActivity : AppCompatActivity(), PhotoUploaderCallback {

    /**
     * Created anew with each activity instance; the test reads it to reach the upload coroutine
     * scope.
     */
    val serviceLocator = ServiceLocator()
    private val photoUploader = PhotoUploader(serviceLocator)
    private lateinit var progress: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be set before hideProgress, which touches this lateinit field and would throw
        // otherwise.
        progress = ProgressBar(this)
        hideProgress()
        setContentView(progress)
        // The saved state written by saveState lets a recreated activity pick up a pending choice,
        // as the recreation test checks.
        photoUploader.attach(this, savedInstanceState, this)
        if (savedInstanceState == null) {
            // A missing data URI fails the !! with a NullPointerException.
            photoUploader.chooseSource(this, intent.data!!, Uri.parse(intent.getStringExtra("redirect_uri")))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        photoUploader.saveState(outState)
    }

    override fun onDestroy() {
        photoUploader.detach()
        super.onDestroy()
    }

    override fun showProgress() {
        progress.visibility = View.VISIBLE
    }

    override fun hideProgress() {
        progress.visibility = View.GONE
    }

    override fun uploadComplete(uri: Uri) {
        startActivity(Intent(Intent.ACTION_VIEW, uri))
        // The test checks isFinishing after the redirect.
        finish()
    }

    override fun activityResultRegistry() = activityResultRegistry
}
