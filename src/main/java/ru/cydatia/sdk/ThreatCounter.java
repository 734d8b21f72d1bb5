package ru.cydatia.sdk;

import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;

/**
 * The one shared count of threat hits, kept across detectors and calls.
 */
final class ThreatCounter {
  private static final String TAG = "ThreatCounter";
  private static final ThreatCounter INSTANCE = new ThreatCounter();

  private final AtomicInteger count = new AtomicInteger();

  private ThreatCounter() {
  }

  static ThreatCounter getInstance() {
    return INSTANCE;
  }

  void increment() {
    count.incrementAndGet();
  }

  // Writes the running count and the indicators to the log.
  void report(JSONArray indicators) {
    Log.w(TAG, "count=" + count.get() + " indicators=" + indicators);
  }
}
