/*
 * Shows the login form and the error line that all three screens share. The host, port and
 * password fields are bound two ways to the view model's input properties, and the button starts
 * vm.login with whatever they hold.
 */
package de.prinora.mixxxremote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.prinora.mixxxremote.MixxxRemoteViewModel

/**
 * Host, port and password of the Mixxx to control; the login button is off while a login runs.
 */
@Composable
fun LoginScreen(vm: MixxxRemoteViewModel) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // One modifier is shared by the three fields so each spans the column's width.
        val field = Modifier.fillMaxWidth()
        OutlinedTextField(vm.hostInput, { vm.hostInput = it }, field, label = { Text("Host") }, singleLine = true)
        // The port stays text in portInput; this screen makes no number check.
        OutlinedTextField(vm.portInput, { vm.portInput = it }, field, label = { Text("Port") }, singleLine = true)
        // The mask only changes how the text is drawn; passwordInput still holds the plain text.
        OutlinedTextField(
            vm.passwordInput, { vm.passwordInput = it }, field, label = { Text("Password") }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // enabled follows vm.connecting, so this button cannot start a second login while one is
        // running.
        Button(onClick = vm::login, enabled = !vm.connecting) { Text("Login") }
        ErrorMessage(vm)
    }
}

/** Shows [MixxxRemoteViewModel.errorMessage] when it is set. */
@Composable
fun ErrorMessage(vm: MixxxRemoteViewModel) {
    // With errorMessage null, nothing is drawn and no space is taken.
    vm.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
