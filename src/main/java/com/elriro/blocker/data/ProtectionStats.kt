package com.elriro.blocker.data

/**
 * What StatsRepository publishes: totals, this session's blocks, the top domains (most blocked
 * first), the recent blocks (newest first) and how many distinct domains were blocked.
 */
data class ProtectionStats(
    val blockedTotal: Long = 0L,
    val allowedTotal: Long = 0L,
    val sessionBlocked: Long = 0L,
    val topDomains: List<BlockedDomainStat> = emptyList(),
    val recentEvents: List<BlockEvent> = emptyList(),
    val distinctDomains: Int = 0,
)
