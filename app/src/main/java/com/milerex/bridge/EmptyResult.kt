/*
 * A single shared object that carries no data, usable as an empty result.
 */
package com.milerex.bridge

data object EmptyResult
