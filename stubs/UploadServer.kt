// Stand-in for the upload server, which can't be had here. It listens on 127.0.0.1 on a free port,
// takes a multipart/form-data POST on /upload, keeps the uploaded file's bytes and file name and
// answers 201 Created; any other path answers 404.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class UploadServer : AutoCloseable {

    @Volatile var fileName: String? = null
    @Volatile var bytes: ByteArray? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val uploadUri = "http://127.0.0.1:${server.address.port}/upload"

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                if (it.requestMethod != "POST" || it.requestURI.path != "/upload") {
                    it.sendResponseHeaders(404, -1)
                    return@use
                }
                val boundary = "--" + it.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
                val body = String(it.requestBody.readBytes(), Charsets.ISO_8859_1)
                val part = body.substringAfter(boundary).substringBefore("\r\n" + boundary)
                fileName = part.substringAfter("filename=\"").substringBefore('"')
                bytes = part.substringAfter("\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
                it.sendResponseHeaders(201, -1)
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
