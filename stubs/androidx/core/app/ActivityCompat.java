// Stand-in for androidx.core's ActivityCompat, which the registries here do not serve: only the
// member WifiPlugin calls, handed on to the framework.
package androidx.core.app;

import android.app.Activity;

import androidx.annotation.NonNull;

public class ActivityCompat {
    public static void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions,
                                          int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
