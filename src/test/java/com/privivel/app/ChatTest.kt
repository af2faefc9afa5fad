package com.privivel.app

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.privivel.app.data.network.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ChatTest : AppTest() {
    private fun openChatWith(peerId: Int) {
        vm.openChat(peerId)
        waitFor { vm.activeChatPeer?.id == peerId }
    }

    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextInput(text)

    private fun sendFromField(text: String) {
        val count = vm.chatMessages.size
        type(text)
        rule.onNodeWithContentDescription("Send").performClick()
        waitSettled { vm.chatMessages.size == count + 1 }
    }

    private fun balance() = vm.currentUser!!.tokenBalance

    /** The socket's push may land before the send's reply, so the next send waits for both. */
    private fun waitForBalance(expected: Int) {
        waitSettled { balance() == expected }
    }

    @Test
    fun chatOpensFromCardAndProfileAndClosesWithBackOrClose() {
        signUp()
        waitForText("Ananya Rao")
        rule.onAllNodesWithText("Chat")[0].performClick()
        waitFor { vm.activeChatPeer?.username == "ananya" }
        assertTrue(shows("Online • 5 tokens/msg"))
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor { vm.activeChatPeer == null }

        rule.onAllNodesWithText("Kavya Iyer")[0].performClick()
        waitForText("Singer. Ask me for a song.")
        inDialog("Chat").performClick()
        waitFor { vm.activeChatPeer?.username == "kavya" }
        assertNull(vm.publicProfile)
        rule.onNodeWithContentDescription("Close Chat").performClick()
        waitFor { vm.activeChatPeer == null }
        waitForText("Ananya Rao")
    }

    @Test
    fun freeMessagesFirstThenThePeersRateUntilTokensRunOut() {
        signUp()
        openChatWith(creatorId("kavya"))
        type("   ")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForIdle()
        assertTrue(vm.chatMessages.isEmpty())

        repeat(3) { sendFromField("free $it") }
        waitFor { vm.chatMeta!!.freeMessagesLeft == 0 }
        assertEquals(50, balance())
        sendFromField("paid")
        waitForBalance(42)
        repeat(5) {
            vm.sendMessage("paid $it")
            waitForBalance(34 - 8 * it)
        }
        val count = vm.chatMessages.size
        vm.sendMessage("one too many")
        waitForText("Insufficient tokens or failed to send")
        assertEquals(count, vm.chatMessages.size)
        assertEquals(2, balance())
    }

    @Test
    fun peersTextAndMediaMessagesReachInboxAndOpenChatOnceAndTypingIsRelayed() {
        val me = signUp()
        val peer = Peer(server, "Ravi")
        waitFor { vm.isLive }
        peer.call("POST", "api/chats/$me/send", """{"content":"hello from ravi"}""")
        rule.onNodeWithText("Chats").performClick()
        waitForText("hello from ravi")
        assertEquals(1, vm.conversations.single { it.peer.id == peer.id }.unreadCount)

        rule.onNodeWithText("Ravi").performClick()
        waitFor { vm.activeChatPeer?.id == peer.id }
        peer.call("POST", "api/chats/$me/send", """{"content":"are you there?"}""")
        waitForText("are you there?")
        rule.waitForIdle()
        assertEquals(1, vm.chatMessages.count { it.content == "are you there?" })

        val media = mapOf("video" to "▶ Play video", "audio" to "▶ Play voice message")
        media.keys.forEach {
            peer.call("POST", "api/chats/$me/send", """{"content":"$it","message_type":"$it","media_url":"https://media.test/$it"}""")
        }
        media.forEach { (type, label) ->
            waitForText(label)
            rule.waitForIdle()
            rule.onNodeWithText(label).performClick()
            val intent = shadowOf(rule.activity).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_VIEW, "https://media.test/$type", "$type/*"), listOf(intent.action, intent.dataString, intent.type))
        }

        val socket = peer.openSocket()
        socket.send("""{"type":"typing","receiver_id":$me}""")
        waitFor { vm.isTyping == peer.id }
        type("y")
        waitFor { peer.events.any { it.contains("\"typing\"") && it.contains("\"sender_id\":$me") } }
        socket.close(1000, null)

        // When the app's socket drops, it goes offline, connects again and live messages resume.
        ApiClient.getOkHttpClient()!!.dispatcher.runningCalls().filter { it.request().header("Upgrade") != null }.forEach { it.cancel() }
        waitFor { !vm.isLive }
        rule.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); vm.isLive }
        peer.call("POST", "api/chats/$me/send", """{"content":"back again"}""")
        waitForText("back again")
    }

    @Test
    fun aPeersMessageReachesTheOpenChatOnTheMainThreadOnly() {
        val me = signUp()
        val peer = Peer(server)
        waitFor { vm.isLive }
        openChatWith(peer.id)
        waitSettled { true }
        // Reading vm through the rule runs the main looper, so the test holds it before the peer sends.
        val model = vm
        val looper = shadowOf(Looper.getMainLooper())
        peer.call("POST", "api/chats/$me/send", """{"content":"one"}""")
        val until = System.currentTimeMillis() + 10_000
        while (looper.isIdle && System.currentTimeMillis() < until) Thread.sleep(10)
        assertTrue(model.chatMessages.none { it.content == "one" })
        waitFor { model.chatMessages.any { it.content == "one" } }
        assertEquals(1, model.chatMessages.count { it.content == "one" })
    }

    @Test
    fun ownMessageIsDeletedInALiveChatAndOthersAreRefused() {
        val me = signUp()
        val peer = Peer(server)
        waitFor { vm.isLive }
        openChatWith(peer.id)
        sendFromField("oops")
        val theirs = peer.call("POST", "api/chats/$me/send", """{"content":"keep me"}""")["message"].asJsonObject["id"].asInt
        waitForText("keep me")
        // Own messages stand at the end of the row, the peer's at the start.
        assertTrue(rule.onNodeWithText("oops").getUnclippedBoundsInRoot().left > rule.onNodeWithText("keep me").getUnclippedBoundsInRoot().right)
        rule.onNodeWithText("oops").performTouchInput { longClick() }
        waitForText("Delete message?")
        rule.onNodeWithText("Delete").performClick()
        waitFor { vm.chatMessages.none { it.content == "oops" } }
        waitFor {
            peer.call("GET", "api/chats/$me/messages")["messages"].asJsonArray.none { it.asJsonObject["content"].asString == "oops" }
        }

        assertEquals(403, runBlocking { vm.api.deleteMessage(theirs) }.code())
    }

    @Test
    fun giftCostsItsPriceAndIsRefusedWhenTokensAreShort() {
        signUp()
        openChatWith(creatorId("arjun"))
        rule.onNodeWithText("Gift").performClick()
        waitForText("Send a gift")
        rule.onNodeWithText("Rose").performClick()
        waitFor { balance() == 40 }
        waitForText("🎁 🌹 Rose")

        rule.onNodeWithText("Gift").performClick()
        rule.onNodeWithText("Crown").performClick()
        waitForText("Not enough tokens for Crown")
        assertEquals(40, balance())
    }

    @Test
    fun callsShowTheDialingScreenWithMuteAndHangUp() {
        signUp()
        openChatWith(creatorId("riya"))
        rule.onNodeWithContentDescription("Video Call").performClick()
        waitForText("Video Call")
        assertTrue(shows("Dialing •", substring = true))
        rule.onNodeWithContentDescription("Mute").performClick()
        assertTrue(vm.isMicMuted)
        rule.onNodeWithContentDescription("Unmute").assertExists()
        rule.onNodeWithContentDescription("Reject Call").performClick()
        waitFor { vm.currentCallId == null }
        rule.onNodeWithContentDescription("Send").assertExists()

        rule.onNodeWithContentDescription("Voice Call").performClick()
        waitForText("Voice Call")
        assertFalse(vm.isMicMuted)
    }
}
