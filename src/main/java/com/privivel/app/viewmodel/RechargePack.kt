/*
 * Recharge offer: price, token count, and optional badge and subtitle texts.
 */
package com.privivel.app.viewmodel

data class RechargePack(
    val id: String,
    val title: String,
    val priceInr: Int,
    val tokens: Int,
    val badge: String? = null,
    val subtitle: String? = null
)
