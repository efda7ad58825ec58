/*
 * Puts every exception the core throws under one sealed base, so a when over AuthConnectErrors can
 * cover TokenError, CryptoError and FetchTokenError exhaustively.
 */
package io.ionic.authconnect.android

/**
 * AuthConnectErrors - errors raised by the native AuthConnect core
 */
sealed class AuthConnectErrors(message: String) : Exception(message) {
  class TokenError(message: String) : AuthConnectErrors(message)
  class CryptoError(message: String) : AuthConnectErrors(message)

  /**
   * The token endpoint answered with an HTTP error; its status and body are kept for the caller.
   */
  class FetchTokenError(
    message: String,
    val httpResponseStatusCode: Int?,
    val httpResponseBody: String?
  ) : AuthConnectErrors(message)
}
