/*
 * Describes the sign-in sites the app supports, giving for each the hosts that belong to it, the
 * cookie domain to capture, the login page and the cookie name that shows a signed-in user. forUrl
 * finds a URL's site by matching its host against each entry's hosts in declaration order, and
 * origin builds the URL used to read and expire that site's cookies.
 */
package com.garnevel.app

import java.net.URI

/**
 * A site that gates content behind a login. The user signs in to one of these
 * through its [loginUrl]; that domain's cookies are then exported to a Netscape
 * cookie file.
 */
enum class Site(
    val label: String,
    /** Hosts whose URLs belong to this site. */
    val hosts: List<String>,
    /** Cookie domain to capture (leading dot = all subdomains). */
    val cookieDomain: String,
    /** Login page opened for signing in. */
    val loginUrl: String,
    /** Cookie name whose presence means "signed in". */
    val authCookie: String,
) {
    INSTAGRAM(
        label = "Instagram",
        hosts = listOf("instagram.com", "instagr.am"),
        cookieDomain = ".instagram.com",
        loginUrl = "https://www.instagram.com/accounts/login/",
        authCookie = "sessionid",
    ),
    FACEBOOK(
        label = "Facebook",
        hosts = listOf("facebook.com", "fb.watch", "fb.com"),
        cookieDomain = ".facebook.com",
        // Mobile login page.
        loginUrl = "https://m.facebook.com/login/",
        authCookie = "c_user",
    ),
    TIKTOK(
        label = "TikTok",
        hosts = listOf("tiktok.com"),
        cookieDomain = ".tiktok.com",
        loginUrl = "https://www.tiktok.com/login",
        authCookie = "sessionid",
    ),
    X(
        label = "X (Twitter)",
        hosts = listOf("x.com", "twitter.com"),
        cookieDomain = ".x.com",
        loginUrl = "https://x.com/i/flow/login",
        authCookie = "auth_token",
    );

    val origin: String get() = "https://www$cookieDomain"

    companion object {
        /** The site whose host matches [url], or null. */
        fun forUrl(url: String): Site? {
            // A malformed URL or one with no host gives null instead of throwing, and the host is
            // lowercased so matching ignores case.
            val host = runCatching { URI(url).host?.lowercase() }.getOrNull() ?: return null
            // A host matches when it equals an entry or is a subdomain of it, so "m.facebook.com"
            // matches "facebook.com" but "notfacebook.com" does not, because the dot is required.
            return entries.firstOrNull { site -> site.hosts.any { host == it || host.endsWith(".$it") } }
        }
    }
}
