/*
 * Drives PayActivity end to end under Robolectric against a PaymentGateway created fresh for each
 * test, checking both the result screen and the PaymentData handed back to the launching merchant.
 * Each test switches on the merchant features it needs, registers any BIN or plan data, then
 * launches with launch, fills the fields pager with typeAndNext or enterCard and finishes with
 * pay. Gateway replies arrive asynchronously, so the helpers drain the main looper in a polling
 * loop until a condition holds. Within one test, several launches share the gateway, AppPrefs and
 * the operations counter, so earlier payments decide which saved cards and tokens later launches
 * see.
 */
package com.zenvevan.api.payme.wallet.pay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewpager.widget.ViewPager;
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
import com.zenvevan.api.payme.util.AppPrefs;
import gateway.PaymentGateway;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The payment jobs of PayActivity, each from the merchant's launch, against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PayGatewayJobsTest {

    /**
     * Both numbers start with a digit other than 3, so enterCard types a three-digit security code
     * for them.
     */
    private static final String VISA = "4111 1111 1111 1111";
    private static final String MASTERCARD = "5555 5555 5555 4444";
    /**
     * Wallet user sent with every launch, and the key under which AppPrefs stores that user's
     * security token.
     */
    private static final String USER = "user-7";
    /**
     * Source of each launch's operation number; it is static and never reset, so it keeps rising
     * across tests and assertions read it instead of expecting a fixed value.
     */
    private static int operations;

    private PaymentGateway gateway;
    private PaymentGateway.Merchant merchant;
    private AppPrefs prefs;
    /**
     * Result title captured by the most recent pay call.
     */
    private String shownResult;

    @Before
    public void startGateway() throws Exception {
        // A new gateway per test keeps saved cards, BINs and plans from carrying over between
        // tests.
        gateway = PaymentGateway.start(0);
        merchant = gateway.addMerchant("MID-1", "merchant-key");
        // All three optional features start off, and each test turns on only the ones it
        // exercises.
        merchant.wallet = false;
        merchant.planQuota = false;
        merchant.dynamicFields = false;
        // Gives ANDROID_ID a known value; one test later switches it to check behavior on a second
        // device.
        useDevice("device-1");
        prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        // Each test starts with no stored security tokens.
        prefs.removeAll();
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    @Test
    public void payWithNewCardIsAuthorizedAndReturnedToTheMerchant() {
        PaymentData payment = payNewCard(launch("150.00"), VISA, false);

        assertEquals("Pago aprobado", shownResult);
        assertTrue(payment.getSuccess());
        assertEquals("00", payment.getMessageCode());
        assertEquals("000001", payment.getPayment().getAuthorizationCode());
        // launch has just incremented operations, so this is the operation number sent by that
        // launch.
        assertEquals("OP-" + operations, payment.getPayment().getOperationNumber());
    }

    @Test
    public void declinedPaymentIsShownAndReturned() {
        // The gateway is expected to decline this amount with INSUFFICIENT_FUNDS.
        PaymentData payment = payNewCard(launch("9000.00"), VISA, false);

        assertEquals("Pago no realizado", shownResult);
        assertFalse(payment.getSuccess());
        assertEquals("INSUFFICIENT_FUNDS", payment.getMessageCode());
    }

    @Test
    public void unreachableGatewayAtPaymentReturnsTheCommunicationError() {
        PayActivity activity = launch("150.00");
        enterCard(activity, VISA);
        // Stopping the gateway after the card is entered but before paying makes only the payment
        // request fail.
        gateway.stop();

        PaymentData payment = pay(activity);

        assertEquals("Pago no realizado", shownResult);
        assertFalse(payment.getSuccess());
        assertEquals("ComunicationError", payment.getMessageCode());
    }

    @Test
    public void rememberedCardIsRegisteredItsTokenKeptThenPaid() {
        merchant.wallet = true;
        PaymentData payment = payNewCard(launch("150.00"), VISA, true);

        assertTrue(payment.getSuccess());
        // The gateway reports saved cards as brand plus last four digits.
        assertEquals(Collections.singletonList("VISA 1111"), gateway.savedCards("MID-1", USER));
        assertFalse(prefs.get(USER).isEmpty());
    }

    @Test
    public void refusedTokenLeavesNoSecurityTokenAndStillPays() {
        merchant.wallet = true;
        payNewCard(launch("150.00"), VISA, true);
        // With the stored token gone, the same card is entered again through the new-card form
        // that ic_plus opens; the test expects the payment to succeed, one saved card, and no
        // stored token.
        prefs.removeAll();
        PayActivity activity = launch("20.00");
        activity.findViewById(R.id.ic_plus).performClick();
        idle();

        PaymentData payment = payNewCard(activity, VISA, true);

        assertTrue(payment.getSuccess());
        assertEquals(Collections.singletonList("VISA 1111"), gateway.savedCards("MID-1", USER));
        assertTrue(prefs.get(USER).isEmpty());
    }

    @Test
    public void walletListsSavedCardsAndPaysWithOneWithoutItsCode() {
        merchant.wallet = true;
        payNewCard(launch("150.00"), VISA, true);
        PayActivity activity = launch("30.00");

        ViewPager cards = activity.findViewById(R.id.wallet_pager);
        // One saved card plus one more page; the delete tests show that page remains after the
        // last card is removed.
        assertEquals(2, cards.getAdapter().getCount());
        assertEquals("4111 11** **** 1111", ((TextView) cards.getChildAt(0).findViewById(R.id.card_number_text)).getText().toString());
        ViewPager fields = activity.findViewById(R.id.fields_pager);
        // With a saved card on a known device the fields pager opens on its last page, so pay
        // needs no code.
        assertEquals(fields.getAdapter().getCount() - 1, fields.getCurrentItem());

        PaymentData payment = pay(activity);
        assertTrue(payment.getSuccess());
    }

    @Test
    public void savedCardOnAnotherDeviceRegistersTheDeviceWithItsCode() {
        merchant.wallet = true;
        payNewCard(launch("150.00"), VISA, true);
        String firstToken = prefs.get(USER);
        useDevice("device-2");
        PayActivity activity = launch("30.00");
        ViewPager fields = activity.findViewById(R.id.fields_pager);
        // On a device other than the one that saved the card, the pager stops at page 2 so the
        // security code is asked for.
        assertEquals(2, fields.getCurrentItem());

        typeAndNext(activity, "123");
        PaymentData payment = pay(activity);

        assertTrue(payment.getSuccess());
        // Paying from the new device replaces the stored token with a different, non-empty one.
        assertNotEquals(firstToken, prefs.get(USER));
        assertFalse(prefs.get(USER).isEmpty());
    }

    @Test
    public void deletingASavedCardRemovesItFromGatewayAndPager() {
        merchant.wallet = true;
        payNewCard(launch("150.00"), VISA, true);
        PayActivity second = launch("10.00");
        second.findViewById(R.id.ic_plus).performClick();
        idle();
        payNewCard(second, MASTERCARD, true);
        PayActivity activity = launch("30.00");
        ViewPager cards = activity.findViewById(R.id.wallet_pager);
        // Two saved cards plus the extra page.
        assertEquals(3, cards.getAdapter().getCount());

        delete(activity, 0);

        assertEquals(Collections.singletonList("MASTERCARD 4444"), gateway.savedCards("MID-1", USER));
        assertEquals(2, cards.getAdapter().getCount());
        // The add-card control stays visible while at least one saved card remains.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_plus).getVisibility());
    }

    @Test
    public void deletingTheLastSavedCardResetsTheFormForANewCard() {
        merchant.wallet = true;
        payNewCard(launch("150.00"), VISA, true);
        PayActivity activity = launch("30.00");

        delete(activity, 0);

        assertTrue(gateway.savedCards("MID-1", USER).isEmpty());
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.wallet_pager)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.ic_plus).getVisibility());
        // Once no saved card is left, the add-card control is hidden and the fields pager goes
        // back to its first page.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.fields_pager)).getCurrentItem());
    }

    @Test
    public void planAndQuotaForTheBinAreOfferedAndTheChoiceIsSent() {
        merchant.planQuota = true;
        // 411111 is the first six digits of VISA, so these entries apply to the card entered
        // below.
        gateway.addBin("411111", "2", "2", "2");
        gateway.addPlan("411111", "00", "Normal", "01", "1 cuota");
        gateway.addPlan("411111", "05", "Diferido", "06", "6 cuotas");
        gateway.addPlan("411111", "05", "Diferido", "12", "12 cuotas");
        PayActivity activity = launch("150.00");
        enterCard(activity, VISA);
        Spinner plans = payPage(activity).findViewById(R.id.spPlanes);
        Spinner quotas = payPage(activity).findViewById(R.id.spQuotas);
        // The plan list fills only after the gateway replies, so the test waits until it shows and
        // holds three entries.
        await(() -> plans.getVisibility() == View.VISIBLE && plans.getAdapter().getCount() == 3);

        // select also calls the listener, so the activity handles the chosen plan before the quota
        // spinner is set.
        select(plans, 2);
        select(quotas, 2);
        assertEquals("Diferido", String.valueOf(plans.getSelectedItem()));
        assertEquals("12 cuotas", String.valueOf(quotas.getSelectedItem()));
        PaymentData payment = pay(activity);

        assertTrue(payment.getSuccess());
        assertEquals("05", payment.getFeatures().getPlanQuota().getIdPlan());
        assertEquals("12", payment.getFeatures().getPlanQuota().getIdQuota());
    }

    @Test
    public void planQuotaErrorCodeLeavesThePlansHiddenAndPaysWithout() {
        // No BIN or plans are registered, so the gateway answers the plan lookup with an error.
        merchant.planQuota = true;
        PayActivity activity = launch("150.00");
        enterCard(activity, VISA);
        // The expected outcome is that nothing appears, so a fixed 300 ms wait replaces await.
        idleFor(300);
        Spinner plans = payPage(activity).findViewById(R.id.spPlanes);
        assertNotEquals(View.VISIBLE, plans.getVisibility());
        assertEquals(0, plans.getAdapter().getCount());

        PaymentData payment = pay(activity);
        assertTrue(payment.getSuccess());
        assertNull(payment.getFeatures().getPlanQuota());
    }

    @Test
    public void dynamicFieldsOfTheBinAddAndRemoveCardholderPages() {
        merchant.dynamicFields = true;
        gateway.addBin("411111", "1", "3", "1");
        PayActivity activity = launch("150.00");
        ViewPager fields = activity.findViewById(R.id.fields_pager);
        // Eight pages exist before the card's BIN is known.
        assertEquals(8, fields.getAdapter().getCount());

        typeAndNext(activity, VISA);
        // After the BIN reply the pager drops the pages tagged 3, 4 and 6 and stays on page 1.
        await(() -> fields.getAdapter().getCount() == 5 && fields.getCurrentItem() == 1);
        assertEquals(Arrays.asList("0", "1", "2", "5", "7"), tags(fields));
    }

    @Test
    public void fieldsErrorKeepsTheDefaultPagesAndMovesOn() {
        merchant.dynamicFields = true;
        PayActivity activity = launch("150.00");
        ViewPager fields = activity.findViewById(R.id.fields_pager);

        typeAndNext(activity, VISA);
        await(() -> fields.getCurrentItem() == 1);
        // With no BIN registered, all eight default pages remain in their original order.
        assertEquals(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7"), tags(fields));
    }

    private PayActivity launch(String amount) {
        // Builds the merchant request: a fresh operation number with the given amount, a buyer,
        // the merchant key, MID-1 settings accepting three brands, and wallet features for USER.
        MerchantOperationData data = new MerchantOperationData(
                new MerchantData(new OperationData("OP-" + (++operations), amount, "Zapatillas", new CurrencyData("PEN", "S/")),
                        null, null, new PersonaData("Ana", "Diaz", "ana@correo.pe", "Av. Sol 1", "15001", "Lima", "Lima", "PE", "999888777"),
                        "merchant-key"),
                new SettingsData("MID-1", new String[] {"VISA", "MASTERCARD", "AMEX"}, "es_PE"),
                new FeaturesData(new FeatureWalletData(USER), null, true));
        Bundle bundle = new Bundle();
        // Points the activity at the URL of this test's gateway.
        bundle.putString("EXTRA_MERCHANT_ENV", gateway.url());
        bundle.putParcelable("EXTRA_MERCHANT_OPERATION", data);
        bundle.putBoolean("EXTRA_ENABLED_MPOS", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("PAYME_BUNDLE", bundle);
        // setup takes the activity through its lifecycle to resumed; the pager adapter is set only
        // later, hence the wait.
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        await(() -> ((ViewPager) activity.findViewById(R.id.fields_pager)).getAdapter() != null);
        return activity;
    }

    private void enterCard(PayActivity activity, String pan) {
        typeAndNext(activity, pan);
        // Leaving the card-number page can trigger a gateway lookup, so the test waits until the
        // pager really reaches page 1 before typing the expiry.
        await(() -> ((ViewPager) activity.findViewById(R.id.fields_pager)).getCurrentItem() == 1);
        typeAndNext(activity, "12/30");
        // A number starting with 3 gets a four-digit code, any other a three-digit one.
        typeAndNext(activity, pan.startsWith("3") ? "1234" : "123");
    }

    private PaymentData payNewCard(PayActivity activity, String pan, boolean remember) {
        enterCard(activity, pan);
        ((AppCompatCheckBox) payPage(activity).findViewById(R.id.rememberCard)).setChecked(remember);
        return pay(activity);
    }

    /** Goes on to the pay page, pays, and returns what the merchant gets back. */
    private PaymentData pay(PayActivity activity) {
        ViewPager fields = activity.findViewById(R.id.fields_pager);
        // Clicks the right arrow one page at a time, running the looper after each click, until
        // the last page, where the pay button is.
        while (fields.getCurrentItem() < fields.getAdapter().getCount() - 1) {
            activity.findViewById(R.id.payfields_rightarrow).performClick();
            idle();
        }
        activity.findViewById(R.id.payButton).performClick();
        // The result screen is read first; the activity sets its result intent and finishes later,
        // so that is awaited separately.
        await(() -> activity.findViewById(R.id.resultTitle) != null);
        shownResult = ((TextView) activity.findViewById(R.id.resultTitle)).getText().toString();
        await(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        // The merchant receives the PaymentData inside a nested bundle.
        return result.getBundleExtra("PAYME_RESPONSE_BUNDLE").getParcelable("EXTRA_PAYMENT");
    }

    private void delete(PayActivity activity, int position) {
        ViewPager cards = activity.findViewById(R.id.wallet_pager);
        int before = cards.getAdapter().getCount();
        // Clicking imgCamera on the card's page opens an AlertDialog, and its positive button
        // confirms the deletion.
        cards.getChildAt(position).findViewById(R.id.imgCamera).performClick();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete goes through the gateway, so the test waits for the adapter to shrink by
        // exactly one, then idles once more for the follow-up UI changes.
        await(() -> cards.getAdapter().getCount() == before - 1);
        idle();
    }

    private void typeAndNext(PayActivity activity, String text) {
        ViewPager pager = activity.findViewById(R.id.fields_pager);
        // The input is taken from the child at the current item's index.
        View page = pager.getChildAt(pager.getCurrentItem());
        ((EditText) page.findViewById(R.id.input)).setText(text);
        // Running the looper before the click lets the activity react to the new text before the
        // pager advances.
        idle();
        activity.findViewById(R.id.payfields_rightarrow).performClick();
        idle();
    }

    private static View payPage(PayActivity activity) {
        ViewPager fields = activity.findViewById(R.id.fields_pager);
        // The pay page is the pager's last child.
        return fields.getChildAt(fields.getAdapter().getCount() - 1);
    }

    private static java.util.List<String> tags(ViewPager fields) {
        java.util.List<String> tags = new java.util.ArrayList<>();
        for (int i = 0; i < fields.getAdapter().getCount(); i++) {
            // Reads each fragment's tag argument so tests can check which pages remain and in what
            // order.
            tags.add(String.valueOf(((androidx.fragment.app.FragmentPagerAdapter) fields.getAdapter()).getItem(i).getArguments().get("tag")));
        }
        return tags;
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Calling the listener directly makes the activity react to the selection at once; the
        // looper then runs what it queued.
        if (spinner.getOnItemSelectedListener() != null) {
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        }
        idle();
    }

    private static void useDevice(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        // Gateway replies come in on other threads, so real time must pass; the looper is drained
        // about every 20 ms until the period ends.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private static void await(BooleanSupplier condition) {
        // Polls for up to 30 seconds, then fails with "timed out" instead of hanging the test run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idleFor(20);
        }
    }
}
