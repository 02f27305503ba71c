/*
 * Immutable pair of an id and a transaction string, assembled through a builder and serialized to
 * a JSON string with "id" and "transaction" members. Serialization errors surface as
 * RuntimeException rather than as a checked JSONException.
 */
package io.fendario.wallet.sdk.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SignedTransaction {
    private final String id;
    private final String transaction;

    private SignedTransaction(Builder builder) {
        this.id = builder.id;
        this.transaction = builder.transaction;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getTransaction() {
        return transaction;
    }

    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            // Because org.json drops keys given null values, an unset id or transaction is omitted
            // instead of written as null.
            json.put("id", this.getId());
            json.put("transaction", this.getTransaction());
            return json.toString();
        } catch (JSONException e) {
            throw new RuntimeException("Unable to serialize SignedTransaction to JSON", e);
        }
    }

    public static class Builder {
        private String id;
        private String transaction;

        /**
         * The private constructor copies the builder's current values, so later builder calls do
         * not change an instance that is already built.
         */
        public SignedTransaction build() {
            return new SignedTransaction(this);
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder transaction(String transaction) {
            this.transaction = transaction;
            return this;
        }
    }
}
