/*
 * Lets the user pick a photo from the camera or the gallery, then uploads it to a target URL in a
 * coroutine and reports progress and completion to a PhotoUploaderCallback. attach binds a context
 * and callback, restores the three URIs from saved state and registers two activity result
 * launchers. chooseSource stores the URIs and shows a dialog that starts one of those launchers.
 * Their results go to onCameraResult or onGalleryResult, which launch uploadImage on the service
 * locator's scope. saveState and attach carry the URIs across recreation, and detach unregisters
 * the launchers and drops the context and callback.
 */
package photoupload

import n2.Logging
import n2.ServiceLocator
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import kotlinx.coroutines.launch
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Class to control the upload of a photo.
 */
class PhotoUploader(
    private val serviceLocator: ServiceLocator
) {

    companion object {
        /**
         * The keys come from the companion object's class name. attach and saveState must use the
         * same stateKey for the URIs to survive recreation.
         */
        private val stateKey = javaClass.name + ".state"
        /**
         * Fixed registry keys let a launcher registered after recreation still receive a result
         * for a launch started before it.
         */
        private val takePictureKey = javaClass.name + "-takePicture"
        private val getContentKey = javaClass.name + "-getContent"

        /**
         * Create a temp-file URI. The camera stores the image in this file.
         *
         * @return URI of target file
         */
        private fun createTempFileUri(context: Context): Uri {
            // createTempFile throws IOException on failure, and chooseSource catches it.
            val fileDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            val tempFile = File.createTempFile(
                "image",
                ".jpg",  /* suffix */
                fileDir
            )

            // The camera app writes through this content URI instead of a file path. The authority
            // must match the FileProvider declared for the app.
            return FileProvider.getUriForFile(
                context,
                "ch.moapp.evbag.fileprovider", tempFile
            )
        }
    }

    /**
     * attach and attachCallback set these two fields, and detach clears them. While context is
     * null, uploadImage returns without uploading.
     */
    private var context: Context? = null
    private var callback: PhotoUploaderCallback? = null
    /**
     * chooseSource sets these URIs, attach restores them and saveState writes them out. The
     * redirect URI is what uploadComplete receives.
     */
    private var uploadUri: Uri? = null
    private var redirectUri: Uri? = null
    private var cameraImageUri: Uri? = null
    private var takePictureLauncher: ActivityResultLauncher<Uri>? = null
    private var getContentLauncher: ActivityResultLauncher<String>? = null

    private fun handleResponse(
        connection: HttpURLConnection,
        uri: Uri
    ) {
        // Only 200 and 201 count as success. Any other status just hides progress and reports no
        // error to the callback.
        if ((connection.responseCode == HttpURLConnection.HTTP_OK) ||
            (connection.responseCode == HttpURLConnection.HTTP_CREATED)
        ) {
            callback?.hideProgress()
            callback?.uploadComplete(uri)
        } else {
            callback?.hideProgress()
        }
    }

    private fun onCameraResult(success: Boolean) {
        // cameraUpload asserts all three URIs non-null, so each one is checked here first. success
        // is false when the camera is cancelled.
        if (success && (uploadUri != null) && (redirectUri != null) && (cameraImageUri != null)) {
            serviceLocator.coroutineScope().launch {
                cameraUpload()
            }
        }
    }

    private fun onGalleryResult(uri: Uri?) {
        // uri is null when the picker is closed without a choice.
        if ((uploadUri != null) && (redirectUri != null) && (uri != null)) {
            serviceLocator.coroutineScope().launch {
                galleryUpload(uri)
            }
        }
    }

    private suspend fun uploadImage(
        targetUri: Uri,
        redirect: Uri,
        imageUri: Uri
    ) {
        // The connection is declared outside try so that finally can disconnect it.
        var connection: HttpURLConnection? = null

        try {
            // Copying the field to a local lets the null check smart-cast it.
            val ctx = context
            if (ctx == null) {
                Log.e(Logging.tag(this), "Context is null")
                return
            }

            callback?.showProgress()

            // The picker callback ignores the file name and MIME type and always returns the image
            // URI given to this method.
            connection = serviceLocator.uploader().upload(
                context = ctx,
                uri = null,
                targetUrl = URL(targetUri.toString()),
                imagePickerCallback = object : ImagePickerCallback {
                    override fun onImagePicked(fileName: String, mimeType: String): Uri {
                        return imageUri
                    }
                }
            )

            handleResponse(connection, redirect)
        } catch (e: IOException) {
            Log.e(Logging.tag(this), "Could not upload image", e)
        } finally {
            connection?.disconnect()
            // hideProgress runs on every path, including the early return that happens before
            // showProgress.
            callback?.hideProgress()
        }
    }

    /**
     * Bind to the dependant class.
     *
     * @param savedState Saved state (if any).
     */
    fun attach(
        context: Context,
        savedState: Bundle?,
        callback: PhotoUploaderCallback
    ) {
        this.context = context
        this.callback = callback

        // Restoring happens only when saveState wrote a stateKey entry. Tiramisu and later use the
        // typed getParcelable, and older versions use the deprecated one.
        savedState?.let {
            val state = it.getBundle(stateKey)
            if (state != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    this.uploadUri = state.getParcelable("upload_uri", Uri::class.java)
                    this.redirectUri = state.getParcelable("redirect_uri", Uri::class.java)
                    this.cameraImageUri = state.getParcelable("camera_image_uri", Uri::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    this.uploadUri = state.getParcelable("upload_uri")
                    @Suppress("DEPRECATION")
                    this.redirectUri = state.getParcelable("redirect_uri")
                    @Suppress("DEPRECATION")
                    this.cameraImageUri = state.getParcelable("camera_image_uri")
                }
            }
        }

        // Register the activity result launchers only once.
        if (takePictureLauncher == null) {
            // The launchers come from the callback's registry, so detach must unregister them.
            // Because detach nulls them, the next attach registers them again.
            takePictureLauncher = callback.activityResultRegistry().register(
                takePictureKey,
                ActivityResultContracts.TakePicture()
            ) { onCameraResult(it) }
        }
        if (getContentLauncher == null) {
            getContentLauncher = callback.activityResultRegistry().register(
                getContentKey,
                ActivityResultContracts.GetContent()
            ) { onGalleryResult(it) }
        }
    }

    /**
     * Detach from the dependent class.
     */
    fun detach() {
        // After this runs, an upload still in progress skips all callback calls, since callback is
        // null.
        takePictureLauncher?.unregister()
        takePictureLauncher = null
        getContentLauncher?.unregister()
        getContentLauncher = null
        callback = null
        context = null
    }

    /**
     * Save the state for later restoration.
     */
    fun saveState(outState: Bundle) {
        // Null URIs are stored as null entries, so restoring them gives null again.
        val state = Bundle()
        state.putParcelable("upload_uri", uploadUri)
        state.putParcelable("redirect_uri", redirectUri)
        state.putParcelable("camera_image_uri", cameraImageUri)

        outState.putBundle(stateKey, state)
    }

    /**
     * Update the context and callback reference without registering the activity result
     * launchers again.
     */
    fun attachCallback(context: Context, callback: PhotoUploaderCallback) {
        // Rebinds the context and callback while leaving the launchers registered by the earlier
        // attach in place.
        this.context = context
        this.callback = callback
    }

    /**
     * Branch for the upload.
     */
    fun chooseSource(context: Context, uploadUri: Uri, redirectUri: Uri) {
        // Clearing cameraImageUri keeps a file from an earlier camera choice from being uploaded
        // for this request.
        this.uploadUri = uploadUri
        this.redirectUri = redirectUri
        this.cameraImageUri = null

        // Index 0 is the camera and index 1 is the gallery. If the matching launcher is null,
        // tapping the item does nothing.
        AlertDialog.Builder(context)
            .setTitle("Quelle wählen")
            .setItems(arrayOf("Kamera", "Galerie")) { _, which ->
                if (which == 0) {
                    // Open camera
                    try {
                        val imageUri = createTempFileUri(context)
                        // The URI is stored before launch, so onCameraResult and saveState can see
                        // it while the camera runs.
                        cameraImageUri = imageUri
                        takePictureLauncher?.launch(imageUri)
                    } catch (e: IOException) {
                        Log.e(Logging.tag(this), "Could not create temp camera image file", e)
                    }
                } else if (which == 1) {
                    // Open gallery
                    getContentLauncher?.launch("image/*")
                }
            }
            .show()
    }

    /**
     * Perform a camera upload.
     */
    private suspend fun cameraUpload() {
        // onCameraResult checks these URIs for null before it launches this upload.
        uploadImage(uploadUri!!, redirectUri!!, cameraImageUri!!)
    }

    /**
     * Perform a gallery upload.
     *
     * @param imageUri The image to be uploaded
     */
    private suspend fun galleryUpload(imageUri: Uri) {
        // onGalleryResult checks uploadUri and redirectUri for null before it launches this
        // upload.
        uploadImage(uploadUri!!, redirectUri!!, imageUri)
    }

}
