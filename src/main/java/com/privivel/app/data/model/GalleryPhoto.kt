/*
 * Holds one gallery photo, mapping the snake_case JSON keys photo_url and is_locked onto camelCase
 * properties.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class GalleryPhoto(
    val id: Int,
    @SerializedName("photo_url") val photoUrl: String,
    val caption: String? = "",
    val visibility: String? = "public",
    @SerializedName("is_locked") val isLocked: Int = 0
)
