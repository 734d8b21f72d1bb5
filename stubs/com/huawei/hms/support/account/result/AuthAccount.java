// Stand-in for HMS account kit's signed-in account.
package com.huawei.hms.support.account.result;

/**
 * Only open ID and code; HMS's AuthAccount also has getUnionId.
 */
public class AuthAccount {
    private final String openId;
    private final String authorizationCode;

    public AuthAccount(String openId, String authorizationCode) {
        this.openId = openId;
        this.authorizationCode = authorizationCode;
    }

    public String getOpenId() { return openId; }
    public String getAuthorizationCode() { return authorizationCode; }
}
