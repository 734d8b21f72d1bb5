package ru.cydatia.sdk;

import java.util.function.Supplier;

import org.json.JSONObject;

final class JsonUtils {
  private JsonUtils() {
  }

  // Puts the supplier's value under key. When the supplier throws, the key is left out.
  static void put(String key, JSONObject json, Supplier<?> supplier) {
    try {
      json.put(key, supplier.get());
    } catch (Exception ignore) {

    }
  }
}
