/*
 * Holds the options given to setup; toJSONObject serializes these fields with Gson and parses the
 * result into a JSONObject.
 */
package io.ionic.authconnect.android

import com.google.gson.Gson
import org.json.JSONObject

/**
 * AuthConnectConfig - the configuration given to setup
 */
data class AuthConnectConfig(
  var logLevel: String = "NONE",
  var android: NativeOptions = NativeOptions(),
  var platform: String = ""
) {
  fun toJSONObject(): JSONObject {
    return JSONObject(Gson().toJson(this))
  }
}
