/*
 * Runs one long Robolectric test of payments against a single PaymentGateway for merchant SHOP-02
 * and wallet user USER. The steps depend on their order: the card remembered in the third payment
 * is the one the wallet steps pay with, and the last step deletes it. launch builds a PayActivity
 * with a fresh operation number, enter and newCard fill the number, expiry and code pages, and pay
 * walks to the last field page, presses pay and returns the PaymentData sent back. Every wait goes
 * through settle, which polls the main looper against a condition.
 */
package com.example.merchant;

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
import com.zenvevan.api.payme.util.AppPrefs;
import com.zenvevan.api.payme.util.Constants;
import com.zenvevan.api.payme.wallet.pay.activities.PayActivity;
import gateway.PaymentGateway;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The merchant app paying through PayActivity against the gateway stand-in: a new card, a declined
 * payment, remembering the card, the wallet, another device, plan and quota, dynamic fields and
 * deleting a saved card. It prints what each job showed and what came back to the merchant.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantPaymentsExample {

    /**
     * Wallet user passed in FeatureWalletData; it is also the key read from AppPrefs and queried
     * with gateway.savedCards.
     */
    private static final String USER = "buyer-42";
    private PaymentGateway gateway;
    /**
     * Counts launches so each operation number is distinct: B-1, B-2 and so on.
     */
    private int operations;

    @Test
    public void payments() throws Exception {
        // Registers PicassoProvider with Robolectric before the first PayActivity is built.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Started per test instance and stopped at the end of payments.
        gateway = PaymentGateway.start(0);
        PaymentGateway.Merchant shop = gateway.addMerchant("SHOP-02", "shop-key");
        // Both flags start off; planQuota and then dynamicFields are switched on only for their
        // own steps further down.
        shop.dynamicFields = false;
        shop.planQuota = false;
        // Two BINs are registered. Plans are added only for 411111: 00 Normal with 01 "1 cuota",
        // and 05 Diferido with 06 "6 cuotas".
        gateway.addBin("411111", "2", "2", "2");
        gateway.addPlan("411111", "00", "Normal", "01", "1 cuota");
        gateway.addPlan("411111", "05", "Diferido", "06", "6 cuotas");
        gateway.addBin("555555", "1", "3", "1");
        // Sets the device id before the first payment; the switch to phone-B later is what the
        // other-device step changes.
        device("phone-A");

        System.out.println("Pay with a new card (not remembered)");
        pay(newCard(launch("89.90"), "4111 1111 1111 1111", false));
        System.out.println("A payment over the card's limit");
        // Same card as before, with an amount labelled as over the card's limit.
        pay(newCard(launch("6000.00"), "4111 1111 1111 1111", false));

        System.out.println("Pay and remember the card");
        pay(newCard(launch("25.00"), "4111 1111 1111 1111", true));
        // Checks that AppPrefs holds a non-empty value for USER after paying with remember set.
        System.out.println("  security token kept for " + USER + ": " + !new AppPrefs(RuntimeEnvironment.getApplication()).get(USER).isEmpty()
                + "; saved at the gateway: " + gateway.savedCards("SHOP-02", USER));

        System.out.println("Wallet: pay with the saved card on the same device");
        PayActivity a = launch("12.00");
        // cards() leaves out the last wallet page (the new-card page). The field page index is
        // printed to show where the pager starts when a saved card exists.
        System.out.println("  cards in the pager: " + cards(a) + "; field page " + fields(a).getCurrentItem() + " (the pay page)");
        pay(a);

        System.out.println("Wallet on another device: the card's code registers the device");
        device("phone-B");
        a = launch("12.00");
        System.out.println("  field page " + fields(a).getCurrentItem() + " (security code)");
        // Types the security code on the page the pager opened on, before paying.
        typeAndNext(a, "123");
        pay(a);

        System.out.println("Plan and quota for the card's BIN");
        shop.planQuota = true;
        PayActivity p = launch("300.00");
        // ic_plus is clicked before entering a card here and in the dynamic-fields step, since the
        // buyer has a saved card by now.
        p.findViewById(R.id.ic_plus).performClick();
        enter(p, "4111 1111 1111 1111");
        // Waits until the plans spinner holds more than one entry, so that the items below are
        // read after they have loaded.
        settle(p, () -> plans(p).getAdapter().getCount() > 1);
        Spinner plans = plans(p);
        System.out.println("  plans offered: " + items(plans));
        plans.setSelection(2);
        // Calls the spinner's listener directly with position 2 after setSelection, so the choice
        // is handled in this pass instead of waiting for the spinner to dispatch it.
        plans.getOnItemSelectedListener().onItemSelected(plans, null, 2, 2);
        settle(p, () -> true);
        // The quotas spinner sits on the last field page, the same page as the plans spinner.
        Spinner quotas = (Spinner) page(p, fields(p).getAdapter().getCount() - 1).findViewById(R.id.spQuotas);
        System.out.println("  quotas of " + plans.getSelectedItem() + ": " + items(quotas));
        quotas.setSelection(1);
        settle(p, () -> true);
        PaymentData payment = pay(p);
        // Reads the plan and quota back from the PaymentData that pay returned.
        System.out.println("  plan and quota sent back: " + payment.getFeatures().getPlanQuota());

        System.out.println("Dynamic fields for the card's BIN (name and email hidden, document editable)");
        shop.planQuota = false;
        shop.dynamicFields = true;
        PayActivity d = launch("40.00");
        d.findViewById(R.id.ic_plus).performClick();
        System.out.println("  field pages before: " + fields(d).getAdapter().getCount());
        // Typed with spaces, as in the other card numbers of this test.
        typeAndNext(d, "5555 5555 5555 4444");
        // The page count is read only once the pager has reached page 1.
        settle(d, () -> fields(d).getCurrentItem() == 1);
        System.out.println("  field pages after: " + fields(d).getAdapter().getCount());

        System.out.println("Delete the saved card");
        PayActivity del = launch("40.00");
        ViewPager wallet = del.findViewById(R.id.wallet_pager);
        // On the first wallet page, which holds the saved card, imgCamera is clicked and the
        // dialog that appears is confirmed with its positive button.
        page(wallet, 0).findViewById(R.id.imgCamera).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until only one wallet page is left, the new-card page.
        settle(del, () -> wallet.getAdapter().getCount() == 1);
        System.out.println("  cards in the pager: " + cards(del) + "; saved at the gateway: " + gateway.savedCards("SHOP-02", USER));
        gateway.stop();
    }

    private PayActivity launch(String amount) {
        // Builds a buyer named Lucia Ramos with country PE.
        PersonaData buyer = new PersonaData("Lucia", "Ramos", "lucia@example.com", null, null, null, null, "PE", null);
        // Pre-increment, so the first launch uses B-1.
        MerchantData data = new MerchantData(new OperationData("B-" + (++operations), amount, "Zapatillas", new CurrencyData("PEN", "S/")),
                buyer, buyer, buyer, "shop-key");
        Bundle bundle = new Bundle();
        bundle.putString(Constants.EXTRA_MERCHANT_ENVDOMAIN, gateway.url());
        // The wallet user is set to USER, and the third FeaturesData argument is true here,
        // whereas MerchantExample passes false.
        bundle.putParcelable(Constants.EXTRA_MERCHANT_OPERATION, new MerchantOperationData(data,
                new SettingsData("SHOP-02", new String[] {"VISA", "MASTERCARD", "AMEX"}, "es_PE"),
                new FeaturesData(new FeatureWalletData(USER), null, true)));
        // mPOS is disabled here, unlike MerchantExample.
        bundle.putBoolean(Constants.EXTRA_ENABLED_MPOS, false);
        PayActivity a = Robolectric.buildActivity(PayActivity.class, new Intent().putExtra(Constants.PAYME_BUNDLE, bundle)).setup().get();
        // Returns once the field pager has an adapter, or after settle's time limit if it never
        // gets one.
        settle(a, () -> fields(a).getAdapter() != null);
        return a;
    }

    private static PayActivity newCard(PayActivity a, String pan, boolean remember) {
        enter(a, pan);
        ((AppCompatCheckBox) page(a, fields(a).getAdapter().getCount() - 1).findViewById(R.id.rememberCard)).setChecked(remember);
        return a;
    }

    private static void enter(PayActivity a, String pan) {
        typeAndNext(a, pan);
        // typeAndNext settles for only one looper pass, so leaving the number page gets an extra
        // wait until page 1 is really shown.
        settle(a, () -> fields(a).getCurrentItem() == 1);
        typeAndNext(a, "12/30");
        typeAndNext(a, "123");
    }

    private static PaymentData pay(PayActivity a) {
        // Clicks the right arrow until the last field page, with one looper pass between clicks.
        while (fields(a).getCurrentItem() < fields(a).getAdapter().getCount() - 1) {
            a.findViewById(R.id.payfields_rightarrow).performClick();
            settle(a, () -> true);
        }
        a.findViewById(R.id.payButton).performClick();
        // Waits for the result page's title to exist before reading it, then waits again below
        // until the activity finishes and has set its result.
        settle(a, () -> a.findViewById(R.id.resultTitle) != null);
        System.out.println("  result page: " + ((TextView) a.findViewById(R.id.resultTitle)).getText()
                + " - " + ((TextView) a.findViewById(R.id.resultMessage)).getText());
        settle(a, a::isFinishing);
        PaymentData payment = shadowOf(a).getResultIntent().getBundleExtra(Constants.PAYME_RESPONSE_BUNDLE).getParcelable(Constants.EXTRA_PAYMENT);
        System.out.println("  returned to the merchant: " + payment);
        return payment;
    }

    private static void typeAndNext(PayActivity a, String text) {
        ((EditText) page(a, fields(a).getCurrentItem()).findViewById(R.id.input)).setText(text);
        a.findViewById(R.id.payfields_rightarrow).performClick();
        // A condition that is always true makes settle run exactly one looper pass.
        settle(a, () -> true);
    }

    private static ViewPager fields(PayActivity a) {
        return a.findViewById(R.id.fields_pager);
    }

    private static View page(PayActivity a, int index) {
        return page(fields(a), index);
    }

    private static View page(ViewPager pager, int index) {
        // requireView throws if the page's fragment has no view yet.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).requireView();
    }

    private static Spinner plans(PayActivity a) {
        // The plans spinner is found on the last field page of the new-card entry.
        return page(a, fields(a).getAdapter().getCount() - 1).findViewById(R.id.spPlanes);
    }

    private static List<String> cards(PayActivity a) {
        ViewPager wallet = a.findViewById(R.id.wallet_pager);
        List<String> cards = new ArrayList<>();
        // Stops one short of getCount(), skipping the last wallet page, which is the new-card
        // page.
        for (int i = 0; i < wallet.getAdapter().getCount() - 1; i++) {
            cards.add(((TextView) page(wallet, i).findViewById(R.id.card_number_text)).getText().toString());
        }
        return cards;
    }

    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add(String.valueOf(spinner.getAdapter().getItem(i)));
        return items;
    }

    private static void device(String id) {
        // Writes ANDROID_ID in Robolectric's secure settings, so the next launch sees a different
        // device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /** Runs the main looper until the condition holds (the gateway answers on another thread). */
    private static void settle(PayActivity a, java.util.function.BooleanSupplier condition) {
        // Up to 600 rounds of one looper pass plus a 20 ms sleep, about 12 s. On timeout it
        // returns without an error, so the caller carries on and reads whatever the screen shows.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Restores the interrupt flag and stops waiting at once.
                return;
            }
        }
    }
}
