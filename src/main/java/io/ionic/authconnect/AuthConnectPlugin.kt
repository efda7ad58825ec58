/*
 * Connects Capacitor JavaScript calls to the AuthConnect library. Each @PluginMethod reads its
 * arguments from the PluginCall, turns them into native objects with helper converters, calls
 * AuthConnect, and resolves or rejects the call. setup has to run first, because every method
 * except setup, fetchManifest, getPKCEKey and getRandomString rejects with NotSetup until
 * AuthConnect.isAuthInitialized is true. Failures usually reject with only the exception's
 * localized message, but refreshSession also attaches HTTP details, and the two availability
 * checks resolve false instead. login and refreshSession block the calling thread with runBlocking
 * until their coroutine returns.
 */
package io.ionic.authconnect

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import io.ionic.authconnect.android.AuthConnect
import io.ionic.authconnect.android.AuthConnectErrors
import io.ionic.authconnect.android.TokenType
import io.ionic.authconnect.android.fetchManifest as fetchManifestFromUrl
import io.ionic.authconnect.android.getRandomString as createRandomString

import kotlinx.coroutines.runBlocking

/**
 * Registered under the name "AuthConnect", and JavaScript reaches each annotated method by its
 * function name.
 */
@CapacitorPlugin(name = "AuthConnect")
class AuthConnectPlugin : Plugin() {
    @PluginMethod
    fun fetchManifest(call: PluginCall) {
        try {
            // getString yields null when the key is absent, so the elvis throws and the call
            // rejects with "discoveryUrl is missing" before any network work.
            val discoveryUrl = call.getString("discoveryUrl")
                ?: throw AuthConnectPluginErrors.InvalidArguments("discoveryUrl is missing")

            // The manifest JSONObject from the library is converted into a JSObject so Capacitor
            // can return it to JavaScript.
            call.resolve(JSObject.fromJSONObject(fetchManifestFromUrl(discoveryUrl, AuthConnect.logger)))

        } catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    /**
     * Needs no setup, since it uses neither AuthConnect.config nor a session.
     */
    @PluginMethod
    fun getPKCEKey(call: PluginCall) {
        try {
            call.resolve(getPKCEKeyAsJSObject())
        }
        catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod
    fun getRandomString(call: PluginCall) {
        try {
            // A missing length rejects the call rather than falling back to a default length.
            val len = call.getInt("length")
                ?: throw AuthConnectPluginErrors.InvalidArguments("length is missing")

            // The aliased import keeps the library function apart from this plugin method, which
            // has the same name.
            val randomValue = createRandomString(len)

            val result = JSObject().apply {
                put("random", randomValue)
            }

            call.resolve(result)
        }
        catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod
    fun getConfig(call: PluginCall) {
        try {
            // Reading AuthConnect.config before init would have no configuration behind it, so the
            // guard rejects early.
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            val configObj = AuthConnect.config

            // platform is overwritten with "capacitor" on the returned config before it is
            // serialized, which matches what setup writes.
            configObj.platform = "capacitor"
            call.resolve(JSObject.fromJSONObject(configObj.toJSONObject()))
        }
        catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }

    }

    @PluginMethod
    fun setup(call: PluginCall) {
        try {
            val configObj = call.getObject("config")
            val config = createConfigFromJSObject(configObj)
            // platform is forced to "capacitor" whatever JavaScript sent. It is set before init so
            // that init receives it.
            config.platform = "capacitor"
            // Errors from converting the config are thrown before this line, so a malformed config
            // never reaches init.
            AuthConnect.init(config)

            call.resolve()
        }
        catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod
    fun login(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            val context = this.context
            val providerObj = call.getObject("provider")
            val appProvider = createProviderFromJSObject(providerObj)

            // The token provider goes through the same converter as the app provider.
            val tokenProviderObj = call.getObject("tokenProvider")
            val tokenProvider = createProviderFromJSObject(tokenProviderObj)

            // runBlocking holds this thread until loginCoroutine returns. loginCoroutine is given
            // the call and settles it itself, and the catch below handles only exceptions that
            // escape the coroutine.
            runBlocking {
                loginCoroutine(context, appProvider, tokenProvider, call)
            }
        }
        catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod
    fun logout(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            val context = this.context
            val authObj = call.getObject("auth")
            val auth = getAuthResultFromJSObject(authObj)
            // context!! throws when the plugin has no context, and the catch turns that into a
            // rejection.
            AuthConnect.logout(context!!, auth)
            call.resolve()
        }
        catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod
    fun getToken(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            val tokenTypeStr = call.getString("tokenType")
                ?: throw AuthConnectPluginErrors.InvalidArguments("Token type is missing")

            // The argument is uppercased and compared with each TokenType constant name, so the
            // caller's letter case does not matter. A string with no matching name rejects with
            // "Invalid token type".
            val tokenType = TokenType.values().find { it.name == tokenTypeStr.uppercase() }
                ?: throw AuthConnectPluginErrors.InvalidArguments("Invalid token type")

            val authObj = call.getObject("auth")
            val authResult = getAuthResultFromJSObject(authObj)
            val token = AuthConnect.getToken(tokenType, authResult)
            val result = JSObject().apply {
                put("token", token)
            }
            call.resolve(result)
        }
        catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod
    fun decodeToken(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            val tokenTypeStr = call.getString("tokenType")
                ?: throw AuthConnectPluginErrors.InvalidArguments("Token type is missing")

            // Uses the same case-insensitive token type lookup and rejections as getToken.
            val tokenType = TokenType.values().find { it.name == tokenTypeStr.uppercase() }
                ?: throw AuthConnectPluginErrors.InvalidArguments("Invalid token type")

            val authObj = call.getObject("auth")
            val authResult = getAuthResultFromJSObject(authObj)
            val decodedClaims = AuthConnect.decodeToken(tokenType, authResult)

            // The decoded claims are returned as a JSObject whose keys match the token's claims.
            call.resolve(JSObject.fromJSONObject(decodedClaims))
        }
        catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod
    fun getAccessTokenExpiration(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            val authObj = call.getObject("auth")
            val authResult = getAuthResultFromJSObject(authObj)
            val accessTokenExpiration = AuthConnect.getAccessTokenExpiration(authResult)
            val result = JSObject().apply {
                // The value from getAccessTokenExpiration is returned under the key "expiration".
                put("expiration", accessTokenExpiration)
            }
            call.resolve(result)
        }
        catch(ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod
    fun isAccessTokenExpired(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            val authObj = call.getObject("auth")
            val authResult = getAuthResultFromJSObject(authObj)
            val isExpired = AuthConnect.isAccessTokenExpired(authResult)
            val result = JSObject().apply {
                // The boolean is returned under the key "expired".
                put("expired", isExpired)
            }
            call.resolve(result)
        }
        catch (ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod
    fun isRefreshTokenAvailable(call: PluginCall) {
        // result is created outside the try so the catch can fill it. Any failure, including a
        // missing setup, resolves {available: false} rather than rejecting, so this method never
        // rejects.
        val result = JSObject()
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            val authObj = call.getObject("auth")
            val authResult = getAuthResultFromJSObject(authObj)
            val isRefreshTokenAvailable = AuthConnect.isRefreshTokenAvailable(authResult)
            result.put("available", isRefreshTokenAvailable)
        }
        catch(ex: Exception) {
            result.put("available", false)
        }
        call.resolve(result)
    }

    @PluginMethod
    fun isAccessTokenAvailable(call: PluginCall) {
        // Uses the same never-reject pattern as isRefreshTokenAvailable: errors become available
        // false.
        val result = JSObject()
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            val authObj = call.getObject("auth")
            val authResult = getAuthResultFromJSObject(authObj)
            val available = AuthConnect.isAccessTokenAvailable(authResult)
            result.put("available", available)
        }
        catch(ex: Exception) {
            result.put("available", false)
        }
        call.resolve(result)
    }

    @PluginMethod
    fun refreshSession(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            val auth = call.getObject("auth")
            val currentAuthResult = getAuthResultFromJSObject(auth)
            // Blocks until refreshSessionCoroutine returns. That coroutine receives the call and
            // settles it on success.
            runBlocking {
                refreshSessionCoroutine(currentAuthResult, call)
            }
        }
        catch(ex: AuthConnectErrors.FetchTokenError) {
            val result = JSObject()
            // A missing status becomes 0 and a missing body becomes "". For example, a 401 with no
            // body rejects with {httpResponseStatusCode: 401, httpResponseBody: ""}.
            result.put("httpResponseStatusCode", ex.httpResponseStatusCode?.toInt() ?: 0)
            result.put("httpResponseBody", ex.httpResponseBody ?: "")
            call.reject(ex.localizedMessage, result)
        }
        catch(ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }

    @PluginMethod
    fun expire(call: PluginCall) {
        try {
            if (!AuthConnect.isAuthInitialized) {
                throw AuthConnectPluginErrors.NotSetup
            }
            val auth = getAuthResultFromJSObject(call.getObject("auth"))
            // expireSession returns a new auth result, which is sent back to JavaScript. The
            // caller has to keep this returned object for later calls.
            val updatedAuth = AuthConnect.expireSession(auth)
            call.resolve(JSObject.fromJSONObject(updatedAuth.toJSONObject()))
        }
        catch(ex: Exception) {
            call.reject(ex.localizedMessage)
        }
    }
}
