package com.welreria.developer;

/**
 * Status codes the ad helpers and adapters report from getStatus().
 */
public final class AdStatus {
    /**
     * Only two codes are defined here; getStatus() returns one of them.
     */
    public static final int INACTIVE = 0;
    public static final int ACTIVE = 1;

    private AdStatus() {
    }
}
