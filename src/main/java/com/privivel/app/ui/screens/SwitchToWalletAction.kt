package com.privivel.app.ui.screens

import com.privivel.app.viewmodel.AppTab
import com.privivel.app.viewmodel.PriviVelViewModel

// Opens the wallet tab
internal fun switchToWalletAction(vm: PriviVelViewModel): () -> Unit = { vm.switchTab(AppTab.WALLET) }
