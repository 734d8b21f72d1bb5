/*
 * Runs an interactive HMS account sign-in for Unity code and exposes the outcome through static
 * fields. startSignIn clears the previous result and launches this Activity from the current Unity
 * activity. onCreate opens the HMS sign-in screen, and onActivityResult records either the openId
 * and authorization code or an error message before finishing. Callers poll isResultReady and read
 * the other getters once it is true; every path that ends the Activity sets the ready flag last.
 */
package huawei.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.account.AccountAuthManager;
import com.huawei.hms.support.account.request.AccountAuthParams;
import com.huawei.hms.support.account.request.AccountAuthParamsHelper;
import com.huawei.hms.support.account.result.AuthAccount;
import com.huawei.hms.support.account.service.AccountAuthService;
import com.unity3d.player.UnityPlayer;

/**
 * Activity that runs the HMS interactive sign-in flow.
 * It starts the sign-in Intent with startActivityForResult, stores the
 * result in static fields and finishes.
 */
public class HuaweiSignInBridge extends Activity {

    private static final String TAG = "[HuaweiSignInBridge]";
    /**
     * Request code passed to startActivityForResult; onActivityResult treats any other code as an
     * error.
     */
    private static final int REQUEST_SIGN_IN = 8888;

    // Result fields written by onCreate/onActivityResult, read via the static getters.
    private volatile static boolean sResultReady = false;
    /**
     * These fields are volatile because they are written on the UI thread and polled from another.
     * Writing them before sResultReady means a reader that sees the flag true also sees the
     * values.
     */
    private volatile static String sOpenId = null;
    private volatile static String sAuthCode = null;
    private volatile static String sError = null;

    /**
     * Starts the sign-in flow.
     * Resets state and launches this Activity.
     */
    public static void startSignIn() {
        // Cleared before launching so a poller cannot read a result left over from an earlier
        // sign-in.
        sResultReady = false;
        sOpenId = null;
        sAuthCode = null;
        sError = null;

        Activity unityActivity = UnityPlayer.currentActivity;
        Intent intent = new Intent(unityActivity, HuaweiSignInBridge.class);
        unityActivity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Asks for an authorization code on top of the default account parameters, which is
            // what getAuthorizationCode returns later.
            AccountAuthParams params =
                    new AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                            .setAuthorizationCode()
                            .createParams();

            AccountAuthService service = AccountAuthManager.getService(this, params);
            Intent signInIntent = service.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_SIGN_IN);
        } catch (Exception e) {
            Log.e(TAG, "Failed to start sign-in", e);
            // An exception here means the sign-in screen never opened, so the error is published
            // and the Activity closes at once.
            sError = e.getMessage();
            sResultReady = true;
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != REQUEST_SIGN_IN) {
            sError = "Unexpected request code: " + requestCode;
            sResultReady = true;
            finish();
            return;
        }

        // A cancelled or failed sign-in arrives as an unsuccessful task rather than an exception.
        Task<AuthAccount> task = AccountAuthManager.parseAuthResultFromIntent(data);
        if (task.isSuccessful()) {
            AuthAccount account = task.getResult();
            sOpenId = account.getOpenId();
            sAuthCode = account.getAuthorizationCode();
            Log.d(TAG, "Interactive sign-in success, openId present: " + (sOpenId != null));
        } else {
            Exception e = task.getException();
            // A failed task with no exception still gets a non-null message, so getResultError is
            // never null after a failure.
            sError = e != null ? e.getMessage() : "Unknown sign-in error";
            Log.e(TAG, "Interactive sign-in failed: " + sError);
        }

        sResultReady = true;
        finish();
    }

    // --- Result accessors ---

    public static boolean isResultReady() { return sResultReady; }
    public static String getResultOpenId() { return sOpenId; }
    public static String getResultAuthCode() { return sAuthCode; }
    public static String getResultError() { return sError; }
}
