/*
 * Runs withBrandFormat on a sample PAN with AMEX and prints the result.
 */
package com.zenvevan.api.payme.util

fun main(args: Array<String>) {
    val panString = "445646"
    val aux = CardUtils.withBrandFormat(panString,Brand.AMEX)
    println(aux)
}
