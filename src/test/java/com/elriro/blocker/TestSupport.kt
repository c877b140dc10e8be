package com.elriro.blocker

import android.os.Looper
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.elriro.blocker.stubs.BillingGateway
import com.elriro.blocker.ui.MainActivity
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Waits for [condition] while running the main looper, where viewModelScope resumes. */
fun AndroidComposeTestRule<*, *>.await(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

fun AndroidComposeTestRule<*, *>.shows(text: String) = await { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Taps a node once it shows, scrolled into view first. */
fun AndroidComposeTestRule<*, *>.tap(text: String) {
    shows(text)
    onNodeWithText(text).performScrollTo().performClick()
}

/** Polls off the UI, for work on background threads. */
fun awaitTrue(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** A gateway stand-in on this machine, with the app pointed at it. */
fun startGateway(): BillingGateway =
    BillingGateway().start().also { System.setProperty("appublock.base_url", it.baseUrl) }

/** Debian's dnsmasq on 127.0.0.1:53, answering only from [hosts]. */
fun startUpstreamDns(hosts: String): Process {
    val file = File.createTempFile("hosts", ".txt").apply { writeText(hosts) }
    val process = ProcessBuilder(
        "/usr/sbin/dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--pid-file=",
        "--listen-address=127.0.0.1", "--bind-interfaces", "--port=53",
        "--no-resolv", "--no-hosts", "--addn-hosts=$file",
    ).inheritIO().start()
    // Ready once it answers a query.
    val query = dnsQueryPacket("ready.test").let { it.copyOfRange(28, it.size) }
    awaitTrue {
        runCatching {
            DatagramSocket().use {
                it.soTimeout = 200
                it.send(DatagramPacket(query, query.size, InetAddress.getLoopbackAddress(), 53))
                it.receive(DatagramPacket(ByteArray(512), 512))
            }
        }.isSuccess
    }
    return process
}

/** An IPv4 UDP packet from 10.111.222.1:40000 to the tunnel's DNS, carrying a query for [name]. */
fun dnsQueryPacket(name: String, type: Int = 1, id: Int = 0x1234): ByteArray {
    val question = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } +
        listOf<Byte>(0, 0, type.toByte(), 0, 1)
    val dns = byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + question
    val udpLength = 8 + dns.size
    val header = byteArrayOf(
        0x45, 0, 0, (20 + udpLength).toByte(), 0, 0, 0, 0, 64, 17, 0, 0,
        10, 111, 222.toByte(), 1, 10, 111, 222.toByte(), 2,
        0x9c.toByte(), 0x40, 0, 53, 0, udpLength.toByte(), 0, 0,
    )
    return header + dns
}

/** MainActivity launched for each test, against a gateway stand-in that the class's tests share. */
abstract class MainActivityTest {
    companion object {
        lateinit var gateway: BillingGateway

        @JvmStatic
        @BeforeClass
        fun startTheGateway() {
            gateway = startGateway()
        }
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun logOut() = runBlocking { ElriroApp.get().account.logout() }
}
