/*
 * Turns each Appstore callback into a call on the SampleIapManager it was built with, and keeps no
 * state of its own, so every decision rests on the response alone. A purchase response unlocks on
 * success or when already owned, and otherwise reports one message per error status. A
 * purchase-updates response is scanned page by page for a live PRO receipt, and the next page is
 * asked for only while none has been found and the store says more remain.
 */
package com.mivivik.hearmax;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Receives the Amazon Appstore's answers and hands those that matter to SampleIapManager: a
 * purchase of MySku.PRO, or a PRO receipt that is not cancelled among the purchase updates (a
 * restore), unlocks the app; a failed purchase shows a message.
 */
public class SamplePurchasingListener implements PurchasingListener {
    private final SampleIapManager iapManager;

    public SamplePurchasingListener(SampleIapManager iapManager) {
        this.iapManager = iapManager;
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // A status not named in a case passes through the switch with no unlock and no message.
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                // A successful receipt for any other SKU is ignored: nothing is fulfilled and no
                // message is shown.
                if (MySku.PRO.getSku().equals(response.getReceipt().getSku())) {
                    iapManager.grantPro(response.getReceipt());
                }
                break;

            case ALREADY_PURCHASED:
                // No receipt is passed here, so grantPro skips notifyFulfillment and only unlocks
                // the full version.
                iapManager.grantPro(null);
                break;

            case INVALID_SKU:
                iapManager.showPurchaseError("This item is not available.");
                break;

            case NOT_SUPPORTED:
                iapManager.showPurchaseError("Purchases are not supported here.");
                break;

            case FAILED:
                iapManager.showPurchaseError("Purchase failed, please try again!");
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // A failed or unsupported updates request is dropped with no unlock, no message and no
        // retry.
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            return;
        }
        for (Receipt receipt : response.getReceipts()) {
            // Cancelled PRO receipts are skipped. The first live one is fulfilled and unlocks, and
            // the return stops paging, so later receipts on the page are never looked at.
            if (MySku.PRO.getSku().equals(receipt.getSku()) && !receipt.isCanceled()) {
                iapManager.grantPro(receipt);
                return;
            }
        }
        // With false, the store sends the updates since the last call instead of the whole
        // history, and this method is called again with that next page.
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        }
    }
}
