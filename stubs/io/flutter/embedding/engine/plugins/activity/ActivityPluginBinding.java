// Stand-in for Flutter's plug-in API, which the host app's engine hands to the plug-in and which
// is not served here: only the members WifiPlugin uses. The host implements it.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.PluginRegistry;

public interface ActivityPluginBinding {
    @NonNull
    Activity getActivity();

    void addRequestPermissionsResultListener(@NonNull PluginRegistry.RequestPermissionsResultListener listener);
}
