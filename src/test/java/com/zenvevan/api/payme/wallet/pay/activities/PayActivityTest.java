/*
 * Drives PayActivity end to end against a local payment gateway that is started once and shared by
 * all tests; each test can change the merchant's settings before launching. The launch intent
 * carries the gateway URL and the merchant operation. The activity asks the gateway to create the
 * operation and builds its screens from the answer, which arrives on another thread. Helpers wait
 * for that answer, read the pages of the fields pager, type into them and press the arrows, then
 * read the result the activity sets when it finishes.
 */
package com.zenvevan.api.payme.wallet.pay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.zenvevan.api.payme.R;
import com.zenvevan.api.payme.bean.CurrencyData;
import com.zenvevan.api.payme.bean.FeatureWalletData;
import com.zenvevan.api.payme.bean.FeaturesData;
import com.zenvevan.api.payme.bean.MerchantData;
import com.zenvevan.api.payme.bean.MerchantOperationData;
import com.zenvevan.api.payme.bean.OperationData;
import com.zenvevan.api.payme.bean.PaymentData;
import com.zenvevan.api.payme.bean.PersonaData;
import com.zenvevan.api.payme.bean.SettingsData;
import com.zenvevan.api.payme.util.external.MagReadService;
import com.zenvevan.api.payme.util.images.ImageLoader;
import com.zenvevan.api.payme.wallet.pay.views.CardViewPager;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import com.zenvevan.api.payme.wallet.pay.views.FieldsViewPager;
import androidx.fragment.app.FragmentPagerAdapter;

