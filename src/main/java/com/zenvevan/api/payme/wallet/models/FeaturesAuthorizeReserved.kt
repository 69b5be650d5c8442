package com.zenvevan.api.payme.wallet.models

/**
 * A reserved merchant field is a name and value pair.
 */
typealias FeaturesAuthorizeReserved = Attribute
