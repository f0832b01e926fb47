// Stand-in for the public speed-test CDNs, trace endpoints and DNS resolvers that the
// app's SpeedOptimizerEngine and keep-alive pulse reach (with -Dnetwork.hostOverride=127.0.0.1).
// AppStart (the start command) and the tests start it through StubServers.startAll(); never part
// of the app.
// Real bytes move: downloads stream the asked-for size, uploads are read to the end.
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.Executors
import kotlin.concurrent.thread

object SpeedStubServer {

    private const val HUNDRED_MB = 100_000_000L

    /** HTTPS on 127.0.0.1:[port] (443 in use). */
    fun start(port: Int): HttpsServer {
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 100)
        server.httpsConfigurator = StubServers.httpsConfigurator()
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (_: IOException) {
                // The client stopped reading or writing early; nothing to do.
            } finally {
                exchange.close()
            }
        }
        server.start()
        return server
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        count("requests$path", 1)
        when {
            method == "POST" -> {
                val count = drain(exchange.requestBody)
                reply(exchange, 200, count.toString())
            }
            method == "GET" && path == "/__down" -> {
                val bytes = query(exchange)["bytes"]?.toLongOrNull() ?: 0L
                stream(exchange, bytes)
            }
            method == "GET" && (path == "/100mb.test" || path == "/100MB.bin") -> stream(exchange, HUNDRED_MB)
            method == "GET" && path == "/cdn-cgi/trace" -> {
                val host = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1"
                val ip = exchange.remoteAddress.address.hostAddress
                val ts = String.format("%.3f", System.currentTimeMillis() / 1000.0)
                reply(exchange, 200, "fl=stub\nh=$host\nip=$ip\nts=$ts\ncolo=LCL\nloc=XX\n")
            }
            else -> reply(exchange, 404, "not found\n")
        }
    }

    /**
     * Counters for tests, as System properties (readable from any class loader, e.g. a Robolectric
     * sandbox): stub.speed.requests<path> (requests per path), stub.speed.bytesDown (body bytes
     * written by downloads), stub.speed.bytesUp (body bytes read from uploads),
     * stub.speed.accepts<port> (TCP connections accepted).
     */
    private fun count(name: String, n: Long) = synchronized(this) {
        val key = "stub.speed.$name"
        System.setProperty(key, ((System.getProperty(key)?.toLong() ?: 0L) + n).toString())
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun stream(exchange: HttpExchange, total: Long) {
        exchange.responseHeaders.set("Content-Type", "application/octet-stream")
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.sendResponseHeaders(200, if (total == 0L) -1 else total)
        val chunk = ByteArray(64 * 1024)
        val out = exchange.responseBody
        var left = total
        while (left > 0) {
            val n = minOf(left, chunk.size.toLong()).toInt()
            out.write(chunk, 0, n)
            count("bytesDown", n.toLong())
            left -= n
        }
    }

    private fun drain(input: InputStream): Long {
        val buffer = ByteArray(64 * 1024)
        var count = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) return count
            count += n
            count("bytesUp", n.toLong())
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/plain")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    /** Plain TCP on 127.0.0.1:[port] (53 in use) that accepts each connection and closes it. */
    fun startTcpAcceptor(port: Int): ServerSocket {
        val socket = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true, name = "stub-tcp-$port") {
            while (!socket.isClosed) {
                try {
                    socket.accept().close()
                    count("accepts$port", 1)
                } catch (_: IOException) {
                }
            }
        }
        return socket
    }
}
