/*
 * Debug panel installer whose body does nothing and returns Unit.
 */
package com.milerex.app

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

internal fun installDevDebugPanel(activity: AppCompatActivity, webView: WebView) = Unit
