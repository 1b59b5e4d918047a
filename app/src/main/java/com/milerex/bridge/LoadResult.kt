/*
 * Load response wrapping the player snapshot returned by the load.
 */
package com.milerex.bridge

data class LoadResult(val state: ContractPlayerSnapshot)
