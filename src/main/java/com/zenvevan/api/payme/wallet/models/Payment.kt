package com.zenvevan.api.payme.wallet.models

/**
 * The payment state an operation answer may carry has the shape of the authorization result.
 */
typealias Payment = PaymentAuthorizeResponse
