package com.privivel.app

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privivel.app.data.network.ApiClient
import com.privivel.app.viewmodel.PriviVelViewModel
import com.privivel.stub.StubServer
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/** MainActivity against the shared stub server, each test starting signed out. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val server = StubServer.shared.pointAppHere()

    init {
        ApiClient.getCookieJar()?.clear()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val vm: PriviVelViewModel get() = ViewModelProvider(rule.activity)[PriviVelViewModel::class.java]

    /** Network replies resume on the main looper, which Robolectric runs only when told to. */
    fun waitFor(condition: () -> Boolean) = rule.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Waits for [condition] with none of the app's requests in flight, so no late reply can undo it. */
    fun waitSettled(condition: () -> Boolean) {
        waitFor { condition() && ApiClient.getOkHttpClient()!!.dispatcher.runningCalls().all { it.request().header("Upgrade") != null } }
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun waitForText(text: String, substring: Boolean = false) =
        waitFor { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun shows(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun inDialog(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    fun signUp(name: String = "Member"): Int {
        vm.register(name, uniqueEmail(), "female", "", "secret1")
        waitFor { vm.currentUser != null }
        letToastPass()
        return vm.currentUser!!.id
    }

    /** Lets a snackbar run out, as it otherwise covers the controls at the bottom. */
    fun letToastPass() {
        rule.mainClock.advanceTimeBy(5_000)
        waitFor { vm.toastMessage == null }
    }

    fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    fun creatorId(username: String) = Peer.get("api/profile/$username", server)["id"].asInt

    companion object {
        private val counter = AtomicInteger()
        fun uniqueEmail() = "m${System.nanoTime()}${counter.incrementAndGet()}@privivel.test"
    }
}

/** Another member, using the stub server directly over HTTP and its socket. */
class Peer(private val server: StubServer, name: String = "Peer") {
    private val cookies = mutableListOf<Cookie>()
    private val client = OkHttpClient.Builder().cookieJar(object : CookieJar {
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { this@Peer.cookies += cookies }
        override fun loadForRequest(url: HttpUrl) = cookies.toList()
    }).build()
    val email = AppTest.uniqueEmail()
    val user: JsonObject = call("POST", "api/auth/register", """{"display_name":"$name","email":"$email","gender":"male","password":"secret1"}""")
        .getAsJsonObject("user")
    val id: Int = user["id"].asInt
    val events = CopyOnWriteArrayList<String>()

    fun call(method: String, path: String, json: String? = null): JsonObject = code(method, path, json).second

    fun code(method: String, path: String, json: String? = null): Pair<Int, JsonObject> {
        val body = json?.toRequestBody("application/json".toMediaType()) ?: if (method == "GET") null else "".toRequestBody()
        client.newCall(Request.Builder().url(server.baseUrl + path).method(method, body).build()).execute().use {
            return it.code to JsonParser.parseString(it.body!!.string()).asJsonObject
        }
    }

    fun openSocket(): WebSocket = client.newWebSocket(
        Request.Builder().url("ws://127.0.0.1:${server.port}/ws/$id").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { events += text }
        }
    )

    companion object {
        fun get(path: String, server: StubServer): JsonObject = OkHttpClient().newCall(Request.Builder().url(server.baseUrl + path).build())
            .execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }
}
