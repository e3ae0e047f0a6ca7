/*
 * Calls the lookup, site and error functions directly, with no Robolectric runner or app. The
 * tests cover link extraction, host matching, height tiers and error messages.
 */
package com.garnevel.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules lookups and downloads rest on: links found in shared text, sites, qualities and error wording. */
class RulesTest {
    @Test
    fun aSharedTextGivesItsFirstLink() {
        // The link's trailing ")." is dropped, and the second link is ignored.
        assertEquals("https://youtu.be/abc", MainViewModel.extractUrl("Look (https://youtu.be/abc). and http://b.example"))
        assertEquals("https://vimeo.com/1", MainViewModel.extractUrl("  vimeo.com/1 "))
        assertNull(MainViewModel.extractUrl("nothing to see here"))
        // A bare host with no path is not taken as a link.
        assertNull(MainViewModel.extractUrl("example.com"))
    }

    @Test
    fun hostsMatchTheirSiteAndSubdomainsOnly() {
        // Host matching ignores case, and the m. subdomain still matches.
        assertEquals(Site.FACEBOOK, Site.forUrl("https://M.Facebook.com/watch?v=1"))
        // A host that only ends in the site's name does not match.
        assertNull(Site.forUrl("https://notfacebook.com/x"))
        assertNull(Site.forUrl("not a link"))
        // The mobile. subdomain of twitter.com still gets the slug.
        assertEquals("twitter-video-downloader", ServerFallback.slugFor("https://mobile.twitter.com/a/status/1"))
        assertNull(ServerFallback.slugFor("https://notyoutube.com/watch"))
        // Text that does not parse as a link gives no slug.
        assertNull(ServerFallback.slugFor("::"))
    }

    @Test
    fun heightsBecomeTiersHighestFirst() {
        // Seven heights give five tiers, listed highest first, so some heights fall into a shared
        // tier or are dropped.
        assertEquals(listOf(1440, 1080, 720, 144, 120), Engine.normalizeHeights(listOf(1050, 1300, 130, 120, 90, 720, 700)))
        // Seven common heights give only six tiers.
        assertEquals(6, Engine.normalizeHeights(listOf(4320, 2160, 1440, 1080, 720, 480, 360)).size)
    }

    @Test
    fun errorsGetTheFirstMatchingPlainMessage() {
        // This text has both a 429 and a login wording; the expected message shows which rule is
        // checked first.
        assertEquals("The site asked to verify this connection. Switch between Wi-Fi and mobile data, then try again.",
            Engine.friendlyError("HTTP Error 429: login required"))
        assertEquals("This video is private, so it can't be downloaded.", Engine.friendlyError("Private video on Instagram"))
        // "Private video" and "This post is private" lead to different messages.
        assertEquals("This site only shows this post to signed-in users.", Engine.friendlyError("This post is private (instagram)"))
        assertEquals("No internet connection. Check your Wi-Fi or mobile data and try again.", Engine.friendlyError("Unable to resolve host"))
        // A null error gets the general message.
        assertEquals("Couldn't download this link. Make sure it's a public video, then try again.", Engine.friendlyError(null))
        assertTrue(Engine.isLoginWall("You need to log in to access this"))
        // A null error is not treated as a login wall.
        assertFalse(Engine.isLoginWall(null))
    }
}
