/*
 * Runs MainActivity under Robolectric and drives its permission screen. It checks the listed needs
 * and answers the activity's own permission request with a denial. It then follows either the
 * Grant button to a fresh request or, after a permanent denial, the Open settings button to the
 * app details page. The deny helper answers whatever request the activity made last, so it only
 * works once the screen has asked.
 */
package com.selvotro

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The permission screen, its request and the route to settings after a permanent denial. */
@RunWith(AndroidJUnit4::class)
class PermissionJobTest {

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /** Answers the open permission dialog with a denial; [rationale] false makes it permanent. */
    private fun deny(rationale: Boolean) {
        // This is set before the result arrives so the activity sees it while handling the denial.
        // On Android, having no rationale to show after a denial marks the permission as not to be
        // asked again.
        shadowOf(compose.activity.packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, rationale)
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(
                request.requestCode,
                request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
            )
        }
    }

    @Test
    fun grantAsksForCameraHighRateSensorsAndNotifications() {
        listOf("VI Recorder needs three things", "Camera", "High-rate sensors", "Notifications")
            .forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        // This denial can still be asked again, so the screen is expected to keep offering Grant.
        deny(rationale = true)
        val first = shadowOf(compose.activity).lastRequestedPermission

        compose.onNodeWithText("Grant").performClick()

        val asked = shadowOf(compose.activity).lastRequestedPermission
        // The check is identity, not equality: Grant must have made a new request rather than
        // leaving the denied one as the latest.
        assertNotSame(first, asked)
        assertEquals(
            listOf(
                Manifest.permission.CAMERA,
                Manifest.permission.HIGH_SAMPLING_RATE_SENSORS,
                Manifest.permission.POST_NOTIFICATIONS,
            ),
            asked.requestedPermissions.toList(),
        )
    }

    @Test
    fun permanentDenialOpensAppDetailsSettings() {
        deny(rationale = false)

        // After a permanent denial, the screen offers Check again and Open settings in place of
        // another request.
        compose.onNodeWithText("Check again").assertIsDisplayed()
        compose.onNodeWithText("Open settings").performClick()

        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        // The settings page must open for this app's own package.
        assertEquals(Uri.fromParts("package", "com.selvotro", null), started.data)
    }
}
