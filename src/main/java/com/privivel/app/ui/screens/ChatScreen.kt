/*
 * Renders a one-to-one chat with the view model's active peer. A header shows the peer's avatar,
 * level and presence. Below it comes either a full-screen dialing panel, while a call is in the
 * "Calling" state, or the message list with an input bar. Messages come from vm.chatMessages,
 * filtered to those exchanged with the peer, and two placeholder greetings stand in while the chat
 * is not live and empty. Every user action goes straight to the view model, and the screen redraws
 * from its state. Local state holds only the draft, the message picked for deletion and the scroll
 * position.
 */
package com.privivel.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.CallEnd
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MicOff
import androidx.compose.material.icons.rounded.Send
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import com.privivel.app.data.model.ChatMessage
import com.privivel.app.ui.theme.AmberGold
import com.privivel.app.ui.theme.BgBottom
import com.privivel.app.ui.theme.BgMid
import com.privivel.app.ui.theme.DangerRed
import com.privivel.app.ui.theme.EmeraldOnline
import com.privivel.app.ui.theme.GlassBorder
import com.privivel.app.ui.theme.GlassWhite
import com.privivel.app.ui.theme.PrimaryGlow
import com.privivel.app.ui.theme.TextMuted
import com.privivel.app.ui.theme.TextPrimary
import com.privivel.app.ui.theme.TextSecondary
import com.privivel.app.viewmodel.PriviVelViewModel
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(vm: PriviVelViewModel) {
    // The view-model values are read into locals at the start of each composition, so every branch
    // below works from the same values for that pass.
    val messages        = vm.chatMessages
    val isTyping        = vm.isTyping
    // Null when currentUser is null. In that case no message counts as mine, every bubble is drawn
    // on the peer's side, no long-press menu opens, and the gift button is disabled.
    val myId            = vm.currentUser?.id
    val isLive          = vm.isLive
    val currentCallId   = vm.currentCallId
    val callStatus      = vm.callStatus
    // Shown as the pill under the peer's name on the dialing panel.
    val callTypeLabel   = vm.callTypeLabel

    // Draft text for the input field. It is held with remember rather than saved state, so it
    // survives recomposition but not the screen leaving composition.
    var msgText      by remember { mutableStateOf("") }
    // The message chosen by long-press for deletion. A non-null value opens the delete dialog at
    // the end of this function, and every way out of that dialog sets it back to null.
    var messageMenu  by remember { mutableStateOf<ChatMessage?>(null) }
    val listState     = rememberLazyListState()

    // Without an active peer nothing after this line is composed and the screen renders empty.
    val peer = vm.activeChatPeer ?: return
    val activeChatId = peer.id
    // Keeps messages in either direction. For peer 7 and me as 3, the messages 3→7 and 7→3 both
    // stay, while 9→3 is dropped. The order is whatever order vm.chatMessages holds.
    val livePeerMessages = messages.filter { it.senderId == activeChatId || it.receiverId == activeChatId }
    // The demo greetings replace the list only when the chat is not live and has no real message.
    // Once one real message arrives, or the chat goes live, only real messages are shown, even if
    // that means an empty list.
    val peerMessages = if (!isLive && livePeerMessages.isEmpty()) simulatedDemoMessages(activeChatId) else livePeerMessages

    // Auto-scroll
    LaunchedEffect(livePeerMessages.size) {
        // Keyed on the real message count, so the demo greetings never trigger a scroll. It
        // targets the last message at index size - 1, so with 5 messages it scrolls to item 4, not
        // to the typing row after it.
        if (livePeerMessages.isNotEmpty()) listState.animateScrollToItem(livePeerMessages.size - 1)
    }

    // A local function, so the send button can pass it by reference. It reads the draft at click
    // time, not at composition time.
    fun send() {
        val text = msgText.trim()
        // Whitespace-only drafts are dropped: "   " trims to "", nothing is sent, and the draft
        // stays in the field.
        if (text.isEmpty()) return
        vm.sendMessage(text)
        // Cleared right after the text is handed to the view model, whatever sendMessage then does
        // with it.
        msgText = ""
    }

    // Both content branches apply the Scaffold's padding, so the dialing panel and the chat both
    // start below the top bar.
    Scaffold(
        containerColor = BgBottom,
        topBar = {
            CenterAlignedTopAppBar(
                title = {
                    Row(
                        modifier = Modifier.clickable { vm.openPublicProfile(peer.id.toString()) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Peer Avatar (Tappable)
                        AsyncImage(
                            model = peer.avatar, contentDescription = peer.displayName,
                            modifier = Modifier
                                .size(38.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                        Spacer(Modifier.width(10.dp))
                        // The first line holds the name and level badge. The second holds presence
                        // and the per-message token rate.
                        Column {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(peer.displayName, color = Color.White,
                                    fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                // The level badge is black text on an amber pill, for example
                                // "Lv.12".
                                Text("Lv.${peer.level}", color = Color.Black,
                                    fontSize = 9.sp, fontWeight = FontWeight.Black,
                                    modifier = Modifier
                                        .background(AmberGold, RoundedCornerShape(6.dp))
                                        .padding(horizontal = 4.dp)
                                )
                            }
                            // isOnline is an integer flag. Only 1 reads as online, in green; 0 or
                            // any other value shows "Offline" in the secondary colour. The token
                            // rate is shown in both cases.
                            Text(
                                if (peer.isOnline == 1) "Online • ${peer.tokenRate} tokens/msg"
                                else "Offline • ${peer.tokenRate} tokens/msg",
                                color = if (peer.isOnline == 1) EmeraldOnline else TextSecondary,
                                fontSize = 11.sp
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { vm.closeChat() }) {
                        // The back arrow and the Close action both call closeChat, so they leave
                        // the chat in the same way.
                        Icon(Icons.Rounded.ArrowBack, contentDescription = "Back", tint = TextPrimary)
                    }
                },
                actions = {
                    IconButton(onClick = { vm.closeChat() }) {
                        Icon(Icons.Rounded.Close, contentDescription = "Close Chat", tint = TextSecondary)
                    }
                },
                colors = TopAppBarDefaults.centerAlignedTopAppBarColors(
                    containerColor = BgBottom
                )
            )
        }
    ) { padding ->

        // ── Full-screen layout while a call is dialing ──
        if (currentCallId != null && callStatus == "Calling") {
            // The dialing panel needs both a call id and a status of exactly "Calling". Any other
            // status, or a cleared id, brings the chat back. While the panel is shown it replaces
            // the message list and the input, so nothing can be typed or sent.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color(0xFF4D004A), BgBottom)
                        )
                    )
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // A 120 dp avatar with a dark-grey backing that shows while the image is
                    // loading or missing.
                    AsyncImage(
                        model = peer.avatar, contentDescription = peer.displayName,
                        modifier = Modifier
                            .size(120.dp)
                            .clip(RoundedCornerShape(60))
                            .background(Color.DarkGray),
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.height(20.dp))
                    Text(peer.displayName, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    // Shows the view model's call-type text as a tinted pill.
                    Text(
                        text = callTypeLabel,
                        color = PrimaryGlow,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .background(PrimaryGlow.copy(0.15f), RoundedCornerShape(20.dp))
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                    )

                    Spacer(Modifier.height(48.dp))

                    // Dialing Timer / Action Bar
                    var elapsedMs by remember { mutableLongStateOf(0L) }
                    // Ticks once a second for as long as the dialing panel stays composed, and the
                    // coroutine is cancelled when the panel leaves. Because elapsedMs is
                    // remembered inside this branch, each new dial counts up again from 0.
                    LaunchedEffect(Unit) {
                        while(true) {
                            delay(1000)
                            // This counts seconds since the panel appeared, not since the call was
                            // placed on the server.
                            elapsedMs += 1000
                        }
                    }

                    // Integer division shows whole seconds, so 4000 ms reads "Dialing • 4s".
                    Text(
                        text = "Dialing • ${elapsedMs / 1000}s",
                        color = TextSecondary,
                        fontSize = 13.sp
                    )

                    Spacer(Modifier.height(24.dp))

                    // ── Premium Call Actions (Mute & Reject/Hangup) ──
                    val isMicMuted = vm.isMicMuted
                    // The mute toggle and the hang-up button are centred side by side, 24 dp
                    // apart, each 72 dp across.
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Center,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // Mic Mute Toggle Button
                        FilledIconButton(
                            onClick = { vm.toggleMute() },
                            colors = IconButtonDefaults.filledIconButtonColors(
                                containerColor = if (isMicMuted) Color.DarkGray else Color(0xFF22002C),
                                contentColor = if (isMicMuted) Color.White else PrimaryGlow
                            ),
                            modifier = Modifier.size(72.dp)
                        ) {
                            // While muted, the button shows MicOff labelled "Unmute"; otherwise it
                            // shows Mic labelled "Mute". Its colours switch in the same way.
                            Icon(
                                imageVector = if (isMicMuted) Icons.Rounded.MicOff else Icons.Rounded.Mic,
                                contentDescription = if (isMicMuted) "Unmute" else "Mute",
                                modifier = Modifier.size(32.dp)
                            )
                        }

                        Spacer(Modifier.width(24.dp))

                        // Circular Reject/Cancel Button
                        FilledIconButton(
                            onClick = { vm.leaveCall() },
                            colors = IconButtonDefaults.filledIconButtonColors(
                                containerColor = Color(0xFFF43F5E),
                                contentColor = Color.White
                            ),
                            modifier = Modifier.size(72.dp)
                        ) {
                            // The red button calls leaveCall, which is the only way to cancel the
                            // dial from this panel.
                            Icon(
                                imageVector = Icons.Rounded.CallEnd,
                                contentDescription = "Reject Call",
                                modifier = Modifier.size(32.dp)
                            )
                        }
                    }

                    Spacer(Modifier.height(48.dp))

                    Text(
                        text = "Maintain acoustic space to communicate with your partner safely.",
                        color = TextSecondary,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            // The list takes the leftover height through weight, so the input row stays pinned to
            // the bottom. Inside that row, the background comes before the navigation-bar and
            // keyboard paddings, so the colour fills the inset area while the controls move above
            // it.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
            ) {

                // ── Messages (newest at bottom) ──
                LazyColumn(
                    state  = listState,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    contentPadding      = PaddingValues(vertical = 8.dp)
                ) {
                    // Items are keyed by message id, and keys must be unique within the list. The
                    // demo greetings use -1 and -2.
                    items(peerMessages, key = { it.id }) { msg ->
                        val isMe = msg.senderId == myId
                        // Long-press arms the delete dialog only for my own message in a live
                        // chat. The bubble checks the same pair before calling back, so demo
                        // greetings and peer messages never open it.
                        MessageBubble(
                            msg    = msg,
                            isMe   = isMe,
                            isLive = isLive,
                            onLongClick = { if (isLive && isMe) messageMenu = msg }
                        )
                    }

                    // Typing indicator
                    if (isTyping == activeChatId) {
                        // The typing row is appended only when vm.isTyping equals the open peer's
                        // id, so typing from any other user is not shown here.
                        item {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier = Modifier.padding(start = 8.dp, top = 4.dp)
                            ) {
                                AsyncImage(
                                    model = peer.avatar, contentDescription = null,
                                    modifier = Modifier
                                        .size(24.dp)
                                        .clip(RoundedCornerShape(50))
                                )
                                Spacer(Modifier.width(6.dp))
                                Row(
                                    modifier = Modifier
                                        .background(PrimaryGlow.copy(0.1f), RoundedCornerShape(8.dp))
                                        .padding(horizontal = 8.dp, vertical = 4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Three dots, each with its own infinite transition. Alpha
                                    // runs from 0.3 to 1 over 400 ms and back, with start delays
                                    // of 0, 130 and 260 ms, so the dots pulse in a wave.
                                    repeat(3) { i ->
                                        val inf = rememberInfiniteTransition(label = "dot_$i")
                                        val alpha by inf.animateFloat(
                                            0.3f, 1f,
                                            animationSpec = infiniteRepeatable(
                                                tween(400, delayMillis = i * 130),
                                                RepeatMode.Reverse
                                            ), label = "dotA${i}"
                                        )
                                        Box(
                                            Modifier
                                                .size(5.dp)
                                                .clip(RoundedCornerShape(50))
                                                .background(PrimaryGlow.copy(alpha))
                                        )
                                        // Spacers go only between dots: indices 0 and 1 get one,
                                        // which gives two gaps for three dots.
                                        if (i < 2) Spacer(Modifier.width(3.dp))
                                    }
                                }
                            }
                        }
                    }
                }

                // ── Input ──
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(BgMid)
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .navigationBarsPadding()
                        .imePadding(),
                    verticalAlignment = Alignment.Bottom
                ) {
                    // ── Call Actions (Audio/Video) ──
                    AnimatedVisibility(
                        visible = currentCallId == null,
                        enter = fadeIn() + expandHorizontally(),
                        exit = fadeOut() + shrinkHorizontally()
                    ) {
                        // The call buttons show only while no call id exists, so no second call
                        // can be started here during an active one. They fade and shrink out of
                        // the row rather than leaving a gap.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Each button passes the peer's id together with the call type as a
                            // plain string, "video" or "voice".
                            IconButton(
                                onClick = { vm.startCall(activeChatId, "video") },
                                modifier = Modifier.size(40.dp)
                            ) {
                                Icon(Icons.Rounded.Videocam, contentDescription = "Video Call", tint = PrimaryGlow, modifier = Modifier.size(22.dp))
                            }
                            IconButton(
                                onClick = { vm.startCall(activeChatId, "voice") },
                                modifier = Modifier.size(40.dp)
                            ) {
                                Icon(Icons.Rounded.Call, contentDescription = "Voice Call", tint = PrimaryGlow, modifier = Modifier.size(20.dp))
                            }
                            Spacer(Modifier.width(4.dp))
                        }
                    }
                    // Every change to the field also sends a typing ping for this peer, including
                    // deletions. The field grows to at most four lines before it scrolls.
                    OutlinedTextField(
                        value         = msgText,
                        onValueChange = {
                            msgText = it
                            vm.sendTyping(activeChatId)
                        },
                        placeholder   = { Text("Message...", color = TextMuted, fontSize = 15.sp) },
                        modifier      = Modifier.weight(1f),
                        shape         = RoundedCornerShape(20.dp),
                        colors        = OutlinedTextFieldDefaults.colors(
                            focusedBorderColor   = PrimaryGlow,
                            unfocusedBorderColor = GlassBorder,
                            cursorColor          = PrimaryGlow,
                            focusedContainerColor   = GlassWhite,
                            unfocusedContainerColor = GlassWhite
                        ),
                        maxLines      = 4,
                        textStyle     = LocalTextStyle.current.copy(fontSize = 15.sp)
                    )
                    // The gift button after this spacer is enabled only once myId is non-null. Its
                    // gift-chosen callback does nothing here.
                    Spacer(Modifier.width(8.dp))

                    // ── Gift ──
                    GiftButton(
                        vm = vm, 
                        onGiftChosen = {},
                        enabled = myId != null
                    )
                    
                    Spacer(Modifier.width(6.dp))
                    
                    // Sends through the local send function, which drops empty drafts and clears
                    // the field after sending.
                    FloatingActionButton(
                        onClick           = ::send,
                        containerColor    = PrimaryGlow,
                        contentColor      = Color.White,
                        modifier          = Modifier.size(44.dp),
                        shape             = RoundedCornerShape(50)
                    ) {
                        Icon(Icons.Rounded.Send, contentDescription = "Send", modifier = Modifier.size(20.dp))
                    }
                }
            }
        }
    }

    // Composed after the Scaffold, so the dialog sits over the whole screen, including the dialing
    // panel.
    if (messageMenu != null) {
        // Confirm deletes the chosen message and then clears the choice. Cancel, back or an
        // outside tap only clear the choice.
        AlertDialog(
            onDismissRequest = { messageMenu = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        vm.deleteMessage(messageMenu!!)
                        messageMenu = null
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = DangerRed)
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { messageMenu = null },
                    colors = ButtonDefaults.textButtonColors(contentColor = TextSecondary)
                ) {
                    Text("Cancel")
                }
            },
            title = { Text("Delete message?") },
            text = { Text("This removes it from this device and deletes the Supabase message.") },
            containerColor = BgMid
        )
    }
}

