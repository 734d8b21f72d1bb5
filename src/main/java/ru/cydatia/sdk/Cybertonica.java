package ru.cydatia.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's public entry: gathers the device's network data and threat indicators.
 */
public final class Cybertonica {
  public enum Type {
    NETWORK
  }

  private Cybertonica() {
  }

  /**
   * Returns the network data under "NETWORK", the active connection under "connection" (absent
   * without ACCESS_NETWORK_STATE) and the threat indicators under "threats".
   */
  public static JSONObject collect(Context context) throws JSONException {
    NetworkInfoCollector network = new NetworkInfoCollector(context);
    JSONObject result = new JSONObject();
    result.put(network.getType().name(), network.collect());
    result.put("connection", network.collectConnection());
    result.put("threats", new ThreatDetector(context).collectThreatIndicators());
    return result;
  }
}
