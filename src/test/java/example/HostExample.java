package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import huawei.auth.HuaweiSignInBridge;
import huawei.iap.HuaweiIapBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.cydatia.sdk.Cybertonica;

/**
 * Does the host's part: the Unity game's scripts calling the two bridges and polling them, and the
 * app calling the anti-fraud SDK. Run by name (see README); the default test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** Launches the bridge that the Unity activity started and answers its screen like a user. */
    private static void answerScreen(Class<? extends Activity> bridgeClass, Intent answer) {
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        Activity bridge = Robolectric.buildActivity(bridgeClass, started).setup().get();
        ShadowActivity.IntentForResult screen = shadowOf(bridge).getNextStartedActivityForResult();
        if (screen != null) {
            shadowOf(bridge).receiveResult(screen.intent, Activity.RESULT_OK, answer);
        }
    }

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);

        HuaweiSignInBridge.startSignIn();
        answerScreen(HuaweiSignInBridge.class, new Intent()
                .putExtra("openId", "player-openid-1").putExtra("authorizationCode", "auth-code-1"));
        while (!HuaweiSignInBridge.isResultReady()) {
            Thread.sleep(10);
        }
        System.out.println("Sign-in: ready=true openId=" + HuaweiSignInBridge.getResultOpenId()
                + " authCode=" + HuaweiSignInBridge.getResultAuthCode()
                + " error=" + HuaweiSignInBridge.getResultError());

        HuaweiIapBridge.startPurchase("gems_100", 0);
        // The user leaves the purchase screen without paying.
        answerScreen(HuaweiIapBridge.class, null);
        while (!HuaweiIapBridge.isResultReady()) {
            Thread.sleep(10);
        }
        System.out.println("Purchase: ready=true returnCode=" + HuaweiIapBridge.getReturnCode()
                + " data=" + HuaweiIapBridge.getInAppPurchaseData()
                + " signature=" + HuaweiIapBridge.getInAppDataSignature()
                + " error=" + HuaweiIapBridge.getError());

        System.out.println("Cybertonica: "
                + Cybertonica.collect(RuntimeEnvironment.getApplication()).toString(2));
    }
}
