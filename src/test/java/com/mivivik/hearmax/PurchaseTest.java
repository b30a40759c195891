/*
 * Robolectric tests of the paid unlock on the Amazon and Play screens. Amazon answers are fed
 * straight into Screens.amazonListener(), and requests that reached the Appstore SDK are counted
 * from its log lines. On the Play screen the private mBillingClient is swapped by reflection for
 * PlayStore, a BillingClient that answers at once. An unlock is seen as pro_key set to 1, the
 * screen finishing and ProActivity started next, as assertOpenedPro checks.
 */
package com.mivivik.hearmax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    private static int pro(Activity activity) {
        // An absent pro_key reads as 0, the locked state.
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt(activity.getString(R.string.pro_key), 0);
    }

    /** Requests that reached the Appstore SDK, as it logs them. */
    private static int amazonRequests(String request) {
        // Counts log messages ending in ": " plus the request name. The count covers every log
        // line kept so far, so tests compare against an earlier count or against a freshly opened
        // screen.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.endsWith(": " + request)) {
                count++;
            }
        }
        return count;
    }

    private static void assertOpenedPro(Activity activity) {
        assertEquals(1, pro(activity));
        // The screen is finishing, and ProActivity is the next activity started.
        assertTrue(activity.isFinishing());
        assertEquals(ProActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void amazonPurchaseOfProUnlocksAndOpensProScreen() {
        ActivityController<AmazonActivity> controller = Screens.open(AmazonActivity.class);
        AmazonActivity activity = controller.get();
        activity.findViewById(R.id.button_upgrade).performClick();
        // The tap sends exactly one purchase request, and nothing unlocks until the store answers.
        assertEquals(1, amazonRequests("sendPurchaseRequest"));
        Screens.idle();
        assertEquals(0, pro(activity));

        Screens.amazonListener().onPurchaseResponse(Screens.purchase(PurchaseResponse.RequestStatus.SUCCESSFUL));
        assertOpenedPro(activity);
        Screens.close(controller);
    }

    private static PurchaseUpdatesResponse updates(boolean hasMore, Receipt... receipts) {
        // Builds one successful page of updates holding the given receipts and the given hasMore
        // flag.
        return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setUserData(Screens.user())
            .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL)
            .setReceipts(Arrays.asList(receipts)).setHasMore(hasMore).build();
    }

    @Test
    public void amazonRestoredOrAlreadyPurchasedProUnlocks() {
        ActivityController<AmazonActivity> controller = Screens.open(AmazonActivity.class);
        AmazonActivity activity = controller.get();
        int asked = amazonRequests("sendGetPurchaseUpdates");
        // Only a cancelled PRO receipt on a page with more to come: nothing unlocks, and exactly
        // one more updates request is sent.
        Screens.amazonListener().onPurchaseUpdatesResponse(updates(true, Screens.proReceipt(true)));
        assertEquals(0, pro(activity));
        assertEquals(asked + 1, amazonRequests("sendGetPurchaseUpdates"));

        Screens.amazonListener().onPurchaseUpdatesResponse(updates(false, Screens.proReceipt(false)));
        // A live PRO receipt on the last page unlocks.
        assertOpenedPro(activity);
        Screens.close(controller);

        // Prefs are cleared so the second screen starts locked. ALREADY_PURCHASED then unlocks it
        // with no receipt.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        controller = Screens.open(AmazonActivity.class);
        Screens.amazonListener().onPurchaseResponse(Screens.purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED));
        assertOpenedPro(controller.get());
        Screens.close(controller);
    }

    @Test
    public void amazonFailedPurchaseShowsAMessageOnlyWhileTheScreenIsActive() {
        ActivityController<AmazonActivity> controller = Screens.open(AmazonActivity.class);
        for (PurchaseResponse.RequestStatus status : Arrays.asList(PurchaseResponse.RequestStatus.FAILED,
                PurchaseResponse.RequestStatus.INVALID_SKU, PurchaseResponse.RequestStatus.NOT_SUPPORTED)) {
            int shown = ShadowToast.shownToastCount();
            Screens.amazonListener().onPurchaseResponse(Screens.purchase(status));
            // Each of the three failure statuses shows exactly one toast.
            assertEquals(status.name(), shown + 1, ShadowToast.shownToastCount());
        }
        assertEquals(0, pro(controller.get()));

        // Pausing the screen turns messages off, so the failure adds no toast. The screen is
        // resumed before closing.
        controller.pause();
        int shown = ShadowToast.shownToastCount();
        Screens.amazonListener().onPurchaseResponse(Screens.purchase(PurchaseResponse.RequestStatus.FAILED));
        assertEquals(shown, ShadowToast.shownToastCount());
        controller.resume();
        Screens.close(controller);
    }

    @Test
    public void amazonFreeUserEffectsRecordAndMoreGoToThePurchase() {
        ActivityController<AmazonActivity> controller = Screens.open(AmazonActivity.class);
        AmazonActivity activity = controller.get();
        for (int id : new int[]{R.id.toggle_aec, R.id.toggle_agc, R.id.toggle_bb}) {
            // For a free user, each effect toggle stays unchecked and asks for the purchase
            // instead.
            activity.findViewById(id).performClick();
            assertFalse(((ToggleButton) activity.findViewById(id)).isChecked());
        }
        activity.findViewById(R.id.button_record).performClick();
        activity.findViewById(R.id.button_more).performClick();
        // 3 toggles + record + more = 5 purchase requests. No recorder is created and the AEC key
        // is never written, so it reads -1.
        assertEquals(5, amazonRequests("sendPurchaseRequest"));
        assertNull(getField(activity, "mMediaRecorder"));
        assertEquals(-1, PreferenceManager.getDefaultSharedPreferences(activity)
            .getInt(activity.getString(R.string.aec_key), -1));
        Screens.close(controller);
    }

    @Test
    public void adsAreRequestedForFreeUsersOnly() {
        for (Class<? extends Activity> screen : Arrays.asList(AmazonActivity.class, PlaystoreActivity.class)) {
            ActivityController<? extends Activity> controller = Screens.open(screen);
            // Free users on both store screens get an interstitial ad object, and after a pro
            // purchase on Amazon the field stays null.
            assertNotNull(screen.getSimpleName(), getField(controller.get(), "mInterstitialAd"));
            Screens.close(controller);
        }
        Screens.buyProOnAmazon();
        ActivityController<AmazonActivity> controller = Screens.open(AmazonActivity.class);
        assertNull(getField(controller.get(), "mInterstitialAd"));
        Screens.close(controller);
    }

    /** The Play Store, as a test gives it: it connects, or loses the connection, and sells hearmax_pro. */
    static class PlayStore extends BillingClient {
        boolean connects = true;
        int connections;
        List<String> queried;
        boolean launched;
        String consumed;

        private static BillingResult ok() {
            return BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
            // Every attempt is counted, and the listener is answered at once, on the calling
            // thread.
            connections++;
            if (connects) {
                listener.onBillingSetupFinished(ok());
            } else {
                listener.onBillingServiceDisconnected();
            }
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            // The requested SKUs are recorded, and each is answered with an in-app SkuDetails
            // priced $1.99. A JSONException becomes an AssertionError so the test fails.
            queried = params.getSkusList();
            List<SkuDetails> details = new ArrayList<>();
            try {
                for (String sku : queried) {
                    details.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"inapp\",\"price\":\"$1.99\"}"));
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            listener.onSkuDetailsResponse(ok(), details);
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            // Only records the launch and reports OK. A test delivers the purchase itself through
            // onPurchasesUpdated.
            launched = true;
            return ok();
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
            // The consumed token is recorded, and OK is answered at once.
            consumed = params.getPurchaseToken();
            listener.onConsumeResponse(ok(), consumed);
        }

        /**
         * The remaining members return neutral values or do nothing. queryPurchases returns null.
         */
        @Override public int getConnectionState() { return 0; }
        @Override public BillingResult isFeatureSupported(String feature) { return ok(); }
        @Override public Purchase.PurchasesResult queryPurchases(String skuType) { return null; }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { }
        @Override public void endConnection() { }
        @Override public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p,
            PriceChangeConfirmationListener l) { }
        @Override public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener l) { }
        @Override public void queryPurchasesAsync(String skuType, PurchasesResponseListener l) { }
        @Override public boolean isReady() { return connects; }
    }

    @Test
    public void playPurchaseLaunchesTheFlowConsumesAndOpensProScreen() throws JSONException {
        ActivityController<PlaystoreActivity> controller = Screens.open(PlaystoreActivity.class);
        PlaystoreActivity activity = controller.get();
        activity.findViewById(R.id.button_upgrade).performClick();
        // With the client the screen built itself, tapping upgrade here neither unlocks nor starts
        // an activity.
        Screens.idle();
        assertEquals(0, pro(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        PlayStore store = new PlayStore();
        // Swapped in after the screen is open, so the next tap goes through PlayStore.
        setField(activity, "mBillingClient", store);
        activity.findViewById(R.id.button_upgrade).performClick();
        // Only hearmax_pro is queried, and the billing flow is launched.
        assertEquals(Collections.singletonList("hearmax_pro"), store.queried);
        assertTrue(store.launched);

        // The purchase is delivered as the billing library would. The screen must consume token-1
        // and then unlock.
        activity.onPurchasesUpdated(PlayStore.ok(), Collections.singletonList(new Purchase(
            "{\"productId\":\"hearmax_pro\",\"purchaseToken\":\"token-1\",\"purchaseState\":0,\"acknowledged\":false}",
            "signature")));
        assertEquals("token-1", store.consumed);
        assertOpenedPro(activity);
        Screens.close(controller);
    }

    @Test
    public void playLostConnectionShowsNoConnectionAndContinueRetries() {
        ActivityController<PlaystoreActivity> controller = Screens.open(PlaystoreActivity.class);
        PlayStore store = new PlayStore();
        // With connects false, setup reports a lost connection, and the screen must show the NO
        // CONNECTION dialog.
        store.connects = false;
        setField(controller.get(), "mBillingClient", store);
        controller.get().findViewById(R.id.button_upgrade).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("NO CONNECTION", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());

        // Once the connection works, the dialog's positive button retries. That makes a second
        // connection attempt and reaches the billing flow.
        store.connects = true;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        assertEquals(2, store.connections);
        assertTrue(store.launched);
        Screens.close(controller);
    }
}
