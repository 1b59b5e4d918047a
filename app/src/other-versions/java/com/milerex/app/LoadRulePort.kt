/*
 * Declares hooks to prepare, commit or roll back a load command, and to adjust a requested seek
 * position.
 */
package com.milerex.app

interface LoadRulePort {
    fun prepare(command: LoadCommand): LoadTransactionResult

    fun commit(command: LoadCommand)

    fun rollback()

    fun constrainSeek(positionMs: Long): Long
}
