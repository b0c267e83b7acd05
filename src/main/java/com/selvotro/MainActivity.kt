package com.selvotro

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import com.selvotro.ui.RecorderViewModel
import com.selvotro.ui.SelvoTroApp
import com.selvotro.ui.theme.SelvoTroTheme

/** Single-activity Compose host: runtime permissions, then the recorder UI. */
class MainActivity : AppCompatActivity() {

    private lateinit var viewModel: RecorderViewModel
    // True once a permission request has come back denied AND the system will
    // no longer show its dialog ("don't ask again" / policy).
    private var permanentlyDenied = false

    /**
     * Registered as a property initializer, so it exists before the activity is started, which
     * registerForActivityResult requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // After the dialog: denied + shouldShowRequestPermissionRationale
            // false means either "don't ask again" or a policy block — either
            // way the in-app system dialog is dead from this point on.
            permanentlyDenied =
                !hasCameraPermission() &&
                !ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.CAMERA)
            viewModel.onPermissionsChanged(hasCameraPermission())
            // Re-read the flag on the next recomposition only via setContent.
            recreateContent()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Scoped to this activity, so the same instance survives configuration changes.
        viewModel = ViewModelProvider(this)[RecorderViewModel::class.java]
        viewModel.onPermissionsChanged(hasCameraPermission())
        recreateContent()
        // Only camera access triggers the request. The other permissions are asked for alongside
        // it.
        if (!hasCameraPermission()) requestPermissions()
    }

    /**
     * This rebuilds the whole composition. permanentlyDenied is a plain field, not Compose state,
     * so this is how a new value reaches the UI.
     */
    private fun recreateContent() {
        setContent {
            SelvoTroTheme {
                SelvoTroApp(
                    permanentlyDenied = permanentlyDenied,
                    onRequestPermissions = { requestPermissions() },
                    vm = viewModel,
                )
            }
        }
    }

    /**
     * The user may grant or revoke camera access in system settings while paused, so check again
     * here.
     */
    override fun onResume() {
        super.onResume()
        viewModel.onPermissionsChanged(hasCameraPermission())
    }

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED

    private fun requestPermissions() {
        val wanted = buildList {
            add(Manifest.permission.CAMERA)
            // These permissions exist only from API 31 and 33, so older releases never request
            // them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Manifest.permission.HIGH_SAMPLING_RATE_SENSORS)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissionLauncher.launch(wanted.toTypedArray())
    }
}
