/*
 * Holds one user's profile, token figures and privacy settings as read from JSON with Gson, where
 * each @SerializedName maps a snake_case key onto a camelCase property.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Yes/no values such as isOnline, isVip and the three privacy settings are Ints with defaults of 0
 * or 1, while UserSettingsRequest sends the same settings as Booleans. Several of these are
 * nullable, so readers must handle null as well as the number.
 */
data class User(
    val id: Int,
    val username: String,
    val email: String? = null,
    @SerializedName("display_name") val displayName: String,
    val gender: String = "other",
    val avatar: String? = null,
    val bio: String? = null,
    @SerializedName("is_online") val isOnline: Int = 0,
    @SerializedName("is_live") val isLive: Int? = 0,
    @SerializedName("token_rate") val tokenRate: Int = 5,
    @SerializedName("token_balance") val tokenBalance: Int = 50,
    @SerializedName("tokens_earned") val tokensEarned: Int = 0,
    @SerializedName("is_vip") val isVip: Int = 0,
    @SerializedName("has_unlimited_chat") val hasUnlimitedChat: Int? = 0,
    val level: Int = 1,
    @SerializedName("coins_spent") val coinsSpent: Int = 0,
    val city: String? = "India",
    @SerializedName("notifications_muted") val notificationsMuted: Int? = 0,
    @SerializedName("online_privacy") val onlinePrivacy: Int? = 0,
    @SerializedName("distance_visible") val distanceVisible: Int? = 1,
    @SerializedName("followers_count") val followersCount: Int? = 0,
    @SerializedName("following_count") val followingCount: Int? = 0,
    @SerializedName("friends_count") val friendsCount: Int? = 0
)
