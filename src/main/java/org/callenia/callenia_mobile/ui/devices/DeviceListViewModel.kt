/*
 * Loads the device list through DeviceApi as soon as it is created and again on each refresh call,
 * publishing devices, loading and error in one StateFlow for DeviceListScreen.
 */
package org.callenia.callenia_mobile.ui.devices

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.callenia.callenia_mobile.CalleNiaApplication
import org.callenia.callenia_mobile.data.network.DeviceApi

class DeviceListViewModel(app: CalleNiaApplication) : ViewModel() {

    private val deviceApi = DeviceApi(app.httpClient)

    private val _uiState = MutableStateFlow(DeviceListUiState())
    val uiState: StateFlow<DeviceListUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Clearing error here means a success leaves it null. A failure keeps the previous
            // devices and only sets the message, so a list already on screen stays visible.
            _uiState.update { it.copy(loading = true, error = null) }
            try {
                val devices = deviceApi.list()
                _uiState.update { it.copy(devices = devices, loading = false) }
            } catch (e: Exception) {
                _uiState.update { it.copy(loading = false, error = "Falha ao carregar dispositivos: ${e.message}") }
            }
        }
    }
}
