/*
 * Checks APIUtil.getHttpRequestVO end to end against a local HttpServer. It covers how the body is
 * decoded, reuse of the shared Volley queue, how POST parameters are encoded and whether an error
 * status reaches the error listener. Each test starts the server on a free port. send() pumps the
 * main looper until one of the listeners fires, because Volley delivers its results there.
 */
package kr.or.selrorex.worldsummit.network

import android.os.Looper

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** APIUtil.getHttpRequestVO against a small HTTP server on this machine. */
@RunWith(RobolectricTestRunner::class)
class APIUtilTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer
    /**
     * Filled by the /join handler with the method, the Content-Type and the body, so a test can
     * inspect what was sent.
     */
    private val received = AtomicReference<String>()

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port; url() reads the actual port back.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The body is UTF-8 while the header claims ISO-8859-1, so the test shows the response is
        // decoded as UTF-8 whatever charset the header names.
        server.createContext("/greeting") { reply(it, 200, "환영합니다, 월드 서밋", "text/plain; charset=ISO-8859-1") }
        server.createContext("/join") {
            received.set(it.requestMethod + " " + it.requestHeaders.getFirst("Content-Type") + " "
                    + String(it.requestBody.readBytes(), Charsets.UTF_8))
            reply(it, 200, "ok", "text/plain")
        }
        // Answers every request with 404, to produce a Volley error.
        server.createContext("/closed") { reply(it, 404, "not found", "text/plain") }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun reply(exchange: HttpExchange, status: Int, body: String, type: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", type)
        // The length is the byte count, not the character count, since the Korean text takes
        // several bytes per character.
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        // Closing the body stream ends the exchange.
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun url(path: String) = "http://127.0.0.1:" + server.address.port + path

    /** Sends the request and waits, at most ten seconds, for Volley's delivery on the main looper. */
    private fun send(method: Int, path: String, params: Map<String, String>?): Pair<String?, VolleyError?> {
        val response = AtomicReference<String>()
        val error = AtomicReference<VolleyError>()
        APIUtil.getHttpRequestVO(app, method, url(path), params,
                Response.Listener { response.set(it) }, Response.ErrorListener { error.set(it) })
        val end = System.currentTimeMillis() + 10000
        // Idles the main looper, where Volley posts its delivery, and sleeps so the network thread
        // can run; it gives up after ten seconds.
        while (response.get() == null && error.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Both parts are null if nothing arrived in time.
        return Pair(response.get(), error.get())
    }

    @Test
    fun getDeliversTheBodyAsUtf8ThroughTheSharedQueue() {
        val (body, error) = send(Request.Method.GET, "/greeting", null)
        assertNull(error)
        assertEquals("환영합니다, 월드 서밋", body)

        val queue = VolleyInstance.getRequestQueue()
        assertNotNull(queue)
        // A second request leaves the same queue in place.
        send(Request.Method.GET, "/greeting", null)
        assertSame(queue, VolleyInstance.getRequestQueue())
    }

    @Test
    fun postSendsParamsAsAFormBody() {
        val (body, _) = send(Request.Method.POST, "/join", mapOf("name" to "김하나"))
        assertEquals("ok", body)
        // Volley form-encodes the map with UTF-8 percent escapes and appends & after each pair,
        // hence the trailing &.
        assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 name=%EA%B9%80%ED%95%98%EB%82%98&", received.get())
    }

    @Test
    fun anErrorStatusReachesTheErrorListener() {
        val (body, error) = send(Request.Method.GET, "/closed", null)
        assertNull(body)
        // The error carries the server's response, with status 404.
        assertEquals(404, error!!.networkResponse.statusCode)
    }
}
