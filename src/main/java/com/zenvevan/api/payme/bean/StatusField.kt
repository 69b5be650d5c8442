package com.zenvevan.api.payme.bean

/**
 * How a cardholder field is shown; PaymentFieldsResponse maps the gateway codes "1", "2" and "3"
 * to HIDDEN, VISIBLE and EDITABLE.
 */
enum class StatusField {
    HIDDEN,
    VISIBLE,
    EDITABLE,
    UNDEFINED
}
