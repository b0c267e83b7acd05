package com.selvotro.ui

import androidx.compose.runtime.MutableState

/** Sets the message shown on the session detail screen. */
internal class MessageUpdater(private val message: MutableState<String?>) : (String) -> Unit {
    override fun invoke(text: String) {
        // Each call replaces any earlier message; nothing is queued.
        message.value = text
    }
}
