package com.privivel.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Alpha FF keeps every color opaque; the Dark-named values are light tones, fed to
 * lightColorScheme.
 */
val BgDark = Color(0xFFFDF8F0)
val SurfaceDark = Color(0xFFFFFFFF)
val SurfaceCard = Color(0xFFF7ECDC)
val BorderDark = Color(0xFFF1E4D1)

val RosePrimary = Color(0xFFF5A623)
val PinkAccent = Color(0xFFEC4899)
val AmberGold = Color(0xFFF59E0B)
val BrownGold = Color(0xFF5C3D1E)
val EmeraldOnline = Color(0xFF10B981)
val PurpleVip = Color(0xFF9333EA)

val TextPrimary = Color(0xFF1E1B18)
val TextSecondary = Color(0xFF786B5D)

// Chat: a mid-tone warm ground that carries both the white header text and dark bubble text.
val BgBottom = Color(0xFFAD6224)
val BgMid = SurfaceCard
val DangerRed = Color(0xFFDC2626)
val GlassBorder = BorderDark
val GlassWhite = SurfaceDark
val PrimaryGlow = PinkAccent
val TextMuted = Color(0xFFF3E3CF)

// Wallet: dark cards under white and gold text.
val cardDark = Color(0xFF2A1F16)
val gold = Color(0xFFFBBF24)
val goldBright = Color(0xFFFCD34D)
val goldDark = Color(0xFF8A5A12)
val textGray = Color(0xFFC9BDAF)

/**
 * Only this light scheme exists, so PriviVelTheme ignores the system dark-mode setting.
 */
private val PriviVelWarmColorScheme = lightColorScheme(
    primary = RosePrimary,
    onPrimary = Color.White,
    secondary = AmberGold,
    onSecondary = Color.White,
    tertiary = PurpleVip,
    background = BgDark,
    onBackground = TextPrimary,
    surface = SurfaceDark,
    onSurface = TextPrimary,
    surfaceVariant = SurfaceCard,
    onSurfaceVariant = TextSecondary,
    outline = BorderDark
)

@Composable
fun PriviVelTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = PriviVelWarmColorScheme,
        content = content
    )
}
