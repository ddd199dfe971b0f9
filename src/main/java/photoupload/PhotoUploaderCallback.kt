package photoupload

import android.net.Uri
import androidx.activity.result.ActivityResultRegistry

/**
 * The class that a PhotoUploader is attached to.
 */
interface PhotoUploaderCallback {
    fun showProgress()
    fun hideProgress()

    /**
     * @param uri The redirect URI
     */
    fun uploadComplete(uri: Uri)

    /**
     * Camera and gallery results are dispatched through this registry, also after recreation.
     */
    fun activityResultRegistry(): ActivityResultRegistry
}
