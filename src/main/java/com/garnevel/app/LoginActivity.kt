/*
 * Signs in to one Site: its login page in a WebView under a bar with a close button. After each
 * page load the site's cookies are offered to SiteLogin.capture; once that finds the auth cookie
 * the activity finishes with RESULT_OK. Closing it cancels.
 */
package com.garnevel.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Reads its Site from the launch intent and resolves it lazily on first use, which happens during
 * composition when the title is drawn. The AndroidView factory creates the WebView once, turns on
 * JavaScript, DOM storage and third-party cookies, and then loads the site's login URL. Every
 * finished page load calls onPageLoaded, so the check can run many times while the user moves
 * through the login pages.
 */
class LoginActivity : ComponentActivity() {

    /**
     * Site.valueOf throws if the name matches no entry, and !! throws if the extra is missing, so
     * the activity has to be started with the intent built by intent().
     */
    private val site by lazy { Site.valueOf(intent.getStringExtra(EXTRA_SITE)!!) }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CompositionLocalProvider(LocalContentColor provides Color.White) {
                Column(Modifier.fillMaxSize().background(Bg).statusBarsPadding()) {
                    Row(Modifier.fillMaxWidth().background(Surface1).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { setResult(RESULT_CANCELED); finish() }, content = ComposableSingletonsLoginActivity.closeIcon)
                        Text("Sign in to ${site.label}", fontWeight = FontWeight.SemiBold)
                    }
                    AndroidView(
                        modifier = Modifier.fillMaxSize(),
                        factory = { c ->
                            WebView(c).apply {
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                // This setting applies to one WebView instance, so it is made
                                // here, before the first loadUrl.
                                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                                webViewClient = object : WebViewClient() {
                                    override fun onPageFinished(view: WebView, url: String?) = onPageLoaded()
                                }
                                loadUrl(site.loginUrl)
                            }
                        },
                    )
                }
            }
        }
    }

    private fun onPageLoaded() {
        // Once finish() has run, later page loads could still fire; this guard stops a second
        // setResult and finish.
        if (isFinishing) return
        // When capture returns false, the page stays open so the user can go on signing in.
        if (SiteLogin.capture(this, site)) {
            setResult(RESULT_OK)
            finish()
        }
    }

    companion object {
        const val EXTRA_SITE = "site"

        /**
         * Stores site.name, the same string the site property turns back into a Site with
         * Site.valueOf.
         */
        fun intent(ctx: Context, site: Site): Intent =
            Intent(ctx, LoginActivity::class.java).putExtra(EXTRA_SITE, site.name)
    }
}
