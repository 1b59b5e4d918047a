package com.milerex.app

import android.net.Uri
import android.os.Handler
import android.webkit.WebMessagePort
import android.webkit.WebView
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebMessagePortCompat
import java.lang.reflect.InvocationHandler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.Shadows.shadowOf

/**
 * Plays the web page's part, which Robolectric's WebView cannot run: it is the listener installer
 * the host installs its bootstrap listener through, and it holds the message ports a page transfers.
 * What the app posts on a port is kept as parsed JSON in [Port.received].
 */
internal class Page : WebMessageListenerInstaller {
    /**
     * Set by install and cleared by remove. bootstrap fails with a null-pointer error if the host
     * has not installed its listener.
     */
    private var listener: ((WebMessageCompat, Uri, Boolean) -> Unit)? = null
    private var requests = 0

    /**
     * Reports support unconditionally, so the host always installs through install.
     */
    override fun isSupported() = true

    override fun install(
        webView: WebView,
        objectName: String,
        allowedOrigins: Set<String>,
        callback: (WebMessageCompat, Uri, Boolean) -> Unit,
    ) {
        listener = callback
    }

    override fun remove(webView: WebView, objectName: String) {
        listener = null
    }

    /** The nonce the host last published into [webView]'s document. */
    fun publishedNonce(webView: WebView): String =
        Regex("__MEDITATION_NATIVE_DOCUMENT_NONCE__=\"([0-9a-f]{32})\"")
            .find(shadowOf(webView).lastEvaluatedJavascript)!!.groupValues[1]

    /**
     * Delivers the bootstrap message as the page would. By default it transfers one fresh port
     * from the main frame of the app-assets origin, and it returns the ports so the test can talk
     * on them.
     */
    fun bootstrap(
        nonce: String,
        ports: Array<WebMessagePortCompat> = arrayOf(Port()),
        origin: String = APPASSETS_ORIGIN,
        isMainFrame: Boolean = true,
    ): Array<WebMessagePortCompat> {
        // Built by interpolation without escaping, so the nonce must not hold quotes or
        // backslashes. A published nonce is 32 hex digits.
        val body = """{"marker":"$NATIVE_BRIDGE_BOOTSTRAP_MARKER","documentNonce":"$nonce"}"""
        listener!!.invoke(WebMessageCompat(body, ports), Uri.parse(origin), isMainFrame)
        return ports
    }

    /** Sends one request on [port] and returns the response to it. */
    fun request(port: Port, method: String, params: String = "{}", version: String = "0.1"): JsonObject {
        // Ids count up from one for each Page: the third request gets "req_00000003".
        val requestId = "req_%08d".format(++requests)
        // params is inserted as raw JSON and must itself be a valid JSON value.
        port.send("""{"version":"$version","requestId":"$requestId","method":"$method","params":$params}""")
        // Only replies posted before send returns are seen. last throws NoSuchElementException if
        // none carries this id.
        return port.received.last { it["requestId"]?.jsonPrimitive?.content == requestId }
    }

    fun handshake(port: Port): JsonObject = request(port, "bridge.handshake", """{"supportedVersions":["0.1"]}""")

    class Port : WebMessagePortCompat() {
        val received = mutableListOf<JsonObject>()
        var closed = false
            private set
        private var callback: WebMessageCallbackCompat? = null

        val events: List<JsonObject> get() = received.filter { it.containsKey("event") }

        // Gives the payloads of the named events in arrival order. An event without a payload
        // fails here.
        fun events(name: String) = events.filter { it["event"]!!.jsonPrimitive.content == name }.map { it["payload"]!!.jsonObject }

        fun send(text: String?, vararg ports: WebMessagePortCompat) {
            // Does nothing until the host sets a callback on this port.
            callback?.onMessage(this, WebMessageCompat(text, arrayOf(*ports)))
        }

        override fun postMessage(message: WebMessageCompat) {
            // Every posted message must be JSON-object text. Null data or any other JSON fails the
            // test at once.
            received += Json.parseToJsonElement(message.data!!).jsonObject
        }

        override fun close() {
            // Only recorded, so tests can check that the host closed the port.
            closed = true
        }

        override fun setWebMessageCallback(callback: WebMessageCallbackCompat) {
            this.callback = callback
        }

        override fun setWebMessageCallback(handler: Handler?, callback: WebMessageCallbackCompat) {
            this.callback = callback
        }

        // This port has no framework port or boundary handler behind it, and asking for either
        // fails.
        override fun getFrameworkPort(): WebMessagePort = throw UnsupportedOperationException()

        override fun getInvocationHandler(): InvocationHandler = throw UnsupportedOperationException()
    }
}
