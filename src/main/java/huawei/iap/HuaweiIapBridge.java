/*
 * Runs one HMS in-app purchase for Unity code and exposes the outcome through static fields.
 * startPurchase stores the product id and price type, clears the previous result and launches this
 * Activity. onCreate asks the IAP client for a purchase intent and, when that task succeeds,
 * starts the purchase screen through the returned status. onActivityResult parses the return code,
 * purchase data and signature, then finishes. Each failure path sets sError and then sResultReady
 * before finishing, so callers poll isResultReady before reading the other getters.
 */
package huawei.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;
import com.unity3d.player.UnityPlayer;

/**
 * Activity that runs the HMS IAP purchase flow.
 * startPurchase() launches this Activity; it starts the Huawei purchase
 * Activity via startResolutionForResult and stores the result, then
 * finishes so the result can be read via the static getters.
 */
public class HuaweiIapBridge extends Activity {

    private static final String TAG = "[HuaweiIapBridge]";
    private static final int REQUEST_PURCHASE = 6001;

    // Pending launch params (written by startPurchase, consumed in onCreate)
    private static String sPendingProductId;
    /**
     * Static hand-off from startPurchase to onCreate, because the launching Intent carries no
     * extras; both must be set before the Activity starts.
     */
    private static int sPendingPriceType;

    // Result fields written by onCreate/onActivityResult, read via the static getters
    private volatile static boolean sResultReady = false;
    /**
     * A value of -1 means no result was parsed; it stays -1 when the flow fails before or during
     * parsing.
     */
    private volatile static int sReturnCode = -1;
    private volatile static String sInAppPurchaseData = null;
    private volatile static String sInAppDataSignature = null;
    private volatile static String sError = null;

    /**
     * Starts a purchase.
     * Resets result state and launches this Activity.
     */
    public static void startPurchase(String productId, int priceType) {
        // The reset comes before the launch so a poller never sees the ready flag of an earlier
        // purchase.
        sResultReady = false;
        sReturnCode = -1;
        sInAppPurchaseData = null;
        sInAppDataSignature = null;
        sError = null;
        sPendingProductId = productId;
        sPendingPriceType = priceType;

        Activity unityActivity = UnityPlayer.currentActivity;
        Intent intent = new Intent(unityActivity, HuaweiIapBridge.class);
        unityActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            IapClient iapClient = Iap.getIapClient(this);
            PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(sPendingProductId);
            req.setPriceType(sPendingPriceType);

            // createPurchaseIntent is asynchronous. onCreate returns at once, and the Activity
            // stays open until a listener or onActivityResult finishes it.
            Task<PurchaseIntentResult> task = iapClient.createPurchaseIntent(req);
            task.addOnSuccessListener(result -> {
                Status status = result.getStatus();
                try {
                    // Opens the purchase screen; its outcome comes back to onActivityResult with
                    // REQUEST_PURCHASE.
                    status.startResolutionForResult(HuaweiIapBridge.this, REQUEST_PURCHASE);
                } catch (Exception e) {
                    Log.e(TAG, "startResolutionForResult failed", e);
                    sError = e.getMessage();
                    sResultReady = true;
                    finish();
                }
            }).addOnFailureListener(e -> {
                // This listener and the catch below cover failures before the purchase screen
                // opens, so onActivityResult never runs on these paths.
                Log.e(TAG, "createPurchaseIntent failed", e);
                sError = e.getMessage();
                sResultReady = true;
                finish();
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to start purchase", e);
            sError = e.getMessage();
            sResultReady = true;
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != REQUEST_PURCHASE) {
            sError = "Unexpected request code: " + requestCode;
            sResultReady = true;
            finish();
            return;
        }

        try {
            PurchaseResultInfo resultInfo =
                    Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);

            // Data and signature are stored whatever the return code, so after a non-zero code
            // they stay readable alongside sError.
            sReturnCode = resultInfo.getReturnCode();
            sInAppPurchaseData = resultInfo.getInAppPurchaseData();
            sInAppDataSignature = resultInfo.getInAppDataSignature();

            // Only return code 0 counts as success; for example, a code of 1 sets sError to
            // "Purchase return code: 1".
            if (sReturnCode != 0) {
                sError = "Purchase return code: " + sReturnCode;
                Log.w(TAG, sError);
            } else {
                Log.d(TAG, "Purchase success for product: " + sPendingProductId);
            }
        } catch (Exception e) {
            Log.e(TAG, "parsePurchaseResultInfoFromIntent failed", e);
            // On a parse failure sReturnCode keeps -1 and the data fields stay null from the
            // reset.
            sError = e.getMessage();
        }

        // Set after all result fields so a reader that sees true also sees them.
        sResultReady = true;
        finish();
    }

    // --- Result accessors ---

    public static boolean isResultReady() { return sResultReady; }
    public static int getReturnCode() { return sReturnCode; }
    public static String getInAppPurchaseData() { return sInAppPurchaseData; }
    public static String getInAppDataSignature() { return sInAppDataSignature; }
    public static String getError() { return sError; }
}
