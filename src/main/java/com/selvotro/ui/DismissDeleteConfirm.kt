/*
 * Callable clearing the shared dialog flag; unlike DeleteSessionAction, it neither deletes nor
 * navigates.
 */
package com.selvotro.ui

import androidx.compose.runtime.MutableState

/** Closes the delete confirmation dialog. */
internal class DismissDeleteConfirm(private val confirmDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmDelete.value = false
    }
}
