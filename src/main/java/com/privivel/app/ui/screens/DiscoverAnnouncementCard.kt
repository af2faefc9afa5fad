package com.privivel.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.privivel.app.ui.theme.AmberGold
import com.privivel.app.viewmodel.PriviVelViewModel

// Announcement banner
@Composable
internal fun LazyGridItemScope.DiscoverAnnouncementCard(vm: PriviVelViewModel) {
                // Fills the grid cell's width and takes its height from the announcement text. The
                // border is AmberGold at half opacity over a fixed cream fill.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xFFFFF3DC),
                    border = BorderStroke(1.dp, AmberGold.copy(0.5f))
                ) {
                    DiscoverAnnouncementText(vm)
                }
}
