package com.privivel.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewModelScope
import coil.compose.AsyncImage
import com.privivel.app.ui.theme.AmberGold
import com.privivel.app.ui.theme.SurfaceCard
import com.privivel.app.ui.theme.SurfaceDark
import com.privivel.app.ui.theme.TextPrimary
import com.privivel.app.ui.theme.TextSecondary
import com.privivel.app.viewmodel.PriviVelViewModel
import com.privivel.app.viewmodel.handleFriendAction
import kotlinx.coroutines.launch

/**
 * A creator's or member's public profile, shown while vm.publicProfile is set.
 */
@Composable
fun PublicProfileDialog(vm: PriviVelViewModel) {
    val profile = vm.publicProfile ?: return
    Dialog(onDismissRequest = { vm.publicProfile = null }) {
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = SurfaceDark) {
            Column(
                modifier = Modifier.padding(18.dp).verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                AsyncImage(
                    model = profile.avatar,
                    contentDescription = profile.displayName,
                    modifier = Modifier.size(84.dp).clip(CircleShape).background(SurfaceCard),
                    contentScale = ContentScale.Crop
                )
                Text(profile.displayName ?: profile.username, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text("ID: ${profile.username} • Lv.${profile.level} • ${profile.city.orEmpty()}", color = TextSecondary, fontSize = 12.sp)
                profile.bio?.takeIf { it.isNotBlank() }?.let { Text(it, color = TextPrimary, fontSize = 13.sp) }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    listOf(
                        "Followers" to profile.followersCount,
                        "Following" to profile.followingCount,
                        "Friends" to profile.friendsCount
                    ).forEach { (label, count) ->
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("$count", color = TextPrimary, fontWeight = FontWeight.ExtraBold)
                            Text(label, color = TextSecondary, fontSize = 11.sp)
                        }
                    }
                }
                if (profile.photos.isNotEmpty()) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(profile.photos, key = { it.id }) { photo ->
                            if (photo.isLocked == 1) {
                                Box(
                                    Modifier.size(72.dp).background(TextSecondary, RoundedCornerShape(10.dp)),
                                    contentAlignment = Alignment.Center
                                ) { Text("Locked", color = SurfaceDark, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                            } else {
                                AsyncImage(
                                    model = photo.photoUrl,
                                    contentDescription = photo.caption,
                                    modifier = Modifier.size(72.dp).clip(RoundedCornerShape(10.dp)).background(SurfaceCard),
                                    contentScale = ContentScale.Crop
                                )
                            }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { vm.toggleFollow(profile.id) },
                        colors = ButtonDefaults.buttonColors(containerColor = AmberGold)
                    ) { Text(if (profile.isFollowing) "Following" else "Follow") }
                    Button(onClick = { vm.openChat(profile.id) }) { Text("Chat") }
                }
                when (profile.friendshipStatus) {
                    "pending_received" -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = {
                            vm.viewModelScope.launch { vm.handleFriendAction(profile.friendshipStatus, profile.id) }
                        }) { Text("Accept") }
                        OutlinedButton(onClick = { vm.handleFriendAction(profile.id, profile.friendshipStatus) }) { Text("Decline") }
                    }
                    else -> OutlinedButton(onClick = { vm.handleFriendAction(profile.id, profile.friendshipStatus) }) {
                        Text(
                            when (profile.friendshipStatus) {
                                "pending_sent" -> "Cancel request"
                                "friends" -> "Unfriend"
                                else -> "Add friend"
                            }
                        )
                    }
                }
            }
        }
    }
}
