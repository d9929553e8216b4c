/*
 * Shared network constants; both timeouts are in milliseconds and feed the activation request.
 */
package com.evranix.rentalpsku

const val REMOTE_RELAY_URL = "wss://tv-relay.example/tv"
const val LICENSE_CONNECT_TIMEOUT_MS = 8000
const val LICENSE_READ_TIMEOUT_MS = 10000
