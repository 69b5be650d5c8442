package com.zenvevan.api.payme.wallet.pay.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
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
import gateway.PaymentGateway;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PayGatewayJobsTest {

    private PaymentGateway gateway;
    private PaymentGateway.Merchant merchant;
    private ActivityController<PayActivity> controller;
    private static int operations;

    @Before
    public void startGateway() throws Exception {
        gateway = PaymentGateway.start(0);
        merchant = gateway.addMerchant("MID-1", "merchant-key");
        merchant.wallet = false;
        merchant.planQuota = false;
        merchant.dynamicFields = false;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    @Test
    public void payWithNewCard() {
        PayActivity activity = launch("150.00", "");
        typeAndNext(activity, "4111 1111 1111 1111");
        typeAndNext(activity, "12/30");
        typeAndNext(activity, "123");
        long t0 = System.currentTimeMillis();
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.fields_pager);
        while (pager.getCurrentItem() < pager.getAdapter().getCount() - 1) {
            activity.findViewById(R.id.payfields_rightarrow).performClick();
            idle();
        }
        System.out.println("page now " + pager.getCurrentItem());
        activity.findViewById(R.id.payButton).performClick();
        await(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        PaymentData payment = result.getBundleExtra("PAYME_RESPONSE_BUNDLE").getParcelable("EXTRA_PAYMENT");
        System.out.println("payment " + payment + " in " + (System.currentTimeMillis() - t0));
    }

    private PayActivity launch(String amount, String userCommerce) {
        MerchantOperationData data = new MerchantOperationData(
                new MerchantData(new OperationData("OP-" + (++operations), amount, "Zapatillas", new CurrencyData("PEN", "S/")),
                        null, null, new PersonaData("Ana", "Diaz", "ana@correo.pe", "Av. Sol 1", "15001", "Lima", "Lima", "PE", "999888777"),
                        "merchant-key"),
                new SettingsData("MID-1", new String[] {"VISA", "MASTERCARD", "AMEX"}, "es_PE"),
                new FeaturesData(new FeatureWalletData(userCommerce), null, true));
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_MERCHANT_ENV", gateway.url());
        bundle.putParcelable("EXTRA_MERCHANT_OPERATION", data);
        bundle.putBoolean("EXTRA_ENABLED_MPOS", false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class).putExtra("PAYME_BUNDLE", bundle);
        controller = Robolectric.buildActivity(PayActivity.class, intent).setup();
        PayActivity activity = controller.get();
        await(() -> activity.findViewById(R.id.payButton).isEnabled()
                && ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.fields_pager)).getAdapter() != null);
        return activity;
    }

    private void typeAndNext(PayActivity activity, String text) {
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.fields_pager);
        View page = pager.getChildAt(pager.getCurrentItem());
        ((EditText) page.findViewById(R.id.input)).setText(text);
        idle();
        activity.findViewById(R.id.payfields_rightarrow).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
