/*
 * Connects Capacitor plugin calls to the AuthConnect library. It turns call arguments into library
 * types and rejects a missing object with InvalidArguments. It builds a PKCE verifier and
 * challenge pair, and it runs login and session refresh, resolving the call with the result as
 * JSON. The suspend functions need a coroutine scope and resolve only on success; an exception
 * from the library propagates out without resolving the call.
 */
package io.ionic.authconnect

import android.content.Context
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.google.gson.Gson
import io.ionic.authconnect.android.AuthConnect
import io.ionic.authconnect.android.AuthConnectConfig
import io.ionic.authconnect.android.AuthResult
import io.ionic.authconnect.android.Provider
import io.ionic.authconnect.android.generateCodeChallenge
import io.ionic.authconnect.android.getRandomString

// Config, provider and AuthResult cross the bridge as JSON and are read back with Gson.

fun createConfigFromJSObject(obj: JSObject?): AuthConnectConfig {
  obj ?: throw AuthConnectPluginErrors.InvalidArguments("config is missing")
  return Gson().fromJson(obj.toString(), AuthConnectConfig::class.java)
}

fun createProviderFromJSObject(obj: JSObject?): Provider {
  obj ?: throw AuthConnectPluginErrors.InvalidArguments("provider is missing")
  return Gson().fromJson(obj.toString(), Provider::class.java)
}

fun getAuthResultFromJSObject(obj: JSObject?): AuthResult {
  obj ?: throw AuthConnectPluginErrors.InvalidArguments("auth is missing")
  return Gson().fromJson(obj.toString(), AuthResult::class.java)
}

fun getPKCEKeyAsJSObject(): JSObject {
  // The verifier is 32 random characters and the challenge is derived from it, so the caller must
  // keep the verifier for the later exchange.
  val verifier = getRandomString(32)
  return JSObject().apply {
    put("verifier", verifier)
    put("challenge", generateCodeChallenge(verifier))
  }
}

suspend fun loginCoroutine(context: Context, provider: Provider, tokenProvider: Provider, call: PluginCall) {
  val authResult = AuthConnect.login(context, provider, tokenProvider)
  call.resolve(JSObject.fromJSONObject(authResult.toJSONObject()))
}

suspend fun refreshSessionCoroutine(authResult: AuthResult, call: PluginCall) {
  val refreshed = AuthConnect.refreshSession(authResult)
  call.resolve(JSObject.fromJSONObject(refreshed.toJSONObject()))
}
