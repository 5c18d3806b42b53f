/*
 * Holds a required product type: the Builder collects it, build rejects a null type with
 * IllegalArgumentException, and the constructor copies the value out of the Builder into a final
 * field.
 */
package app.billing;

public final class ProductParams {
    private final String productType;

    ProductParams(Builder builder, BookshelfHelper marker) {
        // Reads the builder's private field through the static accessor; later setProductType
        // calls on the same Builder don't alter this instance.
        String type = Builder.getProductType(builder);
        productType = type;
    }

    public static Builder builder() {
        return new Builder(null);
    }

    public final String getProductType() {
        return productType;
    }

    public static class Builder {
        private String productType;

        Builder(BookshelfHelper marker) {
        }

        static String getProductType(Builder builder) {
            return builder.productType;
        }

        public ProductParams build() {
            String type = productType;
            if (type == null) {
                throw new IllegalArgumentException("Product type must be set");
            }
            ProductParams params = new ProductParams(this, null);
            return params;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
