// Stand-in for the host the model catalog downloads from (ModelCatalog's https URLs), which cannot
// be reached from the test machine. For the Robolectric runs only (test class path): a small HTTP
// server on the JDK's com.sun.net.httpserver, on 127.0.0.1 and a free port, serving one file the
// test writes. Like the real host it honours "Range: bytes=N-" requests with 206 Partial Content
// and a Content-Range header, which ModelDownloader's resume from its `.part` file relies on.
// The test points an offer's URL at [ModelServer.url]; ModelCatalog itself stays as it is.
package modelserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class ModelServer(private val file: File) : Closeable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val workers = Executors.newCachedThreadPool()
    private val released = CountDownLatch(1)

    /** The Range header of every request, in order; null where a request sent none. */
    val ranges: MutableList<String?> = CopyOnWriteArrayList()

    /**
     * When at least 0, a response stops after this many bytes of the file and goes on only once
     * [release] is called: a slow network, held still, for a download to be stopped mid-way.
     */
    @Volatile var holdAt: Long = -1

    val url: String get() = "http://127.0.0.1:${server.address.port}/${file.name}"

    init {
        server.createContext("/") { exchange -> exchange.use { serve(it) } }
        server.executor = workers
        server.start()
    }

    fun release() = released.countDown()

    private fun serve(exchange: HttpExchange) {
        val range = exchange.requestHeaders.getFirst("Range")
        ranges += range
        val length = file.length()
        val from = range?.let { Regex("bytes=(\\d+)-").find(it)?.groupValues?.get(1)?.toLong() } ?: 0L
        if (from >= length && length > 0) {
            exchange.responseHeaders.add("Content-Range", "bytes */$length")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        if (range != null) {
            exchange.responseHeaders.add("Content-Range", "bytes $from-${length - 1}/$length")
            exchange.sendResponseHeaders(206, length - from)
        } else {
            exchange.sendResponseHeaders(200, length)
        }
        file.inputStream().use { input ->
            input.skip(from)
            val body = exchange.responseBody
            var position = from
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val hold = holdAt
                val want = if (hold in position until length) minOf(buffer.size.toLong(), hold - position) else buffer.size.toLong()
                if (want == 0L) {
                    body.flush()
                    released.await(30, TimeUnit.SECONDS)
                    holdAt = -1
                    continue
                }
                val read = input.read(buffer, 0, want.toInt())
                if (read < 0) break
                body.write(buffer, 0, read)
                position += read
            }
        }
    }

    override fun close() {
        release()
        server.stop(0)
        workers.shutdownNow()
    }
}
