/*
 * App-wide settings read from JSON, each field bound to a snake_case key by @SerializedName.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * All parameters have defaults, so Kotlin adds a no-argument constructor, and Gson then keeps
 * these defaults for absent keys.
 */
data class AppConfig(
    @SerializedName("app_name") val appName: String = "PriviVel",
    @SerializedName("free_chats_limit") val freeChatsLimit: Int = 3,
    @SerializedName("whatsapp_support_number") val whatsappSupportNumber: String = "910000000000",
    @SerializedName("whatsapp_support_enabled") val whatsappSupportEnabled: Boolean = true,
    @SerializedName("app_announcement") val appAnnouncement: String = "",
    @SerializedName("android_apk_url") val androidApkUrl: String = "/download/privivel.apk",
    @SerializedName("android_app_version") val androidAppVersion: String = "1.0.0",
    @SerializedName("maintenance_mode") val maintenanceMode: Boolean = false
)
