package org.callenia.callenia_mobile.ui.device.remote

/**
 * Set lookup matches these exact, case-sensitive key names.
 */
private val STICKY_MODIFIER_KEYS = setOf("Control", "Alt", "Shift", "Meta")
