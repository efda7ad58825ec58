package io.ionic.authconnect.android

/**
 * FetchTokenResult - class
 *
 * Class that contains the HTTP response from the token endpoint.
 * Will be set in the fetchTokenState.
 */
class FetchTokenResult {
  /**
   * Additional HTTP Response metadata
   */
  var httpResponseStatusCode: Int? = null

  /**
   *  Response Body of the response from the token endpoint
   */
  var httpResponseBody: String? = null

}
