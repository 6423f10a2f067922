/*
 * Fetches one device by machine id through DeviceApi on creation and exposes loading, result or
 * failure as a read-only state flow. Each refresh() call launches a coroutine in viewModelScope,
 * so pending loads stop when the view model is cleared.
 */
package org.callenia.callenia_mobile.ui.device

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callenia.callenia_mobile.CalleNiaApplication
import org.callenia.callenia_mobile.data.model.capabilitiesFor
import org.callenia.callenia_mobile.data.network.DeviceApi

class DeviceDetailViewModel(app: CalleNiaApplication, private val machineId: String) : ViewModel() {

    private val deviceApi = DeviceApi(app.httpClient)

    private val _uiState = MutableStateFlow(DeviceDetailUiState())
    val uiState: StateFlow<DeviceDetailUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Resets the error first, so a retry does not keep showing the previous failure.
            _uiState.update { it.copy(loading = true, error = null) }
            try {
                val device = deviceApi.get(machineId)
                _uiState.update {
                    it.copy(
                        device = device,
                        capabilities = capabilitiesFor(device.osKind),
                        loading = false,
                    )
                }
            } catch (e: Exception) {
                // The copy keeps any device loaded earlier, so a failed refresh still shows that
                // data next to the error.
                _uiState.update { it.copy(loading = false, error = "Falha ao carregar dispositivo: ${e.message}") }
            }
        }
    }
}
