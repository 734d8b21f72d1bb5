/*
 * Drives the purchase bridge as a Unity script would: startPurchase(productId, priceType) with a
 * plain Activity as UnityPlayer.currentActivity, then the bridge activity is built from the Intent
 * that call started. The IapClient stub opens a purchase screen whose extras echo the request and
 * reads its answer Intent back, so the tests answer that screen and check the static return code,
 * purchase data, signature and error.
 */
package huawei.iap;

import static org.junit.Assert.assertEquals;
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
public class HuaweiIapBridgeTest {

    /** Starts a purchase from a Unity activity and launches the bridge that it started. */
    private static HuaweiIapBridge startPurchase(String productId, int priceType) {
        // A fresh host Activity per purchase, since the bridge's launch Intent is read from its
        // shadow.
        UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
        HuaweiIapBridge.startPurchase(productId, priceType);
        Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        return Robolectric.buildActivity(HuaweiIapBridge.class, started).setup().get();
    }

    @Test
    public void paidPurchaseReturnsDataAndSignature() {
        HuaweiIapBridge bridge = startPurchase("gems_100", 0);
        ShadowActivity.IntentForResult screen = shadowOf(bridge).getNextStartedActivityForResult();
        // 6001 is the bridge's request code for the purchase screen.
        assertEquals(6001, screen.requestCode);
        assertEquals("gems_100", screen.intent.getStringExtra("productId"));
        // The default of -1 makes a missing "priceType" extra fail this check.
        assertEquals(0, screen.intent.getIntExtra("priceType", -1));

        // A paid answer, which only a test gives.
        shadowOf(bridge).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra("returnCode", 0)
                .putExtra("inAppPurchaseData", "{\"orderId\":\"o-1\"}")
                .putExtra("inAppDataSignature", "sig-1"));

        assertTrue(HuaweiIapBridge.isResultReady());
        assertEquals(0, HuaweiIapBridge.getReturnCode());
        assertEquals("{\"orderId\":\"o-1\"}", HuaweiIapBridge.getInAppPurchaseData());
        assertEquals("sig-1", HuaweiIapBridge.getInAppDataSignature());
        assertNull(HuaweiIapBridge.getError());
    }

    @Test
    public void unpaidUnknownProductAndForeignRequestCodeEndWithAnError() {
        HuaweiIapBridge bridge = startPurchase("gems_100", 1);
        Intent screen = shadowOf(bridge).getNextStartedActivityForResult().intent;
        // A cancelled answer with no Intent has no "returnCode", so the stub gives its cancel
        // code; the test only needs it to differ from 0 (paid) and -1 (unknown product), and the
        // error text carries it.
        shadowOf(bridge).receiveResult(screen, Activity.RESULT_CANCELED, null);
        assertTrue(HuaweiIapBridge.isResultReady());
        int code = HuaweiIapBridge.getReturnCode();
        assertTrue(code != 0 && code != -1);
        assertEquals("Purchase return code: " + code, HuaweiIapBridge.getError());
        assertNull(HuaweiIapBridge.getInAppPurchaseData());

        // An empty product id makes createPurchaseIntent fail at once, so the result is ready with
        // -1 and the stub's message as soon as the bridge is set up, and the bridge finishes.
        bridge = startPurchase("", 0);
        assertTrue(HuaweiIapBridge.isResultReady());
        assertEquals(-1, HuaweiIapBridge.getReturnCode());
        assertEquals("Product not found: ''", HuaweiIapBridge.getError());
        assertTrue(bridge.isFinishing());

        // An unknown request code delivered straight to onActivityResult ends the purchase with an
        // error naming the code.
        startPurchase("gems_100", 0).onActivityResult(7, Activity.RESULT_OK, new Intent());
        assertTrue(HuaweiIapBridge.isResultReady());
        assertEquals("Unexpected request code: 7", HuaweiIapBridge.getError());
    }
}
