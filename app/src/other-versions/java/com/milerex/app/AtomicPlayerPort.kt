/*
 * Player port that adds loadAtomic, which returns a LoadTransactionResult for a LoadCommand.
 */
package com.milerex.app

internal interface AtomicPlayerPort : PlayerPort {
    fun loadAtomic(command: LoadCommand): LoadTransactionResult
}
