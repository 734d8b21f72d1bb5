/*
 * Gathers network facts about the device into JSON objects for the SDK's collector framework.
 * collect reports only the first non-loopback IPv4 address. collectConnection checks the
 * network-state permission, then records connection status, network count, VPN flags and roaming,
 * plus a per-type description with Wi-Fi link details or mobile telephony states. Wi-Fi details
 * and security need the Wi-Fi-state permission. Values that come back null drop their key, since
 * JSONObject.put with a null value removes the mapping.
 */
package ru.cydatia.sdk;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkInfoCollector extends BaseCollector {
  public NetworkInfoCollector(Context context) {
    super(Cybertonica.Type.NETWORK, context);
  }

  // First non-loopback IPv4 address of any interface.
  private static String getLocalIpAddress() {
    try {
      List<NetworkInterface> interfaces = Collections.list(
              NetworkInterface.getNetworkInterfaces()
      );
      for (NetworkInterface intf : interfaces) {
        List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
        for (InetAddress addr : addrs) {
          if (!addr.isLoopbackAddress()) {
            String ipv4 = addr.getHostAddress();
            if (ipv4 != null && ipv4.indexOf(':') < 0) {
              return ipv4;
            }
          }
        }
      }
    } catch (Exception ignore) {

    }
    // Reached when no interface has an IPv4 address or when any exception ends the search.
    return null;
  }

  private String getWifiSecurity() {
    // Without the permission the result is null, which drops "wifiSecurity" from the connection
    // object.
    if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.ACCESS_WIFI_STATE)) {
      return null;
    }
    WifiManager wifiManager = (WifiManager) getContext().getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
    List<ScanResult> scanResults = wifiManager.getScanResults();
    // getSSID wraps UTF-8 names in double quotes while scan results hold the bare name, so the
    // comparison also tries both with quotes removed.
    String currentSSID = wifiManager.getConnectionInfo().getSSID();
    if (scanResults != null) {
      for (ScanResult scanResult : scanResults) {
        if (currentSSID.equals(scanResult.SSID)
                || currentSSID.replace("\"", "")
                .equals(scanResult.SSID.replace("\"", ""))) {
          // WPA2 is tested before WPA because "WPA2" contains "WPA". Capabilities such as
          // "[WPA2-PSK-CCMP][ESS]" give "WPA2", and a matched network with none of the three
          // tokens is "FREE".
          if (scanResult.capabilities.contains("WPA2")) {
            return "WPA2";
          } else if (scanResult.capabilities.contains("WPA")) {
            return "WPA";
          } else if (scanResult.capabilities.contains("WEP")) {
            return "WEP";
          }
          return "FREE";
        }
      }
    }
    // Returned when there are no scan results or none matches the current SSID.
    return "Unknown";
  }

  @Override
  public Object collect() throws JSONException {
    JSONObject js = new JSONObject();
    String ip = getLocalIpAddress();
    // A null address removes the key, so "ip" is absent rather than null when no IPv4 address was
    // found.
    js.put("ip", ip);
    return js;
  }

  @Override
  public JSONObject collectConnection() throws JSONException {
    if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.ACCESS_NETWORK_STATE)) {
      return null;
    }

    ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    JSONObject jsonObject = new JSONObject();
    // With no active or connected network the object holds only "connected": false; null is
    // returned only when the permission is missing.
    if (networkInfo == null || !networkInfo.isConnected()) {
      return jsonObject.put("connected", false);
    }
    jsonObject.put("connected", true);

    jsonObject.put("networksCount", connectivityManager.getAllNetworks().length);
    // Two VPN signals are kept: the TYPE_VPN network info and whether the active network's
    // capabilities include a VPN transport. Both default to false when their source is null.
    NetworkInfo vpnInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
    if (vpnInfo != null) {
      jsonObject.put("isConnectedToVpn", vpnInfo.isConnectedOrConnecting());
    } else {
      jsonObject.put("isConnectedToVpn", false);
    }
    Network activeNetwork = connectivityManager.getActiveNetwork();
    NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);
    jsonObject.put("isVpnTransportActive",
            caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));

    jsonObject.put("extraInfo", networkInfo.getExtraInfo());
    jsonObject.put("subtype", networkInfo.getSubtypeName());
    jsonObject.put("roaming", networkInfo.isRoaming());

    // describeNetwork returns null for types other than Wi-Fi and mobile, which leaves
    // "activeNetwork" out.
    jsonObject.put("activeNetwork", describeNetwork(networkInfo));
    // Compares the type name string exactly, separately from the type constant that
    // describeNetwork switches on.
    if (networkInfo.getTypeName().equals("WIFI")) {
      jsonObject.put("wifiSecurity", getWifiSecurity());
    }
    return jsonObject;
  }

  private Object describeNetwork(NetworkInfo networkInfo) throws JSONException {
    JSONObject networkJSON = new JSONObject();
    switch (networkInfo.getType()) {
      case ConnectivityManager.TYPE_WIFI:
        addWifiInfo(networkJSON);
        break;
      case ConnectivityManager.TYPE_MOBILE:
        addMobileInfo(networkJSON);
        break;
      default:
        return null;
    }
    return networkJSON;
  }

  private void addMobileInfo(JSONObject networkJSON) {
    TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
    // Each value goes to JsonUtils.put as a supplier rather than being computed here.
    JsonUtils.put("connectionState", networkJSON, ()-> mapDataState(telephonyManager.getDataState()));
    JsonUtils.put("dataActivity", networkJSON, ()-> mapDataActivity(telephonyManager.getDataActivity()));
    JsonUtils.put("operator", networkJSON, telephonyManager::getNetworkOperatorName);
    JsonUtils.put("isNetworkRoaming", networkJSON, ()-> String.valueOf(telephonyManager.isNetworkRoaming()));
  }

  private void addWifiInfo(JSONObject networkJSON) throws JSONException {
    // Without the Wi-Fi-state permission nothing is added, so a Wi-Fi network is described by an
    // empty object.
    if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.ACCESS_WIFI_STATE)) {
      return;
    }
    WifiManager wifiManager = (WifiManager) getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();

    networkJSON.put("speed", wifiInfo.getLinkSpeed());
    // Stored as the raw int from getIpAddress, not as a dotted string.
    networkJSON.put("ip", wifiInfo.getIpAddress());
    networkJSON.put("bssid", wifiInfo.getBSSID());
    networkJSON.put("ssid", wifiInfo.getSSID());
    networkJSON.put("networkId", wifiInfo.getNetworkId());

    networkJSON.put("isP2pSupported", wifiManager.isP2pSupported());
    networkJSON.put("isScanAlwaysAvailable", wifiManager.isScanAlwaysAvailable());
  }

  /**
   * Unknown states map to null, unlike mapDataActivity, which maps unknown values to "none".
   */
  private String mapDataState(int state) {
    switch (state) {
      case TelephonyManager.DATA_DISCONNECTED:
        return "disconnected";
      case TelephonyManager.DATA_CONNECTING:
        return "connecting";
      case TelephonyManager.DATA_CONNECTED:
        return "connected";
      case TelephonyManager.DATA_SUSPENDED:
        return "suspended";
      default:
        return null;
    }
  }

  private String mapDataActivity(int state) {
    switch (state) {
      case TelephonyManager.DATA_ACTIVITY_IN:
        return "in";
      case TelephonyManager.DATA_ACTIVITY_OUT:
        return "out";
      case TelephonyManager.DATA_ACTIVITY_INOUT:
        return "inout";
      case TelephonyManager.DATA_ACTIVITY_DORMANT:
        return "dormant";
      // DATA_ACTIVITY_NONE and any unrecognised value both give "none".
      case TelephonyManager.DATA_ACTIVITY_NONE:
      default:
        return "none";
    }
  }
}