import gateway.PaymentGateway;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    /** The gateway stand-in, started once for these tests. */
    private static PaymentGateway gateway;

    /**
     * Picasso takes its context from this content provider, which Robolectric does not start by
     * itself.
     */
    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Started only by the first test and kept in the static field after that.
        if (gateway == null) gateway = PaymentGateway.start(0);
        // Registers MID1 with the default settings before each test, because several tests change
        // these settings.
        shop();
    }

    /** The merchant at the gateway: no wallet, plans or dynamic fields; every cardholder page editable. */
    private static PaymentGateway.Merchant shop() {
        // The key must match the one the operation is signed with, or the gateway refuses the
        // operation, as the refusal test shows.
        PaymentGateway.Merchant shop = gateway.addMerchant("MID1", "merchant-signature-key");
        shop.wallet = false;
        shop.planQuota = false;
        shop.dynamicFields = false;
        // With these three set to 3 the pager has eight pages; setting holderName to 1 drops it to
        // six.
        shop.holderName = "3";
        shop.document = "3";
        shop.email = "3";
        return shop;
    }

    /**
     * Order ORD1 for 100.00 in PEN with the symbol S/, one customer passed for all three persona
     * arguments, merchant MID1 and two requested brands.
     */
    private static MerchantOperationData merchant() {
        PersonaData customer = new PersonaData();
        customer.setFirstName("Ana");
        customer.setLastName("Diaz");
        customer.setEmail("ana@example.com");
        MerchantData data = new MerchantData(new OperationData("ORD1", "100.00", "Shoes", new CurrencyData("PEN", "S/")),
                customer, customer, customer, "merchant-signature-key");
        SettingsData settings = new SettingsData();
        settings.setIdentifier("MID1");
        // The new card still shows four brands, so the brands shown come from the gateway's answer
        // rather than this list.
        settings.setBrands(new String[]{"VISA", "MSCD"});
        settings.setLocale("es_PE");
        FeaturesData features = new FeaturesData(new FeatureWalletData("user-1"), null, false);
        return new MerchantOperationData(data, settings, features);
    }

    /**
     * The activity reads both values from a bundle under PAYME_BUNDLE, not from top-level extras.
     */
    private static Intent launch(MerchantOperationData operation) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_MERCHANT_ENV", gateway.url());
        bundle.putParcelable("EXTRA_MERCHANT_OPERATION", operation);
        return new Intent().putExtra("PAYME_BUNDLE", bundle);
    }

    private PayActivity start(MerchantOperationData operation) {
        // setup() runs the activity up to resume; answered then waits until the gateway's answer
        // has been handled.
        return answered(Robolectric.buildActivity(PayActivity.class, launch(operation)).setup().get());
    }

    private static PayActivity answered(PayActivity activity) {
        // the gateway answers on OkHttp's thread; the answer is handled on the main looper
        for (int i = 0; i < 200 && activity.findViewById(R.id.fields_pager) != null
                && ((FieldsViewPager) activity.findViewById(R.id.fields_pager)).getAdapter() == null && !activity.isFinishing(); i++) {
            // The fields pager has no adapter until the answer has been handled, so a set adapter
            // marks that moment. The loop also stops when the activity finishes, or after 200
            // rounds, about five seconds of real sleep. idleFor moves the looper clock ahead so
            // delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(25);
        }
        // A last idle runs whatever the answer posted after the adapter was set.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View pageView(PayActivity a, int page) {
        FieldsViewPager fields = a.findViewById(R.id.fields_pager);
        // requireView throws if the page's view has not been created yet.
        return ((FragmentPagerAdapter) fields.getAdapter()).getItem(page).requireView();
    }

    private static EditText input(PayActivity a, int page) {
        return pageView(a, page).findViewById(R.id.input);
    }

    private static int page(PayActivity a) {
        return ((FieldsViewPager) a.findViewById(R.id.fields_pager)).getCurrentItem();
    }

    /** Types into the field of the page shown, as a user does, then taps the right arrow. */
    private static void enter(PayActivity a, String text) {
        EditText field = input(a, page(a));
        field.requestFocus();
        field.setText(text);
        next(a);
    }

    /**
     * Pressing the arrow runs the current page's check. If the check passes the pager moves on;
     * otherwise the field turns red and the page stays. The idle lets the posted work run.
     */
    private static void next(PayActivity a) {
        a.findViewById(R.id.payfields_rightarrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View newCard(PayActivity a) {
        CardViewPager wallet = a.findViewById(R.id.wallet_pager);
        // The new-card preview is the wallet pager's last page.
        return ((FragmentPagerAdapter) wallet.getAdapter()).getItem(wallet.getAdapter().getCount() - 1).requireView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean red(EditText field) {
        // A failed check turns the field's text red, which the validation tests look for.
        return field.getCurrentTextColor() == Color.RED;
    }

    /** Waits for the result the activity hands back (it is set on a thread of its own). */
    private static PaymentData result(PayActivity a) throws InterruptedException {
        // Polls at most 100 times with 50 ms between, about five seconds, without idling the
        // looper, because the result is not set on the main thread.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) Thread.sleep(50);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bundle bundle = shadowOf(a).getResultIntent().getBundleExtra("PAYME_RESPONSE_BUNDLE");
        // The outcome travels as a PaymentData parcelable under EXTRA_PAYMENT.
        return bundle.getParcelable("EXTRA_PAYMENT");
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Turns an interrupt into a test failure so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void launchCreatesTheOperationAndSetsUpTheScreenFromTheAnswer() {
        PayActivity a = start(merchant());
        // The header and the pay button text are built from the order number, the currency symbol
        // and the amount.
        assertEquals("Orden Nro: ORD1", text(a.getWindow().getDecorView(), R.id.headerOperationNumber));
        assertEquals("Pagar S/ 100.00", ((Button) a.findViewById(R.id.payButton)).getText().toString());
        assertEquals(0xFF07478E, ((ColorDrawable) a.findViewById(R.id.top_header_layout).getBackground()).getColor());
        assertTrue(a.findViewById(R.id.payButton).isEnabled());
        // the gateway's four brands shown on the new card; every cardholder page editable
        assertEquals(4, ((ViewGroup) newCard(a).findViewById(R.id.layout_brands)).getChildCount());
        // Pages by index: 0 number, 1 expiry, 2 security code, 3 first name, 4 last name, 5
        // document, 6 email, and 7 the last page.
        assertEquals(8, ((FieldsViewPager) a.findViewById(R.id.fields_pager)).getAdapter().getCount());
        // The name and email pages are filled in beforehand from the customer data.
        assertEquals("Ana", input(a, 3).getText().toString());
        assertEquals("ana@example.com", input(a, 6).getText().toString());
        // The email page uses the email-address input type.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input(a, 6).getInputType());
        // the merchant's logo from the answer's layout, fetched from its URL
        for (int i = 0; i < 100 && gateway.logosServed() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(25);
        }
        assertTrue(gateway.logosServed() > 0);
        // a progress bar given to the loader goes once the logo is in
        ProgressBar bar = new ProgressBar(a);
        new ImageLoader().loadFitCenter(gateway.url() + "/logos/MID1.png", R.drawable.payme, a.findViewById(R.id.commerce_logo_image), bar);
        for (int i = 0; i < 100 && bar.getVisibility() != View.GONE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(25);
        }
        assertEquals(View.GONE, bar.getVisibility());

        // With holderName at 1 the two name pages go, leaving six.
        shop().holderName = "1";
        PayActivity hidden = start(merchant());
        assertEquals(6, ((FieldsViewPager) hidden.findViewById(R.id.fields_pager)).getAdapter().getCount());
    }

    @Test
    public void anOperationTheGatewayRefusesReturnsTheGeneralError() throws Exception {
        MerchantOperationData operation = merchant();
        // A key different from the merchant's makes the gateway refuse. The activity still
        // finishes with RESULT_OK, carrying a failed payment.
        operation.getData().setSignatureKey("wrong-key");
        PaymentData payment = result(start(operation));
        assertFalse(payment.getSuccess());
        assertEquals("GeneralError", payment.getMessageCode());
    }

    @Test
    public void launchWithoutTheMerchantIdentifierStops() {
        MerchantOperationData operation = merchant();
        operation.getSettings().setIdentifier(null);
        // A missing identifier makes setup throw NullPointerException instead of finishing with an
        // error result.
        assertThrows(NullPointerException.class, () -> Robolectric.buildActivity(PayActivity.class, launch(operation)).setup());
    }

    @Test
    public void newCardEntryChecksEachFieldAndFillsThePreview() {
        PayActivity a = start(merchant());
        assertEquals(0, page(a));
        enter(a, "4111111111111111");
        // The preview keeps the first seven digits and the last one and masks the eight between:
        // 4111111, ********, 1.
        assertEquals("4111111********1", text(newCard(a), R.id.card_number_text));
        assertEquals(View.VISIBLE, newCard(a).findViewById(R.id.imgBrand).getVisibility());
        assertEquals(1, page(a));
        enter(a, "1299");
        // The typed 1299 is reformatted as 12/99 in both the field and the preview.
        assertEquals("12/99", input(a, 1).getText().toString());
        assertEquals("12/99", text(newCard(a), R.id.card_expiry_text));
        assertEquals(2, page(a));
        enter(a, "123");
        // The code appears in the preview only as stars.
        assertEquals("***", text(newCard(a), R.id.card_cvv_text));
        assertEquals(3, page(a));
        enter(a, "Ana");
        enter(a, "Diaz");
        // The document page has its own number field and type spinner instead of the shared input
        // field.
        EditText document = pageView(a, 5).findViewById(R.id.txtDocumentNumber);
        document.requestFocus();
        document.setText("12345678");
        next(a);
        enter(a, "ana@example.com");
        assertEquals(7, page(a));
        // The pay button shows on the last page.
        assertEquals(View.VISIBLE, a.findViewById(R.id.payButton).getVisibility());
        // The left arrow goes back one page.
        a.findViewById(R.id.payfields_leftarrow).performClick();
        assertEquals(6, page(a));
        input(a, 0).setText("");
        // Clearing the number resets the preview to its placeholder, so the preview follows the
        // field's text and not only the arrow.
        assertEquals("XXXX XXXX XXXX XXXX", text(newCard(a), R.id.card_number_text));
    }

    @Test
    public void aSwipedCardShowsMaskedAndPaysWithItsRealNumber() throws Exception {
        // Both tests that pay set ANDROID_ID first.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PaymentGateway.Merchant shop = shop();
        // With these settings the cardholder pages need no typing, so three presses of the arrow
        // pass them.
        shop.holderName = "2";
        shop.document = "1";
        shop.email = "2";
        PayActivity a = start(merchant());
        // The track's number is 5105105105105100, and the four digits after '=' give year 31,
        // month 09, shown as 09/31.
        assertTrue(MagReadService.swipe(";5105105105105100=3109101000000000?"));
        shadowOf(Looper.getMainLooper()).idle();
        // A swiped Mastercard number is spaced, and only its first six and last four digits are
        // shown.
        assertEquals("5105 10** **** 5100", input(a, 0).getText().toString());
        assertEquals("09/31", input(a, 1).getText().toString());
        // The masked number still passes the number check and the pager moves on.
        next(a);
        assertEquals(1, page(a));
        // Focus goes to the expiry field before the arrow is pressed, as when a user taps it.
        input(a, 1).requestFocus();
        next(a);
        enter(a, "123");
        for (int i = 0; i < 3; i++) next(a);
        a.findViewById(R.id.payButton).performClick();
        // Paying goes to the gateway on another thread, so the looper is idled until the activity
        // finishes.
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(25);
        }
        // approved: the gateway got the real number, not the masked one
        assertEquals("00", result(a).getMessageCode());
    }

    @Test
    public void aSwipeBeforeTheAnswerIsLeftAndLaterOnesOfAnyBrandOrLengthAreShown() {
        PayActivity a;
        synchronized (gateway) { // the gateway answers only once this is left
            // Built and swiped while the gateway cannot answer yet, so the fields are not set up
            // when the swipe arrives.
            a = Robolectric.buildActivity(PayActivity.class, launch(merchant())).setup().get();
            assertTrue(MagReadService.swipe(";5105105105105100=3109101000000000?"));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Leaving the block lets the gateway answer.
        answered(a);
        // The early swipe was dropped: the number field is still empty.
        assertEquals("", input(a, 0).getText().toString());
        assertTrue(MagReadService.swipe(";6011111111111117=3109101000000000?"));
        shadowOf(Looper.getMainLooper()).idle();
        // A number of no known brand is masked without spaces: the first seven digits, eight stars
        // and the last digit.
        assertEquals("6011111********7", input(a, 0).getText().toString());
        assertEquals("09/31", input(a, 1).getText().toString());
        // nineteen digits, shown with three spaces
        assertTrue(MagReadService.swipe(";4111111111111111110=3109101000000000?"));
        shadowOf(Looper.getMainLooper()).idle();
        // The first six digits, then six stars, then the last seven: 4+2+2+4+7 = 19 characters
        // that are digits or stars.
        assertEquals("4111 11** **** 1111110", input(a, 0).getText().toString());
    }

    @Test
    public void aCardScanFillsNumberAndExpiry() {
        PayActivity a = start(merchant());
        // The camera icon on the preview starts the card scanner for a result.
        newCard(a).findViewById(R.id.imgCamera).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), scan.getComponent().getClassName());
        // The scan result holds the number and expiry month 3 of 2031, which the field shows as
        // 03/31.
        Intent data = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("5555555555554444", 3, 2031, null, null, null));
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5555 5555 5555 4444", input(a, 0).getText().toString());
        assertEquals("03/31", input(a, 1).getText().toString());
        // A scan fills the fields but leaves the pager on the number page.
        assertEquals(0, page(a));
        // a number of no known brand is kept unspaced
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("6011111111111117", 3, 2031, null, null, null)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("6011111111111117", input(a, 0).getText().toString());
    }

    @Test
    public void theBackArrowCancelsAndReturnsToTheMerchant() throws Exception {
        PayActivity a = start(merchant());
        // The left arrow in the top bar cancels the operation.
        a.findViewById(R.id.tabbar_arrow_left).performClick();
        PaymentData payment = result(a);
        assertFalse(payment.getSuccess());
        assertEquals("CancelledOperation", payment.getMessageCode());
    }

    @Test
    public void cardNumberNeedsTwelveToNineteenDigitsAndTheLuhnCheck() {
        PayActivity a = start(merchant());
        // Eleven digits is below the twelve-digit minimum.
        enter(a, "41111111111");
        assertTrue(red(input(a, 0)));
        assertEquals(0, page(a));
        // Sixteen digits with a wrong check digit fail the Luhn check.
        enter(a, "4111111111111112");
        assertTrue(red(input(a, 0)));
        assertEquals(0, page(a));
        // A valid number clears the red and moves on to the expiry page.
        enter(a, "4111111111111111");
        assertFalse(red(input(a, 0)));
        assertEquals(1, page(a));
    }

    @Test
    public void expiryNeedsAMonthAndNoPastDate() {
        PayActivity a = start(merchant());
        enter(a, "4111111111111111");
        // 13 is not a month.
        enter(a, "1399");
        assertTrue(red(input(a, 1)));
        // An expiry that has already passed is rejected.
        enter(a, "0120");
        assertTrue(red(input(a, 1)));
        // Two digits are not a complete expiry.
        enter(a, "12");
        assertTrue(red(input(a, 1)));
        assertEquals(1, page(a));
        enter(a, "0199");
        assertEquals(2, page(a));
    }

    @Test
    public void securityCodeHasFourDigitsForAmexAndThreeOtherwise() {
        PayActivity a = start(merchant());
        // A 15-digit Amex number means the code needs four digits, so three are refused.
        enter(a, "378282246310005");
        enter(a, "1299");
        enter(a, "123");
        assertTrue(red(input(a, 2)));
        assertEquals(2, page(a));
        enter(a, "1234");
        assertEquals(3, page(a));

        // A fresh activity with a Visa number, where two digits are refused and three pass.
        PayActivity b = start(merchant());
        enter(b, "4111111111111111");
        enter(b, "1299");
        enter(b, "12");
        assertTrue(red(input(b, 2)));
        enter(b, "123");
        assertEquals(3, page(b));
    }

    @Test
    public void holderNamesDocumentAndEmailAreCheckedWhenEditable() {
        PayActivity a = start(merchant());
        enter(a, "4111111111111111");
        enter(a, "1299");
        enter(a, "123");
        // A single letter is refused as a first name, and likewise as a last name.
        enter(a, "A");
        assertTrue(red(input(a, 3)));
        assertEquals(3, page(a));
        enter(a, "Ana");
        enter(a, "D");
        assertTrue(red(input(a, 4)));
        enter(a, "Diaz");
        assertEquals(5, page(a));

        EditText document = pageView(a, 5).findViewById(R.id.txtDocumentNumber);
        Spinner type = pageView(a, 5).findViewById(R.id.spDocumentType);
        // With the default type, a seven-digit number turns red. At position 2 the type still
        // refuses ABC123, and at position 1 it accepts it, so the check follows the selected type.
        document.setText("1234567");
        next(a);
        assertTrue(document.getCurrentTextColor() == Color.RED);
        type.setSelection(2);
        document.setText("ABC123");
        next(a);
        assertEquals(5, page(a));
        type.setSelection(1);
        next(a);
        assertEquals(6, page(a));

        // An address with nothing after the @ is refused.
        enter(a, "ana@");
        assertTrue(red(input(a, 6)));
        enter(a, "ana@example.com");
        assertEquals(7, page(a));
    }

    @Test
    public void aSavedAmexCardTakesAFourDigitCode() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PaymentGateway.Merchant shop = shop();
        // The wallet is on so the card can be remembered.
        shop.wallet = true;
        shop.holderName = "2";
        shop.document = "1";
        shop.email = "2";
        MerchantOperationData operation = merchant();
        PayActivity a = start(operation);
        enter(a, "378282246310005");
        enter(a, "1299");
        enter(a, "1234");
        // Three presses pass the cardholder pages and reach page 6, where the remember-card box
        // is.
        for (int i = 0; i < 3; i++) next(a);
        assertEquals(6, page(a));
        ((CheckBox) pageView(a, 6).findViewById(R.id.rememberCard)).setChecked(true);
        // Paying with the box ticked stores the card for the wallet user of the operation.
        a.findViewById(R.id.payButton).performClick();
        for (int i = 0; i < 200 && !a.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(25);
        }
        // outside e-commerce a saved card asks for its code again
        shop.businessService = "retail";
        // A new order number for the second launch.
        operation.getData().getOperation().setOperationNumber("ORD2");
        PayActivity b = start(operation);
        // The second launch opens straight on the code page for the saved card.
        assertEquals(2, page(b));
        enter(b, "1234");
        // Four digits pass for the saved Amex, and the pager skips the cardholder pages to page 6.
        assertFalse(red(input(b, 2)));
        assertEquals(6, page(b));
    }
}
