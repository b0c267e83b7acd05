/*
 * The start: launches MainActivity under Robolectric on the stand-in phone (stubs/), plays only the
 * host's part (grants the permission dialog, hands the preview its surface) and prints the capture
 * screen's texts once the phase is READY. Run it with the README's start command.
 */
package com.selvotro

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selvotro.stubs.Host
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class Start {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val host = Host(compose)
        host.startCapture()
        // Long enough for auto-exposure to settle and lock.
        host.run(1_500)
        println(host.texts().joinToString("\n"))
    }
}
