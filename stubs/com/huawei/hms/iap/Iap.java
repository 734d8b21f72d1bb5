// Stand-in for HMS IAP's entry point (the billing service is not rebuilt).
package com.huawei.hms.iap;

import android.app.Activity;

public class Iap {
    public static IapClient getIapClient(Activity activity) {
        return new IapClient();
    }
}
