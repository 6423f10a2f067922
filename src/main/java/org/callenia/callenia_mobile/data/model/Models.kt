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
 * input stay available.
 */
fun capabilitiesFor(os: DeviceOs): DeviceCapabilities = when (os) {
    // Only WIN32 enables macros, matching MacroAction's Windows key combinations.
    DeviceOs.WIN32 -> DeviceCapabilities(
        winre = true,
        ssh = false,
        console = true,
        macros = true,
        elevation = true,
        viewAndInput = true,
    )
    // Linux gets ssh in place of console, winre and elevation.
    DeviceOs.LINUX -> DeviceCapabilities(
        winre = false,
        ssh = true,
        console = false,
        macros = false,
        elevation = false,
        viewAndInput = true,
    )
    // Any raw OS value other than exactly "win32" or "linux", including a case variant like
    // "Linux", lands here.
    DeviceOs.UNKNOWN -> DeviceCapabilities(
        winre = false,
        ssh = false,
        console = false,
        macros = false,
        elevation = false,
        viewAndInput = true,
    )
}
