/*
 * Interface a caller implements to learn whether a network operation succeeded or failed.
 */
package com.galbetra.weddingplanner.auth

interface InterfaceNetworkCallback {
    fun onSuccess()
    fun onFailed()
}
