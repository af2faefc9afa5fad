/*
 * Renders a UPI payment panel for one recharge pack, reading the QR payload and submit state from
 * the view model and sending user actions back to it. While vm.upiQrData is null, a spinner stands
 * in for the QR image, UPI ID and app-launch button. The UTR text is held in a MutableState owned
 * by the caller, and its raw value is passed to vm.submitUpiUtr. The submit button stays disabled
 * while vm.isSubmittingUpi is true.
 */
package com.privivel.app.ui.screens

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.privivel.app.ui.theme.AmberGold
import com.privivel.app.ui.theme.EmeraldOnline
import com.privivel.app.ui.theme.RosePrimary
import com.privivel.app.viewmodel.PriviVelViewModel
import com.privivel.app.viewmodel.RechargePack

/**
 * utrInput is hoisted so the caller keeps the typed reference. This composable only reads and
 * writes it.
 */
@Composable
fun UpiPaymentContent(
    vm: PriviVelViewModel,
    context: Context,
    activePack: RechargePack,
    utrInput: MutableState<String>
) {
    Column(
        modifier = Modifier
            .padding(18.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // priceInr is interpolated as-is, so its own toString decides how the amount looks.
            Text("Pay ₹${activePack.priceInr} via UPI", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Dismissal works only by clearing vm.selectedPack. The panel keeps no local state of
            // its own to reset.
            IconButton(onClick = { vm.selectedPack = null }) { androidx.compose.material3.Icon(Icons.Filled.Close, contentDescription = null, tint = Color.White) }
        }
        // Copying the property into a local val lets the null check below smart-cast it. If the
        // payload has no "base64," marker, substringAfter returns the whole string. If qrBase64 is
        // null, Base64 decoding throws, or BitmapFactory returns null, the image is skipped
        // silently, while the UPI ID and button still render.
        val qr = vm.upiQrData
        if (qr == null) {
            CircularProgressIndicator(color = RosePrimary)
        } else {
            // The QR may arrive as a data URI; only the part after "base64," is decoded
            qr.qrBase64
                ?.substringAfter("base64,")
                ?.let { clean ->
                    runCatching { Base64.decode(clean, Base64.DEFAULT) }
                        .getOrNull()
                        ?.let { bytes -> BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                }
                ?.let { bmp ->
                    Image(bitmap = bmp.asImageBitmap(), contentDescription = "UPI QR", modifier = Modifier.size(170.dp).background(Color.White, RoundedCornerShape(12.dp)).padding(8.dp))
                }
            Text("UPI ID: ${qr.upiId}", color = AmberGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Button(
                onClick = {
                    runCatching {
                        // runCatching catches any failure here, including no installed app
                        // handling the UPI URI. The toast then points the user to the QR or the
                        // UPI ID as manual fallbacks.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(qr.upiUri)))
                    }.onFailure { vm.showToast("No UPI app found. Scan QR or pay to ${qr.upiId}") }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = EmeraldOnline)
            ) { Text("Open UPI App") }
        }
        // Every keystroke goes straight into the caller's state. Nothing here trims or validates
        // the text.
        OutlinedTextField(
            value = utrInput.value,
            onValueChange = { utrInput.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Enter Bank Ref / UTR") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White)
        )
        // The enabled flag blocks repeat taps while a submission is in progress. This code does
        // not check that the UTR field is non-empty before calling submitUpiUtr.
        Button(
            onClick = { vm.submitUpiUtr(utrInput.value) },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = RosePrimary),
            enabled = !vm.isSubmittingUpi
        ) { Text("I Have Paid — Submit UTR") }
    }
}
