package com.zenvevan.api.payme.wallet.pay.adapter

/**
 * Pages of the card entry fields, the pay page last: the same adapter as the wallet's.
 */
typealias FieldsPagerAdapter = WalletPagerAdapter
