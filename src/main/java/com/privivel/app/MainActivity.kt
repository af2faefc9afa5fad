package com.privivel.app

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewmodel.compose.viewModel
import com.privivel.app.ui.screens.AuthDialog
import com.privivel.app.ui.screens.ChatScreen
import com.privivel.app.ui.screens.DiscoverScreen
import com.privivel.app.ui.screens.InboxScreen
import com.privivel.app.ui.screens.ProfileScreen
import com.privivel.app.ui.screens.PublicProfileDialog
import com.privivel.app.ui.screens.WalletScreen
import com.privivel.app.ui.theme.BgDark
import com.privivel.app.ui.theme.PriviVelTheme
import com.privivel.app.ui.theme.RosePrimary
import com.privivel.app.ui.theme.SurfaceDark
import com.privivel.app.ui.theme.TextPrimary
import com.privivel.app.ui.theme.TextSecondary
import com.privivel.app.viewmodel.AppTab
import com.privivel.app.viewmodel.PriviVelViewModel
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PriviVelTheme {
                PriviVelRoot()
            }
        }
    }
}

/*
 * Builds the app's root Compose screen, driven entirely by state read from a PriviVelViewModel.
 * PriviVelRoot shows the full-screen chat when a chat peer is active. Otherwise it shows a Scaffold
 * with a top bar, a four-tab bottom bar and the current tab's screen, and both the tabs and the
 * wallet balance change tabs through switchTab. Overlays for auth, public profile, notifications
 * and exit confirmation are composed after that content, so they sit above it in either branch. A
 * one-shot toast from the view model is shown as a snackbar and then cleared, and the system back
 * button closes overlays before offering to exit.
 */
