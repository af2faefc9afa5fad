/*
 * Shows the current user's token balance as a bold BrownGold label with a coin emoji, reading it
 * from the view model's currentUser when composed.
 */
package com.privivel.app

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privivel.app.ui.theme.BrownGold
import com.privivel.app.viewmodel.PriviVelViewModel

@Composable
fun TokenBalanceLabel(vm: PriviVelViewModel) {
    // With no currentUser the Elvis fallback gives 50, so the label reads "50 🪙".
    Text(
        "${vm.currentUser?.tokenBalance ?: 50} 🪙",
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
        color = BrownGold,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
    )
}
