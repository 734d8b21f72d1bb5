// Stand-in for HMS account kit's builder of sign-in parameters.
package com.huawei.hms.support.account.request;

public class AccountAuthParamsHelper {
    private boolean authorizationCode;

    public AccountAuthParamsHelper(AccountAuthParams params) {
        authorizationCode = params.authorizationCode;
    }

    public AccountAuthParamsHelper setAuthorizationCode() {
        authorizationCode = true;
        return this;
    }

    /**
     * Only the authorization-code flag is kept; HMS's helper carries more scopes.
     */
    public AccountAuthParams createParams() {
        return new AccountAuthParams(authorizationCode);
    }
}
