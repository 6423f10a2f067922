/*
 * Holds six on/off flags for device features; unlike its neighbour models, it carries no
 * serialization annotation.
 */
package org.callenia.callenia_mobile.data.model

data class DeviceCapabilities(
    val screen: Boolean,
    val terminal: Boolean,
    val clipboard: Boolean,
    val macros: Boolean,
    val monitors: Boolean,
    val files: Boolean,
)
