// Stand-in for Flutter's plug-in API, which the host app's engine hands to the plug-in and which
// is not served here: only the listener type WifiPlugin fills.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;

public interface PluginRegistry {
    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults);
    }
}
