/*
 * Keeps one Netscape cookie file per site, and that file's existence is what counts as signed in.
 * capture writes a site's WebView cookies only when its auth cookie has a value, signOut deletes
 * the file and expires the cookies, and cookiesFileFor joins all site files for a run.
 */
package com.garnevel.app

import android.content.Context
import android.webkit.CookieManager
import java.io.File

/**
 * Manages per-site login state. Each signed-in site's cookies live in their own
 * small Netscape file so the user can sign in/out of one site without touching
 * others. For a run, every signed-in site's file is merged into one
 * `<runDir>/cookies.txt`.
 */
object SiteLogin {
    private fun dir(ctx: Context): File = File(ctx.filesDir, "cookies").apply { mkdirs() }
    private fun siteFile(ctx: Context, site: Site) = File(dir(ctx), "${site.name.lowercase()}.txt")

    fun isSignedIn(ctx: Context, site: Site): Boolean = siteFile(ctx, site).exists()

    /**
     * Export [site]'s cookies from the WebView cookie jar to its Netscape file.
     * Returns true if the site's auth cookie is present (i.e. the user is
     * actually logged in), false otherwise.
     */
    fun capture(ctx: Context, site: Site): Boolean {
        val raw = CookieManager.getInstance().getCookie(site.origin) ?: return false
        val pairs = raw.split(";").mapNotNull {
            val eq = it.indexOf('=')
            // Entries without "=" or with an empty name are dropped, and splitting at the first
            // "=" keeps any "=" inside the value.
            if (eq <= 0) null else it.substring(0, eq).trim() to it.substring(eq + 1).trim()
        }
        if (pairs.none { it.first == site.authCookie && it.second.isNotEmpty() }) return false
        // Unix seconds one year ahead (31,536,000 s), as getCookie reports no expiry.
        val expiry = System.currentTimeMillis() / 1000 + 31_536_000L
        // Each line holds tab-separated domain, subdomain flag, path, secure flag, expiry, name
        // and value; the final newline lets site files be joined cleanly.
        val body = pairs.joinToString("\n") { (name, value) ->
            "${site.cookieDomain}\tTRUE\t/\tTRUE\t$expiry\t$name\t$value"
        } + "\n"
        siteFile(ctx, site).writeText(body)
        return true
    }

    fun signOut(ctx: Context, site: Site) {
        siteFile(ctx, site).delete()
        val mgr = CookieManager.getInstance()
        mgr.getCookie(site.origin)?.split(";")?.forEach { pair ->
            val name = pair.substringBefore('=').trim()
            // An empty value with Max-Age=0 makes the WebView drop each cookie.
            mgr.setCookie(site.origin, "$name=; Max-Age=0; Domain=${site.cookieDomain}; Path=/")
        }
        mgr.flush()
    }

    /**
     * Build the merged Netscape cookies file for a run from all signed-in sites,
     * or null if no site is signed in.
     */
    fun cookiesFileFor(ctx: Context, runDir: File): File? {
        val sources = Site.entries.map { siteFile(ctx, it) }.filter { it.exists() }
        if (sources.isEmpty()) return null
        runDir.mkdirs()
        val out = File(runDir, "cookies.txt")
        // The header line is written once, followed by each site file's lines in Site declaration
        // order.
        out.writeText("# Netscape HTTP Cookie File\n" +
            sources.joinToString("") { it.readText() })
        return out
    }
}
