package n2

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import photoupload.ImagePickerCallback
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Sends images to a server as multipart/form-data.
 */
class Uploader {

    companion object {
        private const val FILE_NAME = "image.jpg"
        private const val MIME_TYPE = "image/jpeg"
        /**
         * This must not occur inside the image bytes, or the server would cut the file part short.
         */
        private const val BOUNDARY = "----PhotoUploadBoundary"
    }

    /**
     * Upload an image off the main thread.
     *
     * @param uri The image, or null to take the one that imagePickerCallback returns
     * @return The connection, once the server has answered
     */
    suspend fun upload(
        context: Context,
        uri: Uri?,
        targetUrl: URL,
        imagePickerCallback: ImagePickerCallback
    ): HttpURLConnection = withContext(Dispatchers.IO) {
        // An explicit URI wins; the callback is asked only when uri is null.
        val imageUri = uri ?: imagePickerCallback.onImagePicked(FILE_NAME, MIME_TYPE)
        // openInputStream may return null, which is turned into an exception.
        val input = context.contentResolver.openInputStream(imageUri)
            ?: throw FileNotFoundException(imageUri.toString())
        // The image stream is closed when the upload ends, whether it succeeded or threw.
        input.use {
            val connection = targetUrl.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")
            connection.outputStream.use { out ->
                out.write(("--$BOUNDARY\r\nContent-Disposition: form-data; name=\"file\"; " +
                        "filename=\"$FILE_NAME\"\r\nContent-Type: $MIME_TYPE\r\n\r\n").toByteArray())
                input.copyTo(out)
                // The "--" after the boundary closes the multipart body.
                out.write("\r\n--$BOUNDARY--\r\n".toByteArray())
            }
            // Reading the response code sends the request and waits for the server's answer.
            connection.responseCode
            connection
        }
    }
}
