/*
 * Holds another user's public profile as read from JSON, with snake_case keys mapped to camelCase
 * fields through SerializedName. Online and VIP flags are stored as integers, while follow state
 * is a Boolean and friendship state is a string.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * Only id and username lack defaults. Omitted arguments in a Kotlin call give city "India",
 * tokenRate 5, level 1 and friendshipStatus "none".
 */
data class PublicProfile(
    val id:               Int,
    val username:         String,
    @SerializedName("display_name") val displayName: String?      = null,
    val avatar:           String?      = null,
    val bio:              String?      = null,
    val city:             String?      = "India",
    val gender:           String?      = null,
    @SerializedName("is_online")       val isOnline:       Int    = 0,
    @SerializedName("token_rate")      val tokenRate:      Int    = 5,
    val level:            Int          = 1,
    @SerializedName("is_vip")          val isVip:          Int    = 0,
    @SerializedName("coins_spent")     val coinsSpent:     Int    = 0,
    @SerializedName("followers_count") val followersCount: Int    = 0,
    @SerializedName("following_count") val followingCount: Int    = 0,
    @SerializedName("friends_count")   val friendsCount:   Int    = 0,
    @SerializedName("is_following")    val isFollowing:    Boolean = false,
    @SerializedName("friendship_status") val friendshipStatus: String = "none",
    val photos:           List<GalleryPhoto> = emptyList()
)
