/*
 * Drives the app through the Compose test rule against the stub backend. It covers Discover
 * filters, the guest gate that leads to registration, sign-up and login, back-button order, and
 * follow, friend and notification flows. Tests act through visible text, then wait on view-model
 * state before asserting, since replies arrive asynchronously. Names, prices and messages come
 * from the stub's seed data and its error texts.
 */
package com.privivel.app

import android.graphics.Color
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.privivel.app.viewmodel.AppTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

class DiscoverAndAuthTest : AppTest() {
    /**
     * Display names of the current Discover list as a set, so checks ignore order and repeated
     * entries.
     */
    private fun names() = vm.discoverUsers.map { it.displayName }.toSet()

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun discoverShowsConfigAndFiltersByCategoryAndSearch() {
        waitForText("Ananya Rao")
        // The search field's placeholder and icon are drawn dark enough to read on its white ground.
        val field = rule.onNode(hasSetTextAction()).captureToImage().asAndroidBitmap()
        // Passes when at least one pixel anywhere in the captured field has luminance below 0.25
        // on the 0 to 1 scale; a field drawn only in light tones fails.
        assertTrue((0 until field.width).any { x -> (0 until field.height).any { y -> Color.luminance(field.getPixel(x, y)) < 0.25f } })
        assertTrue(shows("Welcome to PriviVel!", substring = true))
        assertTrue(shows("Double coins weekend"))

        // The stub keeps only creators with is_online 1 for the online category and is_live 1 for
        // live, so the expected sets mirror those seeded flags.
        rule.onNodeWithText("Online").performClick()
        waitSettled { "Riya Sharma" !in names() }
        assertEquals(setOf("Ananya Rao", "Kavya Iyer", "Arjun Mehta"), names())
        rule.onNodeWithText("Live").performClick()
        waitSettled { names() == setOf("Ananya Rao") }

        rule.onNodeWithText("All").performClick()
        waitSettled { "Riya Sharma" in names() }
        // The stub's search matches display name or username as a case-insensitive substring, so
        // "kav" leaves only Kavya Iyer; the field is then found again by the text typed into it.
        rule.onAllNodesWithText("Search by name or ID")[0].performTextInput("kav")
        waitFor { names() == setOf("Kavya Iyer") }
        rule.onAllNodesWithText("kav")[0].performTextReplacement("nobody-here")
        waitFor { vm.discoverUsers.isEmpty() }
        assertFalse(shows("Chat"))
    }

    @Test
    fun guestGatedActionOpensRegisterAndRegisteringSignsIn() {
        waitForText("Ananya Rao")
        rule.onAllNodesWithText("Chat")[0].performClick()
        waitForText("Please Register or Login to chat with creators!")
        assertTrue(shows("Create your account"))

        inDialog("Display name").performTextInput("Asha")
        inDialog("Email").performTextInput(uniqueEmail())
        inDialog("Password").performTextInput("secret1")
        inDialog("Register").performClick()
        waitFor { vm.currentUser != null }
        waitForText("Asha")
        assertTrue(shows("50 🪙"))
        // The stub generates an ID as "98" followed by eight random digits, for example
        // 9804417263, which gives ten digits.
        assertTrue(vm.currentUser!!.username.matches(Regex("\\d{10}")))
        assertTrue(shows("ID: ${vm.currentUser!!.username}"))
    }

    @Test
    fun registerChecksFieldsBeforeSending() {
        vm.switchTab(AppTab.PROFILE)
        waitForText("Create your account")
        inDialog("Email").performTextInput(uniqueEmail())
        inDialog("Password").performTextInput("secret1")
        inDialog("Register").performClick()
        waitForText("Enter name, valid email, and password (6+ chars).")
        inDialog("Display name").performTextInput("Asha")
        inDialog("secret1").performTextReplacement("short")
        // Clearing the earlier error means the wait below sees the message from this second
        // attempt, where the name is set but the password has only five characters.
        vm.authError = null
        inDialog("Register").performClick()
        waitForText("Enter name, valid email, and password (6+ chars).")
        assertNull(vm.currentUser)
        assertFalse(vm.isAuthLoading)
    }

