/*
 * Exercises the wallet and profile screens against the stub: coin packs and recharge history, the
 * UPI flow from QR code to intent hand-off and UTR submission, the support chat link, profile and
 * settings saves, and logout. Helpers open tabs by label, scroll the first scrollable container to
 * a text, make unique UTRs and decode the QR image the server sends.
 */
package com.privivel.app

import android.content.Intent
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.privivel.app.data.model.UpiSubmitRequest
import com.privivel.app.viewmodel.AppTab
import com.privivel.app.viewmodel.PriviVelViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import javax.imageio.ImageIO

class WalletProfileTest : AppTest() {
    private fun openTab(label: String, tab: AppTab) {
        rule.onNodeWithText(label).performClick()
        waitFor { vm.activeTab == tab }
    }

    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction())[0].performScrollToNode(hasText(text))

    /**
     * The last 12 digits of System.nanoTime, so each test gets a fresh value and the stub's
     * rejection of a repeated UTR only happens where a test reuses one.
     */
    private fun uniqueUtr() = System.nanoTime().toString().takeLast(12)

    private fun decodeQr(base64: String): String {
        // The payload is a data URL; only the part after "base64," holds PNG bytes, which ImageIO
        // turns into an image whose ARGB pixels zxing reads back.
        val image = ImageIO.read(Base64.getDecoder().decode(base64.substringAfter("base64,")).inputStream())
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))).text
    }

    @Test
    fun walletShowsBalancePacksAndRequests() {
        signUp()
        val utr = uniqueUtr()
        // Goes straight through the API rather than the dialog; the stub files the request as
        // pending with the pack_mega plan's coins, which appear below as +1800.
        runBlocking { vm.api.submitUpiRequest(UpiSubmitRequest("pack_mega", utr)) }
        openTab("Wallet", AppTab.WALLET)
        waitFor { vm.walletData?.rechargeRequests?.isNotEmpty() == true }
        assertTrue(shows("50"))
        // Coin amount and rupee price of each pack, matched against the stub's seeded plans.
        listOf(200 to 49, 500 to 99, 1800 to 299, 3000 to 1299, 10000 to 1499).forEach { (coins, price) ->
            scrollTo("$coins Coins")
            assertTrue(shows("Pay ₹$price"))
        }
        scrollTo("Txn: $utr")
        assertTrue(shows("+1800 Coins"))
        assertTrue(shows("pending"))
    }

    @Test
    fun upiRechargeShowsQrHandsOffAndSubmitsAPendingUtrOnce() {
        signUp()
        openTab("Wallet", AppTab.WALLET)
        rule.onAllNodesWithText("Pay")[0].performClick()
        waitFor { vm.upiQrData != null }
        val qr = vm.upiQrData!!
        // The first Pay belongs to the 200-coin pack, so the stub builds am=49.00 from its 49
        // rupee price, and pa carries the UPI ID with @ encoded as %40.
        assertTrue(qr.upiUri.startsWith("upi://pay?pa=privivel%40upi") && "am=49.00" in qr.upiUri)
        assertEquals(qr.upiUri, decodeQr(qr.qrBase64!!))
        rule.onNodeWithContentDescription("UPI QR").assertExists()
        waitForText("UPI ID: privivel@upi")

        inDialog("Open UPI App").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(qr.upiUri, intent.dataString)
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // can handle a started intent, so the second tap takes the app's no-UPI-app branch.
        shadowOf(rule.activity.application).checkActivities(true)
        inDialog("Open UPI App").performClick()
        waitForText("No UPI app found. Scan QR or pay to privivel@upi")

        rule.onNode(hasSetTextAction()).performTextInput("12345")
        inDialog("I Have Paid — Submit UTR").performClick()
        waitForText("Enter valid 12-digit UTR number")
        // Five digits fail the app's check, and no request reaches the wallet.
        assertTrue(vm.walletData!!.rechargeRequests.isEmpty())

        val utr = uniqueUtr()
        rule.onNode(hasSetTextAction()).performTextReplacement(utr)
        inDialog("I Have Paid — Submit UTR").performClick()
        waitFor { vm.selectedPack == null && vm.walletData!!.rechargeRequests.isNotEmpty() }
        scrollTo("Txn: $utr")
        assertTrue(shows("pending"))

        // The second pack with the same UTR is refused by the stub as already submitted, so one
        // request remains and the balance stays at the signup 50.
        rule.onAllNodesWithText("Pay")[1].performClick()
        rule.onNode(hasSetTextAction()).performTextInput(utr)
        inDialog("I Have Paid — Submit UTR").performClick()
        waitForText("Submission failed")
        assertEquals(1, vm.walletData!!.rechargeRequests.size)
        assertEquals(50, vm.walletData!!.tokenBalance)
    }

    @Test
    fun supportChatHandsTheWhatsAppLinkToTheSystem() {
        signUp()
        openTab("Wallet", AppTab.WALLET)
        scrollTo("Chat")
        rule.onNodeWithText("Chat").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals("https://wa.me/919800000001?text=Hi%2C%20I%20need%20help%20with%20my%20coin%20payment.", intent.dataString)
    }

    @Test
    fun profileEditsAndSettingsAreSavedAndShown() {
        signUp("Asha")
        openTab("Profile", AppTab.PROFILE)
        waitForText("Display name")
        // Fields are found by the text they hold or show: the display name by its current value,
        // the others by their labels.
        rule.onNode(hasSetTextAction() and hasText("Asha")).performTextReplacement("Asha K")
        rule.onNode(hasSetTextAction() and hasText("Bio")).performTextInput("Loves music")
        rule.onNode(hasSetTextAction() and hasText("Tokens per message")).performTextReplacement("12")
        rule.onNodeWithText("Save profile").performClick()
        waitFor { vm.currentUser!!.displayName == "Asha K" }
        assertEquals("Loves music", vm.currentUser!!.bio)
        assertEquals(12, vm.currentUser!!.tokenRate)
        rule.onNodeWithText("Discover").performClick()
        waitForText("Asha K")

        openTab("Profile", AppTab.PROFILE)
        // The first toggle is notifications mute and the second online privacy; the stub stores
        // each as 1 or 0.
        rule.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        waitFor { vm.currentUser!!.notificationsMuted == 1 }
        rule.onAllNodes(isToggleable())[0].assertIsOn()
        letToastPass()
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        waitFor { vm.currentUser!!.onlinePrivacy == 1 }
        rule.onAllNodes(isToggleable())[1].assertIsOn()
    }

    @Test
    fun logoutEndsTheSessionAndARestartStaysSignedOut() {
        signUp()
        openTab("Profile", AppTab.PROFILE)
        rule.onNodeWithText("Log out").performScrollTo().performClick()
        waitFor { vm.currentUser == null }
        waitForText("Guest")
        assertEquals(AppTab.DISCOVER, vm.activeTab)
        // Logout makes the stub expire its session cookie, so the next getMe carries no member and
        // gets 401.
        assertEquals(401, runBlocking { vm.api.getMe() }.code())
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var again: PriviVelViewModel
            scenario.onActivity { again = ViewModelProvider(it)[PriviVelViewModel::class.java] }
            // Waiting for Discover to load first shows that start-up has finished, so a null
            // currentUser means no session was restored, not that loading is still under way.
            waitFor { again.discoverUsers.isNotEmpty() }
            rule.waitForIdle()
            assertNull(again.currentUser)
        }
    }
}
