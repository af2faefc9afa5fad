/*
 * Keeps one WebSocket open to WS_BASE_URL followed by the user id, parses each JSON text frame by
 * its type field and hands messages, balance changes and typing notices to callbacks on the main
 * thread. connect replaces any earlier socket, and when the current socket fails or closes, the
 * manager reports it as disconnected and tries again after 3 seconds. disconnect stops that loop
 * by clearing the socket reference that every listener event is checked against.
 */
package com.privivel.app.data.network

import com.privivel.app.data.model.ChatMessage
import com.google.gson.Gson
import com.google.gson.JsonParser
import android.os.Handler
import android.os.Looper
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WebSocketManager(
    private val client: OkHttpClient,
    private val onNewMessage: (ChatMessage, Int?) -> Unit,
    private val onBalanceUpdate: (Int) -> Unit,
    private val onConnectionChange: (Boolean) -> Unit,
    private val onTyping: (Int) -> Unit
) {
    private val gson = Gson()
    /**
     * Events from a socket that is no longer this one are ignored by connectionLost, which
     * compares by identity.
     */
    private var webSocket: WebSocket? = null
    // OkHttp calls the listener on its own thread; the view model's state changes on the main thread alone.
    private val main = Handler(Looper.getMainLooper())

    fun connect(userId: Int) {
        // Closing and clearing the old socket first makes its later close or failure events fail
        // the identity check, and it reports false before the new socket opens.
        disconnect()
        val request = Request.Builder()
            .url("${ApiClient.WS_BASE_URL}$userId")
            .build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                main.post { onConnectionChange(true) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                try {
                    val obj = JsonParser.parseString(text).asJsonObject
                    when (obj.get("type")?.asString) {
                        "message_sent", "new_message" -> {
                            // A frame without a message object returns from onMessage and is
                            // dropped, and a non-object value throws and is logged below.
                            val msgJson = obj.getAsJsonObject("message") ?: return
                            val message = gson.fromJson(msgJson, ChatMessage::class.java)
                            // A missing or JSON-null new_balance both give null, so
                            // {"type":"new_message","message":{...}} reaches onNewMessage with a
                            // null balance.
                            val newBal = obj.get("new_balance")?.takeIf { !it.isJsonNull }?.asInt
                            main.post { onNewMessage(message, newBal) }
                        }
                        "balance_update" -> {
                            val newBal = obj.get("new_balance")?.takeIf { !it.isJsonNull }?.asInt
                            // A balance_update without a balance calls nothing.
                            newBal?.let { main.post { onBalanceUpdate(it) } }
                        }
                        "typing" -> obj.get("sender_id").asInt.let { main.post { onTyping(it) } }
                    }
                } catch (e: Exception) {
                    // Any frame that fails to parse or has an unexpected shape is only logged, and
                    // the socket stays open.
                    Log.w("WebSocketManager", "Could not handle a socket message", e)
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The throwable is not passed on, and a failure is handled the same way as a
                // normal close.
                main.post { connectionLost(webSocket, userId) }
            }

            // Answering the server's close lets onClosed follow.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // 1000 is the normal-closure code.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                main.post { connectionLost(webSocket, userId) }
            }
        })
    }

    /**
     * A failed or closed socket means the chat is no longer live until it connects again after a
     * pause; a socket that was already replaced or disconnected reports nothing.
     */
    private fun connectionLost(lost: WebSocket, userId: Int) {
        if (lost !== webSocket) return
        onConnectionChange(false)
        // If the socket drops at time t, connect runs again at t+3s unless connect or disconnect
        // changed the field meanwhile, so continued failures retry every 3 seconds.
        main.postDelayed({ if (lost === webSocket) connect(userId) }, 3000)
    }

    fun sendTyping(peerId: Int) {
        // peerId is an Int, so the template needs no escaping; peer 7 gives
        // {"type":"typing","receiver_id":7}, and nothing is sent when there is no socket.
        webSocket?.send("{\"type\":\"typing\",\"receiver_id\":$peerId}")
    }

    fun disconnect() {
        webSocket?.close(1000, "Client closed")
        // The close above still fires listener events later, but by then the field no longer
        // matches, so no reconnect is scheduled.
        webSocket = null
        // Unlike the listener events, this callback runs on the caller's own thread because it is
        // not posted.
        onConnectionChange(false)
    }
}
