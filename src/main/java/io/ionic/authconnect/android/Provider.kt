package io.ionic.authconnect.android

/**
 * Provider - what the web layer passes for an OpenID provider: the client, and the endpoints of
 * the provider's discovery document.
 */
data class Provider(
  var clientId: String = "",
  var redirectUri: String = "",
  var scope: String = "",
  var logoutUrl: String = "",
  var authorizationEndpoint: String = "",
  var tokenEndpoint: String = "",
  var endSessionEndpoint: String = ""
)
