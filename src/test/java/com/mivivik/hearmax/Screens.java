package com.mivivik.hearmax;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Opens and ends the screens as Android does, and answers for the Amazon Appstore where a test asks. */
final class Screens {
    static final List<Class<? extends Activity>> ALL =
        Arrays.asList(AmazonActivity.class, PlaystoreActivity.class, ProActivity.class);

    static <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends a screen as a user leaves it while listening: destroying it stops the relay and its thread. */
    static void close(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        TextView play = activity.findViewById(R.id.button_play);
        if (!activity.getString(R.string.stop_label).equals(play.getText().toString())) {
            play.performClick();
        }
        Assert.assertEquals("the relay must be running to end", activity.getString(R.string.stop_label),
            play.getText().toString());
        controller.pause().stop().destroy();
    }

    /** The listener that AmazonActivity registered with the Appstore SDK (its PurchasingManager, internal.d in 3.0.3). */
    static PurchasingListener amazonListener() {
        return com.amazon.device.iap.internal.d.e().a();
    }

    static Receipt proReceipt(boolean cancelled) {
        return new ReceiptBuilder().setReceiptId("receipt-1").setSku(MySku.PRO.getSku())
            .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date())
            .setCancelDate(cancelled ? new Date() : null).build();
    }

    static UserData user() {
        return new UserDataBuilder().setUserId("user-1").setMarketplace("US").build();
    }

    static PurchaseResponse purchase(PurchaseResponse.RequestStatus status) {
        return new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(user())
            .setRequestStatus(status)
            .setReceipt(status == PurchaseResponse.RequestStatus.SUCCESSFUL ? proReceipt(false) : null).build();
    }

    /** Buys the pro SKU on the Amazon screen, the Appstore's answer given by the test. */
    static void buyProOnAmazon() {
        ActivityController<AmazonActivity> controller = open(AmazonActivity.class);
        amazonListener().onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.SUCCESSFUL));
        close(controller);
    }
}
