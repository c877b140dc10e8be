/*
 * Checks BlocklistRepository's matching rules on a repository reloaded before each test, since
 * JUnit builds a new test instance for every method. The first test fixes the order in which rules
 * decide: DoH and ad-host blocks first, then the spared essential roots, then ad labels, redirect
 * roots and the list. The second test shows that the list matches whole-label suffixes after
 * lowercasing and dropping the final dot. It also shows that compatible mode swaps in a different
 * list.
 */
package com.elriro.blocker.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BlocklistRepositoryTest {
    private val blocklist = BlocklistRepository(ApplicationProvider.getApplicationContext()).apply { reload() }

    @Test
    fun rulesApplyInTheirOrder() {
        // DoH endpoints and Meta ad hosts are blocked before the essential roots are spared.
        assertTrue(blocklist.isBlocked("dns.google"))
        assertTrue(blocklist.isBlocked("x.cloudflare-dns.com"))
        assertTrue(blocklist.isBlocked("ads.facebook.com"))
        assertTrue(blocklist.isBlocked("x.pixel.facebook.com"))
        assertTrue(blocklist.isBlocked("pixel.instagram.com"))
        assertFalse(blocklist.isBlocked("www.facebook.com"))
        // Essential roots win over the ad labels and over the list (google.com is listed).
        assertFalse(blocklist.isBlocked("ads.google.com"))
        assertFalse(blocklist.isBlocked("google.com"))
        // Ad labels count as the first label only; redirect roots block what is below them.
        assertTrue(blocklist.isBlocked("ads12.anything.net"))
        assertFalse(blocklist.isBlocked("x.ads3.net"))
        assertTrue(blocklist.isBlocked("cdn.propellerads.com"))
        assertFalse(blocklist.isBlocked(""))
    }

    @Test
    fun listMatchesBySuffixInTheActiveList() {
        // Capital letters and the trailing dot are ignored, and any subdomain of a listed name
        // matches.
        assertTrue(blocklist.isBlocked("a.b.Criteo.COM."))
        assertFalse(blocklist.isBlocked("criteo.com.example.org"))
        assertFalse(blocklist.isBlocked("adcolony.net"))
        blocklist.setCompatibleMode(true)
        assertFalse(blocklist.isBlocked("criteo.com"))
        assertTrue(blocklist.isBlocked("x.adcolony.net"))
        assertTrue(blocklist.isCompatibleMode())
    }
}
