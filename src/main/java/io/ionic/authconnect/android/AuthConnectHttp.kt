/*
 * Makes the core's two blocking HTTP calls with HttpURLConnection: a GET for a discovery document
 * and a form POST to a token endpoint. Both accept only statuses 200 to 299 and throw on any
 * other. Both disconnect in finally, whether they return or throw.
 */
package io.ionic.authconnect.android

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * GET the OpenID discovery document at url and return its JSON body.
 */
fun fetchManifest(url: String, logger: AuthConnectLogger): JSONObject {
  logger.debug("Fetching manifest from $url")
  val connection = URL(url).openConnection() as HttpURLConnection
  try {
    val status = connection.responseCode
    // The body is read only after a 2xx status.
    if (status !in 200..299) {
      throw IOException("Failed to fetch manifest from $url: HTTP $status")
    }
    return JSONObject(connection.inputStream.bufferedReader().readText())
  } finally {
    connection.disconnect()
  }
}

/**
 * POST the form params to a token endpoint. A non-2xx answer throws FetchTokenError with its
 * status and body.
 */
fun fetchToken(tokenEndpoint: String, params: Map<String, String>, logger: AuthConnectLogger): FetchTokenState {
  logger.debug("Requesting ${params["grant_type"]} token from $tokenEndpoint")
  // Each key and value is URL-encoded and the pairs are joined with &. mapOf keeps insertion
  // order, so grant_type=refresh_token and client_id="a b" become
  // grant_type=refresh_token&client_id=a+b.
  val form = params.entries.joinToString("&") {
    URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
  }
  val connection = URL(tokenEndpoint).openConnection() as HttpURLConnection
  try {
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
    connection.setRequestProperty("Accept", "application/json")
    // The form must be written before responseCode is read, because reading the status sends the
    // request; use closes the stream.
    connection.outputStream.use { it.write(form.toByteArray(Charsets.UTF_8)) }

    val result = FetchTokenResult()
    result.httpResponseStatusCode = connection.responseCode
    val succeeded = result.httpResponseStatusCode in 200..299
    // errorStream is null when the server sent no error body, and that case yields an empty
    // string.
    val body = if (succeeded) connection.inputStream else connection.errorStream
    result.httpResponseBody = body?.bufferedReader()?.readText() ?: ""
    if (!succeeded) {
      logger.error("Token request failed: HTTP ${result.httpResponseStatusCode}")
      throw AuthConnectErrors.FetchTokenError(
        "Token request failed with HTTP ${result.httpResponseStatusCode}",
        result.httpResponseStatusCode,
        result.httpResponseBody
      )
    }
    return FetchTokenState(result = result)
  } finally {
    connection.disconnect()
  }
}
