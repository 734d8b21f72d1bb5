// Stand-in for HMS account kit's sign-in service: gives the Intent of the sign-in screen, whose
// result Intent carries the extras "openId" and "authorizationCode" of the account chosen.
package com.huawei.hms.support.account.service;

import android.content.Intent;

import com.huawei.hms.support.account.request.AccountAuthParams;

public class AccountAuthService {
    private static final String ACTION_SIGN_IN = "com.huawei.hms.account.SIGN_IN";

    private final AccountAuthParams params;

    public AccountAuthService(AccountAuthParams params) {
        this.params = params;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("authorizationCodeRequested", params.isAuthorizationCodeRequested());
    }
}
