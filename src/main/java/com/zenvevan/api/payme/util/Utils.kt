/*
 * Offers a random pick from an integer range and a short toast for features that are not finished.
 */
package com.zenvevan.api.payme.util

import android.content.Context
import android.widget.Toast
import java.util.Random
import kotlin.ranges.ClosedRange

class Utils  {
    companion object {
        /**
         * Uniform over both ends, so (1..6) gives nextInt(6) + 1, a value from 1 to 6. An empty
         * range makes the bound zero or negative, and nextInt then throws.
         */
        fun ClosedRange<Int>.random() : Int = Random().nextInt(endInclusive + 1 - start) + start
        fun inConstructionToast(context: Context) = Toast.makeText(context, "Funcionalidad en construcción \uD83D\uDD27...", Toast.LENGTH_SHORT).show()
    }
}
