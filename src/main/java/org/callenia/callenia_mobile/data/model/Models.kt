package org.callenia.callenia_mobile.data.model

/**
 * Maps a raw OS string into [DeviceOs]. Unknown or absent values become [DeviceOs.UNKNOWN].
 */
fun parseDeviceOs(raw: String?): DeviceOs = when (raw) {
    "win32" -> DeviceOs.WIN32
    "linux" -> DeviceOs.LINUX
    else -> DeviceOs.UNKNOWN
}

/**
 * Capability matrix for an OS. An unknown OS gets nothing OS-specific enabled; only viewing and
 * input (screen) stay available.
 */
fun capabilitiesFor(os: DeviceOs): DeviceCapabilities = when (os) {
    // Only WIN32 enables macros, matching MacroAction's Windows key combinations. Its shell is the
    // console.
    DeviceOs.WIN32 -> DeviceCapabilities(
        screen = true,
        terminal = true,
        clipboard = true,
        macros = true,
        monitors = true,
        files = true,
    )
    // Linux gets its shell over ssh, and no macros.
    DeviceOs.LINUX -> DeviceCapabilities(
        screen = true,
        terminal = true,
        clipboard = true,
        macros = false,
        monitors = true,
        files = true,
    )
    // Any raw OS value other than exactly "win32" or "linux", including a case variant like
    // "Linux", lands here.
    DeviceOs.UNKNOWN -> DeviceCapabilities(
        screen = true,
        terminal = false,
        clipboard = false,
        macros = false,
        monitors = false,
        files = false,
    )
}
