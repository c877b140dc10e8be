/*
 * Holds account fields as plain values, with empty strings and an inactive subscription by
 * default.
 */
package com.elriro.blocker.billing

data class AccountProfile(
    val deviceCode: String = "",
    val fullName: String = "",
    val gmail: String = "",
    val subscriptionActive: Boolean = false,
    val subscriptionEndsAt: String = ""
)
