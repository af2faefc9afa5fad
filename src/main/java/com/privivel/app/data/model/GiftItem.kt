/*
 * Plain gift record whose category is romantic unless given.
 */
package com.privivel.app.data.model

data class GiftItem(
    val id: String,
    val name: String,
    val emoji: String,
    val cost: Int,
    val category: String = "romantic"
)
