/*
 * Renders a CameraSummary as text by returning its label property unchanged.
 */
package com.selvotro.ui

import com.selvotro.camera.CameraSummary

internal object CameraSummaryLabel : (CameraSummary) -> String {
    override fun invoke(camera: CameraSummary): String = camera.label
}
