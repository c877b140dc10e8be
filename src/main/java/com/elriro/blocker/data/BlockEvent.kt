/*
 * Pairs a domain name with a timestamp as one immutable value.
 */
package com.elriro.blocker.data

data class BlockEvent(val domain: String, val timestamp: Long)
