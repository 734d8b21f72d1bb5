/*
 * Checks the "threats" array of Cybertonica.collect() against what ThreatCounter writes to the
 * log. The counter is a process-wide singleton whose count only grows across calls, so threats()
 * reads the last logged count before and after a collect. The difference must equal the number of
 * indicators, less the three that are reported without being counted.
 */
package ru.cydatia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ThreatDetectorTest {
  /**
   * Matches the message ThreatCounter.report writes: the running count, then the indicators array
   * as JSON.
   */
  private static final Pattern REPORT = Pattern.compile("count=(\\d+) indicators=(.*)");
  private final Application app = RuntimeEnvironment.getApplication();

  /** The count and indicators of the last report in the log. */
  private Matcher lastReport() {
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ThreatCounter");
    Matcher report = REPORT.matcher(logs.get(logs.size() - 1).msg);
    assertTrue(report.matches());
    return report;
  }

  /** Runs the SDK's start and checks that the count grew by the counted indicators alone. */
  private String threats() throws Exception {
    List<ShadowLog.LogItem> before = ShadowLog.getLogsForTag("ThreatCounter");
    // Zero when no report has been logged yet.
    int countBefore = before.isEmpty() ? 0 : Integer.parseInt(lastReport().group(1));
    JSONArray threats = Cybertonica.collect(app).getJSONArray("threats");
    Matcher report = lastReport();
    // The logged indicators must be exactly the array that collect() returned.
    assertEquals(threats.toString(), report.group(2));
    int counted = threats.length();
    // adbInEmulator, appDebuggable and adb are reported but add nothing to the count; matching the
    // quoted names keeps "adb" from matching inside "adbInEmulator".
    for (String uncounted : new String[]{"\"adbInEmulator\"", "\"appDebuggable\"", "\"adb\""}) {
      counted -= threats.toString().contains(uncounted) ? 1 : 0;
    }
    assertEquals(countBefore + counted, Integer.parseInt(report.group(1)));
    return threats.toString();
  }

  @Test
  public void fridaServerIsReportedAndCounted() throws Exception {
    // A local listener on this port must appear as fridaServer; try-with-resources closes it after
    // the check.
    try (ServerSocket frida = new ServerSocket(27042, 1, InetAddress.getByName("127.0.0.1"))) {
      assertTrue(threats().contains("\"fridaServer\""));
    }
  }

  @Test
  public void adbAndDebuggableAreReportedUncounted() throws Exception {
    // With ADB off and no debuggable flag, neither indicator may appear.
    Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 0);
    String clean = threats();
    assertFalse(clean.contains("\"adb\""));
    assertFalse(clean.contains("\"appDebuggable\""));

    Settings.Global.putInt(app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
    // Setting FLAG_DEBUGGABLE on the app's own ApplicationInfo is enough for appDebuggable.
    app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    String flagged = threats();
    assertTrue(flagged.contains("\"adb\""));
    assertTrue(flagged.contains("\"appDebuggable\""));
  }
}
