/*
 * Immutable holder for the wallet screen's options (dismiss allowed, user id, portal path), built
 * with a Builder and passed between components as Intent extras. toIntentExtras writes the three
 * values under the EXTRA_ keys, and fromIntent reads them back. allowDismiss defaults to false and
 * missing strings come back as null.
 */
package io.fendario.wallet.sdk.activities;

import android.content.Intent;

public class WalletActivitySettings {

    public static final String EXTRA_ALLOW_DISMISS = "settings.allow_dismiss";
    public static final String EXTRA_USER_ID = "settings.user_id";
    public static final String EXTRA_PORTAL_PATH = "settings.portal_path";

    /**
     * Unset fields stay at false and null; each build() call takes a separate snapshot, so
     * changing the builder later does not affect settings already built.
     */
    public static class Builder {
        private boolean allowDismiss;
        private String portalPath;
        private String userId;

        public WalletActivitySettings build() {
            return new WalletActivitySettings(this);
        }

        public Builder setAllowDismiss(boolean allowDismiss) {
            this.allowDismiss = allowDismiss;
            return this;
        }

        public Builder setPortalPath(String portalPath) {
            this.portalPath = portalPath;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * A null intent throws IllegalArgumentException; missing extras give false for allowDismiss
     * and null for the two strings.
     */
    public static WalletActivitySettings fromIntent(Intent intent) {
        if (intent == null)
            throw new IllegalArgumentException("No intent specified");

        return WalletActivitySettings.builder()
                .setAllowDismiss(intent.getBooleanExtra(EXTRA_ALLOW_DISMISS, false))
                .setUserId(intent.getStringExtra(EXTRA_USER_ID))
                .setPortalPath(intent.getStringExtra(EXTRA_PORTAL_PATH))
                .build();
    }

    private WalletActivitySettings(Builder builder) {
        this.allowDismiss = builder.allowDismiss;
        this.userId = builder.userId;
        this.portalPath = builder.portalPath;
    }

    private final boolean allowDismiss;
    private final String portalPath;
    private final String userId;

    public String getPortalPath() {
        return portalPath;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isAllowDismiss() {
        return allowDismiss;
    }

    /**
     * A null target throws; null strings are stored as null extras and are read back as null by
     * fromIntent.
     */
    public void toIntentExtras(Intent targetIntent) {
        if (targetIntent == null)
            throw new IllegalArgumentException("No target intent specified");

        targetIntent.putExtra(EXTRA_ALLOW_DISMISS, allowDismiss);
        targetIntent.putExtra(EXTRA_USER_ID, userId);
        targetIntent.putExtra(EXTRA_PORTAL_PATH, portalPath);
    }
}
