// Stand-in for HMS IAP's client (billing service): it opens a purchase screen for a product and
// reads that screen's result Intent ("returnCode", "inAppPurchaseData", "inAppDataSignature").
// It answers unpaid: a result without a return code, or none at all, is ORDER_STATE_CANCEL.
package com.huawei.hms.iap;

import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

public class IapClient {
    private static final String ACTION_PURCHASE = "com.huawei.hms.iap.PURCHASE";
    private static final int ORDER_STATE_CANCEL = 60000;

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        String productId = req.getProductId();
        if (productId == null || productId.isEmpty()) {
            return new Task<>(null, new IllegalArgumentException("Product not found: '" + productId + "'"));
        }
        Intent purchaseScreen = new Intent(ACTION_PURCHASE)
                .putExtra("productId", productId)
                .putExtra("priceType", req.getPriceType());
        return new Task<>(new PurchaseIntentResult(new Status(purchaseScreen)), null);
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        if (data == null || !data.hasExtra("returnCode")) {
            return new PurchaseResultInfo(ORDER_STATE_CANCEL, null, null);
        }
        return new PurchaseResultInfo(data.getIntExtra("returnCode", ORDER_STATE_CANCEL),
                data.getStringExtra("inAppPurchaseData"), data.getStringExtra("inAppDataSignature"));
    }
}
