/*
 * Names the editable cardholder fields: email, name, last name and document.
 */
package com.zenvevan.api.payme.util

enum class CardholderEditableFieldTag {
    EMAIL,
    NAME,
    LASTNAME,
    DOCUMENT
}
