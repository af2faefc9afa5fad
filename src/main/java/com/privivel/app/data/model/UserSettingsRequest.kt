/*
 * Request body for a partial settings update, where each setting left null is meant to stay
 * unchanged.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class UserSettingsRequest(
    @SerializedName("notifications_muted") val notificationsMuted: Boolean? = null,
    @SerializedName("online_privacy") val onlinePrivacy: Boolean? = null,
    @SerializedName("distance_visible") val distanceVisible: Boolean? = null
)
