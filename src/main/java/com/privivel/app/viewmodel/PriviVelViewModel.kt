package com.privivel.app.viewmodel

/**
 * Args: id, title, priceInr, tokens, badge, subtitle. Starter gives about 4.1 tokens per rupee
 * (200/49), Mega about 6.0.
 */
val RECHARGE_PACKS = listOf(
    RechargePack("pack_starter", "Starter Pack", 49, 200),
    RechargePack("pack_super", "Super Saver", 99, 500, "POPULAR"),
    RechargePack("pack_mega", "Mega Pack", 299, 1800, "BEST VALUE"),
    RechargePack("pack_vip_2w", "VIP Pass (2 Weeks)", 1299, 3000, "VIP + LV UP", "Ghost Mode + Lv+1 + Quick Support"),
    RechargePack("pack_vip_unlim", "VIP Unlimited", 1499, 10000, "UNLIMITED CHAT", "10k Coins + Unlimited Free Chats!")
)
