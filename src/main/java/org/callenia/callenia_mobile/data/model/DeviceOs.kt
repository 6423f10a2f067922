/*
 * Enumerates three operating-system kinds a device can be classified under, including UNKNOWN.
 */
package org.callenia.callenia_mobile.data.model

enum class DeviceOs {
    WIN32, LINUX, UNKNOWN
}
