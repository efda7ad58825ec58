/*
 * Runs an authorization-code login with PKCE through the device browser, then reads, expires and
 * refreshes the tokens of the resulting AuthResult. init must run first, because config is unset
 * until then and every AuthResult is built with it. login parks a deferred in pendingRedirect,
 * opens the browser and suspends. AuthRedirectActivity later passes the redirect to onRedirect,
 * which completes that deferred. The code is then exchanged for tokens through fetchToken, and its
 * JSON body becomes the AuthResult; refreshSession takes the same path with a refresh token.
 */
package io.ionic.authconnect.android

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONObject

/**
 * AuthConnect - the native core: holds the config from setup, runs the authorization-code flow
 * with PKCE through the browser, and reads, expires and refreshes an AuthResult's tokens.
 */
object AuthConnect {
  enum class AuthConnectState {
    READY
  }

  /**
   * Written last in init and volatile, so a thread that reads true here also sees the config and
   * log level written before it.
   */
  @Volatile
  var isAuthInitialized = false
    private set

  lateinit var config: AuthConnectConfig
    private set

  val logger = AuthConnectLogger()

  /** The login waiting for the browser's redirect, completed by AuthRedirectActivity. */
  @Volatile
  private var pendingRedirect: CompletableDeferred<Uri>? = null

  fun init(config: AuthConnectConfig) {
    this.config = config
    logger.logLevel = config.logLevel
    isAuthInitialized = true
  }

  suspend fun login(context: Context, provider: Provider, tokenProvider: Provider): AuthResult {
    // state comes back on the redirect and is compared below, so a redirect from another request
    // is rejected. codeVerifier is sent only in the token request, where it must match the
    // challenge sent now.
    val state = getRandomString(16)
    val codeVerifier = getRandomString(32)
    val authorizeUri = Uri.parse(provider.authorizationEndpoint).buildUpon()
      .appendQueryParameter("response_type", "code")
      .appendQueryParameter("client_id", provider.clientId)
      .appendQueryParameter("redirect_uri", provider.redirectUri)
      .appendQueryParameter("scope", provider.scope)
      .appendQueryParameter("state", state)
      .appendQueryParameter("code_challenge", generateCodeChallenge(codeVerifier))
      .appendQueryParameter("code_challenge_method", "S256")
      .build()

    val redirect = CompletableDeferred<Uri>()
    // Set before the browser opens, so even a fast redirect finds a waiter; a second login
    // replaces the deferred of the first.
    pendingRedirect = redirect
    openBrowser(context, authorizeUri)
    val redirectUri = redirect.await()

    // The checks run in order: a provider error first, then a state mismatch, then a missing code.
    // For ?error=access_denied with no description the message is "Login failed: access_denied",
    // because trim drops the trailing space.
    redirectUri.getQueryParameter("error")?.let {
      throw AuthConnectErrors.TokenError("Login failed: $it ${redirectUri.getQueryParameter("error_description") ?: ""}".trim())
    }
    if (redirectUri.getQueryParameter("state") != state) {
      throw AuthConnectErrors.TokenError("Login failed: the state of the redirect does not match")
    }
    val code = redirectUri.getQueryParameter("code")
      ?: throw AuthConnectErrors.TokenError("Login failed: the redirect carries no code")

    // Only the endpoint comes from tokenProvider; redirect_uri and client_id must equal those of
    // the authorize request, so they come from provider.
    val fetched = fetchToken(tokenProvider.tokenEndpoint, mapOf(
      "grant_type" to "authorization_code",
      "code" to code,
      "redirect_uri" to provider.redirectUri,
      "client_id" to provider.clientId,
      "code_verifier" to codeVerifier
    ), logger)
    return authResultFrom(provider, fetched)
  }

  /** Hands the browser's redirect to the login waiting for it; a redirect nobody waits for is dropped. */
  fun onRedirect(uri: Uri) {
    pendingRedirect?.complete(uri)
    pendingRedirect = null
  }

  /**
   * Makes a blocking HTTP request, so it must run off the Android main thread, which refuses
   * network calls; auth is left unchanged and a new AuthResult is returned.
   */
  fun refreshSession(auth: AuthResult): AuthResult {
    val fetched = fetchToken(auth.provider.tokenEndpoint, mapOf(
      "grant_type" to "refresh_token",
      "refresh_token" to auth.refreshToken,
      "client_id" to auth.provider.clientId
    ), logger)
    return authResultFrom(auth.provider, fetched)
  }

  fun logout(context: Context, auth: AuthResult) {
    val endSessionUri = Uri.parse(auth.provider.endSessionEndpoint).buildUpon()
      .appendQueryParameter("id_token_hint", auth.idToken)
      .appendQueryParameter("post_logout_redirect_uri", auth.provider.logoutUrl)
      .build()
    openBrowser(context, endSessionUri)
  }

  fun getToken(tokenType: TokenType, auth: AuthResult): String {
    return when (tokenType) {
      TokenType.ACCESS -> auth.accessToken
      TokenType.REFRESH -> auth.refreshToken
      TokenType.ID -> auth.idToken
    }
  }

  fun decodeToken(tokenType: TokenType, auth: AuthResult): JSONObject {
    return auth.parseToken(getToken(tokenType, auth))
  }

  /** Epoch seconds. */
  fun getAccessTokenExpiration(auth: AuthResult): Long {
    // For receivedAt 1000 and expiresIn 3600 the access token expires at 4600.
    return auth.receivedAt.toLong() + auth.expiresIn
  }

  fun isAccessTokenExpired(auth: AuthResult): Boolean {
    return getAccessTokenExpiration(auth) <= nowInSeconds()
  }

  fun isAccessTokenAvailable(auth: AuthResult): Boolean {
    return auth.accessToken.isNotEmpty()
  }

  fun isRefreshTokenAvailable(auth: AuthResult): Boolean {
    return auth.isRefreshTokenInitialized() && auth.refreshToken.isNotEmpty()
  }

  /** Moves the access token's expiration one second before now. */
  fun expireSession(auth: AuthResult): AuthResult {
    // Sets the expiration to now minus one, which isAccessTokenExpired reports as expired: for
    // receivedAt 1000 and now 5000, expiresIn becomes 3999 and the expiration 4999. auth is
    // changed in place and returned.
    auth.expiresIn = (nowInSeconds() - auth.receivedAt - 1).toInt()
    return auth
  }

  private fun authResultFrom(provider: Provider, fetched: FetchTokenState): AuthResult {
    val body = fetched.result?.httpResponseBody ?: ""
    val auth = AuthResult(provider, config)
    auth.initWithToken(JSONObject(body))
    auth.rawResult = body
    return auth
  }

  private fun openBrowser(context: Context, uri: Uri) {
    logger.debug("Opening $uri")
    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an Activity, such
    // as the application context.
    context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
  }

  private fun nowInSeconds(): Long = System.currentTimeMillis() / 1000
}
