package org.callenia.callenia_mobile.data.network

import kotlinx.serialization.builtins.ListSerializer
import org.callenia.callenia_mobile.data.model.Device
import org.callenia.callenia_mobile.data.model.DeviceDetailResponse

class DeviceApi(private val http: CalleNiaHttpClient) {

    suspend fun list(): List<Device> {
        val body = http.bodyOrThrow(http.get("/api/devices"))
        return http.json.decodeFromString(ListSerializer(Device.serializer()), body)
    }

    suspend fun get(machineId: String): Device {
        val body = http.bodyOrThrow(http.get("/api/devices/$machineId"))
        // Unlike list, which decodes a bare JSON array, this reply is wrapped and only its device
        // field is returned.
        return http.json.decodeFromString(DeviceDetailResponse.serializer(), body).device
    }
}
