/*
 * Drives PayActivity under Robolectric as a merchant app would and prints what the screen shows,
 * with no assertions. Before each test, startGateway makes sure a PaymentGateway is running and
 * registers merchant SHOP-01. Each test then calls launch, which builds the activity from
 * payIntent's bundle and runs the main looper until the field pager has an adapter or the activity
 * is finishing. The helpers act on two pagers: fields_pager, with one page per card field, and
 * wallet_pager, whose last page is the new card. Looper time only moves inside settle, so every
 * click or swipe is followed by a settle call before anything is read.
 */
package com.example.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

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
import com.zenvevan.api.payme.util.Constants;
import com.zenvevan.api.payme.util.external.MagReadService;
import com.zenvevan.api.payme.wallet.pay.activities.PayActivity;

import gateway.PaymentGateway;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The merchant app: starts the payment gateway stand-in, launches PayActivity with its PAYME_BUNDLE
 * and prints what each job showed on the payment screen and what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {

    /**
     * Static, so the null check in startGateway starts the gateway only on the first run and later
     * tests in the same class reuse it.
     */
    private static PaymentGateway gateway;

    @Before
    public void startGateway() throws Exception {
        // Registers PicassoProvider with Robolectric before any PayActivity is built in the test.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Port 0 is passed; payIntent reads the address actually in use back through
        // gateway.url().
        if (gateway == null) gateway = PaymentGateway.start(0);
        // Registered again before every test; the identifier matches settings.setIdentifier in
        // payIntent, and the key matches the one launch passes for the accepted case.
        PaymentGateway.Merchant shop = gateway.addMerchant("SHOP-01", "shop-signature-key");
        // The wallet, planQuota and dynamicFields flags of this merchant are all switched off,
        // unlike the steps in MerchantPaymentsExample that turn them on.
        shop.wallet = false;
        shop.planQuota = false;
        shop.dynamicFields = false;
        shop.holderName = "3";
        shop.document = "3";
        shop.email = "3";
    }

    /** What the merchant puts in the PAYME_BUNDLE. */
    private static Intent payIntent(String signatureKey) {
        // The same PersonaData object is passed as all three persona arguments of MerchantData.
        PersonaData customer = new PersonaData();
        customer.setFirstName("Lucia");
        customer.setLastName("Ramos");
        customer.setEmail("lucia@example.com");
        // Operation A-1001 for the amount "89.90", given as a string, in PEN shown as "S/"; the
        // signature key comes last, so launch("not-the-key") changes only that value.
        MerchantData data = new MerchantData(new OperationData("A-1001", "89.90", "Zapatillas", new CurrencyData("PEN", "S/")),
                customer, customer, customer, signatureKey);
        SettingsData settings = new SettingsData();
        settings.setIdentifier("SHOP-01");
        settings.setBrands(new String[]{"VISA", "MASTERCARD", "AMEX"});
        settings.setLocale("es_PE");
        Bundle bundle = new Bundle();
        // Points the activity at the local gateway rather than a fixed domain.
        bundle.putString(Constants.EXTRA_MERCHANT_ENVDOMAIN, gateway.url());
        bundle.putParcelable(Constants.EXTRA_MERCHANT_OPERATION,
                new MerchantOperationData(data, settings, new FeaturesData(new FeatureWalletData(""), null, false)));
        // mPOS is enabled here; MerchantPaymentsExample passes false.
        bundle.putBoolean(Constants.EXTRA_ENABLED_MPOS, true);
        // All extras travel inside one Bundle under PAYME_BUNDLE, not as top-level intent extras.
        return new Intent().putExtra(Constants.PAYME_BUNDLE, bundle);
    }

    private static PayActivity launch(String signatureKey) {
        // setup() takes the activity through create, start and resume before the wait below
        // begins.
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, payIntent(signatureKey)).setup().get();
        // Polls at most 200 times, each settle(50) advancing looper time by 50 ms and sleeping 25
        // ms. That bounds the real wait at about 5 s, and the loop stops as soon as the pager has
        // an adapter or the activity finishes.
        for (int i = 0; i < 200 && fields(activity).getAdapter() == null && !activity.isFinishing(); i++) settle(50);
        // One last pass with no sleep runs whatever the final poll posted.
        settle(0);
        return activity;
    }

    /**
     * Advances the paused main looper's clock by millis and runs what is due, then sleeps half
     * that in real time so work on other threads can catch up. For example, settle(50) moves 50 ms
     * and sleeps 25 ms, while settle(0) only runs due tasks.
     */
    private static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis / 2);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and carries on, so an interrupted sleep only shortens
            // the wait.
            Thread.currentThread().interrupt();
        }
    }

    private static ViewPager fields(PayActivity a) {
        // The adapter of this pager stays null until the screen has been set up, which is what
        // launch polls for.
        return a.findViewById(R.id.fields_pager);
    }

    private static View page(PayActivity a, int page) {
        // requireView throws if the page's fragment has no view yet, so this is only usable after
        // launch has returned.
        return ((FragmentPagerAdapter) fields(a).getAdapter()).getItem(page).requireView();
    }

    private static View newCard(PayActivity a) {
        ViewPager wallet = a.findViewById(R.id.wallet_pager);
        // The new-card page is the last item of the wallet pager, hence getCount() - 1.
        return ((FragmentPagerAdapter) wallet.getAdapter()).getItem(wallet.getAdapter().getCount() - 1).requireView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(PayActivity a, String text) {
        // Always writes into the page the field pager is on now, so each call acts on whichever
        // field the previous call moved to.
        EditText input = page(a, fields(a).getCurrentItem()).findViewById(R.id.input);
        input.requestFocus();
        input.setText(text);
        a.findViewById(R.id.payfields_rightarrow).performClick();
        settle(0);
        // Prints the page index after the click, so an unchanged index shows the arrow did not
        // move on; a value drawn in opaque red (ARGB 0xFFFF0000) is reported as refused.
        System.out.println("  typed \"" + text + "\" -> field page " + fields(a).getCurrentItem()
                + (input.getCurrentTextColor() == 0xFFFF0000 ? " (shown in red: refused)" : ""));
    }

    private static void showCard(PayActivity a) {
        View card = newCard(a);
        System.out.println("  card preview: " + text(card, R.id.card_number_text) + "  " + text(card, R.id.card_expiry_text)
                + "  " + text(card, R.id.card_cvv_text));
    }

    private static void showResult(PayActivity a) {
        // Waits up to 100 rounds of settle(50) for the activity to finish. If no result intent was
        // set, payment stays null and the call still prints.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) settle(50);
        Intent result = shadowOf(a).getResultIntent();
        PaymentData payment = result == null ? null
                : result.getBundleExtra(Constants.PAYME_RESPONSE_BUNDLE).getParcelable(Constants.EXTRA_PAYMENT);
        System.out.println("  returned " + (shadowOf(a).getResultCode() == Activity.RESULT_OK ? "RESULT_OK" : shadowOf(a).getResultCode())
                + " with " + payment);
    }

    @Test
    public void launch() {
        System.out.println("Launch: the operation is created at the gateway and the screen set up from its answer");
        PayActivity a = launch("shop-signature-key");
        System.out.println("  header: " + text(a.findViewById(R.id.top_header_layout), R.id.headerOperationNumber)
                + " | " + text(a.findViewById(R.id.top_header_layout), R.id.detallecompra));
        System.out.println("  pay button: " + text(a.findViewById(android.R.id.content), R.id.payButton));
        // Counts the views inside layout_brands on the new card; payIntent asked for three brands.
        System.out.println("  brand logos on the new card: " + ((android.view.ViewGroup) newCard(a).findViewById(R.id.layout_brands)).getChildCount()
                + ", field pages: " + fields(a).getAdapter().getCount());

        System.out.println("Launch with a signature key the gateway refuses");
        // Second launch in the same test with a key that differs from the registered one;
        // showResult prints whatever code comes back.
        showResult(launch("not-the-key"));
    }

    @Test
    public void newCardEntry() {
        System.out.println("New card entry: each page is checked before the right arrow moves on");
        PayActivity a = launch("shop-signature-key");
        // Values go in pairs down the field pages (number, expiry, code), each first value
        // followed by a second one for the same field, so the printed page index shows whether the
        // arrow moved on.
        type(a, "4111111111111112");
        type(a, "4111111111111111");
        type(a, "1320");
        type(a, "1230");
        type(a, "12");
        type(a, "123");
        type(a, "Lucia");
        type(a, "Ramos");
        // The document page, index 5, uses txtDocumentNumber instead of R.id.input, so type()
        // cannot be used. It is filled and advanced by hand, without a settle.
        EditText document = page(a, 5).findViewById(R.id.txtDocumentNumber);
        document.setText("4567890");
        a.findViewById(R.id.payfields_rightarrow).performClick();
        System.out.println("  document \"4567890\" (DNI) -> field page " + fields(a).getCurrentItem());
        // The same field is retried with 8 digits after the 7-digit attempt.
        document.setText("45678901");
        a.findViewById(R.id.payfields_rightarrow).performClick();
        System.out.println("  document \"45678901\" (DNI) -> field page " + fields(a).getCurrentItem());
        // The email page is tried with an incomplete address and then a full one.
        type(a, "lucia@");
        type(a, "lucia@example.com");
        showCard(a);
        System.out.println("  pay button visible: " + (a.findViewById(R.id.payButton).getVisibility() == View.VISIBLE));
    }

    @Test
    public void readerSwipeAndCardScan() {
        System.out.println("Magnetic-stripe swipe handed to the reader");
        PayActivity a = launch("shop-signature-key");
        // Hands a raw stripe string to MagReadService and prints the value it returns.
        System.out.println("  swipe taken: " + MagReadService.swipe(";5555555555554444=2811101000000000?"));
        // Lets whatever the swipe posted to the main looper run before the number and expiry
        // inputs are read.
        settle(0);
        System.out.println("  number field: " + ((EditText) page(a, 0).findViewById(R.id.input)).getText()
                + ", expiry field: " + ((EditText) page(a, 1).findViewById(R.id.input)).getText());

        System.out.println("card.io scan");
        // Clicking imgCamera on the new-card page is expected to start an activity for result,
        // which the next line picks up.
        newCard(a).findViewById(R.id.imgCamera).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        System.out.println("  started " + scan.getComponent().getShortClassName());
        // Feeds a scan result back as if the scanner had returned RESULT_OK, with expiry month 7
        // of 2030.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("378282246310005", 7, 2030, null, null, null)));
        settle(0);
        System.out.println("  number field: " + ((EditText) page(a, 0).findViewById(R.id.input)).getText()
                + ", expiry field: " + ((EditText) page(a, 1).findViewById(R.id.input)).getText());
        showCard(a);
    }

    @Test
    public void backArrow() {
        System.out.println("Back arrow: the buyer cancels");
        PayActivity a = launch("shop-signature-key");
        // Presses the left arrow of the tab bar right after launch, with no field filled.
        a.findViewById(R.id.tabbar_arrow_left).performClick();
        showResult(a);
    }
}
