package photoupload

import android.net.Uri

/**
 * Gives the image to upload.
 */
interface ImagePickerCallback {
    /**
     * @return URI of the image that is sent under the given file name and MIME type
     */
    fun onImagePicked(fileName: String, mimeType: String): Uri
}
