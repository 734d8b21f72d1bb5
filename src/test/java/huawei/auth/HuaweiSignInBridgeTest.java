/*
 * Drives the sign-in bridge under Robolectric as a Unity host would. A plain Activity is set as
 * UnityPlayer.currentActivity, startSignIn() starts the bridge from it, and the bridge activity is
 * built from the Intent it started. Each test then answers the sign-in screen the bridge opened,
 * or calls onActivityResult itself, and reads the bridge's static result getters.
 */
package huawei.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HuaweiSignInBridgeTest {

    /** Starts sign-in from a Unity activity and launches the bridge that it started. */
    private static HuaweiSignInBridge startSignIn() {
        // A fresh host Activity each time, because the bridge's launch Intent is read back from
        // the shadow of whatever UnityPlayer.currentActivity holds.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        HuaweiSignInBridge.startSignIn();
        // The result of an earlier sign-in must be gone once a new one starts, or the later checks
        // could pass on old values.
        assertFalse(HuaweiSignInBridge.isResultReady());
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        return Robolectric.buildActivity(HuaweiSignInBridge.class, started).setup().get();
    }

    @Test
    public void signInReturnsTheAccount() {
        HuaweiSignInBridge bridge = startSignIn();
        ShadowActivity.IntentForResult signIn = shadowOf(bridge).getNextStartedActivityForResult();
        // 8888 is the request code the bridge gives the sign-in screen; other codes are rejected,
        // as the second test shows with 42.
        assertEquals(8888, signIn.requestCode);

        // The stub's parseAuthResultFromIntent reads "openId" and "authorizationCode" from this
        // answer.
        shadowOf(bridge).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("openId", "open-1").putExtra("authorizationCode", "code-1"));

        assertTrue(HuaweiSignInBridge.isResultReady());
        assertEquals("open-1", HuaweiSignInBridge.getResultOpenId());
        assertEquals("code-1", HuaweiSignInBridge.getResultAuthCode());
        assertNull(HuaweiSignInBridge.getResultError());
        // The bridge finishes itself once the result is stored.
        assertTrue(bridge.isFinishing());
    }

    @Test
    public void cancelledSignInAndForeignRequestCodeEndWithAnError() {
        HuaweiSignInBridge bridge = startSignIn();
        Intent signIn = shadowOf(bridge).getNextStartedActivityForResult().intent;
        // A null answer has no "openId", so the stub's parse fails and the bridge stores an error
        // with both account fields null.
        shadowOf(bridge).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertTrue(HuaweiSignInBridge.isResultReady());
        assertNotNull(HuaweiSignInBridge.getResultError());
        assertNull(HuaweiSignInBridge.getResultOpenId());
        assertNull(HuaweiSignInBridge.getResultAuthCode());

        // Calling onActivityResult directly with an unknown code also ends the sign-in, with the
        // code named in the error.
        startSignIn().onActivityResult(42, Activity.RESULT_OK, new Intent());
        assertTrue(HuaweiSignInBridge.isResultReady());
        assertEquals("Unexpected request code: 42", HuaweiSignInBridge.getResultError());
    }
}
