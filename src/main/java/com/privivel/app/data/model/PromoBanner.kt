/*
 * Holds one promotional banner, mapping snake_case keys; when built without them, bannerType is
 * promo and badgeText HOT.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class PromoBanner(
    val id: Int,
    val title: String,
    val subtitle: String? = "",
    @SerializedName("banner_type") val bannerType: String = "promo",
    @SerializedName("badge_text") val badgeText: String = "HOT",
    @SerializedName("action_url") val actionUrl: String? = ""
)
