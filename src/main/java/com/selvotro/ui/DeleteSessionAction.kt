package com.selvotro.ui

import androidx.compose.runtime.MutableState
import com.selvotro.io.SessionSummary

/** Confirms deletion: closes the dialog, deletes the session and navigates back. */
internal class DeleteSessionAction(
    private val vm: RecorderViewModel,
    private val session: SessionSummary,
    private val onBack: () -> Unit,
    private val confirmDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Closes the dialog before deleting and navigating back, so it never stays open over a
        // removed session.
        confirmDelete.value = false
        vm.deleteSession(session)
        onBack()
    }
}
