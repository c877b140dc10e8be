/*
 * Reads raw IP packets from a VPN tunnel on one reader thread and handles only UDP packets to port
 * 53 that parse as DNS queries. Blocked hostnames get a locally built answer written straight back
 * to the tunnel, recorded in stats and passed to the callback. Other queries go to a pool of eight
 * workers, which relay the payload upstream over a protected socket and wrap the reply as a
 * response to the original packet. Responses are written only while the engine is running, between
 * start and stop.
 */
package com.elriro.blocker.vpn

import com.elriro.blocker.data.BlocklistRepository
import com.elriro.blocker.data.StatsRepository
import com.elriro.blocker.dns.DnsPacket
import com.elriro.blocker.dns.IpPacket
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class DnsProxyEngine(
    private val tunIn: FileInputStream,
    private val tunOut: FileOutputStream,
    private val blocklist: BlocklistRepository,
    private val stats: StatsRepository,
    private val upstreamDns: String,
    private val protectSocket: (DatagramSocket) -> Boolean,
    private val onBlockedDomain: (String) -> Unit = {},
) {
    private val running = AtomicBoolean(false)
    private val reader = Executors.newSingleThreadExecutor { r ->
        Thread(r, "elriro-dns-read").apply { isDaemon = true }
    }
    private val workers = Executors.newFixedThreadPool(8) { r ->
        Thread(r, "elriro-dns-fwd").apply { isDaemon = true }
    }
    // Reused for every read, so each packet is copied out before it is handled, because workers
    // can still hold a packet when the next read overwrites this buffer.
    private val packetBuffer = ByteArray(32767)

    fun start() {
        // While the engine is running, a second start does nothing, so only one read loop is
        // submitted.
        if (!running.compareAndSet(false, true)) return
        reader.execute { loop() }
    }

    fun stop() {
        running.set(false)
        reader.shutdownNow()
        workers.shutdownNow()
    }

    private fun loop() {
        while (running.get()) {
            try {
                val length = tunIn.read(packetBuffer)
                // A read of zero or fewer bytes skips the iteration, and the loop keeps polling
                // while running.
                if (length <= 0) continue
                val packet = packetBuffer.copyOf(length)
                handlePacket(packet)
            } catch (e: Exception) {
                // Errors are ignored while running and reading goes on; after stop, such as an
                // interrupt from shutdownNow, the loop exits.
                if (!running.get()) break
            }
        }
    }

    private fun handlePacket(packet: ByteArray) {
        val udp = IpPacket.parseUdp(packet, packet.size) ?: return
        // Traffic to any port other than 53 is dropped and gets no response.
        if (udp.dstPort != 53) return

        val dnsPayload = packet.copyOfRange(
            udp.payloadOffset,
            udp.payloadOffset + udp.payloadLength,
        )
        val query = DnsPacket.parseQuery(dnsPayload, dnsPayload.size) ?: return

        // Blocked hosts are answered locally without contacting the upstream server
        if (blocklist.isBlocked(query.hostname)) {
            val blocked = DnsPacket.buildBlockedResponse(dnsPayload, dnsPayload.size, query)
            val response = IpPacket.buildUdpResponse(packet, udp, blocked)
            writeTun(response)
            stats.recordBlocked(query.hostname)
            onBlockedDomain(query.hostname)
            return
        }

        workers.execute {
            if (!running.get()) return@execute
            forwardDns(packet, udp, dnsPayload)
        }
    }

    private fun forwardDns(
        originalPacket: ByteArray,
        udp: IpPacket.UdpDatagram,
        dnsPayload: ByteArray,
    ) {
        var socket: DatagramSocket? = null
        try {
            socket = DatagramSocket()
            // Keep the upstream socket out of the VPN tunnel; unprotected, the query is dropped
            if (!protectSocket(socket)) return
            // Bounds each worker's wait to three seconds; a timeout throws into the catch, and
            // that query gets no answer.
            socket.soTimeout = 3000
            val upstream = InetAddress.getByName(upstreamDns)
            val request = DatagramPacket(dnsPayload, dnsPayload.size, upstream, 53)
            socket.send(request)

            val buf = ByteArray(4096)
            val reply = DatagramPacket(buf, buf.size)
            socket.receive(reply)
            // reply.length is the number of bytes actually received, so only that part of the
            // buffer is sent back.
            val dnsReply = buf.copyOf(reply.length)
            val response = IpPacket.buildUdpResponse(originalPacket, udp, dnsReply)
            writeTun(response)
            stats.recordAllowed()
        } catch (_: Exception) {
        } finally {
            socket?.close()
        }
    }

    private fun writeTun(response: ByteArray) {
        // The lock serializes writes from the reader and the worker threads so packets do not
        // interleave, and the running check drops responses that finish after stop.
        synchronized(tunOut) {
            if (running.get()) {
                tunOut.write(response)
            }
        }
    }
}
