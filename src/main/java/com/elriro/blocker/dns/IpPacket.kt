package com.elriro.blocker.dns

/**
 * IPv4 and UDP as the tunnel carries them: reads the datagrams sent to the tunnel's DNS address and
 * builds the replies written back to the sender.
 */
object IpPacket {
    private const val PROTOCOL_UDP = 17
    private const val IP_HEADER = 20
    private const val UDP_HEADER = 8

    /**
     * Offsets are into the packet it was parsed from; the payload is the UDP payload.
     */
    class UdpDatagram(
        val srcPort: Int,
        val dstPort: Int,
        val payloadOffset: Int,
        val payloadLength: Int,
    )

    /**
     * Null for anything but a whole, unfragmented IPv4 UDP packet.
     */
    fun parseUdp(packet: ByteArray, length: Int): UdpDatagram? {
        if (length < IP_HEADER || length > packet.size) return null
        if ((packet[0].toInt() shr 4) and 0xF != 4) return null
        val headerLength = (packet[0].toInt() and 0xF) * 4
        if (headerLength < IP_HEADER || packet[9].toInt() and 0xFF != PROTOCOL_UDP) return null
        val totalLength = u16(packet, 2)
        if (totalLength < headerLength + UDP_HEADER || totalLength > length) return null
        // More-fragments flag or a fragment offset: the datagram is not whole here.
        if (u16(packet, 6) and 0x3FFF != 0) return null
        val udpLength = u16(packet, headerLength + 4)
        if (udpLength < UDP_HEADER || headerLength + udpLength > totalLength) return null
        return UdpDatagram(
            srcPort = u16(packet, headerLength),
            dstPort = u16(packet, headerLength + 2),
            payloadOffset = headerLength + UDP_HEADER,
            payloadLength = udpLength - UDP_HEADER,
        )
    }

    /**
     * The reply to [original]: addresses and ports swapped, [payload] as its UDP payload, no IP
     * options, both checksums computed.
     */
    fun buildUdpResponse(original: ByteArray, udp: UdpDatagram, payload: ByteArray): ByteArray {
        val udpLength = UDP_HEADER + payload.size
        val out = ByteArray(IP_HEADER + udpLength)
        out[0] = 0x45
        put16(out, 2, out.size)
        out[6] = 0x40 // don't fragment
        out[8] = 64 // TTL
        out[9] = PROTOCOL_UDP.toByte()
        System.arraycopy(original, 16, out, 12, 4)
        System.arraycopy(original, 12, out, 16, 4)
        put16(out, 10, checksum(out, 0, IP_HEADER, 0))

        put16(out, IP_HEADER, udp.dstPort)
        put16(out, IP_HEADER + 2, udp.srcPort)
        put16(out, IP_HEADER + 4, udpLength)
        System.arraycopy(payload, 0, out, IP_HEADER + UDP_HEADER, payload.size)
        // Pseudo-header: both addresses, the protocol and the UDP length.
        val pseudo = checksumSum(out, 12, 8, PROTOCOL_UDP + udpLength)
        val sum = checksum(out, IP_HEADER, udpLength, pseudo)
        // A computed 0 is sent as 0xFFFF, since 0 means "no checksum" in UDP.
        put16(out, IP_HEADER + 6, if (sum == 0) 0xFFFF else sum)
        return out
    }

    private fun checksumSum(data: ByteArray, offset: Int, length: Int, start: Int): Int {
        var sum = start
        var i = offset
        while (i + 1 < offset + length) {
            sum += u16(data, i)
            i += 2
        }
        if (i < offset + length) sum += (data[i].toInt() and 0xFF) shl 8
        return sum
    }

    private fun checksum(data: ByteArray, offset: Int, length: Int, start: Int): Int {
        var sum = checksumSum(data, offset, length, start)
        while (sum shr 16 != 0) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.inv() and 0xFFFF
    }

    internal fun u16(data: ByteArray, offset: Int): Int =
        ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)

    internal fun put16(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value shr 8).toByte()
        data[offset + 1] = value.toByte()
    }
}
