/*
 * Plain JVM unit tests, without Robolectric, for the device model rules. They cover how OS strings
 * map to DeviceOs, which capabilities each OS gets, how a display name is chosen, and which JSON
 * fields a Device needs.
 */
package org.callenia.callenia_mobile.devices

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.callenia.callenia_mobile.data.model.Device
import org.callenia.callenia_mobile.data.model.DeviceCapabilities
import org.callenia.callenia_mobile.data.model.DeviceOs
import org.callenia.callenia_mobile.data.model.capabilitiesFor
import org.callenia.callenia_mobile.data.model.parseDeviceOs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ModelRulesTest {
    @Test
    fun osStringsMapExactly() {
        assertEquals(DeviceOs.WIN32, parseDeviceOs("win32"))
        assertEquals(DeviceOs.LINUX, parseDeviceOs("linux"))
        // Matching is case-sensitive: a capitalised Linux gives UNKNOWN.
        assertEquals(DeviceOs.UNKNOWN, parseDeviceOs("Linux"))
        assertEquals(DeviceOs.UNKNOWN, parseDeviceOs(null))
    }

    @Test
    fun capabilityMatrix() {
        // The flags are positional: LINUX differs from WIN32 only in the fourth, and UNKNOWN keeps
        // just the first.
        assertEquals(DeviceCapabilities(true, true, true, true, true, true), capabilitiesFor(DeviceOs.WIN32))
        assertEquals(DeviceCapabilities(true, true, true, false, true, true), capabilitiesFor(DeviceOs.LINUX))
        assertEquals(DeviceCapabilities(true, false, false, false, false, false), capabilitiesFor(DeviceOs.UNKNOWN))
    }

    @Test
    fun displayNameSkipsBlankNames() {
        // The name falls back from customName to name to hostname to the machine id, and blank
        // values are skipped as well as empty ones.
        assertEquals("Sala", Device("m", customName = "Sala", name = "pc", hostname = "h").displayName)
        assertEquals("pc", Device("m", customName = " ", name = "pc", hostname = "h").displayName)
        assertEquals("h", Device("m", name = "", hostname = "h").displayName)
        assertEquals("m", Device("m", hostname = " ").displayName)
    }

    @Test
    fun deviceNeedsOnlyItsMachineId() {
        val json = Json { ignoreUnknownKeys = true }
        val device = json.decodeFromString(Device.serializer(), """{"machine_id":"m-1","extra":1}""")
        assertEquals("m-1", device.displayName)
        // Missing fields take defaults: offline and an unknown OS.
        assertFalse(device.online)
        assertEquals(DeviceOs.UNKNOWN, device.osKind)
        // JSON without machine_id must throw SerializationException; if decoding succeeds, the
        // thrown AssertionError fails the test.
        try {
            json.decodeFromString(Device.serializer(), """{"hostname":"h"}""")
            throw AssertionError("decoded without machine_id")
        } catch (_: SerializationException) {
        }
    }
}
