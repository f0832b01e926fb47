// Stand-in for the Cloudflare D1 worker the app's CloudflareD1Client posts SQL to.
// AppStart (the start command) and the tests start it through StubServers.startAll(); never part
// of the app.
// It runs each posted statement for real on an SQLite file through sqlite-jdbc and answers
// in D1's JSON shape.
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.sql.Connection
import java.util.Properties
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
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
                val body = JSONObject(request)
                val sql = body.getString("sql")
                val json = body.optJSONArray("params") ?: JSONArray()
                val params = (0 until json.length()).map { json.get(it).takeUnless { v -> v == JSONObject.NULL } }
                val (rows, written) = open(dbFile).use { run(it, sql, params) }
                val results = JSONArray()
                rows.forEach { row -> results.put(JSONObject().apply { row.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }) }
                val meta = JSONObject()
                    .put("rows_read", rows.size)
                    .put("rows_written", written)
                    .put("duration", (System.nanoTime() - started) / 1_000_000.0)
                JSONObject()
                    .put("success", true)
                    .put("errors", JSONArray())
                    .put("result", JSONArray().put(JSONObject().put("results", results).put("success", true).put("meta", meta)))
            } catch (e: Exception) {
                JSONObject()
                    .put("success", false)
                    .put("errors", JSONArray().put(JSONObject().put("code", 7500).put("message", e.message ?: e.toString())))
                    .put("result", JSONArray())
            }
            val bytes = reply.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (reply.getBoolean("success")) 200 else 400, bytes.size.toLong())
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
