/* Stand-in for the store's in-app billing service (see IabHelper): one bought product. */
package zaldenix.android.app.appsbox.billing.util;

public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
