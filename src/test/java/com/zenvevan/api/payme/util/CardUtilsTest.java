/*
 * Unit tests for CardUtils on the plain JVM: brand detection from a card number, the length check
 * for each brand, and the Luhn checksum.
 */
package com.zenvevan.api.payme.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CardUtilsTest {

    @Test
    public void identifiesTheBrandOfACardNumber() {
        // Spaces inside the number are accepted when detecting the brand.
        assertEquals(Brand.AMEX, CardUtils.identifyCardBrand("3782 822463 10005"));
        assertEquals(Brand.VISA, CardUtils.identifyCardBrand("4111111111111111"));
        // A number starting 2221 is detected as Mastercard.
        assertEquals(Brand.MASTERCARD, CardUtils.identifyCardBrand("2221000000000009"));
        assertEquals(Brand.DINERS_CLUB, CardUtils.identifyCardBrand("36227206271667"));
        // A number starting 5018 is Maestro, not Mastercard.
        assertEquals(Brand.MAESTRO, CardUtils.identifyCardBrand("5018000000000009"));
        // A number of no known brand gives null rather than a default brand.
        assertNull(CardUtils.identifyCardBrand("9999123412341234"));
    }

    @Test
    public void panCheckTakesTheBrandsLength() {
        assertTrue(CardUtils.validatePanWithBrandSpec(Brand.VISA, "4111111111111111"));
        // Eleven digits is too short for Visa.
        assertFalse(CardUtils.validatePanWithBrandSpec(Brand.VISA, "41111111111"));
        assertTrue(CardUtils.validatePanWithBrandSpec(Brand.AMEX, "3782 822463 10005"));
        // The spaced number has 4+6+5 = 15 digits and passes for Amex, so spaces are not counted;
        // a sixteenth digit fails.
        assertFalse(CardUtils.validatePanWithBrandSpec(Brand.AMEX, "3782 822463 100051"));
    }

    @Test
    public void luhnCheckAcceptsAValidNumberAndRejectsAWrongOne() {
        assertTrue(CardUtils.Companion.luhnValidation("4111111111111111"));
        // Luhn trace of 79927398713: from the right, every second digit is doubled, so 1, 8, 3, 2
        // and 9 become 2, 16→7, 6, 4 and 18→9. With the kept digits 3, 7, 9, 7, 9 and 7 the total
        // is 70, a multiple of 10.
        assertTrue(CardUtils.Companion.luhnValidation("79927398713"));
        // Raising the check digit by one moves the sum off a multiple of 10.
        assertFalse(CardUtils.Companion.luhnValidation("4111111111111112"));
        // The digits 41111111 sum to 18 under the same doubling, which is not a multiple of 10, so
        // this fails whether or not the space is skipped.
        assertFalse(CardUtils.Companion.luhnValidation("4111 1111"));
    }
}
