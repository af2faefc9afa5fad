/*
 * Shows the view model's app announcement as one bold 12 sp BrownGold line, prefixed with a
 * megaphone emoji, to sit inside the announcement banner.
 */
package com.privivel.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privivel.app.ui.theme.BrownGold
import com.privivel.app.viewmodel.PriviVelViewModel

// Announcement line shown inside the banner
@Composable
internal fun DiscoverAnnouncementText(vm: PriviVelViewModel) {
// The text is read from vm.appConfig when composed, and the padding insets it from the banner's
// rounded border.
Text("📢 ${vm.appConfig.appAnnouncement}", modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                    color = BrownGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
