/*
 * Result of preparing a load: a player snapshot on success or a reason string on failure, sealed
 * so that when checks can be exhaustive.
 */
package com.milerex.app

sealed interface LoadTransactionResult {
    data class Success(val snapshot: PlayerSnapshot) : LoadTransactionResult
    data class Failure(val reason: String) : LoadTransactionResult
}
