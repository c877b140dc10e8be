package com.elriro.blocker.billing

object ApiConfig {
    const val BASE_URL = "https://adfilter.example"
    /**
     * Built from BASE_URL at compile time, so changing the host also moves the gateway.
     */
    const val GATEWAY = "$BASE_URL/api/gateway.php"
    const val PRICE_LABEL = "2,99 USD / mois"
}
