package ru.cydatia.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A source of device data of one type: collect() gives its data, collectConnection() the details
 * of the connection it looks at.
 */
abstract class BaseCollector {
  private final Cybertonica.Type type;
  private final Context context;

  BaseCollector(Cybertonica.Type type, Context context) {
    this.type = type;
    this.context = context;
  }

  public Cybertonica.Type getType() {
    return type;
  }

  protected Context getContext() {
    return context;
  }

  public abstract Object collect() throws JSONException;

  public abstract JSONObject collectConnection() throws JSONException;
}
