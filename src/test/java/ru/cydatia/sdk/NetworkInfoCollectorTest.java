/*
 * Checks the "connection" and "NETWORK" parts of Cybertonica.collect() against network state faked
 * through Robolectric shadows. setUp grants the network-state and Wi-Fi-state permissions and
 * keeps the two managers. connect() installs an active NetworkInfo plus capabilities carrying the
 * VPN transport, and joinWifi() adds a Wi-Fi connection and one scan result on top of that. The
 * tests then vary the SSID, the scanned capabilities, the telephony state and the permissions, and
 * read the JSON back.
 */
package ru.cydatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkInfoCollectorTest {
  private Application app;
  private ConnectivityManager connectivity;
  private WifiManager wifi;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Both permissions start granted so that a test can deny one at a time.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE);
    connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
  }

  private void connect(int type, String typeName, String subtypeName) {
    // A connected NetworkInfo of the given type, with subtype 0 and marked available.
    NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
            true, NetworkInfo.State.CONNECTED);
    shadowOf(info).setExtraInfo("extra");
    // The type and subtype names are private fields with no shadow setter, so they are written by
    // reflection; "subtype" in the output comes from them, as the mobile test's "LTE" shows.
    ReflectionHelpers.setField(info, "mTypeName", typeName);
    ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
    shadowOf(connectivity).setActiveNetworkInfo(info);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    // Only the capabilities carry the VPN transport, while the NetworkInfo type stays Wi-Fi or
    // mobile, which is why the Wi-Fi test expects isVpnTransportActive true but isConnectedToVpn
    // false.
    shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), caps);
  }

  private void joinWifi(String ssid, String scannedCapabilities) {
    connect(ConnectivityManager.TYPE_WIFI, "WIFI", "");
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID(ssid);
    shadowOf(info).setBSSID("00:11:22:33:44:55");
    shadowOf(info).setLinkSpeed(72);
    shadowOf(wifi).setConnectionInfo(info);
    ScanResult scan = new ScanResult();
    // The single scan result is always named "Home", so joining any other SSID leaves no matching
    // scan and the security label becomes "Unknown", as the Office case checks.
    scan.SSID = "Home";
    scan.capabilities = scannedCapabilities;
    shadowOf(wifi).setScanResults(Collections.singletonList(scan));
  }

  private JSONObject connection() throws Exception {
    // optJSONObject gives null when collect() left "connection" out, which the permission test
    // relies on.
    return Cybertonica.collect(app).optJSONObject("connection");
  }

  @Test
  public void wifiConnectionIsDescribed() throws Exception {
    joinWifi("Home", "[WPA2-PSK-CCMP][ESS]");

    JSONObject result = Cybertonica.collect(app);

    JSONObject connection = result.getJSONObject("connection");
    assertTrue(connection.getBoolean("connected"));
    // Compared with whatever the shadow reports for all networks, not with a fixed number.
    assertEquals(connectivity.getAllNetworks().length, connection.getInt("networksCount"));
    assertFalse(connection.getBoolean("isConnectedToVpn"));
    assertTrue(connection.getBoolean("isVpnTransportActive"));
    assertEquals("extra", connection.getString("extraInfo"));
    assertEquals("", connection.getString("subtype"));
    assertFalse(connection.getBoolean("roaming"));
    assertEquals("WPA2", connection.getString("wifiSecurity"));
    JSONObject network = connection.getJSONObject("activeNetwork");
    assertEquals(72, network.getInt("speed"));
    // The SSID set as Home comes back quoted.
    assertEquals("\"Home\"", network.getString("ssid"));
    assertEquals("00:11:22:33:44:55", network.getString("bssid"));
    // Only the presence of these keys is checked, since their values come from the shadows'
    // defaults.
    for (String key : new String[]{"ip", "networkId", "isP2pSupported", "isScanAlwaysAvailable"}) {
      assertTrue(key, network.has(key));
    }
    assertTrue(result.has("NETWORK"));
    assertTrue(result.has("threats"));
  }

  @Test
  public void wifiSecurityFollowsTheMatchingScanResult() throws Exception {
    // Each row is the joined SSID, the capabilities of the one "Home" scan, and the expected
    // label; "[ESS]" alone is an open network, reported as FREE.
    String[][] cases = {{"Home", "[WPA-PSK-TKIP]", "WPA"}, {"Home", "[WEP]", "WEP"},
        {"Home", "[ESS]", "FREE"}, {"Office", "[WPA2-PSK-CCMP]", "Unknown"}};
    for (String[] c : cases) {
      joinWifi(c[0], c[1]);
      // The capabilities string is the assertion message, so a failure names its case.
      assertEquals(c[1], c[2], connection().getString("wifiSecurity"));
    }
  }

  @Test
  public void mobileConnectionReadsTheTelephonyState() throws Exception {
    connect(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE");
    TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // The telephony constants come back as lowercase labels, "connected" and "inout", and roaming
    // as the string "true".
    shadowOf(telephony).setDataState(TelephonyManager.DATA_CONNECTED);
    shadowOf(telephony).setDataActivity(TelephonyManager.DATA_ACTIVITY_INOUT);
    shadowOf(telephony).setNetworkOperatorName("Carrier");
    shadowOf(telephony).setIsNetworkRoaming(true);

    JSONObject connection = connection();
    assertEquals("LTE", connection.getString("subtype"));
    // The security label is given only for Wi-Fi connections.
    assertFalse(connection.has("wifiSecurity"));
    JSONObject network = connection.getJSONObject("activeNetwork");
    assertEquals("connected", network.getString("connectionState"));
    assertEquals("inout", network.getString("dataActivity"));
    assertEquals("Carrier", network.getString("operator"));
    assertEquals("true", network.getString("isNetworkRoaming"));
  }

  @Test
  public void missingNetworkOrPermissionsLeaveDataOut() throws Exception {
    shadowOf(connectivity).setActiveNetworkInfo(null);
    // With no active network, the connection holds nothing but connected=false.
    assertEquals("{\"connected\":false}", connection().toString());

    joinWifi("Home", "[WEP]");
    // Without the Wi-Fi permission, activeNetwork is still present but empty and the security
    // label is left out.
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE);
    JSONObject connection = connection();
    assertEquals(0, connection.getJSONObject("activeNetwork").length());
    assertFalse(connection.has("wifiSecurity"));

    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
    // Null capabilities turn the VPN flag false instead of dropping the key.
    assertFalse(connection().getBoolean("isVpnTransportActive"));

    // Last step, because the permission stays denied: without ACCESS_NETWORK_STATE the whole
    // "connection" key is absent.
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    assertNull(connection());
  }

  @Test
  public void networkHoldsTheFirstNonLoopbackIpv4Address() throws Exception {
    // The ip under NETWORK is still expected with ACCESS_NETWORK_STATE denied.
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
    String expected = null;
    // Walks the host's interfaces and keeps the first non-loopback 4-byte (IPv4) address; expected
    // stays null when there is none, which matches optString's null default.
    for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
      for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
        if (expected == null && !addr.isLoopbackAddress() && addr.getAddress().length == 4) {
          expected = addr.getHostAddress();
        }
      }
    }
    JSONObject network = Cybertonica.collect(app).getJSONObject("NETWORK");
    assertEquals(expected, network.optString("ip", null));
  }
}
