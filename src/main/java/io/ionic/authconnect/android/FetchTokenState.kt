package io.ionic.authconnect.android

/**
 * FetchTokenState - class
 *
 * A data class that holds the state of the AuthConnect object.
 */
data class FetchTokenState (
        val state: AuthConnect.AuthConnectState = AuthConnect.AuthConnectState.READY,
        val result: FetchTokenResult? = null
)
