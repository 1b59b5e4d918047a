package com.milerex.bridge

/** Either the encoded result JSON text or the failure code to surface. */
sealed interface ResponseEncodeResult {
  /**
   * Success carries JSON already encoded as text, not the result object.
   */
  data class Success(val json: String) : ResponseEncodeResult
  data class Failure(val code: BridgeErrorCode) : ResponseEncodeResult
}
