/*
 * Stand-in for the PriviVel backend, which is not part of this repository: a small working server on
 * okhttp3's MockWebServer that keeps its state in memory, seeded from stubs/seed.json. It serves every
 * route of data/network/PriviVelApi.kt and the chat socket at /ws/{userId}. As a billing stand-in it
 * never approves a payment: UPI requests stay pending and no tokens are credited for them.
 */
package com.privivel.stub

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.random.Random

class Photo(val id: Int, val photoUrl: String, val caption: String?, val visibility: String, val isLocked: Int)

class Member(
    val id: Int,
    var username: String,
    val email: String?,
    var displayName: String,
    val gender: String,
    val avatar: String?,
    var bio: String?,
    val city: String?,
    var tokenRate: Int,
    val isOnline: Int,
    val isLive: Int,
    val level: Int,
    var tokenBalance: Int,
    val photos: List<Photo> = emptyList(),
    @Transient val password: String? = null,
    @Transient val isCreator: Boolean = false,
) {
    var tokensEarned = 0
    var notificationsMuted = 0
    var onlinePrivacy = 0
    var distanceVisible = 1
    val isVip = 0
    val hasUnlimitedChat = 0
}

class Message(
    val id: Int, val senderId: Int, val receiverId: Int, val content: String, val tokensCost: Int,
    val isFree: Int, val createdAt: String, val messageType: String, val mediaUrl: String? = null,
    @Transient var read: Boolean = false,
)

class Notification(val id: Int, val title: String, val message: String, val category: String, val createdAt: String, @Transient val userId: Int) {
    val isRead = 0
}

class Transaction(val id: Int, val type: String, val amountInr: Double, val tokens: Int, val description: String, val createdAt: String, @Transient val userId: Int)

class RechargeRequest(
    val requestId: String, val planId: String, val amountInr: Double, val tokens: Int, val utrNumber: String,
    val status: String, val createdAt: String, @Transient val userId: Int,
)

class StubServer(seedFile: File = File("stubs/seed.json")) {
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val server = MockWebServer()
    private var nextId = 1

    private val users = mutableListOf<Member>()
    private val follows = mutableSetOf<Pair<Int, Int>>()
    private val friendRequests = mutableSetOf<Pair<Int, Int>>()
    private val friends = mutableSetOf<Set<Int>>()
    private val messages = mutableListOf<Message>()
    private val notifications = mutableListOf<Notification>()
    private val transactions = mutableListOf<Transaction>()
    private val rechargeRequests = mutableListOf<RechargeRequest>()
    private val sockets = mutableMapOf<Int, MutableList<WebSocket>>()

    init {
        seed.getAsJsonArray("creators").map { it.asJsonObject }.forEach { c ->
            val photos = c.getAsJsonArray("photos").map { it.asJsonObject }.map { p ->
                val visibility = p.text("visibility") ?: "public"
                Photo(nextId++, p.text("photo_url")!!, p.text("caption"), visibility, if (visibility == "private") 1 else 0)
            }
            users += Member(
                nextId++, c.text("username")!!, null, c.text("display_name")!!, c.text("gender")!!, c.text("avatar"),
                c.text("bio"), c.text("city"), c["token_rate"].asInt, c["is_online"].asInt, c["is_live"].asInt,
                c["level"].asInt, 0, photos, isCreator = true
            )
        }
    }

    val port: Int get() = server.port
    val baseUrl: String get() = server.url("/").toString()

    fun start(): StubServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() = server.shutdown()

    /** Points the app's settings (ApiClient) at this server. */
    fun pointAppHere(): StubServer {
        System.setProperty("privivel.base_url", baseUrl)
        System.setProperty("privivel.ws_base_url", "ws://127.0.0.1:$port/ws/")
        System.setProperty("privivel.fallback_host", "127.0.0.1")
        return this
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath
        if (path.startsWith("/media/")) return MockResponse().addHeader("Content-Type", "image/png").setBody(okio.Buffer().write(placeholder(path)))
        if (path.startsWith("/ws/")) {
            val userId = path.removePrefix("/ws/").toInt()
            return MockResponse().withWebSocketUpgrade(socketListener(userId))
        }
        val text = request.body.readUtf8()
        val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        return synchronized(this) {
            val me = request.getHeader("Cookie")
                ?.split(";")?.map { it.trim() }
                ?.firstOrNull { it.startsWith("privivel_user_id=") }
                ?.substringAfter("=")?.toIntOrNull()
                ?.let { id -> users.firstOrNull { it.id == id } }
            route("${request.method} $path", url.queryParameter("gender"), url.queryParameter("category"),
                url.queryParameter("search"), url.queryParameter("amount"), url.queryParameter("plan_id"), body, me)
        }
    }

