/*
 * Decides whether a hostname should be blocked, using two host sets read from app assets plus
 * fixed rule tables in the companion object. loadAsync runs reload on an IO coroutine; reload
 * fills the main set, drops essential roots from it, fills the strict set, then publishes the
 * active set's size and marks the repository ready. setCompatibleMode chooses which of the two
 * sets lookups use and republishes the count. isBlocked normalizes the name, applies the fixed
 * rules in priority order, then walks parent suffixes against the active set. reload and isBlocked
 * share the instance lock, so a lookup never runs during a reload.
 */
package com.elriro.blocker.data

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BlocklistRepository(private val context: Context) {

    /**
     * SupervisorJob keeps one failed reload from cancelling the scope for later launches, and
     * Dispatchers.IO suits the blocking asset reads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Concurrent key sets, because setCompatibleMode reads their size without taking the instance
     * lock.
     */
    private val domains = ConcurrentHashMap.newKeySet<String>()
    private val strictDomains = ConcurrentHashMap.newKeySet<String>()
    private val compatibleMode = AtomicBoolean(false)

    private val _loadedCount = MutableStateFlow(0)
    val loadedCount: StateFlow<Int> = _loadedCount.asStateFlow()

    private val _isReady = MutableStateFlow(false)
    val isReady: StateFlow<Boolean> = _isReady.asStateFlow()

    /**
     * Returns at once; callers can watch isReady, which turns true only after the first reload
     * finishes.
     */
    fun loadAsync() {
        scope.launch { reload() }
    }

    fun setCompatibleMode(enabled: Boolean) {
        compatibleMode.set(enabled)
        // The published count always follows the set that lookups will now use.
        _loadedCount.value = activeSet().size
    }

    fun isCompatibleMode(): Boolean = compatibleMode.get()

    /**
     * Synchronized, as isBlocked is, so overlapping reloads cannot interleave their clear and add
     * steps and no lookup sees a cleared or half-filled set.
     */
    @Synchronized
    fun reload() {
        domains.clear()
        domains.addAll(loadAsset("blocklist.txt"))
        // Only the bare root and its www form are removed here; deeper subdomains of an essential
        // root can stay listed but are exempted before the lookup in isBlocked.
        ESSENTIAL_ROOTS.forEach {
            domains.remove(it)
            domains.remove("www.$it")
        }
        strictDomains.clear()
        strictDomains.addAll(loadAsset("blocklist_strict.txt"))
        // Count and readiness are published only after both sets are filled.
        _loadedCount.value = activeSet().size
        _isReady.value = true
    }

    private fun loadAsset(name: String): Set<String> {
        val next = HashSet<String>(512)
        // A missing or unreadable asset does not throw; the set keeps whatever lines were read
        // before the failure, possibly none.
        runCatching {
            context.assets.open(name).bufferedReader().useLines { sequence ->
                sequence.forEach { raw ->
                    val line = raw.trim().lowercase()
                    if (line.isEmpty() || line.startsWith("#")) return@forEach
                    // Lines containing a slash are skipped rather than treated as hosts.
                    if ('/' in line) return@forEach
                    val host = line.removePrefix("0.0.0.0 ").removePrefix("127.0.0.1 ").trim()
                    if (host.isNotEmpty()) next.add(host)
                }
            }
        }
        return next
    }

    /**
     * Compatible mode swaps in the strict set in place of the main one.
     */
    private fun activeSet(): Set<String> = if (compatibleMode.get()) strictDomains else domains

    @Synchronized
    fun isBlocked(hostname: String): Boolean {
        // Lowercasing and dropping a trailing root dot turn "Ads.Example.COM." into
        // "ads.example.com".
        val host = hostname.lowercase().trimEnd('.')
        if (host.isEmpty()) return false
        // DoH and Meta ad checks come before the essential exemption, so "mask.icloud.com" and
        // "pixel.facebook.com" are blocked even though icloud.com and facebook.com are essential
        // roots.
        if (isDohBypassHost(host)) return true
        if (isMetaAdHost(host)) return true
        // Never override apps we must not break.
        if (isEssentialHost(host)) return false
        // Treat common ad host labels and well-known redirect ad roots as hostile.
        if (isAggressiveRedirectHost(host)) return true
        val set = activeSet()
        // An empty active set, as before the first reload, blocks nothing by list.
        if (set.isEmpty()) return false

        // Walks from the full name up through its parents: "a.b.tracker.com" checks
        // "a.b.tracker.com", "b.tracker.com", then "tracker.com", and stops before the bare "com",
        // so a top-level label alone never matches.
        var cursor = host
        while (true) {
            if (set.contains(cursor)) return true
            val dot = cursor.indexOf('.')
            if (dot < 0) return false
            cursor = cursor.substring(dot + 1)
            if (!cursor.contains('.')) return false
        }
    }

    private fun isAggressiveRedirectHost(host: String): Boolean {
        // Only the first label is tested: "ads2.news.example" matches the label set,
        // "ads17.cdn.example" matches the regex.
        val label = host.substringBefore('.')
        if (label in AGGRESSIVE_FIRST_LABELS || label.matches(AGGRESSIVE_LABEL_REGEX)) return true
        // Matching on ".$root" blocks a root and its subdomains without catching look-alikes such
        // as "notpopads.net".
        return REDIRECT_AD_ROOTS.any { root ->
            host == root || host.endsWith(".$root")
        }
    }

    private fun isDohBypassHost(host: String): Boolean = DOH_BYPASS_ROOTS.any { root ->
        host == root || host.endsWith(".$root")
    }

    private fun isEssentialHost(host: String): Boolean = ESSENTIAL_ROOTS.any { root ->
        host == root || host.endsWith(".$root")
    }

    private fun isMetaAdHost(host: String): Boolean {
        if (host in META_AD_HOSTS) return true
        // Subdomains of listed hosts are caught too, for example "x.connect.facebook.net".
        if (META_AD_HOSTS.any { host.endsWith(".$it") }) return true
        val label = host.substringBefore('.')
        // An ad label blocks only under the five Meta suffixes below: "ads.instagram.com" is
        // blocked, but "ads.cdninstagram.com" is not, since the character before "instagram" there
        // is not a dot.
        if (label !in META_AD_LABELS) return false
        return host.endsWith(".facebook.com") ||
            host.endsWith(".facebook.net") ||
            host.endsWith(".fbcdn.net") ||
            host.endsWith(".whatsapp.com") ||
            host.endsWith(".instagram.com")
    }

    companion object {
        // Service roots removed from the blocklist and exempt from list-based blocking.
        private val ESSENTIAL_ROOTS = setOf(
            "facebook.com", "fbcdn.net", "facebook.net", "messenger.com",
            "instagram.com", "cdninstagram.com",
            "whatsapp.com", "whatsapp.net",
            "google.com", "gstatic.com", "googleapis.com", "googleusercontent.com",
            "youtube.com", "ytimg.com", "googlevideo.com",
            "tiktok.com", "tiktokv.com", "tiktokcdn.com",
            "snapchat.com", "sc-cdn.net",
            "twitter.com", "x.com", "twimg.com",
            "telegram.org", "t.me",
            "discord.com", "discordapp.com",
            "netflix.com", "nflxvideo.net",
            "spotify.com", "scdn.co",
            "apple.com", "icloud.com",
            "microsoft.com", "live.com", "office.com",
            "amazon.com", "amazon.fr", "ssl-images-amazon.com", "media-amazon.com"
        )

        // Common rotating ad-serving labels.
        private val AGGRESSIVE_FIRST_LABELS = setOf(
            "ad", "ads", "ads1", "ads2", "ads3", "ads4", "ads5",
            "adserver", "adserv", "adserving", "adserver1",
            "advert", "advertising", "advertisement", "adtrack", "adtracker", "adtracking",
            "adclick", "adclk", "popunder", "popads", "popcash", "popunderads",
            "clickads", "clickad", "clicktrack", "clicktracker", "offerwall",
            "adlandr", "adexchangetracker"
        )
        /**
         * Covers numbered variants that the fixed label set misses: "ads17", "ad7", "adserver12",
         * "clickad" and "adtrack3" match, while "adsx" does not.
         */
        private val AGGRESSIVE_LABEL_REGEX = Regex("^(ads?\\d+|adserver\\d*|adserv\\d*|popunder\\d*|clickads?\\d*|adtrack\\d*)$")

        // Redirect/popup/ad-intermediary and adjacent tracker roots. A listed root blocks all
        // hosts below it while still allowing unrelated siblings such as static.example.com.
        private val REDIRECT_AD_ROOTS = setOf(
            "propellerads.com", "propellerclick.com", "popads.net", "popcash.net",
            "exoclick.com", "juicyads.com", "trafficjunky.net", "adsterra.com",
            "hilltopads.com", "clickadu.com", "adcash.com", "trafficstars.com",
            "tsyndicate.com", "trafficfactory.biz", "rollerads.com", "terraclicks.com",
            "onclickads.net", "onclickmax.com", "onclickmega.com", "onclkds.com",
            "bidvertiser.com", "evadav.com", "clickaine.com", "adoperator.com",
            "adspyglass.com", "richads.com", "galaksion.com", "zeropark.com",
            "ad-maven.com", "admaven.com", "clicktripz.com", "adexchangetracker.com",
            "adexchangegate.com", "adexchangecloud.com",
            "pushground.com", "pushnami.com", "pushance.com", "pushub.net",
            "notsy.io", "pushalert.co", "aimtell.com", "wonderpush.com",
            "outbrain.com", "outbrainimg.com", "taboola.com", "mgid.com",
            "revcontent.com", "zemanta.com", "marketgid.com", "adskeeper.com",
            "adskeeper.co.uk", "plista.com", "ligatus.com", "content.ad",
            "startappexchange.com", "startappservice.com", "startapp.com",
            "appsgeyser.com", "appnext.com", "inner-active.mobi", "aerserv.com",
            "mobfox.com", "mintegral.com", "mtgglobals.com", "pangle.io",
            "pangleglobal.com", "ssacdn.com", "kidoz.net", "admost.com",
            "mobilefuse.com", "pubnative.net", "ogury.com", "presage.io",
            "unityads.unity3d.com", "vungle.com", "chartboost.com", "applovin.com",
            "applvn.com", "ironsrc.com", "ironsource.com", "supersonicads.com",
            "tapjoy.com", "inmobi.com", "fyber.com", "smaato.net", "adcolony.com",
            "crypto-loot.com", "coinhive.com", "authedmine.com", "aboardamusement.com",
            "abruptroad.com", "actuallysnake.com"
        )

        // Direct DoH endpoints; these are always blocked.
        private val DOH_BYPASS_ROOTS = setOf(
            "dns.google", "dns.google.com", "cloudflare-dns.com",
            "mozilla.cloudflare-dns.com", "chrome.cloudflare-dns.com",
            "security.cloudflare-dns.com", "family.cloudflare-dns.com",
            "1dot1dot1dot1.cloudflare-dns.com", "dns.quad9.net", "dns10.quad9.net",
            "dns11.quad9.net", "doh.opendns.com", "doh.dns.sb", "dns.adguard.com",
            "dns-family.adguard.com", "dns.adguard-dns.com", "unfiltered.adguard-dns.com",
            "doh.cleanbrowsing.org", "dns.nextdns.io", "query.nextdns.io",
            "firefox.dns.nextdns.io", "common.dot.dns.samsung.com", "dns.alidns.com",
            "doh.pub", "doh.powerdns.org", "mask.icloud.com", "mask-h2.icloud.com",
            "doh.xfinity.com", "resolver-eo.le-dns.net"
        )

        /**
         * Exact Meta ad hostnames; they and their subdomains are blocked ahead of the essential
         * exemption.
         */
        private val META_AD_HOSTS = setOf(
            "an.facebook.com", "pixel.facebook.com", "ads.facebook.com",
            "ad.facebook.com", "advertising.facebook.com", "ads-api.facebook.com",
            "adsmanager.facebook.com", "connect.facebook.net",
            "metaadserving.facebook.com", "ads.whatsapp.com"
        )
        /**
         * These labels count only as a host's first label under the Meta suffixes checked in
         * isMetaAdHost.
         */
        private val META_AD_LABELS = setOf(
            "an", "pixel", "ads", "ad", "advertising", "ads-api", "adsmanager"
        )
    }
}
