/*
 * Draws the Discover search box as a pill-shaped, single-line outlined field whose value is
 * vm.searchQuery. Each edit writes the new text to the view model and then calls
 * loadDiscoverUsers, so the user list reloads on every keystroke. A clear button appears only
 * while the query has non-blank text, and it empties the query and reloads the same way.
 */
package com.privivel.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.privivel.app.ui.theme.AmberGold
import com.privivel.app.ui.theme.BorderDark
import com.privivel.app.ui.theme.TextSecondary
import com.privivel.app.viewmodel.PriviVelViewModel

// Search field item
@Composable
internal fun LazyGridItemScope.DiscoverSearchFieldItem(vm: PriviVelViewModel) {
                // The field keeps no text of its own: its value comes from vm.searchQuery.
                // onValueChange assigns the new text before calling loadDiscoverUsers, so the
                // reload runs after the query already holds it.
                OutlinedTextField(
                    value = vm.searchQuery,
                    onValueChange = {
                        vm.searchQuery = it
                        vm.loadDiscoverUsers()
                    },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(LocalStrings.current.searchPlaceholder, color = TextSecondary, fontSize = 12.sp) },
                    leadingIcon = { Icon(Icons.Default.Search, null, tint = TextSecondary, modifier = Modifier.size(18.dp)) },
                    trailingIcon = {
                        if (vm.searchQuery.isNotBlank()) {
                            // Clearing follows the same order as onValueChange: set the query to
                            // an empty string, then reload. A whitespace-only query, such as two
                            // spaces, counts as blank, so the button is hidden then.
                            IconButton(onClick = { vm.searchQuery = ""; vm.loadDiscoverUsers() }) {
                                // At 16 dp the close icon is drawn smaller than the 18 dp search
                                // icon on the leading side.
                                Icon(Icons.Default.Close, null, tint = TextSecondary, modifier = Modifier.size(16.dp))
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(50),
                    colors = OutlinedTextFieldDefaults.colors(
                        unfocusedBorderColor = BorderDark,
                        focusedBorderColor = AmberGold,
                        unfocusedContainerColor = Color.White,
                        focusedContainerColor = Color.White
                    )
                )
}
