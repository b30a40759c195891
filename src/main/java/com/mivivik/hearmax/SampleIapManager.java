package com.mivivik.hearmax;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Receipt;

/**
 * Acts for AmazonActivity on the Appstore's answers that SamplePurchasingListener hands on. It is
 * active between the screen's onResume and onPause: a paused screen is shown no message.
 */
public class SampleIapManager {
    private final AmazonActivity mainActivity;
    private boolean active = false;

    public SampleIapManager(AmazonActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    /**
     * The store sold, or already holds, the pro SKU: its receipt, if the answer came with one, is
     * fulfilled, and the full version is unlocked.
     */
    public void grantPro(Receipt receipt) {
        if (receipt != null) {
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        }
        mainActivity.unlockFullVersion();
    }

    public void showPurchaseError(String message) {
        if (active) {
            mainActivity.showMessage(message);
        }
    }
}
