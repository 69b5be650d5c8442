package com.zenvevan.api.payme.wallet.models

/**
 * The authorization carries the same operation, with billing and shipping filled.
 */
typealias OperationAuthorize = Operation
