package com.milerex.app.h5

/**
 * Checks whether the shared web runtime has signalled readiness through a
 * JavaScript global.
 */
object WebRuntimeReadyProbe {
    /** Global set by the shared web runtime when it is ready. */
    const val GLOBAL_NAME: String = "__MEDITATION_WEB_READY__"

    /** Reads strict `true`, never merely the global's presence. */
    const val SCRIPT: String =
        "(function(){try{return window.$GLOBAL_NAME===true;}catch(e){return false;}})()"

    /**
     * Parses a `WebView.evaluateJavascript` result. Only `true` is ready;
     * `false`, `null`, or any other token (including quoted string forms) is not.
     */
    fun parse(raw: String?): Boolean = raw?.trim() == "true"
}