    private fun route(
        route: String, gender: String?, category: String?, search: String?, amount: String?, planId: String?,
        body: JsonObject, me: Member?,
    ): MockResponse {
        fun match(pattern: String) = Regex(pattern).matchEntire(route)?.groupValues?.get(1)
        match("GET /api/profile/([^/]+)")?.let { return publicProfile(it, me) }
        when (route) {
            "POST /api/auth/register" -> return register(body)
            "POST /api/auth/login" -> return login(body)
            "GET /api/users" -> return json(listUsers(gender, category, search, me))
            "GET /api/app/config" -> return json(seed["app_config"])
            "GET /api/config/support" -> return json(seed["support_config"])
            "GET /api/banners" -> return json(seed["banners"])
            "GET /api/gifts" -> return json(seed["gifts"])
            "GET /api/upi/qr" -> return upiQr(amount, planId)
        }
        val user = me ?: return json(mapOf("success" to false, "detail" to "Please log in first"), 401)
        match("POST /api/users/(\\d+)/follow")?.let { return follow(user, it.toInt(), true) }
        match("POST /api/users/(\\d+)/unfollow")?.let { return follow(user, it.toInt(), false) }
        match("POST /api/friends/request/(\\d+)")?.let { return friendRequest(user, it.toInt()) }
        match("POST /api/friends/accept/(\\d+)")?.let { return acceptFriend(user, it.toInt()) }
        match("DELETE /api/friends/(\\d+)")?.let { return removeFriend(user, it.toInt()) }
        match("GET /api/chats/(\\d+)/messages")?.let { return chatMessages(user, it.toInt()) }
        match("POST /api/chats/(\\d+)/send")?.let { return send(user, it.toInt(), body) }
        match("POST /api/chats/(\\d+)/gift")?.let { return gift(user, it.toInt(), body) }
        match("DELETE /api/chats/messages/(\\d+)")?.let { return deleteMessage(user, it.toInt()) }
        return when (route) {
            "POST /api/auth/logout" ->
                json(mapOf("success" to true, "message" to "Logged out")).addHeader("Set-Cookie", "privivel_user_id=; Max-Age=0; Path=/")
            "GET /api/me" -> json(userJson(user))
            "PUT /api/users/profile" -> {
                body.text("display_name")?.takeIf { it.isNotBlank() }?.let { user.displayName = it.trim() }
                body.text("bio")?.let { user.bio = it }
                body["token_rate"]?.asInt?.takeIf { it > 0 }?.let { user.tokenRate = it }
                json(mapOf("success" to true, "user" to userJson(user)))
            }
            "POST /api/users/settings" -> {
                body["notifications_muted"]?.asBoolean?.let { user.notificationsMuted = if (it) 1 else 0 }
                body["online_privacy"]?.asBoolean?.let { user.onlinePrivacy = if (it) 1 else 0 }
                body["distance_visible"]?.asBoolean?.let { user.distanceVisible = if (it) 1 else 0 }
                json(mapOf("success" to true, "message" to "Settings saved"))
            }
            "GET /api/chats" -> json(conversations(user))
            "GET /api/wallet" -> json(mapOf(
                "token_balance" to user.tokenBalance,
                "tokens_earned" to user.tokensEarned,
                "transactions" to transactions.filter { it.userId == user.id }.reversed(),
                "recharge_requests" to rechargeRequests.filter { it.userId == user.id }.reversed()
            ))
            "POST /api/wallet/upi_request" -> upiRequest(user, body)
            "GET /api/notifications" -> json(notifications.filter { it.userId == user.id }.reversed())
            else -> json(mapOf("detail" to "Not found"), 404)
        }
    }

    // ---- Auth ----
    private fun register(body: JsonObject): MockResponse {
        val email = body.text("email")?.trim()?.lowercase()
        val name = body.text("display_name")?.trim()
        val password = body.text("password")
        if (email.isNullOrBlank() || !email.contains("@") || name.isNullOrBlank() || password == null || password.length < 6) {
            return authError("Enter name, valid email, and password (6+ chars).")
        }
        if (users.any { it.email == email }) return authError("Email already registered")
        val username = body.text("username")?.trim()?.takeIf { it.isNotBlank() } ?: newNumericId()
        if (users.any { it.username.equals(username, ignoreCase = true) }) return authError("Username already taken")
        val user = Member(
            nextId++, username, email, name, body.text("gender") ?: "other", null, null, "India", 5, 1, 0, 1, 50,
            password = password
        )
        users += user
        transactions += Transaction(nextId++, "signup_bonus", 0.0, 50, "Welcome bonus", now(), user.id)
        return signedIn(user)
    }

