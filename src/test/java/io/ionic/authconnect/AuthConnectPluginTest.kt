package io.ionic.authconnect

import android.util.Base64
import com.branora.branora2.Launcher
import com.branora.branora2.MainActivity
import com.getcapacitor.JSObject
import io.ionic.authconnect.android.AuthConnect
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import servers.OidcProvider
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class AuthConnectPluginTest {
  private lateinit var provider: OidcProvider
  private lateinit var activity: MainActivity
  private lateinit var base: String

  @Before
  fun start() {
    provider = OidcProvider(0)
    base = "http://127.0.0.1:${provider.port}"
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    ok("setup", """{"config":{"logLevel":"DEBUG"}}""")
  }

  @After
  fun stop() = provider.stop()

  private fun call(method: String, json: String) = Launcher.call(activity, method, JSObject(json))

  private fun ok(method: String, json: String): JSObject {
    val settled = call(method, json)
    assertTrue("$method rejected: ${settled.message}", settled.resolved)
    return settled.data
  }

  private fun providerJson() = """{"clientId":"app","redirectUri":"com.branora.branora2:/callback","scope":"openid",
    "logoutUrl":"com.branora.branora2:/logout","authorizationEndpoint":"$base/authorize",
    "tokenEndpoint":"$base/token","endSessionEndpoint":"$base/logout"}"""

  private fun login() = ok("login", """{"provider":${providerJson()},"tokenProvider":${providerJson()}}""")

  private fun withAuth(auth: JSONObject, extra: String = "") = """{"auth":$auth$extra}"""

  @Test
  fun setupStoresTheConfigThatGetConfigReturns() {
    val config = ok("getConfig", "{}")
    assertEquals("DEBUG", config.getString("logLevel"))
    assertEquals("capacitor", config.getString("platform"))
  }

  @Test
  fun fetchManifestReturnsTheDiscoveryDocument() {
    val manifest = ok("fetchManifest", """{"discoveryUrl":"$base/.well-known/openid-configuration"}""")
    assertEquals("$base/token", manifest.getString("token_endpoint"))
    assertFalse(call("fetchManifest", """{"discoveryUrl":"$base/missing"}""").resolved)
  }

  @Test
  fun pkceKeyIsAVerifierWithItsS256ChallengeAndRandomStringsHaveTheirLength() {
    val key = ok("getPKCEKey", "{}")
    val hash = MessageDigest.getInstance("SHA-256").digest(key.getString("verifier").toByteArray())
    assertEquals(Base64.encodeToString(hash, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), key.getString("challenge"))
    assertEquals(22, ok("getRandomString", """{"length":16}""").getString("random").length)
  }

  @Test
  fun loginRunsTheCodeFlowThroughTheBrowserAndGetTokenAndDecodeTokenReadIt() {
    val auth = login()
    assertEquals("app", auth.getJSONObject("provider").getString("clientId"))
    assertEquals(auth.getString("accessToken"), ok("getToken", withAuth(auth, ""","tokenType":"access"""")).getString("token"))
    assertEquals("user-1", ok("decodeToken", withAuth(auth, ""","tokenType":"id"""")).getString("sub"))
  }

  @Test
  fun expirationIsReceivedAtPlusExpiresInAndExpireMovesItIntoThePast() {
    val auth = login()
    val expiration = ok("getAccessTokenExpiration", withAuth(auth)).getLong("expiration")
    assertEquals(auth.getLong("receivedAt") + auth.getLong("expiresIn"), expiration)
    assertFalse(ok("isAccessTokenExpired", withAuth(auth)).getBoolean("expired"))
    val expired = ok("expire", withAuth(auth))
    assertTrue(ok("isAccessTokenExpired", withAuth(expired)).getBoolean("expired"))
  }

  @Test
  fun tokensAreAvailableWhenPresentAndNotEmpty() {
    val auth = login()
    assertTrue(ok("isAccessTokenAvailable", withAuth(auth)).getBoolean("available"))
    assertTrue(ok("isRefreshTokenAvailable", withAuth(auth)).getBoolean("available"))
    auth.remove("refreshToken")
    assertFalse(ok("isRefreshTokenAvailable", withAuth(auth)).getBoolean("available"))
    auth.put("accessToken", "")
    assertFalse(ok("isAccessTokenAvailable", withAuth(auth)).getBoolean("available"))
  }

  @Test
  fun refreshSessionGetsNewTokensAndUnknownRefreshTokensRejectWithStatusAndBody() {
    val auth = login()
    val refreshed = ok("refreshSession", withAuth(auth))
    assertNotEquals(auth.getString("accessToken"), refreshed.getString("accessToken"))
    val rejected = call("refreshSession", withAuth(auth))
    assertFalse(rejected.resolved)
    assertEquals(400, rejected.data.getInt("httpResponseStatusCode"))
    assertTrue(rejected.data.getString("httpResponseBody").contains("invalid_grant"))
  }

  @Test
  fun logoutOpensTheEndSessionUrlAndEndsTheSession() {
    val auth = login()
    ok("logout", withAuth(auth))
    assertFalse(call("refreshSession", withAuth(auth)).resolved)
  }

  @Test
  fun guardedMethodsRejectBeforeSetup() {
    AuthConnect::class.java.getDeclaredField("isAuthInitialized").apply { isAccessible = true }.setBoolean(null, false)
    val settled = call("getToken", """{"tokenType":"access"}""")
    assertFalse(settled.resolved)
    assertEquals(AuthConnectPluginErrors.NotSetup.message, settled.message)
  }

  @Test
  fun decodeTokenRejectsUnknownTypesEncryptedAndMalformedTokens() {
    val auth = login()
    assertEquals("Invalid token type", call("decodeToken", withAuth(auth, ""","tokenType":"bearer"""")).message)
    val jweHeader = Base64.encodeToString("""{"alg":"RSA-OAEP","enc":"A256GCM"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING)
    auth.put("accessToken", "$jweHeader.key.iv.cipher.tag")
    assertTrue(call("decodeToken", withAuth(auth, ""","tokenType":"access"""")).message.contains("A256GCM"))
    auth.put("accessToken", "not-a-jwt")
    assertFalse(call("decodeToken", withAuth(auth, ""","tokenType":"access"""")).resolved)
  }
}
