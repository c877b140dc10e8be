/*
 * Checks the byte-level IPv4/UDP and DNS code on packets built by dnsQueryPacket. Each test parses
 * a valid packet, then single-byte edits of it that must each be refused. onesSum is the Internet
 * checksum sum, used to verify that built replies carry correct IP and UDP checksums. changed
 * edits a copy, so every case starts from the same valid packet.
 */
package com.elriro.blocker.dns

import com.elriro.blocker.dnsQueryPacket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PacketTest {
    private fun onesSum(data: ByteArray, from: Int, to: Int, start: Int = 0): Int {
        var sum = start
        for (i in from until to step 2) sum += IpPacket.u16(data, i)
        // Folds carries back into the low 16 bits; a header whose stored checksum is right sums to
        // 0xFFFF.
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum
    }

    private fun changed(packet: ByteArray, edit: (ByteArray) -> Unit) = packet.copyOf().also(edit)

    @Test
    fun parseUdpRefusesWhatIsNotAWholeIpv4UdpPacket() {
        val packet = dnsQueryPacket("example.com")
        val udp = IpPacket.parseUdp(packet, packet.size)!!
        assertEquals(53, udp.dstPort)
        // The offset is 20 bytes of IPv4 header plus 8 bytes of UDP header.
        assertEquals(28, udp.payloadOffset)
        assertEquals(packet.size - 28, udp.payloadLength)

        assertNull(IpPacket.parseUdp(packet, 19))
        assertNull(IpPacket.parseUdp(packet, packet.size - 1)) // total length past what was read
        assertNull(IpPacket.parseUdp(changed(packet) { it[0] = 0x60 }, packet.size)) // IPv6
        assertNull(IpPacket.parseUdp(changed(packet) { it[9] = 6 }, packet.size)) // TCP
        assertNull(IpPacket.parseUdp(changed(packet) { it[6] = 0x20 }, packet.size)) // more fragments
        assertNull(IpPacket.parseUdp(changed(packet) { it[25] = (it[25] + 1).toByte() }, packet.size)) // UDP length
    }

    @Test
    fun udpResponseSwapsEndsAndCarriesValidChecksums() {
        val packet = dnsQueryPacket("example.com")
        val udp = IpPacket.parseUdp(packet, packet.size)!!
        val payload = byteArrayOf(1, 2, 3, 4, 5)
        val reply = IpPacket.buildUdpResponse(packet, udp, payload)
        // The total length of 33 is 20 + 8 + the 5-byte payload.
        assertEquals(33, IpPacket.u16(reply, 2))
        assertArrayEquals(packet.copyOfRange(16, 20), reply.copyOfRange(12, 16))
        assertArrayEquals(packet.copyOfRange(12, 16), reply.copyOfRange(16, 20))
        assertEquals(53, IpPacket.u16(reply, 20))
        assertEquals(40000, IpPacket.u16(reply, 22))
        assertEquals(0xFFFF, onesSum(reply, 0, 20))
        val padded = reply + 0
        // The UDP checksum covers a pseudo-header of both addresses, protocol 17 and UDP length 13
        // (8 + 5). It then covers the 13-byte segment, padded with one zero byte to an even
        // length.
        assertEquals(0xFFFF, onesSum(padded, 20, padded.size, onesSum(reply, 12, 20) + 17 + 13))
        assertArrayEquals(payload, reply.copyOfRange(28, 33))
    }

    @Test
    fun parseQueryRefusesRepliesEmptyAndMalformedMessages() {
        // Bytes 28 to 61 are the 33-byte DNS message: 12 bytes of header, 17 for the encoded name
        // and 4 for type and class.
        val dns = dnsQueryPacket("Ads.Example.com", type = 28).copyOfRange(28, 61)
        val query = DnsPacket.parseQuery(dns, dns.size)!!
        assertEquals("Ads.Example.com", query.hostname)
        assertEquals(28, query.type)
        assertEquals(0x1234, query.id)

        assertNull(DnsPacket.parseQuery(changed(dns) { it[2] = 0x81.toByte() }, dns.size)) // a reply
        assertNull(DnsPacket.parseQuery(changed(dns) { it[5] = 0 }, dns.size)) // no question
        assertNull(DnsPacket.parseQuery(changed(dns) { it[12] = 0xC0.toByte() }, dns.size)) // compression
        assertNull(DnsPacket.parseQuery(changed(dns) { it[12] = 60 }, dns.size)) // label past the end
        assertNull(DnsPacket.parseQuery(dns, dns.size - 2)) // class cut off
        assertNull(DnsPacket.parseQuery(dns, 11))
    }

    @Test
    fun blockedResponseGivesNoUsableAddress() {
        fun blocked(type: Int): ByteArray {
            val dns = dnsQueryPacket("ads.example.com", type = type).copyOfRange(28, 61)
            return DnsPacket.buildBlockedResponse(dns, dns.size, DnsPacket.parseQuery(dns, dns.size)!!)
        }
        val a = blocked(1)
        assertEquals(0x1234, IpPacket.u16(a, 0))
        assertEquals(0x8180, IpPacket.u16(a, 2)) // reply, RD kept, RA, NOERROR
        assertEquals(1, IpPacket.u16(a, 6))
        // Clearing the reply flags lets parseQuery read the echoed question back.
        assertEquals("ads.example.com", DnsPacket.parseQuery(a.copyOf().also { it[2] = 1 }, a.size)!!.hostname)
        assertArrayEquals(ByteArray(4), a.copyOfRange(a.size - 4, a.size))
        // The answer adds 16 bytes: a 2-byte name, the type, the class, a 4-byte TTL, the data
        // length and 4 address bytes, all zero.
        assertEquals(33 + 16, a.size)
        val aaaa = blocked(28)
        assertEquals(28, IpPacket.u16(aaaa, 35))
        assertArrayEquals(ByteArray(16), aaaa.copyOfRange(aaaa.size - 16, aaaa.size))
        val txt = blocked(16)
        // Types other than A and AAAA get no answer record, only the echoed question.
        assertEquals(0, IpPacket.u16(txt, 6))
        assertEquals(33, txt.size)
    }
}
