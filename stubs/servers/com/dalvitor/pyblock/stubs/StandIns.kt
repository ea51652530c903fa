/*
 * Stand-in front for every network host the app names (its backend, the Bitcoin explorers, the nostr relays), which
 * can't be had here. One TLS server on 127.0.0.1:8443 (the app's *.example hosts) and one on 127.0.0.1:443 (the public
 * explorer and relay hosts) hand each request to the stand-in registered for its Host header. Names reach it through
 * the test JVM's hosts file (src/test/resources/hosts, set by -Djdk.net.hosts.file in the pom); its certificate,
 * made at start for every name in that file, is the only one the JVM trusts while it runs.
 */
package com.dalvitor.pyblock.stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

object StandIns {
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    private val servers = mutableListOf<MockWebServer>()

    /** Serves [host] (any port) with [handler]. */
    fun route(host: String, handler: (RecordedRequest) -> MockResponse) {
        routes[host] = handler
    }

    /** Starts the front once; later calls only return. */
    @Synchronized
    fun start() {
        if (servers.isNotEmpty()) return
        val names = javaClass.getResource("/hosts")!!.readText().lines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .flatMap { it.trim().split(Regex("\\s+")).drop(1) }
        val cert = HeldCertificate.Builder().commonName("stand-ins").apply { names.forEach { addSubjectAlternativeName(it) } }
            .addSubjectAlternativeName("127.0.0.1").build()
        trustOnly(cert)
        val tls = HandshakeCertificates.Builder().heldCertificate(cert).build()
        for (port in listOf(8443, 443)) {
            val server = MockWebServer()
            server.useHttps(tls.sslSocketFactory(), false)
            server.protocols = listOf(Protocol.HTTP_1_1) // routing reads the Host header
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val host = request.getHeader("Host").orEmpty().substringBefore(':')
                    return routes[host]?.invoke(request) ?: MockResponse().setResponseCode(404)
                }
            }
            server.start(InetAddress.getByName("127.0.0.1"), port)
            servers += server
        }
    }

    private fun trustOnly(cert: HeldCertificate) {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("stand-ins", cert.certificate)
        }
        val file = File.createTempFile("stand-ins-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "stand-ins".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-ins")
    }
}
