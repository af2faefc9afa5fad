/*
 * Shows the user's coin wallet as one scrolling list: a balance card, a card per recharge pack,
 * the recent purchase requests when there are any, and a WhatsApp help card when support config
 * enables it. Everything is read from the view model on each composition, so the screen redraws as
 * that state changes. Tapping a pack's Pay button calls openUpiCheckout, which sets selectedPack.
 * While selectedPack is set, a dialog hosts UpiPaymentContent along with a locally remembered
 * transaction-reference field. The help card's button goes through openWhatsAppSupport.
 */
package com.privivel.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.privivel.app.data.model.SupportConfig
import com.privivel.app.ui.theme.cardDark
import com.privivel.app.ui.theme.gold
import com.privivel.app.ui.theme.goldBright
import com.privivel.app.ui.theme.goldDark
import com.privivel.app.ui.theme.textGray
import com.privivel.app.viewmodel.PriviVelViewModel
import com.privivel.app.viewmodel.RECHARGE_PACKS

@Composable
fun WalletScreen(vm: PriviVelViewModel) {
    // The context is captured during composition because the click lambdas run outside it; it goes
    // to the WhatsApp intent and to the dialog content.
    val context = LocalContext.current
    val wallet = vm.walletData
    // The balance falls back in order: the wallet's balance, then the current user's balance, then
    // 0. For example, if walletData is null and the user holds 40, the card shows 40. If both
    // sources are null, it shows 0.
    val balance = wallet?.tokenBalance ?: vm.currentUser?.tokenBalance ?: 0

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Balance Card
        item {
            Card(
                colors = CardDefaults.cardColors(containerColor = cardDark),
                shape = RoundedCornerShape(20.dp),
                modifier = Modifier.fillMaxWidth()
            ) {
                // SpaceBetween puts the text column at the left edge and the icon tile at the
                // right.
                Row(Modifier.padding(20.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Column {
                        Text("Your Coins", color = textGray, style = MaterialTheme.typography.bodyMedium)
                        Text("$balance", color = gold, style = MaterialTheme.typography.headlineLarge.copy(fontWeight = FontWeight.Black))
                    }
                    // A fixed 52dp rounded tile on goldDark, with its single glyph centred both
                    // ways.
                    Column(modifier = Modifier.size(52.dp).clip(RoundedCornerShape(15.dp)).background(goldDark), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                        Text("\uD83D\uDCB0", style = MaterialTheme.typography.headlineMedium)
                    }
                }
            }
        }

        item {
            Text("Get Coins", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }

        // There is one card per entry, in list order; the coins shown are the pack's tokens.
        items(RECHARGE_PACKS) { pack ->
            Card(
                colors = CardDefaults.cardColors(containerColor = cardDark),
                shape = RoundedCornerShape(18.dp),
                border = BorderStroke(1.dp, goldBright.copy(alpha = 0.35f)),
                modifier = Modifier.fillMaxWidth()
            ) {
                Row(Modifier.padding(14.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Column {
                        Text("${pack.tokens} Coins", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // The price is placed into the label exactly as priceInr holds it, with no
                        // number formatting.
                        Text("Pay ₹${pack.priceInr}", color = gold, style = MaterialTheme.typography.bodySmall)
                    }
                    // Opens the UPI checkout dialog below for this pack and loads its QR.
                    Button(
                        onClick = { vm.openUpiCheckout(pack) },
                        shape = RoundedCornerShape(11.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = goldDark),
                        modifier = Modifier.height(42.dp)
                    ) { Text("Pay", color = Color.White, fontWeight = FontWeight.Bold) }
                }
            }
        }

        // Recent Requests
        val reqs = wallet?.rechargeRequests ?: emptyList()
        // A null wallet gives an empty list, so both the heading and the rows are left out rather
        // than showing an empty section.
        if (reqs.isNotEmpty()) {
            item { Text("Recent Purchases", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) }
            items(reqs) { req ->
                Card(colors = CardDefaults.cardColors(containerColor = cardDark), shape = RoundedCornerShape(12.dp)) {
                    Row(Modifier.padding(12.dp).fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Column {
                            Text("+${req.tokens} Coins", color = gold, fontWeight = FontWeight.Bold)
                            // The transaction reference is shown exactly as stored on the request.
                            Text("Txn: ${req.utrNumber}", color = textGray, style = MaterialTheme.typography.labelSmall)
                        }
                        Badge {
                            // The raw status string appears in the badge; no status is mapped to
                            // its own colour or wording.
                            Text(req.status, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }

        // The whole card depends on this flag. supportConfig is read without a null check here and
        // inside the item, so it has to be non-null whenever this screen composes.
        if (vm.supportConfig.whatsappSupportEnabled) {
            item {
                val support = vm.supportConfig
                Card(colors = CardDefaults.cardColors(containerColor = Color(0xFF1E2A1E)), shape = RoundedCornerShape(14.dp)) {
                    Row(Modifier.padding(12.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) makes the text column take all the width the button leaves. A
                        // long support message then wraps, and the Chat button keeps its natural
                        // size at the right.
                        Column(Modifier.weight(1f)) {
                            Text("Payment help", color = Color.White, fontWeight = FontWeight.Bold)
                            Text(support.whatsappSupportMessage, color = textGray, style = MaterialTheme.typography.bodySmall)
                        }
                        // The configured support message is both the visible caption and the text
                        // prefilled in the chat.
                        Button(onClick = { openWhatsAppSupport(context, support, support.whatsappSupportMessage) }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E))) {
                            Text("Chat", color = Color.Black)
                        }
                    }
                }
            }
        }
    }

    // Payment Dialog
    vm.selectedPack?.let { pack ->
        val utrInput = remember { mutableStateOf("") }
        // The dialog exists only while selectedPack is non-null, so dismissing, the close button
        // and a successful submit all close it. utrInput lives in this block, so it resets to
        // empty each time the dialog reopens after being closed.
        Dialog(onDismissRequest = { vm.selectedPack = null }) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp), color = cardDark) {
                // The dialog content gets the same MutableState, so whatever is typed survives
                // recomposition for as long as the dialog stays open.
                UpiPaymentContent(vm, context, pack, utrInput)
            }
        }
    }
}

/**
 * Hands a wa.me link with the support number and message to the system; without an app that can
 * open it nothing happens.
 */
internal fun openWhatsAppSupport(context: Context, support: SupportConfig, message: String) {
    // Uri.encode percent-escapes the message so spaces, ampersands and similar characters cannot
    // break the query; for example, "Need help" becomes "Need%20help". The number goes into the
    // path unescaped.
    val uri = Uri.parse("https://wa.me/${support.whatsappSupportNumber}?text=${Uri.encode(message)}")
    // runCatching discards any exception that startActivity throws, not only the one for a missing
    // app, and nothing is reported to the user.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}
