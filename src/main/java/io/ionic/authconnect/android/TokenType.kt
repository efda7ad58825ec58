/*
 * AuthConnect.getToken maps each constant to the matching token field of an AuthResult.
 */
package io.ionic.authconnect.android

/**
 * TokenType - the tokens an AuthResult holds
 */
enum class TokenType {
  ACCESS,
  REFRESH,
  ID
}