/**
 * The chat's gift control: opens the gift sheet, and a gift tapped there is sent to the open peer.
 */
@Composable
internal fun GiftButton(vm: PriviVelViewModel, onGiftChosen: () -> Unit, enabled: Boolean) {
    // The open flag lives in the view model, not here, so anything that sets vm.showGiftSheet
    // opens this dialog too. While the button is disabled it cannot open the dialog itself.
    IconButton(onClick = { vm.showGiftSheet = true }, enabled = enabled, modifier = Modifier.size(40.dp)) {
        Text("Gift", color = PrimaryGlow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
    // The gift list shows while the flag is true. Dismissing it with back or an outside tap sets
    // the flag to false.
    if (vm.showGiftSheet) {
        Dialog(onDismissRequest = { vm.showGiftSheet = false }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(BgMid, RoundedCornerShape(20.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Send a gift", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                // One row per gift in vm.gifts, in list order. An empty list leaves only the
                // title.
                vm.gifts.forEach { gift ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Sends the gift first and then runs the caller's callback. This
                                // handler does not clear showGiftSheet itself.
                                vm.sendGift(gift)
                                onGiftChosen()
                            }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(gift.emoji, fontSize = 22.sp)
                        Spacer(Modifier.width(10.dp))
                        Text(gift.name, color = TextPrimary, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        // The cost is followed by a coin emoji, for example "50 🪙".
                        Text("${gift.cost} 🪙", color = TextSecondary, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
