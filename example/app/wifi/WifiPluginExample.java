package app.wifi;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Starts WifiPlugin as its host, a Flutter app's engine, does: attaches it to the application
 * context and to an Activity, hands it each call given in -Dcalls on its channel and prints each
 * reply. Runs under Robolectric, which gives it a real Context and Activity; it asserts nothing.
 * <pre>
 * mvn -q test -Dtest=WifiPluginExample -Dcalls="isWifiEnabled; connectToWifi ssid=Home password=secret123"
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPluginExample {

    /**
     * The Activity the plug-in is attached to. As a Flutter activity does, it keeps the
     * permission-result listeners and hands each of them what onRequestPermissionsResult receives.
     */
    public static class HostActivity extends Activity implements ActivityPluginBinding {
        private final List<PluginRegistry.RequestPermissionsResultListener> listeners = new ArrayList<>();

        @Override
        public Activity getActivity() {
            return this;
        }

        @Override
        public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            listeners.add(listener);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            for (PluginRegistry.RequestPermissionsResultListener listener : listeners) {
                listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * What the plug-in answered to one call, and how many times it answered.
     */
    public static class Reply implements MethodChannel.Result {
        public int answers;
        public Object value;
        public String errorCode;
        public String text;

        @Override
        public void success(Object result) {
            answers++;
            value = result;
            text = String.valueOf(result);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answers++;
            this.errorCode = errorCode;
            text = "error " + errorCode + ": " + errorMessage;
        }

        @Override
        public void notImplemented() {
            answers++;
            text = "not implemented";
        }
    }

    public final BinaryMessenger messenger = new BinaryMessenger();
    public final WifiPlugin plugin = new WifiPlugin();
    public HostActivity activity;

    public void attach() {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        plugin.onAttachedToActivity(activity);
    }

    /**
     * Hands one call to the handler the plug-in registered on its channel, then runs what is
     * posted to the main looper, where the plug-in sends its later replies.
     */
    public Reply send(String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        messenger.getMessageHandler(WifiPlugin.CHANNEL_NAME).onMethodCall(new MethodCall(method, arguments), reply);
        ShadowLooper.idleMainLooper();
        return reply;
    }

    @Test
    public void run() {
        attach();
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] words = call.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            Map<String, Object> arguments = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                arguments.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            Reply reply = send(words[0], arguments);
            System.out.println(call.trim() + " -> " + (reply.text == null ? "waiting" : reply.text));
        }
    }
}
