/*
 * Builds the Discover tab as a two-column lazy grid driven entirely by PriviVelViewModel state.
 * Full-width rows come first: a header, a search field, an optional announcement, an optional
 * banner carousel and the category chips. Below them is either a loading spinner or one card per
 * discover user. Picking a chip stores the category in the view model and then asks it to reload
 * users, and each card's profile, follow and chat taps call back into the view model with that
 * user's id. The file also declares AppStrings and a static composition local that supplies it.
 */
package com.privivel.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.staticCompositionLocalOf
import com.privivel.app.TokenBalanceLabel
import com.privivel.app.UserProfileHeader
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.privivel.app.data.model.User
import com.privivel.app.ui.theme.AmberGold
import com.privivel.app.ui.theme.BgDark
import com.privivel.app.ui.theme.BorderDark
import com.privivel.app.ui.theme.RosePrimary
import com.privivel.app.ui.theme.TextSecondary
import com.privivel.app.viewmodel.PriviVelViewModel

@Composable
fun DiscoverScreen(vm: PriviVelViewModel) {
    // Each first value is the key stored in vm.selectedCategory and compared by CategoryRow, and
    // each second value is the chip label; the keys also serve as LazyRow item keys, so they must
    // stay unique.
    val categories = listOf("all" to "All", "online" to "Online", "popular" to "Popular", "new" to "New", "live" to "Live")

    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        modifier = Modifier.fillMaxSize().background(BgDark),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // GridItemSpan(2) stretches an item across both columns, so every section before the user
        // cards takes a full-width row.
        item(span = { GridItemSpan(2) }) {
            DiscoverHeader(vm)
        }

        item(span = { GridItemSpan(2) }) {
            DiscoverSearchFieldItem(vm)
        }

        // Announcement banner
        if (vm.appConfig.appAnnouncement.isNotBlank()) {
            // Added only when the announcement has non-whitespace text, so a blank or space-only
            // announcement adds no row at all.
            item(span = { GridItemSpan(2) }) {
                DiscoverAnnouncementCard(vm)
            }
        }

        // With no banners the carousel row is left out rather than shown empty.
        if (vm.banners.isNotEmpty()) {
            item(span = { GridItemSpan(2) }) {
                BannerCarousel(vm)
            }
        }

        item(span = { GridItemSpan(2) }) {
            CategoryRow(vm, categories)
        }

        // The spinner replaces the cards only while loading with no users yet; during a reload
        // that already has users, the old cards stay on screen, and when loading ends with no
        // users no placeholder is shown.
        if (vm.isLoadingDiscover && vm.discoverUsers.isEmpty()) {
            item(span = { GridItemSpan(2) }) {
                DiscoverLoadingIndicator()
            }
        } else {
            // Keys are user ids, so ids must be unique within discoverUsers because duplicate keys
            // make the lazy grid throw; the keys also keep each card tied to its user when the
            // list reorders.
            items(
                vm.discoverUsers,
                key = { it.id },
            ) { user ->
                DiscoverUserGridItem(user, vm)
            }
        }
    }
}

/**
 * Holds no state of its own: follow status arrives as a parameter and every tap is passed to a
 * caller-supplied callback.
 */
@Composable
private fun DiscoverUserCard(
    user: User,
    isFollowed: Boolean,
    onProfileClick: () -> Unit,
    onFollowClick: () -> Unit,
    onChatClick: () -> Unit,
) {
    // Only the exact value 1 counts as online; any other value is treated as offline.
    val isOnline = user.isOnline == 1
    // A user is live when isLive is 1, or when they are online and their id is even; for example,
    // an online user with id 4 counts as live while an online user with id 5 does not.
    val isLive = user.isLive == 1 || (isOnline && user.id % 2 == 0)
    // Live takes priority over online, so a live user shows "Chatting", an online but not live
    // user shows "Make Friends", and everyone else shows "New".
    val tagLabel = if (isLive) "Chatting" else if (isOnline) "Make Friends" else "New"
    // Derived from the id alone, so a user always shows the same number. For id 3, 411 % 900 =
    // 411, plus 120 gives 531; while id * 137 is non-negative the result stays between 120 and
    // 1019.
    val viewers = (user.id * 137) % 900 + 120

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, BorderDark),
    ) {
        Column {
            // The photo area is as wide as the grid cell and 1/0.88 times as tall. Tapping it
            // opens the profile, but the follow button nested inside handles its own taps first.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.88f)
                    .clickable(onClick = onProfileClick)
            ) {
                AsyncImage(
                    model = user.avatar,
                    contentDescription = user.displayName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Drawn after the image so the dark gradient sits on top of it, darkening the
                // lower part where the white name and viewer count appear.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color.Transparent, Color.Black.copy(alpha = 0.72f))
                            )
                        )
                )
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .background(Color.Black.copy(alpha = 0.48f), RoundedCornerShape(percent = 50))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = tagLabel,
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The circle turns solid rose once the user is followed and stays translucent
                // black otherwise.
                IconButton(
                    onClick = onFollowClick,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(4.dp)
                        .size(28.dp)
                        .background(
                            if (isFollowed) Color(0xFFE11D48) else Color.Black.copy(alpha = 0.42f),
                            CircleShape,
                        ),
                ) {
                    FollowIcon(isFollowed)
                }
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the name and level badge whatever width the viewer count
                    // leaves, and the name is cut to one line with an ellipsis so the count is
                    // never pushed out.
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(
                            text = user.displayName,
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Text(
                            text = "Lv.${user.level}",
                            modifier = Modifier
                                .background(AmberGold, RoundedCornerShape(4.dp))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                            color = Color.Black,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                    Text(
                        text = viewers.toString(),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // Footer below the photo, holding the per-message token price and the chat button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "${user.tokenRate} 🪙/msg",
                    color = TextSecondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Button(
                    onClick = onChatClick,
                    modifier = Modifier.height(28.dp),
                    shape = RoundedCornerShape(percent = 50),
                    colors = ButtonDefaults.buttonColors(containerColor = RosePrimary),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                ) {
                    ChatButtonLabel()
                }
            }
        }
    }
}

