/*
 * Shows the permission screen while the view model's phase is PERMISSIONS, and otherwise a
 * navigation graph of capture, session list and session detail screens starting at capture. Every
 * screen receives the same view model, so they share its state; forward moves push routes and back
 * actions pop the stack.
 */
package com.selvotro.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

@Composable
fun SelvoTroApp(
    permanentlyDenied: Boolean,
    onRequestPermissions: () -> Unit,
    vm: RecorderViewModel = viewModel(),
) {
    // Collection follows the lifecycle, so state updates stop reaching the UI while it is not at
    // least started.
    val state by vm.ui.collectAsStateWithLifecycle()
    val nav = rememberNavController()

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (state.phase == Phase.PERMISSIONS) {
            PermissionScreen(permanentlyDenied, onRequestPermissions)
        } else {
            NavHost(navController = nav, startDestination = Routes.CAPTURE) {
                composable(Routes.CAPTURE) {
                    CaptureScreen(vm, onOpenSessions = { nav.navigate(Routes.SESSIONS) })
                }
                composable(Routes.SESSIONS) {
                    SessionsScreen(
                        vm,
                        onOpen = { id -> nav.navigate(Routes.sessionDetail(id)) },
                        onBack = { nav.popBackStack() },
                    )
                }
                // If the "id" argument is absent, the detail screen receives an empty string
                // rather than null.
                composable(Routes.SESSION_DETAIL) { entry ->
                    SessionDetailScreen(
                        vm,
                        sessionId = entry.arguments?.getString("id").orEmpty(),
                        onBack = { nav.popBackStack() },
                    )
                }
            }
        }
    }
}
