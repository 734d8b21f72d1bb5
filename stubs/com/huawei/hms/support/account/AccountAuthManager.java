// Stand-in for HMS account kit's entry point (the sign-in service is not rebuilt). The sign-in
// screen answers with an Intent holding "openId" and, when asked for, "authorizationCode".
package com.huawei.hms.support.account;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;

public class AccountAuthManager {
    public static AccountAuthService getService(Activity activity, AccountAuthParams params) {
        return new AccountAuthService(params);
    }

    public static Task<AuthAccount> parseAuthResultFromIntent(Intent data) {
        String openId = data == null ? null : data.getStringExtra("openId");
        if (openId == null) {
            return new Task<>(null, new Exception("Sign-in cancelled: no account in the result"));
        }
        return new Task<>(new AuthAccount(openId, data.getStringExtra("authorizationCode")), null);
    }
}
