/*
 * Maps each of three environments to a base URL string exposed through url.
 */
package com.zenvevan.api.payme.wallet.models

enum class EnvDomain(val url: String) {
    PRODUCTION("https://gateway.example"),
    SANDBOX("https://sandbox.gateway.example"),
    DEVELOPMENT("https://dev.gateway.example")
}
