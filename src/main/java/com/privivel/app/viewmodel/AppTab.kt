/*
 * Top-level tabs; switchTab login-gates all but DISCOVER.
 */
package com.privivel.app.viewmodel

enum class AppTab {
    DISCOVER,
    INBOX,
    WALLET,
    PROFILE
}
