/*
 * Renders a clickable header for the current user: a circular avatar beside a column with the
 * display name, a level badge and an ID line. Every field reads vm.currentUser and falls back to a
 * fixed value when it is null. Tapping the header asks the view model to switch to the profile
 * tab.
 */
package com.privivel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.privivel.app.ui.theme.AmberGold
import com.privivel.app.ui.theme.BrownGold
import com.privivel.app.ui.theme.TextPrimary
import com.privivel.app.viewmodel.AppTab
import com.privivel.app.viewmodel.PriviVelViewModel

@Composable
fun UserProfileHeader(vm: PriviVelViewModel) {
    // The click handler is on the outer Row, so the avatar, name, badge and ID share one tap
    // target that calls switchTab(AppTab.PROFILE).
    Row(
        modifier = Modifier.clickable { vm.switchTab(AppTab.PROFILE) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Coil loads the image asynchronously. Sizing to 34 dp and then clipping to CircleShape
        // makes it a circle, and ContentScale.Crop fills that circle without letterboxing. With no
        // current user, a fixed URL is loaded.
        AsyncImage(
            model = vm.currentUser?.avatar ?: "https://images.unsplash.com/photo-1535713875002-d1d0cf377fde?w=400",
            contentDescription = "Avatar",
            modifier = Modifier.size(34.dp).clip(CircleShape),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(10.dp))
        // The name and badge sit in a Row, 6 dp apart and centred vertically, with the ID text
        // stacked beneath them.
        Column {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back to "Guest" when there is no current user.
                Text(vm.currentUser?.displayName ?: "Guest", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // The level badge uses black text on an AmberGold pill, with horizontal padding
                // only.
                Text("Lv.${vm.currentUser?.level ?: 1}",
                    modifier = Modifier.background(AmberGold, RoundedCornerShape(6.dp)).padding(horizontal = 4.dp),
                    color = Color.Black, fontSize = 9.sp, fontWeight = FontWeight.Black)
            }
            // The username gets an "ID: " prefix, and a fixed string is shown when there is no
            // current user.
            Text("ID: ${vm.currentUser?.username ?: "98XXXXXXXX"}", color = BrownGold, fontSize = 10.sp)
        }
    }
}
