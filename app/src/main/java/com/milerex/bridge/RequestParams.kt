package com.milerex.bridge

/** Request params for a bridge method. */
sealed interface RequestParams
