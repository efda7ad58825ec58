/*
 * Sends to the Android log only the messages whose level is at or above logLevel; init sets
 * logLevel from the config.
 */
package io.ionic.authconnect.android

import android.util.Log

/**
 * AuthConnectLogger - writes to the Android log at the config's logLevel (DEBUG, INFO, WARN,
 * ERROR or NONE)
 */
class AuthConnectLogger(var logLevel: String = "NONE") {
  private val levels = listOf("DEBUG", "INFO", "WARN", "ERROR")

  fun debug(message: String) = log("DEBUG", message)

  fun error(message: String) = log("ERROR", message)

  private fun log(level: String, message: String) {
    val threshold = levels.indexOf(logLevel.uppercase())
    // With logLevel "warn" the threshold is 2, so debug (0) is dropped and error (3) is printed.
    // NONE, or any name not in levels, gives -1, and nothing is logged.
    if (threshold >= 0 && levels.indexOf(level) >= threshold) {
      Log.println(if (level == "ERROR") Log.ERROR else Log.DEBUG, "AuthConnect", message)
    }
  }
}
