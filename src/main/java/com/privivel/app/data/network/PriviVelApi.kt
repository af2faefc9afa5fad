/*
 * Declares the app's REST calls as a Retrofit service that ApiClient.init turns into an
 * implementation, with each path resolved against BASE_URL. Every call is a suspend function that
 * returns a Retrofit Response, so an HTTP error status comes back as a non-successful response for
 * the caller to check instead of being thrown, while a network failure still throws. Bodies and
 * replies are converted with Gson into the model classes. No call carries a user id or token of
 * its own, because the session travels as the privivel_user_id cookie that the client's
 * PersistentCookieJar stores from responses and adds to each request. Path parameters fill in the
 * ids of the other user, chat peer or message being acted on.
 */
package com.privivel.app.data.network

import com.privivel.app.data.model.AppConfig
import com.privivel.app.data.model.AuthResponse
import com.privivel.app.data.model.ChatMessagesResponse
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
import com.privivel.app.data.model.SendMessageResponse
import com.privivel.app.data.model.SimpleResponse
import com.privivel.app.data.model.SupportConfig
import com.privivel.app.data.model.UpiQrResponse
import com.privivel.app.data.model.UpiSubmitRequest
import com.privivel.app.data.model.UpiSubmitResponse
import com.privivel.app.data.model.User
import com.privivel.app.data.model.UserSettingsRequest
import com.privivel.app.data.model.WalletResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface PriviVelApi {

    // ── Auth ────────────────────────────────────────────────────────────────
    @POST("api/auth/register")
    suspend fun register(@Body body: RegisterRequest): Response<AuthResponse>

    /**
     * If the reply sets privivel_user_id, the cookie jar stores it and every later call here sends
     * it.
     */
    @POST("api/auth/login")
    suspend fun login(@Body body: LoginRequest): Response<AuthResponse>

    /**
     * Logout sends no body, and the stored cookie goes away only if the server answers with a
     * blank or expired privivel_user_id or the caller clears the jar.
     */
    @POST("api/auth/logout")
    suspend fun logout(): Response<SimpleResponse>

    // ── Profile ─────────────────────────────────────────────────────────────
    @GET("api/me")
    suspend fun getMe(): Response<User>

    /**
     * This returns the same AuthResponse type as login and register, not a bare User like getMe.
     */
    @PUT("api/users/profile")
    suspend fun updateProfile(@Body body: ProfileUpdateRequest): Response<AuthResponse>

    // ── Users ────────────────────────────────────────────────────────────────
    @GET("api/users")
    suspend fun getUsers(
        @Query("gender") gender: String = "all",
        @Query("category") category: String = "all",
        @Query("search") search: String? = null
    ): Response<List<User>>

    /**
     * Retrofit URL-encodes the value into a single path segment, so a username and a numeric id go
     * through the same route.
     */
    @GET("api/profile/{usernameOrId}")
    suspend fun getPublicProfile(@Path("usernameOrId") usernameOrId: String): Response<PublicProfile>

    /**
     * Follow and unfollow are separate POSTs rather than one toggle, so the caller picks the call
     * from the current state.
     */
    @POST("api/users/{targetId}/follow")
    suspend fun followUser(@Path("targetId") targetId: Int): Response<SimpleResponse>

    @POST("api/users/{targetId}/unfollow")
    suspend fun unfollowUser(@Path("targetId") targetId: Int): Response<SimpleResponse>

    /**
     * The friend calls take the other user's id, and removal uses DELETE on the friend resource
     * itself.
     */
    @POST("api/friends/request/{targetId}")
    suspend fun sendFriendRequest(@Path("targetId") targetId: Int): Response<SimpleResponse>

    @POST("api/friends/accept/{targetId}")
    suspend fun acceptFriendRequest(@Path("targetId") targetId: Int): Response<SimpleResponse>

    @DELETE("api/friends/{targetId}")
    suspend fun removeFriend(@Path("targetId") targetId: Int): Response<SimpleResponse>

    @POST("api/users/settings")
    suspend fun updateSettings(@Body body: UserSettingsRequest): Response<SimpleResponse>

    // ── Chats ────────────────────────────────────────────────────────────────
    @GET("api/chats")
    suspend fun getConversations(): Response<List<ConversationThread>>

    /**
     * No paging or cursor parameter is sent, so each call asks for the thread with peerId as the
     * server returns it.
     */
    @GET("api/chats/{peerId}/messages")
    suspend fun getChatMessages(
        @Path("peerId") peerId: Int
    ): Response<ChatMessagesResponse>

    /**
     * The chat socket can also deliver a message_sent frame for the same message.
     */
    @POST("api/chats/{peerId}/send")
    suspend fun sendMessage(
        @Path("peerId") peerId: Int,
        @Body body: SendMessageRequest
    ): Response<SendMessageResponse>

    /**
     * A gift goes through the chat route with the peer id and returns the same SendMessageResponse
     * type as a text message.
     */
    @POST("api/chats/{peerId}/gift")
    suspend fun sendGift(
        @Path("peerId") peerId: Int,
        @Body body: SendGiftRequest
    ): Response<SendMessageResponse>

    /**
     * Only the message id is sent, with no peer id.
     */
    @DELETE("api/chats/messages/{messageId}")
    suspend fun deleteMessage(@Path("messageId") messageId: Int): Response<SimpleResponse>

    // ── Wallet & UPI ─────────────────────────────────────────────────────────
    @GET("api/wallet")
    suspend fun getWallet(): Response<WalletResponse>

    /**
     * For example, amount 100 with plan id p1 requests api/upi/qr?amount=100&plan_id=p1.
     */
    @GET("api/upi/qr")
    suspend fun getUpiQr(
        @Query("amount") amount: Int,
        @Query("plan_id") planId: String
    ): Response<UpiQrResponse>

    /**
     * The payment details are posted to a wallet path, not under api/upi like the QR request.
     */
    @POST("api/wallet/upi_request")
    suspend fun submitUpiRequest(@Body body: UpiSubmitRequest): Response<UpiSubmitResponse>

    // ── App Config ───────────────────────────────────────────────────────────
    @GET("api/app/config")
    suspend fun getAppConfig(): Response<AppConfig>

    // ── Banners ───────────────────────────────────────────────────────────────
    @GET("api/banners")
    suspend fun getBanners(): Response<List<PromoBanner>>

    // ── Notifications ────────────────────────────────────────────────────────
    @GET("api/notifications")
    suspend fun getNotifications(): Response<List<NotificationItem>>

    // ── Support ──────────────────────────────────────────────────────────────
    @GET("api/config/support")
    suspend fun getSupportConfig(): Response<SupportConfig>

    // ── Gifts ────────────────────────────────────────────────────────────────
    @GET("api/gifts")
    suspend fun getGifts(): Response<List<GiftItem>>
}
