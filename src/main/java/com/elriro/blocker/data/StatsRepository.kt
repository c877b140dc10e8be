/*
 * Keeps running counts of blocked and allowed lookups, plus a per-domain block report, in memory
 * and on disk. The record methods update atomic counters and set dirty flags. A background loop,
 * started in init after loading the stored totals and the JSON report, writes the totals to the
 * preferences store and the report to a file when those flags are set. publish rebuilds an
 * immutable ProtectionStats snapshot that is exposed through stats. flushMutex orders these writes
 * against resetAll, so a reset is not overwritten by an older write.
 */
package com.elriro.blocker.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class StatsRepository(private val context: Context) {

    private val keyBlocked = longPreferencesKey("blocked_total")
    private val keyAllowed = longPreferencesKey("allowed_total")

    /**
     * Counts blocks since the last resetSession or resetAll; unlike the totals, it is never
     * written to disk.
     */
    private val sessionBlocked = AtomicLong(0L)
    private val blockedTotal = AtomicLong(0L)
    private val allowedTotal = AtomicLong(0L)
    /**
     * Set when the totals change and cleared when they are written; reportDirty does the same for
     * the domain report file.
     */
    private val dirty = AtomicBoolean(false)
    private val reportDirty = AtomicBoolean(false)
    private val flushMutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val domainCounts = ConcurrentHashMap<String, AtomicLong>()
    private val domainLastSeen = ConcurrentHashMap<String, AtomicLong>()
    private val recentLock = Any()
    /**
     * Newest event first, capped at MAX_RECENT. ArrayDeque is not thread-safe, so each access here
     * goes through recentLock.
     */
    private val recentEvents = ArrayDeque<BlockEvent>(MAX_RECENT)

    private val _stats = MutableStateFlow(ProtectionStats())
    val stats: StateFlow<ProtectionStats> = _stats.asStateFlow()

    private val reportFile: File get() = File(context.filesDir, REPORT_FILE)

    init {
        scope.launch {
            val prefs = context.statsStore.data.first()
            // Added, so what was recorded before this load completes is kept.
            blockedTotal.addAndGet(prefs[keyBlocked] ?: 0L)
            allowedTotal.addAndGet(prefs[keyAllowed] ?: 0L)
            loadReport()
            publish()
            // Each two-second tick writes only the parts whose dirty flag was set since the last
            // write.
            while (isActive) {
                delay(2_000)
                persistIfNeeded()
                persistReportIfNeeded()
            }
        }
    }

    fun resetSession() {
        sessionBlocked.set(0L)
        publish()
    }

    fun recordBlocked(domain: String) {
        // Normalizes the name so variants share one entry, e.g. "Example.COM." becomes
        // "example.com". An empty result still counts toward the totals but is left out of the
        // per-domain report.
        val host = domain.lowercase().trimEnd('.')
        sessionBlocked.incrementAndGet()
        blockedTotal.incrementAndGet()
        dirty.set(true)

        if (host.isNotEmpty()) {
            domainCounts.getOrPut(host) { AtomicLong(0L) }.incrementAndGet()
            // Only the most recent time is kept for each domain.
            domainLastSeen.getOrPut(host) { AtomicLong(0L) }.set(System.currentTimeMillis())
            synchronized(recentLock) {
                recentEvents.addFirst(BlockEvent(host, System.currentTimeMillis()))
                // Drops the oldest events from the tail, so at most 40 are kept.
                while (recentEvents.size > MAX_RECENT) recentEvents.removeLast()
            }
            reportDirty.set(true)
        }
        publish()
    }

    /**
     * Does not call publish, so the stats flow shows the new allowed total only after the next
     * block or reset publishes.
     */
    fun recordAllowed() {
        allowedTotal.incrementAndGet()
        dirty.set(true)
    }

    suspend fun resetAll() {
        flushMutex.withLock {
            sessionBlocked.set(0L)
            blockedTotal.set(0L)
            allowedTotal.set(0L)
            domainCounts.clear()
            domainLastSeen.clear()
            synchronized(recentLock) { recentEvents.clear() }
            dirty.set(false)
            reportDirty.set(false)
            // Clears the stored totals and deletes the report while holding the lock, so a pending
            // write cannot store the old values afterwards.
            context.statsStore.edit { it.clear() }
            if (reportFile.exists()) reportFile.delete()
            publish()
        }
    }

    fun currentSessionBlocked(): Long = sessionBlocked.get()

    private fun publish() {
        // Sorts by count, then by most recent block. For example, a.com with 5 blocks at t=100 and
        // b.com with 5 at t=200 puts b.com first. The list keeps at most 15 entries, and the last
        // field of ProtectionStats is the number of distinct domains.
        val top = domainCounts.entries
            .map { (domain, count) ->
                BlockedDomainStat(
                    domain,
                    count.get(),
                    domainLastSeen[domain]?.get() ?: 0L
                )
            }
            .sortedWith(compareByDescending<BlockedDomainStat> { it.count }.thenByDescending { it.lastBlockedAt })
            .take(TOP_LIMIT)

        val recent = synchronized(recentLock) { recentEvents.toList() }
        _stats.value = ProtectionStats(
            blockedTotal.get(),
            allowedTotal.get(),
            sessionBlocked.get(),
            top,
            recent,
            domainCounts.size
        )
    }

    private suspend fun persistIfNeeded() {
        // The flag is cleared before writing, so a record that lands during the write sets it
        // again and is saved on the next tick.
        if (!dirty.compareAndSet(true, false)) return
        flushMutex.withLock {
            // Read under the lock, so a reset that ran meanwhile is not undone by older totals.
            val blocked = blockedTotal.get()
            val allowed = allowedTotal.get()
            context.statsStore.edit { prefs ->
                prefs[keyBlocked] = blocked
                prefs[keyAllowed] = allowed
            }
        }
    }

    private fun loadReport() {
        try {
            if (!reportFile.exists()) return
            val root = JSONObject(reportFile.readText())

            val domains = root.optJSONArray("domains") ?: JSONArray()
            for (i in 0 until domains.length()) {
                val item = domains.getJSONObject(i)
                val domain = item.optString("domain").lowercase()
                if (domain.isEmpty()) continue
                // Adds the stored count to any blocks counted before loading finished; putIfAbsent
                // keeps a newer in-memory last-seen time.
                domainCounts.getOrPut(domain) { AtomicLong(0L) }.addAndGet(item.optLong("count", 0L))
                domainLastSeen.putIfAbsent(domain, AtomicLong(item.optLong("last", 0L)))
            }

            val recent = root.optJSONArray("recent") ?: JSONArray()
            synchronized(recentLock) {
                // Events recorded before this load are newer, so the stored ones go after them.
                for (i in 0 until recent.length()) {
                    val item = recent.getJSONObject(i)
                    val domain = item.optString("domain").lowercase()
                    val ts = item.optLong("ts", 0L)
                    // Stored events go after newer ones already present and stop once the cap is
                    // reached.
                    if (domain.isNotEmpty() && recentEvents.size < MAX_RECENT) recentEvents.addLast(BlockEvent(domain, ts))
                }
            }
        } catch (e: Exception) {
            // ignore corrupt report
        }
    }

    private suspend fun persistReportIfNeeded() {
        if (!reportDirty.compareAndSet(true, false)) return
        flushMutex.withLock {
            // If the write fails, reportDirty is set again so the next tick retries.
            try {
                val domainsJson = JSONArray()
                for ((domain, count) in domainCounts) {
                    domainsJson.put(
                        JSONObject()
                            .put("domain", domain)
                            .put("count", count.get())
                            .put("last", domainLastSeen[domain]?.get() ?: 0L)
                    )
                }

                val recentJson = JSONArray()
                synchronized(recentLock) {
                    for (event in recentEvents) {
                        recentJson.put(
                            JSONObject()
                                .put("domain", event.domain)
                                .put("ts", event.timestamp)
                        )
                    }
                }

                val root = JSONObject()
                    .put("domains", domainsJson)
                    .put("recent", recentJson)
                // Overwrites the whole file with the current snapshot of counts and recent events.
                reportFile.writeText(root.toString())
            } catch (e: Exception) {
                // best-effort export
                reportDirty.set(true)
            }
        }
    }

    companion object {
        /**
         * TOP_LIMIT caps the top-domain list in each published snapshot, and MAX_RECENT caps the
         * recent-event history.
         */
        private const val TOP_LIMIT = 15
        private const val MAX_RECENT = 40
        private const val REPORT_FILE = "block_report.json"
    }
}
