/*
 * Immutable value holding a payment reference, its checkout URL, amount and currency.
 */
package com.elriro.blocker.billing

data class CheckoutSession(
    val reference: String,
    val checkoutUrl: String,
    val amount: Double,
    val currency: String
)