    private fun login(body: JsonObject): MockResponse {
        val identity = body.text("identity")?.trim().orEmpty()
        val user = users.firstOrNull { !it.isCreator && (it.email == identity.lowercase() || it.username == identity) }
        if (user == null || user.password != body.text("password")) return authError("Invalid email/ID or password")
        return signedIn(user)
    }

    private fun newNumericId(): String {
        while (true) {
            val id = "98" + (1..8).joinToString("") { Random.nextInt(10).toString() }
            if (users.none { it.username == id }) return id
        }
    }

    private fun signedIn(user: Member) = json(mapOf("success" to true, "user" to userJson(user)))
        .addHeader("Set-Cookie", "privivel_user_id=${user.id}; Max-Age=2592000; Path=/; HttpOnly")

    private fun authError(detail: String) = json(mapOf("success" to false, "detail" to detail))

    // ---- Users, follows, friends ----
    private fun userJson(user: Member): JsonElement = gson.toJsonTree(user).asJsonObject.apply {
        remove("photos")
        user.avatar?.let { addProperty("avatar", baseUrl + it) }
        addProperty("followers_count", follows.count { it.second == user.id })
        addProperty("following_count", follows.count { it.first == user.id })
        addProperty("friends_count", friends.count { user.id in it })
    }

    private fun listUsers(gender: String?, category: String?, search: String?, me: Member?): List<JsonElement> {
        var list = users.filter { it.isCreator && it.id != me?.id }
        if (!gender.isNullOrBlank() && gender != "all") list = list.filter { it.gender == gender }
        if (!search.isNullOrBlank()) list = list.filter {
            it.displayName.contains(search, ignoreCase = true) || it.username.contains(search, ignoreCase = true)
        }
        list = when (category) {
            "online" -> list.filter { it.isOnline == 1 }
            "live" -> list.filter { it.isLive == 1 }
            "popular" -> list.filter { it.level >= 4 }.sortedByDescending { it.level }
            "new" -> list.sortedByDescending { it.id }.take(3)
            else -> list
        }
        return list.map(::userJson)
    }

    private fun findUser(usernameOrId: String) =
        users.firstOrNull { it.username.equals(usernameOrId, ignoreCase = true) || it.id.toString() == usernameOrId }

    private fun publicProfile(usernameOrId: String, me: Member?): MockResponse {
        val user = findUser(usernameOrId) ?: return json(mapOf("detail" to "User not found"), 404)
        val status = when {
            me == null -> "none"
            setOf(me.id, user.id) in friends -> "friends"
            (me.id to user.id) in friendRequests -> "pending_sent"
            (user.id to me.id) in friendRequests -> "pending_received"
            else -> "none"
        }
        return json(userJson(user).asJsonObject.apply {
            remove("email")
            add("photos", gson.toJsonTree(user.photos.map { Photo(it.id, baseUrl + it.photoUrl, it.caption, it.visibility, it.isLocked) }))
            addProperty("is_following", me != null && (me.id to user.id) in follows)
            addProperty("friendship_status", status)
        })
    }

    private fun follow(me: Member, targetId: Int, on: Boolean): MockResponse {
        val target = users.firstOrNull { it.id == targetId } ?: return json(mapOf("detail" to "User not found"), 404)
        if (target.id == me.id) return json(mapOf("success" to false, "detail" to "You cannot follow yourself"), 400)
        if (on && follows.add(me.id to target.id)) notify(target.id, "New follower", "${me.displayName} started following you", "follow")
        if (!on) follows.remove(me.id to target.id)
        return json(mapOf("success" to true))
    }

    private fun friendRequest(me: Member, targetId: Int): MockResponse {
        val target = users.firstOrNull { it.id == targetId } ?: return json(mapOf("detail" to "User not found"), 404)
        if (target.id == me.id || setOf(me.id, target.id) in friends || (target.id to me.id) in friendRequests) {
            return json(mapOf("success" to false, "detail" to "Request not possible"), 400)
        }
        if (friendRequests.add(me.id to target.id)) {
            notify(target.id, "Friend request", "${me.displayName} wants to be your friend", "friend")
        }
        return json(mapOf("success" to true))
    }

