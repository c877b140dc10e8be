/*
 * Holds a domain with a count and a last timestamp, compared by value.
 */
package com.elriro.blocker.data

data class BlockedDomainStat(val domain: String, val count: Long, val lastBlockedAt: Long)
