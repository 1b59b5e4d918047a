/*
 * Feedback tool installer whose body does nothing and returns Unit.
 */
package com.milerex.app

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

internal fun installDevFeedbackTool(activity: AppCompatActivity, webView: WebView) = Unit
