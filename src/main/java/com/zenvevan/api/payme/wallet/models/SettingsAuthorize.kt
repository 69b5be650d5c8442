/*
 * Settings sent with an authorization: business service, language and response type.
 */
package com.zenvevan.api.payme.wallet.models

data class SettingsAuthorize(
    var businessService: String? = null,
    var language: String? = null,
    var responseType: String? = null
)
