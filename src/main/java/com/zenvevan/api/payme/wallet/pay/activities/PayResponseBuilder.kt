/*
 * Builds the result PayActivity returns to the app that started it: a Runnable that packs a
 * PaymentData into the result Intent and finishes, plus four fixed error values differing only in
 * code and message.
 */
package com.zenvevan.api.payme.wallet.pay.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.zenvevan.api.payme.bean.PaymentData

/**
 * Response builder
 */
internal fun PayActivity.returnToOriginApp(response: PaymentData): Runnable {
    // Nothing happens until the Runnable runs; the payment is then nested under "EXTRA_PAYMENT"
    // inside a Bundle stored as "PAYME_RESPONSE_BUNDLE", so the receiver unwraps both keys.
    return Runnable {
        val bundle = Bundle()
        bundle.putParcelable(
            "EXTRA_PAYMENT",
            response ?: buildGeneralError()
        )
        val intent = Intent()
        intent.putExtra("PAYME_RESPONSE_BUNDLE", bundle)
        // RESULT_OK is set for every payload, including the error builders below, so the outcome
        // has to be read from PaymentData.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}

internal fun PayActivity.buildTimeoutError(): PaymentData {
    return PaymentData(
        false,
        "TimeoutError",
        "Ocurrio un error de timeout",
        null
    )
}

internal fun PayActivity.buildCommnicationError(): PaymentData {
    return PaymentData(
        false,
        "ComunicationError",
        "Ocurrio un error de comunicacion",
        null
    )
}

internal fun PayActivity.buildCancelledOperation(): PaymentData {
    return PaymentData(
        false,
        "CancelledOperation",
        "La operacion fue cancelada por el usuario",
        null
    )
}

internal fun PayActivity.buildGeneralError(): PaymentData {
    return PaymentData(
        false,
        "GeneralError",
        "Ocurrio un error general",
        null
    )
}
