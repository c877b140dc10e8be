package com.elriro.blocker.billing

object ApiConfig {
    /** The system property appublock.base_url points the app at another gateway host, such as a local one. */
    val BASE_URL: String get() = System.getProperty("appublock.base_url") ?: "https://adfilter.example"
    /**
     * Built from BASE_URL, so changing the host also moves the gateway.
     */
    val GATEWAY: String get() = "$BASE_URL/api/gateway.php"
    const val PRICE_LABEL = "2,99 USD / mois"
}
