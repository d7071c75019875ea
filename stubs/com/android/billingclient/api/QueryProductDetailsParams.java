/* Stand-in for Google Play Billing (com.android.billingclient), which no registry serves: see BillingClient. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The products whose details a query asks for.
 */
public final class QueryProductDetailsParams {
    private final List<Product> productList;

    private QueryProductDetailsParams(List<Product> productList) {
        this.productList = productList;
    }

    public List<Product> getProductList() {
        return productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<Product> productList = new ArrayList<>();

        private Builder() {
        }

        public Builder setProductList(List<Product> productList) {
            this.productList = new ArrayList<>(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            // Builds from any list, including an empty or mixed-type one; the library's build
            // throws IllegalArgumentException in both cases.
            return new QueryProductDetailsParams(productList);
        }
    }

    /**
     * One product: its id and type ("subs" or "inapp").
     */
    public static final class Product {
        private final String productId;
        private final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public String getProductId() {
            return productId;
        }

        public String getProductType() {
            return productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private String productId;
            private String productType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            public Product build() {
                // There is no check here; the library throws when the product id or type was never
                // set.
                return new Product(productId, productType);
            }
        }
    }
}
