/* Stand-in for the store's in-app billing service (see IabHelper): the outcome of one call. */
package zaldenix.android.app.appsbox.billing.util;

public class IabResult {
    private final int mResponse;

    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isFailure() {
        return mResponse != IabHelper.BILLING_RESPONSE_RESULT_OK;
    }
}