/**
 * The default view model comes from viewModel(), so it is scoped to the nearest
 * ViewModelStoreOwner and outlives recompositions and configuration changes. Every screen below
 * receives that same instance.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PriviVelRoot(vm: PriviVelViewModel = viewModel()) {
    val context = LocalContext.current
    // Exit confirmation lives in local remembered state rather than the view model, so only this
    // composable and the back handler toggle it. Plain remember does not keep it across a
    // configuration change.
    var showExitDialog by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the message itself: a new message cancels the running effect and starts another,
    // and a null message shows nothing. showSnackbar suspends until the snackbar is dismissed or
    // its short duration ends, and only then do the delay and clearToast run.
    LaunchedEffect(vm.toastMessage) {
        vm.toastMessage?.let { msg ->
            snackbarHostState.showSnackbar(message = msg, duration = SnackbarDuration.Short)
            delay(100)
            vm.clearToast()
        }
    }
    // Back closes the topmost overlay first, then returns to Discover, then asks before exiting
    BackHandler {
        when {
            // Branch order sets priority: a public profile open over a chat is dismissed by the
            // first back press and the chat by the second.
            vm.publicProfile != null -> vm.publicProfile = null
            vm.activeChatPeer != null -> vm.closeChat()
            vm.showAuthDialog -> vm.showAuthDialog = false
            // Any tab other than Discover returns to Discover through switchTab, so the exit
            // prompt is reached only from Discover with no overlay open.
            vm.activeTab != AppTab.DISCOVER -> vm.switchTab(AppTab.DISCOVER)
            else -> showExitDialog = true
        }
    }
    // An active chat replaces the whole Scaffold, so the top bar and bottom navigation are not
    // composed while chatting; the snackbar host stays over the chat, above its input row, so its
    // toasts still show without covering the controls.
    if (vm.activeChatPeer != null) {
        Box(modifier = Modifier.fillMaxSize()) {
            ChatScreen(vm)
            SnackbarHost(snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
        }
    } else {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                modifier = Modifier
                                    .size(28.dp)
                                    .clip(CircleShape)
                                    .background(Brush.linearGradient(listOf(Color(0xFFFF6B9D), Color(0xFFFF8E53)))),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("", fontSize = 12.sp)
                            }
                            DevProfileHost(vm) {
                                Text("PriviVel", fontWeight = FontWeight.ExtraBold, fontSize = 20.sp, color = Color.White, modifier = Modifier.padding(start = 8.dp))
                            }
                        }
                    },
                    actions = {
                        if (vm.tokenBalance != null) {
                            // clickable comes before padding, so the tap area that opens the
                            // wallet includes the horizontal padding.
                            Row(
                                modifier = Modifier.clickable { vm.switchTab(AppTab.WALLET) }.padding(horizontal = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("", fontSize = 10.sp, color = RosePrimary)
                                Spacer(Modifier.width(3.dp))
                                // This row is composed only when tokenBalance is non-null, so no
                                // placeholder balance is drawn before it is known.
                                Text(vm.tokenBalance.toString(), fontWeight = FontWeight.ExtraBold, fontSize = 13.sp, color = RosePrimary)
                            }
                        }
                        IconButton(onClick = { vm.openNotifications() }) { Text("Alerts", fontSize = 11.sp) }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFFFDF6EA))
                )
            },
            bottomBar = {
                NavigationBar(containerColor = Color.White) {
                    // Each Triple is destructured into tab, emoji and label below. List order
                    // fixes the left-to-right order of the items, and an item is selected when its
                    // tab equals activeTab.
                    listOf(
                        Triple(AppTab.DISCOVER, "", "Discover"),
                        Triple(AppTab.INBOX, "", "Chats"),
                        Triple(AppTab.WALLET, "", "Wallet"),
                        Triple(AppTab.PROFILE, "", "Profile")
                    ).forEach { (tab, emoji, label) ->
                        NavigationBarItem(
                            selected = vm.activeTab == tab,
                            onClick = { vm.switchTab(tab) },
                            icon = { Text(emoji, fontSize = 18.sp) },
                            label = {
                                Text(
                                    label,
                                    fontSize = 10.sp,
                                    fontWeight = if (vm.activeTab == tab) FontWeight.Bold else FontWeight.Medium
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = RosePrimary,
                                selectedTextColor = RosePrimary,
                                indicatorColor = RosePrimary.copy(alpha = 0.12f),
                                unselectedIconColor = Color(0xFFC0C0D0),
                                unselectedTextColor = Color(0xFFC0C0D0)
                            )
                        )
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = BgDark
        ) { padding ->
            Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Only this body changes with the tab, while the top and bottom bars stay in
                // place.
                when (vm.activeTab) {
                    AppTab.DISCOVER -> DiscoverScreen(vm)
                    AppTab.INBOX -> InboxScreen(vm)
                    AppTab.WALLET -> WalletScreen(vm)
                    AppTab.PROFILE -> ProfileScreen(vm)
                }
            }
        }
    }
    // These overlays are composed outside the if/else, so they are present whether the chat or the
    // tabbed layout is showing.
    AuthDialog(vm)
    PublicProfileDialog(vm)
    if (vm.showNotificationsDialog) {
        // The dialog window handles its own back press and outside taps by calling
        // onDismissRequest, which clears the flag, so the BackHandler above needs no branch for
        // it.
        Dialog(onDismissRequest = { vm.showNotificationsDialog = false }) {
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = SurfaceDark) {
                NotificationsContent(vm)
            }
        }
    }
    if (showExitDialog) {
        AlertDialog(
            onDismissRequest = { showExitDialog = false },
            confirmButton = {
                Button(onClick = { (context as? Activity)?.finish() }, colors = ButtonDefaults.buttonColors(containerColor = RosePrimary)) {
                    Text("EXIT ", fontWeight = FontWeight.Bold)
                }
            },
            dismissButton = { TextButton(onClick = { showExitDialog = false }) { Text("Stay") } },
            title = { Text("Exit PriviVel?", fontWeight = FontWeight.ExtraBold, color = Color.White) },
            text = { Text("You're about to leave PriviVel.", color = TextPrimary) },
            containerColor = SurfaceDark
        )
    }
}

/**
 * Hosts the app title in the top bar.
 */
@Composable
fun DevProfileHost(vm: PriviVelViewModel, content: @Composable () -> Unit) {
    content()
}

/**
 * The signed-in member's notifications, newest first as the server sends them; unread ones carry a
 * dot.
 */
@Composable
fun NotificationsContent(vm: PriviVelViewModel) {
    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Notifications", fontWeight = FontWeight.ExtraBold, fontSize = 18.sp, color = TextPrimary)
        if (vm.notifications.isEmpty()) {
            Text("No notifications yet", color = TextSecondary, fontSize = 13.sp)
        }
        LazyColumn(modifier = Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(vm.notifications, key = { it.id }) { item ->
                Row(verticalAlignment = Alignment.Top) {
                    Box(Modifier.padding(top = 5.dp).size(8.dp).clip(CircleShape).background(if (item.isRead == 0) RosePrimary else Color.Transparent))
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(item.title, fontWeight = FontWeight.Bold, fontSize = 14.sp, color = TextPrimary)
                        Text(item.message, fontSize = 13.sp, color = TextPrimary)
                        Text(item.createdAt.orEmpty(), fontSize = 10.sp, color = TextSecondary)
                    }
                }
            }
        }
    }
}
