// Entry point for the stand-in servers (D1 worker, speed-test CDNs, DNS port 53) that the
// app talks to. AppStart (the start command) and the tests call startAll(). Never part of the app.
//
// System properties:
//   stub.keystore           PKCS12 key store with the server key (default target/stub-tls/stub.p12)
//   stub.keystore.password  its password (default changeit)
//   stub.d1.port            D1 port (default 8443)
//   stub.d1.db              SQLite file for D1 (default: a new temp file); emptied at start
// Set by startAll, readable from any class loader:
//   stub.started=true, stub.d1.url=https://127.0.0.1:<port>/, stub.d1.db=<file>
package com.example.stubs

import com.sun.net.httpserver.HttpsConfigurator
import java.io.File
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServers {

    /** Starts the D1 server, the speed HTTPS server on 443 and TCP 53, once per JVM. */
    fun startAll() {
        // System properties are shared by every class loader, so the lock and the marker are too.
        synchronized(System.getProperties()) {
            if (System.getProperty("stub.started") == "true") return
            val port = System.getProperty("stub.d1.port")?.toInt() ?: 8443
            val db = System.getProperty("stub.d1.db")?.let(::File)
                ?: File.createTempFile("stub-d1-", ".db").also { it.deleteOnExit() }
            db.absoluteFile.parentFile.mkdirs()
            db.delete()
            D1StubServer.start(port, db.absolutePath)
            SpeedStubServer.start(443)
            SpeedStubServer.startTcpAcceptor(53)
            System.setProperty("stub.d1.db", db.absolutePath)
            System.setProperty("stub.d1.url", "https://127.0.0.1:$port/")
            System.setProperty("stub.started", "true")
        }
    }

    /** Base URL of the D1 stand-in, e.g. https://127.0.0.1:8443/ (after startAll). */
    val d1BaseUrl: String
        get() = System.getProperty("stub.d1.url") ?: error("StubServers.startAll() has not run")

    /**
     * Runs one statement on the D1 stand-in's database through a connection of its own.
     * Returns the rows (column label -> value as sqlite-jdbc gives it: Integer/Long, Double,
     * String, null); empty for statements that return no rows.
     */
    fun sql(statement: String, vararg params: Any?): List<Map<String, Any?>> {
        val db = System.getProperty("stub.d1.db") ?: error("StubServers.startAll() has not run")
        return D1StubServer.open(db).use { D1StubServer.run(it, statement, params.toList()).first }
    }

    internal fun httpsConfigurator(): HttpsConfigurator {
        val path = System.getProperty("stub.keystore") ?: "target/stub-tls/stub.p12"
        val password = (System.getProperty("stub.keystore.password") ?: "changeit").toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(path).inputStream().use { keyStore.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(keyStore, password)
        val context = SSLContext.getInstance("TLS")
        context.init(keys.keyManagers, null, null)
        return HttpsConfigurator(context)
    }
}
