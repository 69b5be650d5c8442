package com.zenvevan.api.payme.wallet.pay.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;
import com.zenvevan.api.payme.R;
import com.zenvevan.api.payme.bean.CurrencyData;
import com.zenvevan.api.payme.bean.FeatureWalletData;
import com.zenvevan.api.payme.bean.FeaturesData;
import com.zenvevan.api.payme.bean.MerchantData;
import com.zenvevan.api.payme.bean.MerchantOperationData;
import com.zenvevan.api.payme.bean.OperationData;
import com.zenvevan.api.payme.bean.PersonaData;
import com.zenvevan.api.payme.bean.SettingsData;
import com.zenvevan.api.payme.wallet.pay.views.CardViewPager;
import com.zenvevan.api.payme.wallet.pay.views.FieldsViewPager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private static MerchantOperationData merchant() {
        PersonaData customer = new PersonaData();
        customer.setFirstName("Ana");
        customer.setLastName("Diaz");
        customer.setEmail("ana@example.com");
        MerchantData data = new MerchantData(new OperationData("ORD1", "100.00", "Shoes", new CurrencyData("PEN", "S/")),
                customer, customer, customer, "merchant-signature-key");
        SettingsData settings = new SettingsData();
        settings.setIdentifier("MID1");
        settings.setBrands(new String[]{"VISA", "MSCD"});
        settings.setLocale("es_PE");
        FeaturesData features = new FeaturesData(new FeatureWalletData("user-1"), null, false);
        return new MerchantOperationData(data, settings, features);
    }

    private static Intent launch(MerchantOperationData operation) {
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_MERCHANT_ENV", "http://127.0.0.1:1/");
        bundle.putParcelable("EXTRA_MERCHANT_OPERATION", operation);
        return new Intent().putExtra("PAYME_BUNDLE", bundle);
    }

    private PayActivity start(MerchantOperationData operation) {
        PayActivity activity = Robolectric.buildActivity(PayActivity.class, launch(operation)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static EditText input(PayActivity a, int page) {
        FieldsViewPager fields = a.findViewById(R.id.fields_pager);
        return ((FragmentPagerAdapter) fields.getAdapter()).getItem(page).requireView().findViewById(R.id.input);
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

    private static void next(PayActivity a) {
        a.findViewById(R.id.payfields_rightarrow).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View newCard(PayActivity a) {
        CardViewPager wallet = a.findViewById(R.id.wallet_pager);
        return ((FragmentPagerAdapter) wallet.getAdapter()).getItem(wallet.getAdapter().getCount() - 1).requireView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean red(EditText field) {
        return field.getCurrentTextColor() == Color.RED;
    }

    @Test
    public void launchSetsUpTheScreen() {
        PayActivity a = start(merchant());
        assertEquals("Pagar S/ 100.00", ((Button) a.findViewById(R.id.payButton)).getText().toString());
        FieldsViewPager fields = a.findViewById(R.id.fields_pager);
        assertEquals(8, fields.getAdapter().getCount());
    }

    @Test
    public void newCardEntryChecksEachFieldAndFillsThePreview() {
        PayActivity a = start(merchant());
        enter(a, "4111111111111111");
        assertEquals("4111111********1", text(newCard(a), R.id.card_number_text));
        assertEquals(1, page(a));
        enter(a, "1299");
        assertEquals("12/99", input(a, 1).getText().toString());
        assertEquals("12/99", text(newCard(a), R.id.card_expiry_text));
        assertEquals(2, page(a));
        enter(a, "123");
        assertEquals("***", text(newCard(a), R.id.card_cvv_text));
        assertEquals(3, page(a));
        enter(a, "Ana");
        assertEquals(4, page(a));
        enter(a, "Diaz");
        assertEquals(5, page(a));
        System.out.println("DBG " + a.getCurrentFocus());
    }
}