    private fun acceptFriend(me: Member, requesterId: Int): MockResponse {
        if (!friendRequests.remove(requesterId to me.id)) return json(mapOf("success" to false, "detail" to "No pending request"), 404)
        friends += setOf(me.id, requesterId)
        notify(requesterId, "Friend request accepted", "${me.displayName} accepted your friend request", "friend")
        return json(mapOf("success" to true))
    }

    private fun removeFriend(me: Member, otherId: Int): MockResponse {
        friendRequests.remove(me.id to otherId)
        friendRequests.remove(otherId to me.id)
        friends.remove(setOf(me.id, otherId))
        return json(mapOf("success" to true))
    }

    private fun notify(userId: Int, title: String, message: String, category: String) {
        notifications += Notification(nextId++, title, message, category, now(), userId)
    }

    // ---- Chats ----
    private fun between(a: Int, b: Int) =
        messages.filter { (it.senderId == a && it.receiverId == b) || (it.senderId == b && it.receiverId == a) }

    private fun freeLeft(me: Member, peerId: Int): Int {
        val limit = seed["app_config"].asJsonObject["free_chats_limit"].asInt
        val sent = messages.count { it.senderId == me.id && it.receiverId == peerId && it.messageType != "gift" }
        return (limit - sent).coerceAtLeast(0)
    }

    private fun conversations(me: Member): List<Map<String, Any?>> =
        users.filter { it.id != me.id }.mapNotNull { peer ->
            val thread = between(me.id, peer.id)
            val last = thread.lastOrNull() ?: return@mapNotNull null
            mapOf(
                "peer" to userJson(peer),
                "last_message" to last.content,
                "last_time" to last.createdAt,
                "unread_count" to thread.count { it.receiverId == me.id && !it.read },
                "last_id" to last.id
            )
        }.sortedByDescending { it["last_id"] as Int }

    private fun chatMessages(me: Member, peerId: Int): MockResponse {
        val peer = users.firstOrNull { it.id == peerId } ?: return json(mapOf("detail" to "User not found"), 404)
        val thread = between(me.id, peer.id)
        thread.filter { it.receiverId == me.id }.forEach { it.read = true }
        return json(mapOf(
            "peer" to userJson(peer),
            "messages" to thread,
            "meta" to mapOf("free_messages_left" to freeLeft(me, peer.id), "is_unlimited_vip" to (me.hasUnlimitedChat == 1))
        ))
    }

    private fun send(me: Member, peerId: Int, body: JsonObject): MockResponse {
        val peer = users.firstOrNull { it.id == peerId } ?: return json(mapOf("detail" to "User not found"), 404)
        val content = body.text("content")?.trim()
        if (content.isNullOrBlank()) return json(mapOf("success" to false, "detail" to "Message is empty"), 400)
        val free = freeLeft(me, peer.id) > 0 || me.hasUnlimitedChat == 1
        val cost = if (free) 0 else peer.tokenRate
        val type = body.text("message_type")?.takeIf { it == "video" || it == "audio" } ?: "text"
        return deliver(me, peer, content, type, cost, "chat", body.text("media_url").takeIf { type != "text" })
    }

    private fun gift(me: Member, peerId: Int, body: JsonObject): MockResponse {
        val peer = users.firstOrNull { it.id == peerId } ?: return json(mapOf("detail" to "User not found"), 404)
        val gift = seed.getAsJsonArray("gifts").map { it.asJsonObject }.firstOrNull { it.text("id") == body.text("gift_id") }
            ?: return json(mapOf("success" to false, "detail" to "Unknown gift"), 404)
        val response = deliver(me, peer, "🎁 ${gift.text("emoji")} ${gift.text("name")}", "gift", gift["cost"].asInt, "gift")
        if (response.status.contains("200")) notify(peer.id, "Gift received", "${me.displayName} sent you ${gift.text("name")}", "gift")
        return response
    }

    private fun deliver(
        me: Member, peer: Member, content: String, type: String, cost: Int, txnType: String, mediaUrl: String? = null,
    ): MockResponse {
        if (me.tokenBalance < cost) {
            return json(mapOf("success" to false, "detail" to "Insufficient tokens: $cost needed, ${me.tokenBalance} left"), 402)
        }
        me.tokenBalance -= cost
        peer.tokensEarned += cost
        val message = Message(nextId++, me.id, peer.id, content, cost, if (cost == 0) 1 else 0, now(), type, mediaUrl)
        messages += message
        if (cost > 0) transactions += Transaction(nextId++, txnType, 0.0, -cost, "${type.replaceFirstChar { it.uppercase() }} to ${peer.displayName}", now(), me.id)
        push(peer.id, mapOf("type" to "new_message", "message" to message))
        push(me.id, mapOf("type" to "message_sent", "message" to message, "new_balance" to me.tokenBalance))
        return json(mapOf("success" to true, "message" to message, "new_balance" to me.tokenBalance, "free_left" to freeLeft(me, peer.id)))
    }

