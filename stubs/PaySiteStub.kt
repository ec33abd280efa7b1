// Stand-in for the paysite.example sign-in API, a sign-in service that can't be had here (not the real one).
// Test code only: MockWebServer serves HTTPS on 127.0.0.1:443 with a certificate for paysite.example made
// at start. The app reaches it through settings alone: the hosts file that surefire's argLine names, and the
// trust store that start() writes and sets, which must happen before the activity (and its OkHttpClient) is made.
package com.belranix.belranix

import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject

class PaySiteStub(private val accounts: Map<String, String>) : Dispatcher() {
    /** The OTP last sent to each phone, read by the caller as a user reads the SMS. */
    val sentOtp = ConcurrentHashMap<String, String>()
    /** How long each answer's body lags behind its headers, as on a slow network. */
    var bodyDelayMillis = 0L
    private val devices = ConcurrentHashMap<String, MutableSet<String>>()
    private val server = MockWebServer()
    private val random = SecureRandom()

    fun start() {
        val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        val site = HeldCertificate.Builder().addSubjectAlternativeName("paysite.example").signedBy(ca).build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(site).build().sslSocketFactory(), false)
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 443)

        val store = KeyStore.getInstance("PKCS12", "SUN")
        store.load(null, null)
        store.setCertificateEntry("paysite-ca", ca.certificate)
        val file = File.createTempFile("paysite-ca", ".p12", File("target"))
        file.outputStream().use { store.store(it, "stub".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "stub")
    }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val form = request.body.readUtf8().split("&").filter { "=" in it }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
        val phone = form["phone"].orEmpty()
        return when (request.path) {
            "/mobileapi/login" -> when {
                accounts[phone] == null || accounts[phone] != form["password"] ->
                    answer(400, "status" to "error", "msg" to "Wrong phone number or password")
                form["device"] in devices[phone].orEmpty() -> withSession(answer(200, "status" to "success"))
                else -> {
                    sentOtp[phone] = (100000 + random.nextInt(900000)).toString()
                    answer(200, "status" to "otp", "requestotp" to "yes")
                }
            }
            "/mobileapi/verify-smsotp" -> {
                val code = form["code"]
                if (code != null && sentOtp.remove(phone, code)) {
                    val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
                    devices.getOrPut(phone) { ConcurrentHashMap.newKeySet() }.add(token)
                    withSession(answer(200, "status" to "success", "devicetoken" to token))
                } else {
                    answer(400, "status" to "error", "msg" to "Wrong OTP code")
                }
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun answer(code: Int, vararg fields: Pair<String, String>) = MockResponse().setResponseCode(code)
        .setBody(JSONObject().put("response", JSONObject(fields.toMap())).toString())
        .setBodyDelay(bodyDelayMillis, TimeUnit.MILLISECONDS)

    private fun withSession(response: MockResponse) =
        response.addHeader("Set-Cookie", "session=${random.nextLong().toULong()}; Path=/; Secure; HttpOnly")
}
