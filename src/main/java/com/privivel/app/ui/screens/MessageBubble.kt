package com.privivel.app.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privivel.app.data.model.ChatMessage
import com.privivel.app.ui.theme.GlassBorder
import com.privivel.app.ui.theme.GlassWhite
import com.privivel.app.ui.theme.PrimaryGlow
import com.privivel.app.ui.theme.TextMuted
import com.privivel.app.ui.theme.TextPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Draws one message with its time underneath. A long press calls onLongClick only when the message
 * is the user's own and the chat is live.
 */
@Composable
internal fun MessageBubble(
    msg: ChatMessage,
    isMe: Boolean,
    isLive: Boolean,
    onLongClick: () -> Unit
) {
    // An empty or unreadable createdAt shows no time. Others ("yyyy-MM-dd HH:mm:ss", as the
    // server sends it) show in 24-hour form, e.g. "14:05". The result is cached per timestamp.
    val timeStr = remember(msg.createdAt) {
        val date: Date? = msg.createdAt?.let { runCatching { SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(it) }.getOrNull() }
        if (date == null) "" else SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
    }

    // Bubble shapes: the corner nearest the sender stays sharp
    val shape = if (isMe)
        // The corner order is top-start, top-end, bottom-end, bottom-start.
        RoundedCornerShape(12.dp, 2.dp, 12.dp, 12.dp)
    else
        RoundedCornerShape(2.dp, 12.dp, 12.dp, 12.dp)

    val bg = if (isMe)
        PrimaryGlow.copy(0.12f)
    else
        GlassWhite

    val border = if (isMe) PrimaryGlow.copy(0.25f) else GlassBorder

    Row(
        modifier              = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = if (isMe) Alignment.End else Alignment.Start
        ) {
        // Two equal color stops make this gradient a flat fill.
        Box(
            modifier = Modifier
                .clip(shape)
                .background(brush = Brush.horizontalGradient(listOf(bg, bg)))
                .border(1.dp, border, shape)
                .pointerInput(isLive, isMe, msg.id) {
                    detectTapGestures(
                        onLongPress = {
                            if (isLive && isMe) onLongClick()
                        },
                        onTap = {}
                    )
                }
        ) {
            // Video and audio fall back to msg.content when mediaUrl is null. Any other type,
            // including unknown ones, is shown as text.
            when (msg.messageType) {
                "video" -> VideoMessagePlayer(
                    videoUrl = msg.mediaUrl ?: msg.content,
                    modifier = Modifier.widthIn(max = 240.dp)
                )

                "audio" -> AudioMessagePlayer(
                    audioUrl = msg.mediaUrl ?: msg.content
                )

                else -> Text(
                    text     = msg.content,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color    = TextPrimary,
                    fontSize = 15.sp,
                    lineHeight = 20.sp
                )
            }
        }

        Spacer(Modifier.height(2.dp))
        
        // The time line is always laid out, even when timeStr is empty.
        Text(
            text     = timeStr,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color    = TextMuted,
            fontSize = 10.sp
        )
        }
    }
}

/**
 * A video message: a labelled control that hands the clip to the device's player.
 */
@Composable
internal fun VideoMessagePlayer(videoUrl: String, modifier: Modifier = Modifier) {
    MediaHandOff("▶ Play video", videoUrl, "video/*", modifier)
}

/**
 * A voice message: a labelled control that hands the clip to the device's player.
 */
@Composable
internal fun AudioMessagePlayer(audioUrl: String) {
    MediaHandOff("▶ Play voice message", audioUrl, "audio/*", Modifier)
}

@Composable
private fun MediaHandOff(label: String, url: String, mimeType: String, modifier: Modifier) {
    val context = LocalContext.current
    Text(
        text = label,
        modifier = modifier
            .clickable {
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mimeType))
                }
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = TextPrimary,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Placeholder greetings from the peer, shown only while the chat is not live and still empty.
 * Negative ids never clash with the server's.
 */
internal fun simulatedDemoMessages(peerId: Int): List<ChatMessage> = listOf(
    ChatMessage(id = -1, senderId = peerId, receiverId = 0, content = "Hi! 👋"),
    ChatMessage(id = -2, senderId = peerId, receiverId = 0, content = "Say hello to start our chat.")
)
