/*
 * Holder for a purchase token, built through its nested Builder, which refuses to build until a
 * token is set; DetailsConsumer later reads the token back with getPurchaseToken.
 */
package app.billing;

public final class AcknowledgeParams {
    private String purchaseToken;

    AcknowledgeParams(DialogBuilders marker) {
    }

    public static Builder builder() {
        return new Builder(null);
    }

    /**
     * Package-level hook that lets Builder write the private token into the instance it has just
     * created.
     */
    static void setPurchaseToken(AcknowledgeParams params, String purchaseToken) {
        params.purchaseToken = purchaseToken;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        Builder(DialogBuilders marker) {
        }

        public AcknowledgeParams build() {
            String token = purchaseToken;
            // Only null is rejected; an empty token passes.
            if (token == null) {
                throw new IllegalArgumentException("Purchase token must be set");
            }
            AcknowledgeParams params = new AcknowledgeParams(null);
            AcknowledgeParams.setPurchaseToken(params, token);
            return params;
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }
    }
}
