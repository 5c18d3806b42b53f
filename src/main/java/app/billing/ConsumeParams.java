/*
 * Carries the purchase token for a consume request and is built through its nested Builder, which
 * throws IllegalArgumentException when build runs before a non-null token has been set.
 */
package app.billing;

public final class ConsumeParams {
    private String purchaseToken;

    ConsumeParams(NestedClickListener marker) {
    }

    public static Builder builder() {
        return new Builder(null);
    }

    /**
     * Static package-level setter so Builder can fill the private field of the instance it
     * creates.
     */
    static void setPurchaseToken(ConsumeParams params, String purchaseToken) {
        params.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        Builder(NestedClickListener marker) {
        }

        public ConsumeParams build() {
            String token = purchaseToken;
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            // Each build returns a new instance, so one Builder can produce several.
            ConsumeParams params = new ConsumeParams(null);
            ConsumeParams.setPurchaseToken(params, token);
            return params;
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
