/*
 * Holds the app-wide screen state as Compose snapshot state and fills it from REST calls through
 * api and from live events through a WebSocketManager. Each loader launches its own coroutine on
 * viewModelScope and writes its field only on a successful reply; most failures are swallowed and
 * the old value stays. Signing in through login, register or fetchCurrentUser sets currentUser and
 * connects the socket with that user's id, and logout clears cookies, disconnects and resets the
 * session fields. Actions that need an account call requireAuth first, which opens the register
 * dialog for guests. The token balance lives in currentUser and is patched from message, gift,
 * wallet and socket replies.
 */
package com.privivel.app.viewmodel

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.privivel.app.data.model.AppConfig
import com.privivel.app.data.model.ChatMessage
import com.privivel.app.data.model.ChatMeta
import com.privivel.app.data.model.ConversationThread
import com.privivel.app.data.model.GiftItem
import com.privivel.app.data.model.LoginRequest
import com.privivel.app.data.model.NotificationItem
import com.privivel.app.data.model.ProfileUpdateRequest
import com.privivel.app.data.model.PromoBanner
import com.privivel.app.data.model.PublicProfile
import com.privivel.app.data.model.RegisterRequest
import com.privivel.app.data.model.SendGiftRequest
import com.privivel.app.data.model.SendMessageRequest
import com.privivel.app.data.model.SupportConfig
import com.privivel.app.data.model.UpiQrResponse
import com.privivel.app.data.model.UpiSubmitRequest
import com.privivel.app.data.model.User
import com.privivel.app.data.model.UserSettingsRequest
import com.privivel.app.data.model.WalletResponse
import com.privivel.app.data.network.ApiClient
import com.privivel.app.data.network.PriviVelApi
import com.privivel.app.data.network.WebSocketManager
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Compose reads the state fields below, and they are written from viewModelScope, which runs on
 * the main thread.
 */
class PriviVelViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal rather than private so the handleFriendAction extension in this package can call
     * it.
     */
    internal val api: PriviVelApi = ApiClient.init(application)

    // ---- State ----
    var currentUser by mutableStateOf<User?>(null)
    /**
     * Derived from currentUser on each read, so it is null for guests and changes whenever
     * currentUser is replaced by a copy with a new tokenBalance.
     */
    val tokenBalance: Int? get() = currentUser?.tokenBalance
    var activeTab by mutableStateOf(AppTab.DISCOVER)

    // Discover tab state
    var discoverUsers by mutableStateOf<List<User>>(emptyList())
    var isLoadingDiscover by mutableStateOf(false)
    /**
     * Both filters start at "all" and are sent unchanged as query values by loadDiscoverUsers;
     * setting them triggers no reload, so loadDiscoverUsers must be called afterwards.
     */
    var selectedCategory by mutableStateOf("all")
    var selectedGender by mutableStateOf("all")
    var searchQuery by mutableStateOf("")
    var banners by mutableStateOf<List<PromoBanner>>(emptyList())
    /**
     * Only toggleFollow changes this set in this class, so it starts empty and tracks follows and
     * unfollows made during this ViewModel's life.
     */
    var followedUserIds by mutableStateOf<Set<Int>>(emptySet())

    // Auth dialog state
    var showAuthDialog by mutableStateOf(false)
    /**
     * requireAuth switches this to "register"; login and register do not read it.
     */
    var authMode by mutableStateOf("login") // "login" or "register"
    var authError by mutableStateOf<String?>(null)
    var isAuthLoading by mutableStateOf(false)

    // Profile state
    var publicProfile by mutableStateOf<PublicProfile?>(null)
    var isLoadingProfile by mutableStateOf(false)

    // Chat state
    var activeChatPeer by mutableStateOf<User?>(null)
    var chatMessages by mutableStateOf<List<ChatMessage>>(emptyList())
    var chatMeta by mutableStateOf<ChatMeta?>(null)
    var conversations by mutableStateOf<List<ConversationThread>>(emptyList())
    var gifts by mutableStateOf<List<GiftItem>>(emptyList())
    var showGiftSheet by mutableStateOf(false)
    var isLive by mutableStateOf(false)
    /**
     * Id of the peer whose typing event arrived last, or null; the onTyping handler clears it
     * about 3 seconds after that event.
     */
    var isTyping by mutableStateOf<Int?>(null)

    // Call state: the dialing screen only; a call's media is not part of this app.
    var currentCallId by mutableStateOf<String?>(null)
    /**
     * Set to "Calling" by startCall and emptied by leaveCall; nothing else in this class changes
     * it.
     */
    var callStatus by mutableStateOf("")
    var callTypeLabel by mutableStateOf("")
    var isMicMuted by mutableStateOf(false)

    // Wallet state
    var walletData by mutableStateOf<WalletResponse?>(null)
    var selectedPack by mutableStateOf<RechargePack?>(null)
    var upiQrData by mutableStateOf<UpiQrResponse?>(null)
    /**
     * Filled by loadSupportConfig and overwritten by loadAppConfig from the two WhatsApp fields of
     * AppConfig; bootstrap starts both, so whichever reply arrives later wins.
     */
    var supportConfig by mutableStateOf(SupportConfig())
    var appConfig by mutableStateOf(AppConfig())
    var isSubmittingUpi by mutableStateOf(false)

    // Notifications
    var notifications by mutableStateOf<List<NotificationItem>>(emptyList())
    var showNotificationsDialog by mutableStateOf(false)

    // Toasts
    var toastMessage by mutableStateOf<String?>(null)

    /**
     * Stays null when ApiClient.getOkHttpClient returns null, and every use goes through ?., so
     * the socket features then do nothing.
     */
    private var wsManager: WebSocketManager? = null

    init {
        // The socket manager is built before bootstrap runs, so fetchCurrentUser can connect it as
        // soon as a user is found.
        ApiClient.getOkHttpClient()?.let { client ->
            wsManager = WebSocketManager(
                client = client,
                onNewMessage = { msg, newBal ->
                    if (newBal != null) {
                        // A non-null balance pushed with a message replaces the cached one; for a
                        // guest the copy yields null and nothing changes.
                        currentUser = currentUser?.copy(tokenBalance = newBal)
                    }
                    // If active chat peer matches, append message
                    if (activeChatPeer != null && (msg.senderId == activeChatPeer?.id || msg.receiverId == activeChatPeer?.id)) {
                        // Only messages from or to the open chat's peer reach this check. They are
                        // matched by id because the sendMessage or sendGift reply may already have
                        // added the same message. Every pushed message then refreshes the inbox,
                        // which returns at once for guests.
                        if (chatMessages.none { it.id == msg.id }) {
                            chatMessages = chatMessages + msg
                        }
                    }
                    loadConversations()
                },
                onBalanceUpdate = { newBal -> currentUser = currentUser?.copy(tokenBalance = newBal) },
                onConnectionChange = { open -> isLive = open },
                onTyping = { peerId ->
                    isTyping = peerId
                    viewModelScope.launch {
                        // Each typing event starts its own timer, and the check below clears the
                        // flag only if no other peer has typed since. Example: peer 7 types at 0 s
                        // and again at 2 s, so the first timer clears it at 3 s.
                        delay(3000)
                        if (isTyping == peerId) isTyping = null
                    }
                }
            )
        }
        // Runs the first loads once per ViewModel instance.
        bootstrap()
    }

    fun showToast(msg: String) {
        toastMessage = msg
    }

    fun clearToast() {
        toastMessage = null
    }

    /**
     * Returns true for a signed-in user. For a guest it shows a toast ending in actionMessage,
     * opens the dialog in register mode with no error and returns false, and callers return on
     * false.
     */
    fun requireAuth(actionMessage: String): Boolean {
        if (currentUser == null) {
            showToast("Please Register or Login to $actionMessage")
            authMode = "register"
            authError = null
            showAuthDialog = true
            return false
        }
        return true
    }

    private fun bootstrap() {
        // Every loader below launches its own coroutine and returns at once, so they run
        // concurrently and finish in any order; fetchCurrentUser is called last but may finish
        // first.
        viewModelScope.launch {
            loadDiscoverUsers()
            loadBanners()
            loadGifts()
            loadSupportConfig()
            loadAppConfig()
            fetchCurrentUser()
        }
    }

    fun switchTab(tab: AppTab) {
        // Guests may only open DISCOVER; the other three tabs go through requireAuth with a
        // message for that tab.
        if (tab == AppTab.INBOX || tab == AppTab.WALLET || tab == AppTab.PROFILE) {
            if (currentUser == null) {
                requireAuth(
                    when (tab) {
                        AppTab.INBOX -> "access inbox messages!"
                        AppTab.WALLET -> "access your wallet & coins!"
                        AppTab.PROFILE -> "access your profile & settings!"
                        else -> "continue!"
                    }
                )
                // activeTab stays unchanged and nothing is loaded.
                return
            }
        }
        activeTab = tab
        // Each switch reloads that tab's data, even when it was already the active tab.
        when (tab) {
            AppTab.DISCOVER -> {
                loadDiscoverUsers()
                loadBanners()
                loadAppConfig()
            }
            AppTab.INBOX -> loadConversations()
            AppTab.WALLET -> {
                loadWallet()
                loadAppConfig()
            }
            AppTab.PROFILE -> fetchCurrentUser()
        }
    }

    fun fetchCurrentUser() {
        viewModelScope.launch {
            try {
                val res = api.getMe()
                // A failed or empty reply and any exception leave currentUser unchanged, which at
                // startup keeps the user a guest with no socket.
                if (res.isSuccessful && res.body() != null) {
                    currentUser = res.body()
                    // connect runs on every successful fetch, including those from
                    // switchTab(PROFILE) and updateSettings.
                    currentUser?.let { wsManager?.connect(it.id) }
                    loadConversations()
                }
            } catch (_: Exception) {}
        }
    }

    // ---- Auth Logic ----
    fun login(identity: String, password: String) {
        // Blank input is rejected locally, with no network call and no loading flag.
        if (identity.isBlank() || password.isBlank()) {
            authError = "Please enter email / 10-digit ID and password."
            return
        }
        viewModelScope.launch {
            isAuthLoading = true
            authError = null
            try {
                // Only identity is trimmed; the password is sent exactly as typed.
                val res = api.login(LoginRequest(identity.trim(), password))
                val body = res.body()
                // Success needs an HTTP 2xx, success == true and a user in the body; anything else
                // goes to the error branch.
                if (res.isSuccessful && body?.success == true && body.user != null) {
                    currentUser = body.user
                    showAuthDialog = false
                    wsManager?.connect(body.user.id)
                    showToast("Welcome back, ${body.user.displayName}!")
                    loadDiscoverUsers()
                    loadConversations()
                } else {
                    // Shows detail first, then error, then a fixed text when the body has neither
                    // or is null.
                    authError = body?.detail ?: body?.error ?: "Invalid credentials."
                }
            } catch (ex: Exception) {
                authError = "Network error: ${ex.localizedMessage}"
            } finally {
                // Reset after success, failure or exception alike.
                isAuthLoading = false
            }
        }
    }

    fun register(name: String, email: String, gender: String, username: String, password: String) {
        // Only name, email and a password of at least 6 characters are checked; email format,
        // gender and username are not.
        if (name.isBlank() || email.isBlank() || password.length < 6) {
            authError = "Enter name, valid email, and password (6+ chars)."
            return
        }
        viewModelScope.launch {
            isAuthLoading = true
            authError = null
            try {
                // Name and email are trimmed, and a blank username is sent as null.
                val res = api.register(
                    RegisterRequest(
                        name.trim(), email.trim(), gender,
                        if (username.trim().isBlank()) null else username.trim(),
                        password
                    )
                )
                val body = res.body()
                if (res.isSuccessful && body?.success == true && body.user != null) {
                    currentUser = body.user
                    showAuthDialog = false
                    wsManager?.connect(body.user.id)
                    // The toast text is fixed and not taken from the reply.
                    showToast("Welcome ${body.user.displayName}! 50 Free Tokens added.")
                    loadDiscoverUsers()
                } else {
                    authError = body?.detail ?: body?.error ?: "Registration failed."
                }
            } catch (ex: Exception) {
                authError = "Network error: ${ex.localizedMessage}"
            } finally {
                isAuthLoading = false
            }
        }
    }

    fun logout() {
        viewModelScope.launch {
            try {
                // A failed server call is ignored so the local sign-out below still runs.
                api.logout()
            } catch (_: Exception) {}
            // The client's cookie jar is cleared even if the request above failed.
            ApiClient.getCookieJar()?.clear()
            wsManager?.disconnect()
            // Resets the signed-in user, the open chat and the tab before the toast is shown.
            currentUser = null
            activeChatPeer = null
            activeTab = AppTab.DISCOVER
            showToast("Logged out successfully")
        }
    }

    // ---- Discover List Logic ----
    fun loadDiscoverUsers() {
        viewModelScope.launch {
            isLoadingDiscover = true
            try {
                // Filters are read when the coroutine runs; a blank search is sent as null.
                val res = api.getUsers(
                    gender = selectedGender,
                    category = selectedCategory,
                    search = searchQuery.ifBlank { null }
                )
                if (res.isSuccessful && res.body() != null) {
                    // A failed call keeps the previous list.
                    discoverUsers = res.body()!!
                }
            } catch (_: Exception) {} finally {
                isLoadingDiscover = false
            }
        }
    }

    private fun loadBanners() {
        viewModelScope.launch {
            try {
                val res = api.getBanners()
                if (res.isSuccessful && res.body() != null) {
                    banners = res.body()!!
                }
            } catch (_: Exception) {}
        }
    }

    private fun loadGifts() {
        viewModelScope.launch {
            try {
                val res = api.getGifts()
                if (res.isSuccessful && res.body() != null) {
                    gifts = res.body()!!
                }
            } catch (_: Exception) {}
        }
    }

    private fun loadSupportConfig() {
        viewModelScope.launch {
            try {
                val res = api.getSupportConfig()
                if (res.isSuccessful && res.body() != null) {
                    supportConfig = res.body()!!
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Public so switchTab can refresh it on DISCOVER and WALLET.
     */
    fun loadAppConfig() {
        viewModelScope.launch {
            try {
                val res = api.getAppConfig()
                if (res.isSuccessful && res.body() != null) {
                    val cfg = res.body()!!
                    appConfig = cfg
                    // Rebuilt from the app config, replacing whatever loadSupportConfig stored.
                    supportConfig = SupportConfig(
                        whatsappSupportNumber = cfg.whatsappSupportNumber,
                        whatsappSupportEnabled = cfg.whatsappSupportEnabled
                    )
                }
            } catch (_: Exception) {}
        }
    }

    // ---- Profile Preview Logic ----
    fun openPublicProfile(userIdOrUsername: String) {
        viewModelScope.launch {
            isLoadingProfile = true
            try {
                val res = api.getPublicProfile(userIdOrUsername)
                if (res.isSuccessful && res.body() != null) {
                    // Replaced only on success; a failure keeps any earlier profile and shows a
                    // toast.
                    publicProfile = res.body()
                } else {
                    showToast("User profile not found")
                }
            } catch (_: Exception) {
                showToast("Error loading profile")
            } finally {
                isLoadingProfile = false
            }
        }
    }

    /**
     * Guests are stopped by requireAuth before any request.
     */
    fun toggleFollow(targetId: Int) {
        if (!requireAuth("follow creators!")) return
        viewModelScope.launch {
            try {
                // Counts as followed if it was followed in this ViewModel's session or if the open
                // profile reports isFollowing for this id. Example: followedUserIds is empty and
                // publicProfile has id 5 with isFollowing true, so toggleFollow(5) unfollows.
                val isAlreadyFollowed = followedUserIds.contains(targetId) || (publicProfile?.id == targetId && publicProfile?.isFollowing == true)
                val call = if (isAlreadyFollowed) api.unfollowUser(targetId) else api.followUser(targetId)
                // Local state changes only after the server accepts; a failed response changes
                // nothing and shows no toast.
                if (call.isSuccessful) {
                    if (isAlreadyFollowed) {
                        followedUserIds = followedUserIds - targetId
                    } else {
                        followedUserIds = followedUserIds + targetId
                    }
                    if (publicProfile?.id == targetId) {
                        val diff = if (isAlreadyFollowed) -1 else 1
                        // The count moves by one and is held at zero or above. Example:
                        // followersCount 0 and an unfollow gives -1, which is kept at 0.
                        publicProfile = publicProfile?.copy(
                            followersCount = ((publicProfile?.followersCount ?: 0) + diff).coerceAtLeast(0),
                            isFollowing = !isAlreadyFollowed
                        )
                    }
                    showToast(if (isAlreadyFollowed) "Unfollowed" else "Following!")
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Takes the target first: "none" sends a request and any other status removes the friend. The
     * extension that takes the status first also handles accepting a request.
     */
    fun handleFriendAction(targetId: Int, currentStatus: String) {
        if (!requireAuth("connect with friends!")) return
        viewModelScope.launch {
            try {
                val res = if (currentStatus == "none") api.sendFriendRequest(targetId) else api.removeFriend(targetId)
                if (res.isSuccessful) {
                    // Reloads the profile so its friend state comes from the server; a non-success
                    // reply does nothing.
                    openPublicProfile(targetId.toString())
                }
            } catch (_: Exception) {
                showToast("Network error")
            }
        }
    }

    // ---- Chat / Inbox Logic ----
    fun openChat(peerId: Int) {
        if (!requireAuth("chat with creators!")) return
        viewModelScope.launch {
            try {
                val res = api.getChatMessages(peerId)
                if (res.isSuccessful && res.body() != null) {
                    // Peer, messages and meta all come from one reply, so they describe the same
                    // conversation.
                    activeChatPeer = res.body()!!.peer
                    chatMessages = res.body()!!.messages
                    chatMeta = res.body()!!.meta
                    // Clearing publicProfile drops the profile being viewed once the chat opens.
                    publicProfile = null
                } else {
                    showToast("Could not open chat")
                }
            } catch (_: Exception) {
                showToast("Network error opening chat")
            }
        }
    }

    /**
     * chatMeta is kept until the next openChat replaces it.
     */
    fun closeChat() {
        activeChatPeer = null
        chatMessages = emptyList()
        loadConversations()
    }

    fun sendMessage(content: String) {
        // Does nothing without an open chat or when the trimmed text is blank.
        val peer = activeChatPeer ?: return
        val cleanContent = content.trim()
        if (cleanContent.isBlank()) return
        viewModelScope.launch {
            try {
                // The trimmed text is sent, and nothing is added locally until the server returns
                // the saved message.
                val res = api.sendMessage(peer.id, SendMessageRequest(cleanContent))
                if (res.isSuccessful && res.body() != null) {
                    val body = res.body()!!
                    // Matched by id, since the socket may already have delivered the same message.
                    if (body.message != null && chatMessages.none { it.id == body.message.id }) {
                        chatMessages = chatMessages + body.message
                    }
                    if (body.newBalance != null) {
                        currentUser = currentUser?.copy(tokenBalance = body.newBalance)
                    }
                    if (body.freeLeft != null) {
                        // Does nothing when chatMeta is null.
                        chatMeta = chatMeta?.copy(freeMessagesLeft = body.freeLeft)
                    }
                } else {
                    // Every non-success reply gets this one message, whatever the cause.
                    showToast("Insufficient tokens or failed to send")
                }
            } catch (_: Exception) {
                showToast("Failed to send message")
            }
        }
    }

    fun sendGift(gift: GiftItem) {
        val peer = activeChatPeer ?: return
        viewModelScope.launch {
            try {
                val res = api.sendGift(peer.id, SendGiftRequest(gift.id))
                if (res.isSuccessful && res.body() != null) {
                    // The sheet closes only on success, so it stays open after a refused gift.
                    showGiftSheet = false
                    val body = res.body()!!
                    if (body.message != null && chatMessages.none { it.id == body.message.id }) {
                        chatMessages = chatMessages + body.message
                    }
                    if (body.newBalance != null) {
                        currentUser = currentUser?.copy(tokenBalance = body.newBalance)
                    }
                    showToast("Sent ${gift.emoji} ${gift.name}!")
                } else {
                    showToast("Not enough tokens for ${gift.name}")
                }
            } catch (_: Exception) {
                showToast("Gift failed")
            }
        }
    }

    fun sendTyping(peerId: Int) {
        wsManager?.sendTyping(peerId)
    }

    fun deleteMessage(msg: ChatMessage) {
        // Only the sender may delete; for a message from the peer, or for a guest, the call
        // returns here.
        if (msg.senderId != currentUser?.id) return
        // Removed locally before the request; if the request fails, the message stays hidden here
        // until the chat is loaded again.
        chatMessages = chatMessages.filter { it.id != msg.id }
        viewModelScope.launch {
            try {
                api.deleteMessage(msg.id)
            } catch (_: Exception) {}
        }
    }

    fun startCall(peerId: Int, type: String) {
        // Example: peer 42 gives "call_42_" followed by the current epoch milliseconds; no request
        // is made.
        currentCallId = "call_${peerId}_${System.currentTimeMillis()}"
        callStatus = "Calling"
        // Any type other than "video" is labelled a voice call.
        callTypeLabel = if (type == "video") "Video Call" else "Voice Call"
        isMicMuted = false
    }

    fun toggleMute() {
        isMicMuted = !isMicMuted
    }

    fun leaveCall() {
        // isMicMuted is left as it is; startCall resets it.
        currentCallId = null
        callStatus = ""
        callTypeLabel = ""
    }

    fun loadConversations() {
        // Guests return before any request.
        if (currentUser == null) return
        viewModelScope.launch {
            try {
                val res = api.getConversations()
                if (res.isSuccessful && res.body() != null) {
                    conversations = res.body()!!
                }
            } catch (_: Exception) {}
        }
    }

    // ---- Wallet & Recharge Logic ----
    fun loadWallet() {
        if (currentUser == null) return
        viewModelScope.launch {
            try {
                val res = api.getWallet()
                if (res.isSuccessful && res.body() != null) {
                    walletData = res.body()
                    // Keeps the cached balance in step with the wallet reply.
                    currentUser = currentUser?.copy(tokenBalance = res.body()!!.tokenBalance)
                }
            } catch (_: Exception) {}
        }
    }

    fun openUpiCheckout(pack: RechargePack) {
        if (!requireAuth("recharge tokens!")) return
        selectedPack = pack
        // Cleared first so a QR from an earlier pack is not shown while this one loads.
        upiQrData = null
        viewModelScope.launch {
            try {
                // Sends the pack's priceInr and id.
                val res = api.getUpiQr(pack.priceInr, pack.id)
                if (res.isSuccessful) {
                    // A 2xx reply with no body leaves upiQrData null.
                    upiQrData = res.body()
                }
            } catch (_: Exception) {}
        }
    }

    fun submitUpiUtr(utr: String) {
        // Needs a pack chosen through openUpiCheckout.
        val pack = selectedPack ?: return
        // Rejects a trimmed UTR under 6 characters, such as "12345"; longer ones are sent trimmed.
        if (utr.trim().length < 6) {
            showToast("Enter valid 12-digit UTR number")
            return
        }
        viewModelScope.launch {
            isSubmittingUpi = true
            try {
                val res = api.submitUpiRequest(UpiSubmitRequest(pack.id, utr.trim()))
                // Success needs both a 2xx status and success == true in the body.
                if (res.isSuccessful && res.body()?.success == true) {
                    // Clearing the pack and QR ends checkout, and loadWallet then refreshes the
                    // wallet data and balance.
                    selectedPack = null
                    upiQrData = null
                    showToast("Submitted! Waiting for Admin Approval.")
                    loadWallet()
                } else {
                    showToast("Submission failed")
                }
            } catch (_: Exception) {
                showToast("Network error")
            } finally {
                isSubmittingUpi = false
            }
        }
    }

    // ---- Profile / Settings Updates ----
    fun updateProfile(displayName: String, bio: String, tokenRate: Int) {
        viewModelScope.launch {
            try {
                // Values are sent as given with no local checks, and the returned user replaces
                // currentUser.
                val res = api.updateProfile(ProfileUpdateRequest(displayName, bio, tokenRate))
                if (res.isSuccessful && res.body()?.user != null) {
                    currentUser = res.body()!!.user
                    showToast("Profile updated!")
                }
            } catch (_: Exception) {
                showToast("Failed to update profile")
            }
        }
    }

    /**
     * Each argument defaults to null, so updateSettings(muted = true) sends onlinePrivacy as null.
     */
    fun updateSettings(muted: Boolean? = null, ghost: Boolean? = null) {
        viewModelScope.launch {
            try {
                val res = api.updateSettings(UserSettingsRequest(notificationsMuted = muted, onlinePrivacy = ghost))
                if (res.isSuccessful) {
                    // Reloads the user rather than patching it, so the settings shown come from
                    // the server.
                    fetchCurrentUser()
                    showToast("Settings saved!")
                }
            } catch (_: Exception) {}
        }
    }

    fun openNotifications() {
        if (!requireAuth("view notifications!")) return
        // The dialog opens before the reply arrives and shows the previous list until then.
        showNotificationsDialog = true
        viewModelScope.launch {
            try {
                val res = api.getNotifications()
                if (res.isSuccessful && res.body() != null) {
                    notifications = res.body()!!
                }
            } catch (_: Exception) {}
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Closes the socket when the ViewModel is destroyed.
        wsManager?.disconnect()
    }
}

/**
 * Offers passed to openUpiCheckout, whose id and priceInr go to the server. Example: pack_mega
 * costs 299 for 1800 tokens, about 6 tokens per unit of price.
 */
val RECHARGE_PACKS = listOf(
    RechargePack("pack_starter", "Starter Pack", 49, 200),
    RechargePack("pack_super", "Super Saver", 99, 500, "POPULAR"),
    RechargePack("pack_mega", "Mega Pack", 299, 1800, "BEST VALUE"),
    RechargePack("pack_vip_2w", "VIP Pass (2 Weeks)", 1299, 3000, "VIP + LV UP", "Ghost Mode + Lv+1 + Quick Support"),
    RechargePack("pack_vip_unlim", "VIP Unlimited", 1499, 10000, "UNLIMITED CHAT", "10k Coins + Unlimited Free Chats!")
)
