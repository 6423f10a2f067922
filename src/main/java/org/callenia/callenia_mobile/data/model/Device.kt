package org.callenia.callenia_mobile.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only machine_id is required: a payload without it fails to decode, and displayName falls back to
 * it. Every other key may be absent and then decodes to null, or to false for online and blocked.
 * metrics stays raw JSON, so its shape is never checked here.
 */
@Serializable
data class Device(
    @SerialName("machine_id") val machineId: String,
    val hostname: String? = null,
    val name: String? = null,
    @SerialName("custom_name") val customName: String? = null,
    @SerialName("local_ip") val localIp: String? = null,
    @SerialName("mac_address") val macAddress: String? = null,
    val port: Int? = null,
    @SerialName("local_url") val localUrl: String? = null,
    @SerialName("internet_url") val internetUrl: String? = null,
    val os: String? = null,
    @SerialName("agent_status") val agentStatus: String? = null,
    @SerialName("last_seen") val lastSeen: String? = null,
    val online: Boolean = false,
    @SerialName("org_id") val orgId: Int? = null,
    @SerialName("org_name") val orgName: String? = null,
    val blocked: Boolean = false,
    val metrics: JsonElement? = null,
    @SerialName("agent_version") val agentVersion: String? = null,
) {
    /** Tipo de sistema operativo derivado del campo `os`. */
    val osKind: DeviceOs get() = parseDeviceOs(os)

    /** Nombre mostrado de un dispositivo, por prioridad: apodo
     *  (`custom_name`) → `name` → `hostname` → `machine_id`. Los valores
     *  vacíos o en blanco se saltan. Nunca devuelve nulo. */
    val displayName: String
        get() = customName?.takeIf { it.isNotBlank() }
            ?: name?.takeIf { it.isNotBlank() }
            ?: hostname?.takeIf { it.isNotBlank() }
            ?: machineId
}
