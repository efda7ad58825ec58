package io.ionic.authconnect.android

import com.google.gson.Gson
import org.json.JSONObject

/**
 * AuthResult - Native class
 *
 * When an auth result has been obtained the contents are held
 * within instances of this class.
 */
data class AuthResult(
  var provider: Provider,
  var config: AuthConnectConfig) {

  /**
   * Access token granted by the provider
   */
  lateinit var accessToken: String

  /**
   * Time the token response was received, in seconds
   */
  var receivedAt = 0

  /**
   * Lifetime of the token received
   */
  var expiresIn  = 0
  private lateinit var tokenType: String
  lateinit var refreshToken: String
  lateinit var idToken: String
  var scope: String? = null

  /**
   * The raw result of the token response
   */
  var rawResult = ""

  fun initWithToken(token: JSONObject) {
    // Whole seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
    this.receivedAt = (System.currentTimeMillis() / 1000).toInt()
    this.accessToken = token.optString("access_token","")
    this.expiresIn = token.optInt("expires_in", 0)
    this.tokenType = token.optString("token_type", "")
    this.refreshToken = token.optString("refresh_token", "")
    this.idToken = token.optString("id_token","")
    // Without a fallback, optString still yields an empty string when "scope" is absent, so scope
    // is never null after this call.
    this.scope = token.optString("scope")
  }

  fun isRefreshTokenInitialized(): Boolean {
    return ::refreshToken.isInitialized
  }

  fun toJSONObject() : JSONObject {
    val obj = JSONObject()
    obj.put("provider", JSONObject(Gson().toJson(this.provider)))
    obj.put("config", JSONObject(Gson().toJson(this.config)))

    obj.put("accessToken", this.accessToken)
    obj.put("receivedAt", this.receivedAt)
    obj.put("expiresIn", this.expiresIn)
    obj.put("tokenType", this.tokenType)
    obj.put("refreshToken", this.refreshToken)
    obj.put("idToken", this.idToken)
    obj.put("scope", this.scope)
    obj.put("rawResult", this.rawResult)
    return obj
  }

  /**
   *  Routine that will parse the string token which is a JWT/JWE and return
   * its payload as a JSON object.
   *
   * Also validate the token structure which should have at least a header and a payload
   */
  fun parseToken(token: String): JSONObject {
    val parsed = token.split(".")
    if (parsed.size < 2) {
      // when using a compact serialized JWT, the tokens are separated with a period.
      // the first segment represents the header, second is the payload and third signature
      // if present, otherwise is not a JWT. the header and payload should always be present
      // if sending or parsing a JWS or JWE
      throw AuthConnectErrors.TokenError("Invalid token... missing header or payload")
    }

    // check for JWE, we will not process these for token inspection
    try {
      val header = decodeFromBase64URL(parsed[0])
      val jsonObjectTokenHeader = JSONObject(header)
      // A JWE header carries an "enc" member naming the content encryption, so its payload segment
      // is ciphertext and cannot be read as JSON.
      if (jsonObjectTokenHeader.has("enc")) {
        val errorMsg = "Encrypted tokens (${jsonObjectTokenHeader.getString("enc")}) are not supported for token inspection operations"
        throw AuthConnectErrors.TokenError(errorMsg)
      }
    } catch (e: AuthConnectErrors.TokenError) {
      // Rethrown as is so the unsupported-encryption message is not replaced by the generic header
      // error below.
      throw e
    } catch (e: Exception) {
      throw AuthConnectErrors.TokenError("Invalid token header")
    }

    // extract the payload and return as JSONObject
    val payload = decodeFromBase64URL(parsed[1])
    // Base64 or JSON failures in the payload are not wrapped and reach the caller as their own
    // exception types.
    return JSONObject(payload)
  }

}
