/*
 * Builds the app's navigation graph and keeps it in step with the sign-in session held by
 * AuthViewModel. The start route is chosen from the collected session, and each device route reads
 * a machineId argument and passes it, with back and open callbacks, to its screen. A session-keyed
 * effect moves between login and the device list when the session changes, and a one-time effect
 * calls bootstrap on the view model.
 */
package org.callenia.callenia_mobile.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.composable
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import org.callenia.callenia_mobile.ui.auth.AuthViewModel
import org.callenia.callenia_mobile.ui.auth.LoginScreen
import org.callenia.callenia_mobile.ui.device.DeviceDetailScreen
import org.callenia.callenia_mobile.ui.device.files.FilesScreen
import org.callenia.callenia_mobile.ui.device.remote.RemoteScreenScreen
import org.callenia.callenia_mobile.ui.device.terminal.TerminalScreen
import org.callenia.callenia_mobile.ui.devices.DeviceListScreen

@Composable
fun CalleNiaNavHost() {
    // Created outside NavHost, so this single instance is shared by the login screen, logout and
    // both effects below.
    val authViewModel: AuthViewModel = viewModel()
    val session by authViewModel.sessionFlow.collectAsState()
    val navController = rememberNavController()
    // A session that changes after the graph is built is handled by the session effect, not by
    // this choice.
    val startDestination = if (session != null) Routes.DEVICES else Routes.LOGIN

    NavHost(navController, startDestination = startDestination) {
        composable(Routes.LOGIN) {
            LoginScreen(authViewModel)
        }
        composable(Routes.DEVICES) {
            DeviceListScreen(
                onOpenDevice = { machineId ->
                    navController.navigate(Routes.deviceDetail(machineId))
                },
                onLogout = { authViewModel.logout() },
            )
        }
        composable(Routes.DEVICE_DETAIL) { backStackEntry ->
            val machineId = backStackEntry.arguments?.getString("machineId")
            if (machineId != null) {
                DeviceDetailScreen(
                    machineId = machineId,
                    onBack = { navController.popBackStack() },
                    onOpenScreen = { navController.navigate(Routes.deviceScreen(it)) },
                    onOpenTerminal = { navController.navigate(Routes.deviceTerminal(it)) },
                    onOpenFiles = { navController.navigate(Routes.deviceFiles(it)) },
                )
            }
        }
        composable(Routes.DEVICE_SCREEN) { backStackEntry ->
            val machineId = backStackEntry.arguments?.getString("machineId")
            if (machineId != null) {
                RemoteScreenScreen(
                    machineId = machineId,
                    onBack = { navController.popBackStack() },
                )
            }
        }
        composable(Routes.DEVICE_TERMINAL) { backStackEntry ->
            val machineId = backStackEntry.arguments?.getString("machineId")
            if (machineId != null) {
                TerminalScreen(machineId = machineId, onBack = { navController.popBackStack() })
            }
        }
        composable(Routes.DEVICE_FILES) { backStackEntry ->
            val machineId = backStackEntry.arguments?.getString("machineId")
            if (machineId != null) {
                FilesScreen(machineId = machineId, onBack = { navController.popBackStack() })
            }
        }
    }

    // Keep the current route in step with the session: leave login once signed in,
    // and return to login (clearing the back stack) once signed out.
    LaunchedEffect(session) {
        val loggedIn = session != null
        // The route is the destination's pattern, so a device route reports its template rather
        // than the filled-in machineId path.
        val route = navController.currentDestination?.route
        if (loggedIn && route == Routes.LOGIN) {
            navController.navigate(Routes.DEVICES) {
                // Dropping login from the back stack stops Back on the device list from returning
                // to it.
                popUpTo(Routes.LOGIN) { inclusive = true }
            }
        } else if (!loggedIn && route != Routes.LOGIN) {
            navController.navigate(Routes.LOGIN) {
                // After sign-out, Back from login cannot reopen a device screen.
                popUpTo(0) { inclusive = true }
            }
        }
    }

    // Keyed on Unit, so bootstrap runs once when this composable enters composition and not on
    // recomposition.
    LaunchedEffect(Unit) {
        authViewModel.bootstrap()
    }
}
