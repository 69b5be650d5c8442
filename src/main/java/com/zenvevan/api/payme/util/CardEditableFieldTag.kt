/*
 * Names the three editable card fields: number, expiration date and secure code.
 */
package com.zenvevan.api.payme.util

enum class CardEditableFieldTag {
    CARD_NUMBER,
    EXPIRATION_DATE,
    SECURE_CODE
}
