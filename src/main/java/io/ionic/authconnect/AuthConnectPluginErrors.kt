/*
 * Sealed, so a when over these errors covers InvalidArguments, which has its own message, and the
 * single NotSetup object.
 */
package io.ionic.authconnect

/**
 * AuthConnectPluginErrors - why a plugin call is rejected before it reaches AuthConnect
 */
sealed class AuthConnectPluginErrors(message: String) : Exception(message) {
  class InvalidArguments(message: String) : AuthConnectPluginErrors(message)
  object NotSetup : AuthConnectPluginErrors("AuthConnect is not set up: call setup first")
}
