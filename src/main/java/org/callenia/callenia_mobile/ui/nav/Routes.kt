package org.callenia.callenia_mobile.ui.nav

/**
 * Navigation routes for the CalleNia shell. Screens:
 *
 * - [LOGIN] — login
 * - [DEVICES] — the machine list
 * - [DEVICE_DETAIL] — one device's summary
 * - [DEVICE_SCREEN] — the screen viewer
 * - [DEVICE_TERMINAL] — the terminal
 * - [DEVICE_FILES] — the remote-file browser
 */
internal object Routes {
    const val LOGIN = "login"
    const val DEVICES = "devices"
    const val DEVICE_DETAIL = "device/{machineId}"
    const val DEVICE_SCREEN = "device/{machineId}/screen"
    const val DEVICE_TERMINAL = "device/{machineId}/terminal"
    const val DEVICE_FILES = "device/{machineId}/files"

    /**
     * Each builder fills its pattern's {machineId} above; keep the two in step, since the id is
     * inserted as given, without encoding.
     */
    fun deviceDetail(id: String) = "device/$id"
    fun deviceScreen(id: String) = "device/$id/screen"
    fun deviceTerminal(id: String) = "device/$id/terminal"
    fun deviceFiles(id: String) = "device/$id/files"
}
