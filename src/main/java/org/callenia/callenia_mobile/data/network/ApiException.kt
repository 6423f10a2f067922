package org.callenia.callenia_mobile.data.network

/**
 * Non-2xx response from the CalleNia backend, carrying the status code and the
 * raw response body.
 */
class ApiException(
    val code: Int,
    val rawBody: String,
) : Exception("HTTP $code: $rawBody")
