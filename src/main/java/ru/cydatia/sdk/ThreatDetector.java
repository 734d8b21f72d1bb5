/*
 * Runs local checks for debugging, tracing and hooking frameworks and returns the names of those
 * that fire. collectThreatIndicators calls each check in turn, appends an indicator string for
 * every hit and bumps the shared ThreatCounter for most of them, then passes the array to the
 * counter's report and returns it. The checks read procfs entries of this process, loopback ports,
 * running services, the current stack trace and a global setting. Each check catches its own
 * exceptions and then reports no hit. The ADB setting is read once per instance and cached.
 */
package ru.cydatia.sdk;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;
import android.provider.Settings;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

class ThreatDetector {
  private final Context context;
  /**
   * Null means the setting has not been read yet; after the first read the cached value is
   * returned for the life of this instance.
   */
  private Boolean adbEnabledCache = null;


  public ThreatDetector(Context context) {
    this.context = context;
  }

  // Scans the process memory map for known hooking libraries.
  private Set<String> findHookLibraries() {
    // Each line of the maps file describes one mapping and usually ends with the backing file
    // path, which the substrings are matched against.
    String filename = "/proc/" + android.os.Process.myPid() + "/maps";
    BufferedReader bufferedReader = null;
    Set<String> detected = new HashSet<>();
    try {
      bufferedReader = new BufferedReader(new FileReader(filename));

      String line = bufferedReader.readLine();
      while (line != null) {
        String lowerCaseLine = line.toLowerCase();
        // Lines are lowercased first so matching ignores case; the set keeps each name once
        // however many mappings contain it.
        if (lowerCaseLine.contains("substrate")) {
         detected.add("substrate");
        }
        if (lowerCaseLine.contains("xposed")) {
          detected.add("xposed");
        }
        if (lowerCaseLine.contains("frida")) {
          detected.add("frida");
        }
        line = bufferedReader.readLine();
      }

      bufferedReader.close();
    } catch (Exception e) {
      // Names found before a read error are still returned.
      return detected;
    }
    return detected;
  }

