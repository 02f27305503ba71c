/*
 * Immutable snapshot of the wallet connection, created only through its nested Builder; each
 * update in AppConnectManagerImpl builds a new instance instead of changing one. Fields left unset
 * on the builder stay null, so the failure and disconnect states built there carry only a status.
 */
package io.fendario.wallet.sdk.impl;

import io.fendario.wallet.sdk.AppConnectState;
import io.fendario.wallet.sdk.AppConnectStatus;

public class AppConnectStateImpl implements AppConnectState {
    private final String accessToken;
    private final String internalUserId;
    private final String userId;
    private final AppConnectStatus status;
    private final String walletAddress;

    /**
     * Values are copied once, so later builder changes never alter a built instance, and one
     * builder can yield several independent snapshots.
     */
    private AppConnectStateImpl(Builder builder) {
        this.status = builder.status;
        this.walletAddress = builder.walletAddress;
        this.accessToken = builder.accessToken;
        this.userId = builder.userId;
        this.internalUserId = builder.internalUserId;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getAccessToken() {
        return this.accessToken;
    }

    public String getInternalUserId() {
        return this.internalUserId;
    }

    @Override
    public AppConnectStatus getStatus() {
        return this.status;
    }

    @Override
    public String getUserId() {
        return this.userId;
    }

    @Override
    public String getWalletAddress() {
        return this.walletAddress;
    }

    @Override
    public String toString() {
        // Only status and wallet address are printed; the access token and both user ids are left
        // out.
        return "AppConnectState {status='" + this.status + "'walletAddress='" + this.walletAddress + "'}";
    }

    /**
     * Setters return the builder for chaining and accept null without validation, and build can
     * run with nothing set, giving a state whose status is null.
     */
    public static class Builder {
        private String accessToken;
        private String internalUserId;
        private AppConnectStatus status;
        private String userId;
        private String walletAddress;

        private Builder() {
        }

        public AppConnectStateImpl build() {
            return new AppConnectStateImpl(this);
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setInternalUserId(String internalUserId) {
            this.internalUserId = internalUserId;
            return this;
        }

        public Builder setStatus(AppConnectStatus status) {
            this.status = status;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setWalletAddress(String walletAddress) {
            this.walletAddress = walletAddress;
            return this;
        }
    }
}
