package com.privivel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PriviVelTheme {
                val navController = rememberNavController()
                val viewModel = viewModel<AuthViewModel>()
                
                // Start destination is read from viewModel.token at composition: a non-null token
                // opens "home" and skips login.
                NavHost(
                    navController = navController,
                    startDestination = if (viewModel.token != null) "home" else "login"
                ) {
                    composable("login") {
                        LoginScreen(onLoginSuccess = {
                            navController.navigate("home") {
                                // Dropping "login" from the back stack means Back from "home"
                                // leaves the app instead of returning to the login form.
                                popUpTo("login") { inclusive = true }
                            }
                        }, onNavigateToRegister = {
                            navController.navigate("register") {
                                // Register replaces login on the stack, so Back from register does
                                // not reopen login.
                                popUpTo("login") { inclusive = true }
                            }
                        })
                    }
                    composable("register") {
                        RegisterScreen(onRegisterSuccess = {
                            navController.navigate("home") {
                                popUpTo("login") { inclusive = true }
                            }
                        }, onNavigateToLogin = {
                            navController.navigate("login") {
                                // Login replaces register, so the two auth screens never stack up.
                                popUpTo("register") { inclusive = true }
                            }
                        })
                    }
                    composable("home") {
                        HomeScreen(
                            onLogout = {
                                navController.navigate("login") {
                                    // Logout removes "home", so Back from login cannot return to
                                    // the signed-in screen.
                                    popUpTo("home") { inclusive = true }
                                }
                            },
                            onGoToWallet = {
                                navController.navigate("wallet")
                            },
                            onNavigateToChat = { peerId, peerName ->
                                navController.navigate("chat/$peerId/$peerName")
                            }
                        )
                    }
                    // Wallet is pushed on top of home, so popBackStack returns to home.
                    composable("wallet") {
                        WalletScreen(
                            onBack = { navController.popBackStack() }
                        )
                    }
                    // Both values travel as path segments. A missing peerId becomes 0 and a
                    // missing peerName becomes "User".
                    composable("chat/{peerId}/{peerName}") { backStackEntry ->
                        val peerId = backStackEntry.arguments?.getString("peerId")?.toInt() ?: 0
                        val peerName = backStackEntry.arguments?.getString("peerName") ?: "User"
                        ChatScreen(
                            peerId = peerId,
                            peerName = peerName,
                            onBack = { navController.popBackStack() }
                        )
                    }
                }
            }
        }
    }
}
