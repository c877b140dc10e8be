package com.elriro.blocker.dns

import com.elriro.blocker.dns.IpPacket.put16
import com.elriro.blocker.dns.IpPacket.u16

/**
 * The DNS messages the proxy reads: a query's first question, and the local answer that gives a
 * blocked name no usable address.
 */
object DnsPacket {
    private const val HEADER = 12
    private const val TYPE_A = 1
    private const val TYPE_AAAA = 28

    /**
     * [questionEnd] is the offset just past the first question (name, type and class).
     */
    class Query(val id: Int, val hostname: String, val type: Int, val questionEnd: Int)

    /**
     * Null for a reply, a message with no question, or a name that runs past the message or uses
     * compression, which a question never needs.
     */
    fun parseQuery(payload: ByteArray, length: Int): Query? {
        if (length < HEADER || length > payload.size) return null
        if (u16(payload, 2) and 0x8000 != 0) return null
        if (u16(payload, 4) == 0) return null
        val labels = ArrayList<String>()
        var pos = HEADER
        while (true) {
            if (pos >= length) return null
            val len = payload[pos].toInt() and 0xFF
            pos++
            if (len == 0) break
            if (len > 63 || pos + len > length || pos - HEADER > 255) return null
            labels.add(String(payload, pos, len, Charsets.US_ASCII))
            pos += len
        }
        if (pos + 4 > length) return null
        return Query(u16(payload, 0), labels.joinToString("."), u16(payload, pos), pos + 4)
    }

    /**
     * Same id and question; 0.0.0.0 for A, :: for AAAA, and no answer for any other type.
     */
    fun buildBlockedResponse(payload: ByteArray, length: Int, query: Query): ByteArray {
        val address = when (query.type) {
            TYPE_A -> ByteArray(4)
            TYPE_AAAA -> ByteArray(16)
            else -> null
        }
        val question = minOf(query.questionEnd, length) - HEADER
        val answer = if (address == null) 0 else 12 + address.size
        val out = ByteArray(HEADER + question + answer)
        put16(out, 0, query.id)
        // QR and RA set; opcode and RD as the query had them; NOERROR.
        put16(out, 2, 0x8080 or (u16(payload, 2) and 0x7900))
        put16(out, 4, 1)
        if (address != null) put16(out, 6, 1)
        System.arraycopy(payload, HEADER, out, HEADER, question)
        if (address != null) {
            var pos = HEADER + question
            put16(out, pos, 0xC000 or HEADER) // the name, pointing at the question's
            put16(out, pos + 2, query.type)
            put16(out, pos + 4, 1) // class IN
            put16(out, pos + 8, 60) // TTL, seconds
            put16(out, pos + 10, address.size)
            pos += 12
            System.arraycopy(address, 0, out, pos, address.size)
        }
        return out
    }
}
