// Stand-in for the Cloudflare D1 worker the app's CloudflareD1Client posts SQL to.
// Used by the tests and by the start command (StubServers.main); never part of the app.
// It runs each posted statement for real on an SQLite file through sqlite-jdbc and answers
// in D1's JSON shape.
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.sql.Connection
import java.util.Properties
import java.util.concurrent.Executors
import org.sqlite.JDBC

object D1StubServer {

    /** Listens on 127.0.0.1:[port]; every POST on any path is `{"sql": "...", "params": [...]}`. */
    fun start(port: Int, dbFile: String): HttpsServer {
        // Without TCP_NODELAY each answer waits ~40 ms for a delayed ACK (headers and body are two writes).
        System.setProperty("sun.net.httpserver.nodelay", "true")
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 50)
        server.httpsConfigurator = StubServers.httpsConfigurator()
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> handle(exchange, dbFile) }
        server.start()
        return server
    }

    private fun handle(exchange: HttpExchange, dbFile: String) {
        exchange.use {
            val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val started = System.nanoTime()
            val reply = try {
                val body = Json.parse(request) as Map<*, *>
                val sql = body["sql"] as String
                val params = (body["params"] as List<*>?) ?: emptyList<Any?>()
                val (rows, written) = open(dbFile).use { run(it, sql, params) }
                val meta = mapOf(
                    "rows_read" to rows.size,
                    "rows_written" to written,
                    "duration" to (System.nanoTime() - started) / 1_000_000.0
                )
                mapOf(
                    "success" to true,
                    "errors" to emptyList<Any>(),
                    "result" to listOf(mapOf("results" to rows, "success" to true, "meta" to meta))
                )
            } catch (e: Exception) {
                mapOf(
                    "success" to false,
                    "errors" to listOf(mapOf("code" to 7500, "message" to (e.message ?: e.toString()))),
                    "result" to emptyList<Any>()
                )
            }
            val bytes = Json.write(reply).toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (reply["success"] == true) 200 else 400, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    fun open(dbFile: String): Connection {
        // The driver itself, not DriverManager: DriverManager hides drivers loaded by another
        // class loader (Robolectric sandboxes each load their own copy).
        val connection = JDBC().connect("jdbc:sqlite:$dbFile", Properties())
        connection.createStatement().use { it.execute("PRAGMA busy_timeout = 5000") }
        return connection
    }

    /** Runs one statement; returns its rows (column label -> value) and its update count. */
    fun run(connection: Connection, sql: String, params: List<Any?>): Pair<List<Map<String, Any?>>, Int> {
        connection.prepareStatement(sql).use { statement ->
            params.forEachIndexed { i, p -> statement.setObject(i + 1, p) }
            if (!statement.execute()) return emptyList<Map<String, Any?>>() to statement.updateCount.coerceAtLeast(0)
            val rows = mutableListOf<Map<String, Any?>>()
            statement.resultSet.use { rs ->
                val columns = (1..rs.metaData.columnCount).map { rs.metaData.getColumnLabel(it) }
                while (rs.next()) {
                    rows += columns.withIndex().associate { (i, name) -> name to rs.getObject(i + 1) }
                }
            }
            return rows to 0
        }
    }
}

/** Just enough JSON for the request body and the reply. */
object Json {

    fun parse(text: String): Any? = Reader(text).run { val v = value(); skipSpace(); v }

    private class Reader(val s: String) {
        var i = 0

        fun skipSpace() {
            while (i < s.length && s[i].isWhitespace()) i++
        }

        fun value(): Any? {
            skipSpace()
            return when {
                s.startsWith("{", i) -> obj()
                s.startsWith("[", i) -> array()
                s.startsWith("\"", i) -> string()
                s.startsWith("true", i) -> { i += 4; true }
                s.startsWith("false", i) -> { i += 5; false }
                s.startsWith("null", i) -> { i += 4; null }
                else -> number()
            }
        }

        fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            i++
            skipSpace()
            if (s[i] == '}') { i++; return map }
            while (true) {
                skipSpace()
                val key = string()
                skipSpace()
                expect(':')
                map[key] = value()
                skipSpace()
                if (s[i++] == '}') return map
            }
        }

        fun array(): List<Any?> {
            val list = mutableListOf<Any?>()
            i++
            skipSpace()
            if (s[i] == ']') { i++; return list }
            while (true) {
                list += value()
                skipSpace()
                if (s[i++] == ']') return list
            }
        }

        fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (true) {
                val c = s[i++]
                when (c) {
                    '"' -> return out.toString()
                    '\\' -> {
                        when (val e = s[i++]) {
                            'n' -> out.append('\n')
                            't' -> out.append('\t')
                            'r' -> out.append('\r')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000c')
                            'u' -> { out.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                            else -> out.append(e)
                        }
                    }
                    else -> out.append(c)
                }
            }
        }

        fun number(): Number {
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
            val text = s.substring(start, i)
            require(text.isNotEmpty()) { "Unexpected character at $start" }
            return text.toLongOrNull() ?: text.toDouble()
        }

        fun expect(c: Char) {
            require(s[i] == c) { "Expected '$c' at $i" }
            i++
        }
    }

    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is String -> {
                out.append('"')
                for (c in value) {
                    when {
                        c == '"' -> out.append("\\\"")
                        c == '\\' -> out.append("\\\\")
                        c == '\n' -> out.append("\\n")
                        c == '\r' -> out.append("\\r")
                        c == '\t' -> out.append("\\t")
                        c < ' ' -> out.append(String.format("\\u%04x", c.code))
                        else -> out.append(c)
                    }
                }
                out.append('"')
            }
            is Boolean, is Int, is Long, is Short, is Byte -> out.append(value.toString())
            is Number -> value.toDouble().let { out.append(if (it.isFinite()) it.toString() else "null") }
            is ByteArray -> write(value.map { it.toInt() and 0xff }, out)
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { n, (k, v) ->
                    if (n > 0) out.append(',')
                    write(k.toString(), out)
                    out.append(':')
                    write(v, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { n, v ->
                    if (n > 0) out.append(',')
                    write(v, out)
                }
                out.append(']')
            }
            else -> write(value.toString(), out)
        }
    }
}
