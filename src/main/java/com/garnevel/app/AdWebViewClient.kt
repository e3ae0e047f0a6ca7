/*
 * Sends navigations caused by a user gesture out through openLink and lets every other navigation
 * load inside the WebView.
 */
package com.garnevel.app

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** Ad links open externally only on real user taps; other navigations stay in the WebView. */
class AdWebViewClient(private val context: Context) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Returning false lets the WebView load script-driven or redirect navigations itself.
        if (!request.hasGesture()) return false
        openLink(context, request.url.toString())
        return true
    }
}
