/*
 * Collects sign-in or sign-up input in a modal dialog and hands it to the view model. Visibility,
 * mode, error and loading state are read from the view model on each recomposition, while the
 * typed text lives in local remembered state. Login passes the email field and the password.
 * Register passes name, email, gender, username and password. The bottom link flips the view
 * model's mode, so the same dialog redraws as the other form.
 */
package com.privivel.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.privivel.app.ui.theme.DangerRed
import com.privivel.app.ui.theme.RosePrimary
import com.privivel.app.ui.theme.SurfaceDark
import com.privivel.app.ui.theme.TextPrimary
import com.privivel.app.ui.theme.TextSecondary
import com.privivel.app.viewmodel.PriviVelViewModel

/**
 * Sign-in and sign-up in one dialog, shown while vm.showAuthDialog. The view model checks the
 * fields and holds the error; this only collects them.
 */
@Composable
fun AuthDialog(vm: PriviVelViewModel) {
    // The remembered fields below sit after this return, so they leave composition while the
    // dialog is hidden. Reopening it starts with empty text and "female" again.
    if (!vm.showAuthDialog) return
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Holds the key sent to register, not the chip label.
    var gender by remember { mutableStateOf("female") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Any authMode other than exactly "login" shows the register form.
    val isLogin = vm.authMode == "login"

    // Dismissing only hides the dialog. It clears neither authError nor authMode.
    Dialog(onDismissRequest = { vm.showAuthDialog = false }) {
        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = SurfaceDark) {
            Column(
                modifier = Modifier.padding(18.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text(if (isLogin) "Welcome back" else "Create your account", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                if (!isLogin) {
                    // The name state is remembered above this branch, so text typed here survives
                    // a switch to login and back.
                    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Display name") }, singleLine = true)
                }
                // In login mode this one field takes either an email or an ID, and its text goes
                // to login unchanged.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(if (isLogin) "Email or 10-digit ID" else "Email") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
                )
                if (!isLogin) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Each pair is the key stored in gender and then the label shown. Exactly
                        // one chip is selected, because gender always holds one of these keys.
                        listOf("female" to "Female", "male" to "Male", "other" to "Other").forEach { (key, label) ->
                            FilterChip(selected = gender == key, onClick = { gender = key }, label = { Text(label) })
                        }
                    }
                    // The username is sent as typed, so an empty string reaches register when left
                    // blank.
                    OutlinedTextField(username, { username = it }, Modifier.fillMaxWidth(), label = { Text("Username (optional)") }, singleLine = true)
                }
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                // Renders nothing while authError is null.
                vm.authError?.let { Text(it, color = DangerRed, fontSize = 12.sp) }
                // The button is disabled while isAuthLoading, which blocks a second submit. Field
                // values are passed untrimmed.
                Button(
                    onClick = {
                        if (isLogin) vm.login(email, password) else vm.register(name, email, gender, username, password)
                    },
                    enabled = !vm.isAuthLoading,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = RosePrimary)
                ) {
                    Text(if (isLogin) "Login" else "Register", fontWeight = FontWeight.Bold)
                }
                // Clearing authError keeps an error from one mode from showing in the other. Typed
                // fields are kept across the switch.
                TextButton(
                    onClick = {
                        vm.authMode = if (isLogin) "register" else "login"
                        vm.authError = null
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (isLogin) "New here? Register" else "Have an account? Login", color = TextSecondary)
                }
            }
        }
    }
}
