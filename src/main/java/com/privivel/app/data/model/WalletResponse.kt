/*
 * Wallet snapshot read from JSON, holding token totals plus transaction and recharge-request lists
 * that default to empty when built in Kotlin.
 */
package com.privivel.app.data.model

import com.google.gson.annotations.SerializedName

data class WalletResponse(
    @SerializedName("token_balance") val tokenBalance: Int = 0,
    @SerializedName("tokens_earned") val tokensEarned: Int = 0,
    val transactions: List<TransactionItem> = emptyList(),
    @SerializedName("recharge_requests") val rechargeRequests: List<RechargeRequest> = emptyList()
)
