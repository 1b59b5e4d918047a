/*
 * Converts bridge requests and responses between typed objects and JSON strings, handing decoding
 * and schema checks to one BridgeSchemaValidator instance. A success response is checked as input,
 * its result encoded for its method, wrapped in an envelope with ok true, then checked again as a
 * whole string. An error response is checked, its details converted together with its message, and
 * wrapped with ok false. Encoding problems come back as ResponseEncodeResult.Failure carrying
 * INVALID_REQUEST.
 */
package com.milerex.bridge

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class BridgeEnvelopeCodec {
    private val validator = BridgeSchemaValidator()

    fun decodeRequest(source: String): DecodeResult = validator.decode(source)

    fun <T> encodeSuccess(response: TypedResponse<T>): ResponseEncodeResult {
        // Input that fails validation yields a bare Failure, not an error envelope.
        if (validator.validateSuccessInput(response) is EncodeResult.Failure) {
            return ResponseEncodeResult.Failure(BridgeErrorCode.INVALID_REQUEST)
        }

        // A null means the result does not fit the method, which is turned into an error envelope,
        // so a caller may receive Success holding error JSON rather than Failure.
        val result = validator.encodeResult(response.method, response.result)
            ?: return encodeError(
                ErrorResponse(
                    version = response.version,
                    requestId = response.requestId,
                    method = response.method,
                    code = BridgeErrorCode.INVALID_REQUEST,
                    message = "Result type does not match method",
                ),
            )

        val source = buildJsonObject {
            put("version", response.version)
            put("requestId", response.requestId)
            put("method", response.method)
            put("ok", true)
            put("result", result)
        }.toString()

        // The built string goes back through validateResponse to catch envelope-level problems the
        // input check missed; any non-Success outcome becomes Failure.
        return if (validator.validateResponse(source) is EncodeResult.Success) {
            ResponseEncodeResult.Success(source)
        } else {
            ResponseEncodeResult.Failure(BridgeErrorCode.INVALID_REQUEST)
        }
    }

    fun validateEncodedResponse(source: String): EncodeResult = validator.validateResponse(source)

    fun validateEncodedError(source: String): EncodeResult = validator.validateError(source)

    fun encodeError(response: ErrorResponse): ResponseEncodeResult {
        if (validator.validateErrorInput(response) is EncodeResult.Failure) {
            return ResponseEncodeResult.Failure(BridgeErrorCode.INVALID_REQUEST)
        }

        // A null from the details conversion stops encoding with Failure, so no partial error
        // envelope is produced.
        val details = response.details.toBridgeSafeErrorDetailsOrNull(response.message)
            ?: return ResponseEncodeResult.Failure(BridgeErrorCode.INVALID_REQUEST)

        return ResponseEncodeResult.Success(
            buildJsonObject {
                put("version", response.version)
                put("requestId", response.requestId)
                put("method", response.method)
                put("ok", false)
                put(
                    "error",
                    buildJsonObject {
                        // The code is written as its enum constant name, for example NOT_READY, so
                        // renaming a constant changes the wire value.
                        put("code", response.code.name)
                        put("message", response.message)
                        put("details", details)
                    },
                )
            }.toString(),
        )
    }
}
