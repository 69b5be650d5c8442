/*
 * Masks a string as one asterisk per character, so "1234" becomes "****".
 */
package com.zenvevan.api.payme.util

fun String.toPasswordFormat(): String {
    return "*".repeat(this.length)
}