    private fun deleteMessage(me: Member, messageId: Int): MockResponse {
        val message = messages.firstOrNull { it.id == messageId } ?: return json(mapOf("detail" to "Message not found"), 404)
        if (message.senderId != me.id) return json(mapOf("success" to false, "detail" to "Not your message"), 403)
        messages.remove(message)
        return json(mapOf("success" to true))
    }

    // ---- Wallet and UPI ----
    private fun plan(planId: String?) = seed.getAsJsonArray("plans").map { it.asJsonObject }.firstOrNull { it.text("id") == planId }

    private fun upiQr(amount: String?, planId: String?): MockResponse {
        val plan = plan(planId) ?: return json(mapOf("detail" to "Unknown plan"), 404)
        val price = amount?.toIntOrNull() ?: plan["price_inr"].asInt
        val upi = seed["upi"].asJsonObject
        val enc = { s: String -> URLEncoder.encode(s, "UTF-8").replace("+", "%20") }
        val uri = "upi://pay?pa=${enc(upi.text("upi_id")!!)}&pn=${enc(upi.text("merchant_name")!!)}&am=$price.00&cu=INR&tn=${enc(planId!!)}"
        return json(mapOf(
            "upi_id" to upi.text("upi_id"), "merchant_name" to upi.text("merchant_name"), "upi_uri" to uri,
            "qr_base64" to "data:image/png;base64," + Base64.getEncoder().encodeToString(qrPng(uri))
        ))
    }

    private fun qrPng(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256)
        return png(matrix.width) { x, y -> if (matrix[x, y]) 0x000000 else 0xFFFFFF }
    }

    /** A plain placeholder picture for a media path: one solid colour, taken from the name. */
    private fun placeholder(path: String): ByteArray {
        val color = 0x808080 or (path.hashCode() and 0x7F7F7F)
        return png(96) { _, _ -> color }
    }

    private fun png(size: Int, rgb: (Int, Int) -> Int): ByteArray {
        val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, rgb(x, y))
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun upiRequest(me: Member, body: JsonObject): MockResponse {
        val plan = plan(body.text("plan_id")) ?: return json(mapOf("success" to false, "message" to "Unknown plan"), 404)
        val utr = body.text("utr_number")?.trim().orEmpty()
        if (utr.length < 6) return json(mapOf("success" to false, "message" to "Invalid UTR"), 400)
        if (rechargeRequests.any { it.utrNumber == utr }) return json(mapOf("success" to false, "message" to "UTR already submitted"), 409)
        val request = RechargeRequest(
            "REQ${nextId++}", plan.text("id")!!, plan["price_inr"].asDouble, plan["tokens"].asInt, utr, "pending", now(), me.id
        )
        rechargeRequests += request
        return json(mapOf("success" to true, "status" to "pending", "message" to "Waiting for approval", "request_id" to request.requestId))
    }

    // ---- Socket ----
    private fun socketListener(userId: Int) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@StubServer) { sockets.getOrPut(userId) { mutableListOf() } += webSocket }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val event = JsonParser.parseString(text).asJsonObject
            if (event.text("type") == "typing") {
                synchronized(this@StubServer) { push(event["receiver_id"].asInt, mapOf("type" to "typing", "sender_id" to userId)) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            forget(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget(webSocket)

        private fun forget(webSocket: WebSocket) {
            synchronized(this@StubServer) { sockets[userId]?.remove(webSocket) }
        }
    }

    private fun push(userId: Int, event: Map<String, Any?>) {
        val text = gson.toJson(event)
        sockets[userId]?.forEach { it.send(text) }
    }

    // ---- Helpers ----
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    private fun JsonObject.text(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun json(value: Any?, code: Int = 200) = MockResponse()
        .setResponseCode(code)
        .addHeader("Content-Type", "application/json")
        .setBody(gson.toJson(value))

    companion object {
        /** One server per class loader for the app under Robolectric, started on first use. */
        val shared: StubServer by lazy { StubServer().start() }
    }
}
