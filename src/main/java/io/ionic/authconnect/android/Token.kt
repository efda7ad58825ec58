package io.ionic.authconnect.android

/**
 * Token - class
 *
 * An object used to provide just the token information
 */
data class Token (
  val accessToken: String,
  val refreshToken: String?,
  val idToken: String?,
  val scope: String,
  val expiresIn: Int,
  val tokenType: String
)
