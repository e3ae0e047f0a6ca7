/*
 * Walks the sign-in flow from the main screen through Menu, Accounts (optional) and Sign in. It
 * then builds LoginActivity from the intent that the main activity started for a result, because
 * Robolectric does not launch it. The WebView client's onPageFinished is called by hand, first
 * without and then with the site's session cookie, and SiteLogin's state must follow the cookie.
 * Finally the result goes back to the main activity, and Sign out must clear the sign-in.
 */
package com.garnevel.app

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class LoginTest {
    /**
     * Searches the view tree depth first and returns the first WebView found, or null.
     */
    private fun webView(v: View): WebView? = when (v) {
        is WebView -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { webView(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun signingInThroughAccountsKeepsTheSiteCookiesUntilSignOut() {
        val app = Host.startApp()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.run(5.0) { "GarneVel" in Host.texts() }
        assertTrue(Host.click("Menu"))
        Host.run(1.0) { "Accounts (optional)" in Host.texts() }
        assertTrue(Host.click("Accounts (optional)"))
        Host.run(1.0) { "Sign in" in Host.texts() }
        assertTrue(Host.click("Sign in"))

        val started = shadowOf(main).nextStartedActivityForResult
        val login = Robolectric.buildActivity(LoginActivity::class.java, started.intent).setup().get()
        // Waits until the login activity's WebView exists in its window.
        Host.run(2.0) { webView(login.window.decorView) != null }
        val web = webView(login.window.decorView)!!
        // The sign-in page opened is the site's login url.
        assertEquals(Site.INSTAGRAM.loginUrl, shadowOf(web).lastLoadedUrl)
        // A page without the auth cookie keeps the sign-in open.
        shadowOf(web).webViewClient.onPageFinished(web, Site.INSTAGRAM.loginUrl)
        assertFalse(login.isFinishing)
        CookieManager.getInstance().setCookie(Site.INSTAGRAM.origin, "sessionid=abc")
        // With the cookie set, the finished page ends the activity with RESULT_OK and counts as
        // signed in.
        shadowOf(web).webViewClient.onPageFinished(web, Site.INSTAGRAM.origin)
        assertTrue(login.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(login).resultCode)
        assertTrue(SiteLogin.isSignedIn(app, Site.INSTAGRAM))

        // Hands the result back by hand, so the accounts screen shows Sign out.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null)
        Host.run(1.0) { "Sign out" in Host.texts() }
        assertTrue(Host.texts().toString(), Host.click("Sign out"))
        assertFalse(SiteLogin.isSignedIn(app, Site.INSTAGRAM))
    }
}
