/*
 * A single shared object that serves as RequestParams when a request has no parameters.
 */
package com.milerex.bridge

data object EmptyParams : RequestParams
