package com.mivivik.hearmax;

/**
 * The app's Amazon SKUs. PRO unlocks the full version; its id is the one the Play build sells.
 */
public enum MySku {
    PRO("hearmax_pro");

    private final String sku;

    MySku(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