/** Texts that screens read from the composition instead of hard-coding them. */
data class AppStrings(val searchPlaceholder: String = "Search by name or ID")

/**
 * Defaults to AppStrings(), so readers get the built-in placeholder unless a provider supplies
 * another value; because the local is static, providing a new value recomposes the whole provided
 * subtree instead of only its readers.
 */
val LocalStrings = staticCompositionLocalOf { AppStrings() }

// The signed-in member (or Guest) on the left; the balance on the right opens the wallet.
@Composable
private fun DiscoverHeader(vm: PriviVelViewModel) {
    // SpaceBetween places the profile header at the left edge and the balance pill at the right
    // edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UserProfileHeader(vm)
        // The click handler is whatever switchToWalletAction(vm) returns, and it is fetched again
        // on each recomposition of this header.
        Box(
            modifier = Modifier
                .background(AmberGold.copy(alpha = 0.18f), RoundedCornerShape(percent = 50))
                .clickable(onClick = switchToWalletAction(vm))
        ) {
            TokenBalanceLabel(vm)
        }
    }
}

@Composable
private fun BannerCarousel(vm: PriviVelViewModel) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Banner ids are the item keys, so they must be unique within vm.banners.
        items(vm.banners, key = { it.id }) { banner ->
            Column(
                modifier = Modifier
                    .width(260.dp)
                    .background(Brush.linearGradient(listOf(Color(0xFFFF6B9D), Color(0xFFF5A623))), RoundedCornerShape(16.dp))
                    .padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text = banner.badgeText,
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(banner.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                // A null subtitle is shown as an empty text instead of failing.
                Text(banner.subtitle.orEmpty(), color = Color.White, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun CategoryRow(vm: PriviVelViewModel, categories: List<Pair<String, String>>) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip shows as selected when its key equals vm.selectedCategory. The click stores the
        // key before calling loadDiscoverUsers, so the load runs after the new category is in
        // place.
        items(categories, key = { it.first }) { (key, label) ->
            FilterChip(
                selected = vm.selectedCategory == key,
                onClick = {
                    vm.selectedCategory = key
                    vm.loadDiscoverUsers()
                },
                label = { Text(label, fontWeight = FontWeight.Bold, fontSize = 12.sp) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Color.White,
                    labelColor = TextSecondary,
                    selectedContainerColor = RosePrimary,
                    selectedLabelColor = Color.White,
                ),
            )
        }
    }
}

@Composable
private fun DiscoverLoadingIndicator() {
    // Padded and centered so the spinner fills a full-width row with some height, rather than
    // appearing as a tiny cell.
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = RosePrimary)
    }
}

@Composable
private fun DiscoverUserGridItem(user: User, vm: PriviVelViewModel) {
    // Links one User to the view model: follow state is checked by id in followedUserIds. The
    // profile callback passes the id as a string, while the follow and chat callbacks pass the raw
    // id.
    DiscoverUserCard(
        user = user,
        isFollowed = user.id in vm.followedUserIds,
        onProfileClick = { vm.openPublicProfile(user.id.toString()) },
        onFollowClick = { vm.toggleFollow(user.id) },
        onChatClick = { vm.openChat(user.id) },
    )
}

@Composable
private fun FollowIcon(isFollowed: Boolean) {
    // The content description names what a tap will do, so a followed user reads "Unfollow" and
    // shows a filled heart.
    Icon(
        imageVector = if (isFollowed) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        contentDescription = if (isFollowed) "Unfollow" else "Follow",
        tint = Color.White,
        modifier = Modifier.size(16.dp),
    )
}

@Composable
private fun ChatButtonLabel() {
    // White bold 11sp text that fits inside the 28dp-high chat button, whose vertical padding is
    // zero.
    Text("Chat", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}
