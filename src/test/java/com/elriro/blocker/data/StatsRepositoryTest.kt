/*
 * Records blocked and allowed lookups on a StatsRepository and checks the ranking it publishes. A
 * second instance must then read the same figures back from disk, and resetAll must clear them and
 * delete the report file. The sleeps and awaits give the repository's background reading and
 * writing time to finish, since the test only sees the published state.
 */
package com.elriro.blocker.data

import androidx.test.core.app.ApplicationProvider
import com.elriro.blocker.awaitTrue
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val report = File(context.filesDir, "block_report.json")

    @Test
    fun statsRankPersistAndReset() {
        val stats = StatsRepository(context)
        // Its start reads the stored totals first.
        Thread.sleep(500)
        stats.recordBlocked("A.com.")
        stats.recordBlocked("b.com")
        // Keeps the c.com block later than the b.com block, so time decides the tie between them.
        Thread.sleep(5)
        stats.recordBlocked("c.com")
        stats.recordBlocked("a.com")
        stats.recordAllowed()
        // An empty domain adds to blockedTotal only: five blocks give a total of 5 but four recent
        // events and three distinct domains.
        stats.recordBlocked("")
        val published = stats.stats.value
        // Most blocked first; a tie goes to the domain blocked last.
        assertEquals(listOf("a.com" to 2L, "c.com" to 1L, "b.com" to 1L), published.topDomains.map { it.domain to it.count })
        assertEquals(listOf("a.com", "c.com", "b.com", "a.com"), published.recentEvents.map { it.domain })
        assertEquals(3, published.distinctDomains)
        assertEquals(5L, published.blockedTotal)
        assertEquals(1L, published.allowedTotal)

        // The next start reads back the totals and the report.
        awaitTrue { report.exists() }
        Thread.sleep(200)
        val next = StatsRepository(context)
        awaitTrue { next.stats.value.blockedTotal == 5L }
        // sessionBlocked counts only this instance's blocks, so it starts again at 0.
        assertEquals(published.copy(sessionBlocked = 0L), next.stats.value)

        runBlocking { next.resetAll() }
        assertEquals(ProtectionStats(), next.stats.value)
        assertFalse(report.exists())
    }
}
