// Stand-in for the ad server and the store listing (not rebuilt here): serves on 127.0.0.1 the
// JSON files that it is given, one per request path, whatever the query.
package server

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class StubServer(port: Int, routes: Map<String, File>) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        routes.forEach { (path, file) ->
            server.createContext(path) { exchange ->
                val body = file.readBytes()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
    }

    fun start(): StubServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
    }
}