    @Test
    fun loginWithIdOrEmailAndWrongPasswordShowsServerDetail() {
        val peer = Peer(server)
        vm.requireAuth("continue!")
        rule.onNodeWithText("Have an account? Login").performClick()
        // Stub login accepts the lowercased email or the exact username, here the ten-digit ID,
        // and skips seeded creators; its wrong-password text reaches the screen unchanged.
        inDialog("Email or 10-digit ID").performTextInput(peer.user["username"].asString)
        inDialog("Password").performTextInput("wrong-one")
        inDialog("Login").performClick()
        waitForText("Invalid email/ID or password")

        vm.login(peer.user["username"].asString, "secret1")
        waitFor { vm.currentUser?.id == peer.id }
        vm.logout()
        waitFor { vm.currentUser == null }
        vm.login(peer.email, "secret1")
        waitFor { vm.currentUser?.id == peer.id }
    }

    @Test
    fun tabsBalanceAndBackInOrder() {
        signUp()
        rule.onNodeWithText("Chats").performClick()
        waitFor { vm.activeTab == AppTab.INBOX }
        rule.onNodeWithText("Discover").performClick()
        rule.onNodeWithText("50 🪙").performClick()
        waitFor { vm.activeTab == AppTab.WALLET }

        vm.openChat(creatorId("kavya"))
        waitFor { vm.activeChatPeer != null }
        vm.openPublicProfile("kavya")
        waitFor { vm.publicProfile != null }
        // Layers open as chat, then profile, then the auth dialog, but back closes the profile
        // first, then the chat, then the dialog, so the close order follows the app's own priority
        // rather than the order of opening.
        vm.showAuthDialog = true
        back()
        assertNull(vm.publicProfile)
        back()
        assertNull(vm.activeChatPeer)
        back()
        assertFalse(vm.showAuthDialog)
        // With no overlays left, back returns from Wallet to Discover, and one more back on
        // Discover asks before leaving.
        back()
        assertEquals(AppTab.DISCOVER, vm.activeTab)
        back()
        waitForText("Exit PriviVel?")
    }

    @Test
    fun publicProfileFollowCountsAndFriendRequests() {
        signUp("Asha")
        waitForText("Ananya Rao")
        rule.onAllNodesWithText("Ananya Rao")[0].performClick()
        waitForText("Dancer and coffee lover.")
        assertTrue(shows("Locked"))
        val before = vm.publicProfile!!.followersCount
        inDialog("Follow").performClick()
        // The stub recounts followers from its follow pairs whenever it builds a profile, so
        // follow and unfollow move the count by exactly one.
        waitFor { vm.publicProfile!!.followersCount == before + 1 }
        inDialog("Following").performClick()
        waitFor { vm.publicProfile!!.followersCount == before }

        inDialog("Add friend").performClick()
        waitFor { vm.publicProfile!!.friendshipStatus == "pending_sent" }
        assertTrue(shows("Cancel request"))

        val peer = Peer(server)
        // The peer's request to the signed-in member makes the peer's profile report
        // pending_received, which shows an Accept button.
        peer.call("POST", "api/friends/request/${vm.currentUser!!.id}")
        vm.openPublicProfile(peer.id.toString())
        waitFor { vm.publicProfile?.id == peer.id }
        inDialog("Accept").performClick()
        waitFor { vm.publicProfile!!.friendshipStatus == "friends" }
        assertTrue(shows("Unfriend"))
        // Friendship is stored as an unordered pair, so the peer's view of this member's profile
        // reports friends as well.
        assertEquals("friends", peer.call("GET", "api/profile/${vm.currentUser!!.id}")["friendship_status"].asString)
    }

    @Test
    fun bellOpensTheMembersNotifications() {
        signUp()
        Peer(server, "Ravi").call("POST", "api/users/${vm.currentUser!!.id}/follow")
        rule.onNodeWithText("Alerts").performClick()
        waitForText("Ravi started following you")
        assertTrue(shows("New follower"))
    }
}
