package ru.cydatia.sdk;

import android.content.Context;
import android.content.pm.PackageManager;

final class PermissionUtils {
  private PermissionUtils() {
  }

  // True when the app holds the permission.
  static boolean hasPermission(Context context, String permission) {
    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }
}
