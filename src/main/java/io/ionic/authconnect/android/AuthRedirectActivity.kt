/*
 * Passes the launching intent's URI to AuthConnect.onRedirect, skips that step when the intent has
 * no data, and finishes at once so no screen stays open.
 */
package io.ionic.authconnect.android

import android.app.Activity
import android.os.Bundle

/**
 * AuthRedirectActivity - receives the browser's redirect to the app's custom URL scheme and hands
 * it to the waiting login.
 */
class AuthRedirectActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    intent.data?.let { AuthConnect.onRedirect(it) }
    finish()
  }
}