  // Finds the port of the first socket bound to address 0 and reports whether
  // another socket with a non-zero address uses the same port.
  private boolean hasSuspiciousTcpConnection() {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/net/tcp")), 1000)) {
      String line = reader.readLine();
      List<TcpEntry> entries = new ArrayList<>();
      // The first readLine above skips the header row. Splitting on non-word characters leaves an
      // empty first element from the leading spaces, so a row "   0: 0100007F:1F90 ..." gives
      // index 0, address 0x0100007F and port 0x1F90 (8080).
      while ((line = reader.readLine()) != null) {
        String[] parts = line.split("\\W+");
        TcpEntry entry = TcpEntry.parse(parts);
        entries.add(entry);
      }
      reader.close();
      // Only the first row with address 0, bound to all IPv4 interfaces, sets the port; later rows
      // with address 0 are ignored.
      int listenPort = -1;
      for (TcpEntry entry : entries) {
        if (entry.address == 0) {
          listenPort = entry.port;
          break;
        }
      }
      if (listenPort != -1) {
        for (TcpEntry entry : entries) {
          if (entry.address != 0 && entry.port == listenPort) {
            return true;
          }
        }
      }
    } catch (Exception ignore) {

    }
    return false;
  }

  private boolean isFridaPortOpen() {
    // Each port is tried in order with a plain TCP connect to loopback. The first connection that
    // succeeds returns true; refusals and errors move on to the next port.
    final int[] knownPorts = new int[]{27047, 27042};

    for (int port : knownPorts) {
      try {
        final Socket socket = new Socket("127.0.0.1", port);
        socket.close();
        return true;
      } catch (Exception ignored) {

      }
    }

    return false;
  }

  private boolean isFridaServiceRunning() {
    try {
      ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      // At most 300 running services are listed, and "fridaserver" is matched anywhere in the
      // lowercased process name.
      List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(300);
      if (serviceList == null) {
        return false;
      }
      for (int i = 0; i < serviceList.size(); i++) {
        if (serviceList.get(i).process.toLowerCase().contains("fridaserver")) {
          return true;
        }

      }
    } catch (Exception e) {
      return false;
    }
    return false;
  }

  // Inspects the current call stack for frames of hooking frameworks.
  private boolean hasInstrumentationStack() {
    try {
      // Throwing and catching here yields the current call stack for inspection.
      throw new Exception("Dummy exception");
    } catch (Exception e) {
      int zygoteInitCallCount = 0;
      for (StackTraceElement stackTraceElement : e.getStackTrace()) {

        if (stackTraceElement.getClassName().equals("com.android.internal.os.ZygoteInit")) {
          zygoteInitCallCount++;
          // A second ZygoteInit frame in one stack counts as a hit; a single one is normal.
          if (zygoteInitCallCount == 2) {
            return true;
          }
        }

        if (stackTraceElement.getClassName().equals("com.saurik.substrate.MS$2")
                && stackTraceElement.getMethodName().equals("invoked")) {
          return true;
        }

        if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge")
                && stackTraceElement.getMethodName().equals("main")) {
          return true;
        }

        if (stackTraceElement.getClassName().equals("de.robv.android.xposed.XposedBridge")
                && stackTraceElement.getMethodName().equals("handleHookedMethod")) {
          return true;
        }
      }

      return false;
    }
  }

  // One line of /proc/net/tcp: slot index, local address and local port (hex).
  public static class TcpEntry {
    public int index;
    public long address;
    public int port;

    public TcpEntry(String index, String address, String port) {
      // All three fields are parsed as hexadecimal. A malformed field throws
      // NumberFormatException, and the caller's catch then makes the whole TCP check return false.
      this.index = Integer.parseInt(index, 16);
      this.address = Long.parseLong(address, 16);
      this.port = Integer.parseInt(port, 16);
    }

    public static TcpEntry parse(String[] parts) {
      return new TcpEntry(parts[1], parts[2], parts[3]);
    }
  }

  public JSONArray collectThreatIndicators() {
    ThreatCounter counter = ThreatCounter.getInstance();
    JSONArray indicators = new JSONArray();
    if (isTracerPidSet()) {
      counter.increment();
      indicators.put("tracerPid");
    }
    // adbInEmulator, appDebuggable and adb are recorded without incrementing the counter. Every
    // other hit increments it once, and each detected library adds one increment and one "lib_"
    // entry.
    if (hasSuspiciousTcpConnection()) {
      indicators.put("adbInEmulator");
    }
    if (hasInstrumentationStack()) {
      counter.increment();
      indicators.put("runningUnderInstrumentation");
    }
    for (String detected : findHookLibraries()) {
      counter.increment();
      indicators.put("lib_" + detected);
    }
    if (isFridaServiceRunning()) {
      counter.increment();
      indicators.put("fridaService");
    }
    if (isFridaPortOpen()) {
      counter.increment();
      indicators.put("fridaServer");
    }
    if (hasLinjectorFd()) {
      counter.increment();
      indicators.put("fridaPipes");
    }

    try {
      // FLAG_DEBUGGABLE reflects the app's manifest, so this indicator describes the build rather
      // than an attached debugger.
      if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
        indicators.put("appDebuggable");
      }
      if (Debug.isDebuggerConnected()) {
        counter.increment();
        indicators.put("debuggerConnected");
      }
    } catch (Exception ignore) {

    }
    if (isAdbEnabled()) {
      indicators.put("adb");
    }
    counter.report(indicators);
    return indicators;
  }

  public Boolean isAdbEnabled() {
    if (adbEnabledCache == null) {
      ContentResolver cr = context.getContentResolver();
      // The default of 0 makes a missing setting count as disabled.
      adbEnabledCache = Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0) == 1;
    }
    return adbEnabledCache;
  }

  private boolean isTracerPidSet() {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/self/status")), 1000)) {
      String line;
      while ((line = reader.readLine()) != null) {
        // Matches a line like "TracerPid:\t1234": the first nine characters are compared ignoring
        // case, and the text after the colon is trimmed and decoded. Any value above 0 means a
        // tracer is attached, so "TracerPid:\t0" gives false.
        if (line.length() > 9 && line.substring(0, 9).equalsIgnoreCase("TracerPid")) {
          return Integer.decode(line.substring(10).trim()) > 0;
        }
      }
    } catch (Exception ignore) {

    }
    return false;
  }

  // Looks for open file descriptors that are symlinks to a "linjector" path.
  private boolean hasLinjectorFd() {
    try {
      File[] files = new File("/proc/self/fd").listFiles();
      // listFiles returns null when the directory cannot be read, which counts as no hit.
      if (files == null) return false;

      for (File file : files) {
        // lstat examines the descriptor link itself rather than its target. Only symbolic links
        // are resolved with readlink and searched for "linjector".
        if ((Os.lstat(file.getAbsolutePath()).st_mode & OsConstants.S_IFMT) == OsConstants.S_IFLNK
                && Os.readlink(file.getAbsolutePath()).contains("linjector")) {
          return true;
        }
      }
    } catch (Exception ignore) {

    }
    return false;
  }
}
