package io.ionic.authconnect.android

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom

/**
 * Generate a number of random bytes based on the length passed in.
 * @param length - length of the bytes that need to be generated.
 * @return A list of generated random bytes.
 */
fun getRandom(length: Int): ByteArray {
  val random = SecureRandom()
  val bytes = ByteArray(length)
  random.nextBytes(bytes)
  return bytes
}

/**
 * Helper used to generate a code verifier string based on the length in bytes.
 *
 * Random string - the characters are generated as per url safe base64 encoding.
 * Every base64 character is a printable ASCII character.
 * @param length - length of the bytes that need to be generated.
 * @return A random string that will be used to generate the codeVerifier challenge
 */
fun getRandomString(length: Int): String {
  // Unpadded output is ceil(length * 4 / 3) characters, e.g. 32 bytes give 43.
  val retValue = encodeAsBase64(getRandom(length))
  // we will double check to ensure there are no '--' in retValue
  if (retValue.contains("--")) {
    // URL-safe base64 uses '-' as a character, so runs can appear; each retry draws fresh random
    // bytes until none does.
    return getRandomString(length)
  }
  return retValue
}

/**
 * Extracts a string into a byte array consisting of ASCII bytes.
 *
 * @param value String - value to extract the ASCII chars from.
 * @return A byte array containing the ASCII chars from the value.
 */
fun getASCIIBytes(value: String): ByteArray {
  return value.toByteArray(StandardCharsets.US_ASCII)
}

/**
 * Create a hash of the value using the SHA-256 algorithm
 * @param input Value to hash
 *
 * @return A hash of the value.
 */
fun hashSHA256(input: ByteArray): ByteArray {
  try {
    val digest = MessageDigest.getInstance("SHA-256")
    digest.update(input, 0, input.size)
    return digest.digest()
  } catch (ex: NoSuchAlgorithmException) {
    throw AuthConnectErrors.CryptoError("Failed to get SHA-256 signature")
  }
}

/**
 * Encode in base64 the value in a url friendly format.
 *
 * @param bytes Value to encode.
 * @return A base64 encoded string.
 */
fun encodeAsBase64(bytes: ByteArray): String {
  // URL_SAFE swaps '+' and '/' for '-' and '_', NO_PADDING drops '=', and NO_WRAP keeps output on
  // one line, so the result fits in a URL unescaped.
  return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}

/**
 * Generates a code challenge based on the verifier.
 * The code challenge is a url safe base64 encoded string based on the ASCII chars in the verifier.
 *
 * @param verifier - String representing the verifier.
 * @return A code challenge.
 */
fun generateCodeChallenge(verifier: String): String {
  // This is the PKCE S256 method: SHA-256 always yields 32 bytes, so the challenge is always 43
  // characters.
  return encodeAsBase64(hashSHA256(getASCIIBytes(verifier)))
}

/**
 * Given a String containing a token or the token part, decode from base64 URL and return as a string
 */
fun decodeFromBase64URL(input: String): String {
  val preppedInput = input.toByteArray(Charsets.UTF_8)
  return String(Base64.decode(preppedInput, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP), Charsets.UTF_8)
}
