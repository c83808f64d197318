/*
 * Bridges a Flutter method channel to the Android Wi-Fi and connectivity services. Incoming calls
 * are dispatched by name to permission checks, Wi-Fi state queries, connecting to a named network,
 * opening the Wi-Fi settings screen, and binding or unbinding the whole process to a Wi-Fi
 * network. Engine attachment supplies the application context and the channel. Activity attachment
 * supplies the Activity used for permission dialogs and settings screens, and routes permission
 * results back through dispatchPermissionResult, which answers a checkPermissions Result parked in
 * pendingResult. Connecting takes one of two paths by API level: a system network request answered
 * from a callback, or a saved configuration followed by polling on the main-thread handler; both
 * paths record a successfully bound network in the shared network field.
 */
package app.wifi;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import logging.AppLog;

/**
 * WifiPlugin
 *
 * Features:
 * 1) checkPermissions / requestWifiPermission
 * 2) getCurrentWifiInfo
 * 3) connectToWifi (NetworkRequest + specifier + bind process)
 * 4) isWifiEnabled
 * 5) openWifiSettings
 */
public class WifiPlugin implements FlutterPlugin, ActivityAware {
    /**
     * The Dart side must open a channel with exactly this name, or its calls never reach this
     * plugin.
     */
    public static final String CHANNEL_NAME = "ai.skywork.app.android.plugin/wifi";
    /**
     * Every permission request made here carries this code, and dispatchPermissionResult claims
     * only results that carry it, so other components' permission results pass through untouched.
     */
    public static final int PERMISSION_REQUEST_CODE = 0x1001;
    /**
     * Network the process was last bound to. It is set only when bindProcessToNetwork reports
     * success, and cleared by unbindNetwork; nothing in this class reads it back.
     */
    public Network network;
    /**
     * Callback of the latest connectToWifi network request; released when the next one is made.
     */
    public ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Created on engine attach and dropped on engine detach.
     */
    public MethodChannel channel;
    /**
     * Application context rather than an Activity, so it survives activity configuration changes;
     * it is null after engine detach.
     */
    public Context context;
    /**
     * Null between an activity detach and the next attach, so every use of the Activity checks it
     * first.
     */
    public ActivityPluginBinding activityBinding;
    /**
     * Holds at most one waiting permission check. A second checkPermissions before the answer
     * replaces the earlier Result, which is first answered false.
     */
    public MethodChannel.Result pendingResult;
    /**
     * Bound to the main looper. Network callback answers are posted through it so the Result is
     * answered on the main thread, and the legacy poll loop runs on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Must run before any call arrives, because the context used by every service lookup is
        // taken here.
        AppLog.d(TAG, "onAttachedToEngine");
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL_NAME);
        channel.setMethodCallHandler(this::onMethodCall);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        AppLog.d(TAG, "onDetachedFromEngine");
        // Clearing the handler stops further calls; after this, context is null until the next
        // engine attach.
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        context = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        AppLog.d(TAG, "onAttachedToActivity");
        activityBinding = binding;
        // Without this listener, the answer to a permission dialog never reaches pendingResult,
        // and a waiting checkPermissions would never be answered.
        binding.addRequestPermissionsResultListener(this::dispatchPermissionResult);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        AppLog.d(TAG, "onDetachedFromActivityForConfigChanges");
        // While the Activity is gone, checkPermissions answers false at once, and
        // requestWifiPermission answers ACTIVITY_NULL, instead of prompting.
        activityBinding = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        AppLog.d(TAG, "onReattachedToActivityForConfigChanges");
        activityBinding = binding;
        // The new binding gets its own listener registration, so results from dialogs shown after
        // the configuration change still arrive.
        binding.addRequestPermissionsResultListener(this::dispatchPermissionResult);
    }

    @Override
    public void onDetachedFromActivity() {
        AppLog.d(TAG, "onDetachedFromActivity");
        activityBinding = null;
    }

    private void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        AppLog.d(TAG, "Received method call: " + call.method);
        // Only logs and forwards; handleMethodCall holds the dispatch and is public, so it can
        // also be called directly.
        handleMethodCall(call, result);
    }

    public final void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each branch answers result once, either here or inside the method it is handed to.
        // checkPermissions and connectToWifi may answer later, after a dialog closes or a network
        // callback fires; unknown names get notImplemented.
        switch (call.method) {
            case "checkPermissions":
                checkPermissions(result);
                break;
            case "requestWifiPermission":
                requestWifiPermission(result);
                break;
            case "getCurrentWifiInfo":
                result.success(getCurrentWifiInfo());
                break;
            case "connectToWifi":
                // A missing argument comes through as null: connectToWifi rejects a null ssid and
                // treats a null password the same as an empty one, as an open network.
                String ssid = call.argument("ssid");
                String password = call.argument("password");
                connectToWifi(ssid, password, result);
                break;
            case "isWifiEnabled":
                result.success(isWifiEnabled());
                break;
            case "openWifiSettings":
                openWifiSettings();
                // Answered with null even when no Activity is attached or the launch fails,
                // because openWifiSettings only logs those cases.
                result.success(null);
                break;
            case "unbindNetwork":
                unbindNetwork();
                // Always answered with null; a failure inside unbindNetwork is only logged.
                result.success(null);
                break;
            case "bindToCurrentWifi":
                result.success(bindToCurrentWifi());
                break;
            default:
                AppLog.d(TAG, "Unknown method: " + call.method);
                result.notImplemented();
        }
    }

    /**
     * 仅绑定到当前的 Wi-Fi 网络，不发起任何连接。
     */
    public final boolean bindToCurrentWifi() {
        // Binds the process to the first network whose capabilities report Wi-Fi transport,
        // without checking which SSID it is. It returns true only when a Wi-Fi network is found
        // and the bind succeeds; no connection attempt is made.
        AppLog.d(TAG, "bindToCurrentWifi: 开始绑定到当前 Wi-Fi");
        
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            
            // 遍历所有网络找到 Wi-Fi
            Network targetWifiNetwork = null;
            // With more than one Wi-Fi network listed, the loop's break makes the first one in
            // this array the one that gets bound.
            Network[] allNetworks = cm.getAllNetworks();
            AppLog.d(TAG, "bindToCurrentWifi: 找到 " + allNetworks.length + " 个网络");
            
            for (Network n : allNetworks) {
                // A null capabilities object, for a network that goes away between listing and
                // query, is skipped rather than treated as Wi-Fi.
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // 找到 Wi-Fi 网络
                    targetWifiNetwork = n;
                    AppLog.d(TAG, "bindToCurrentWifi: 找到 Wi-Fi 网络");
                    break;
                }
            }
            
            if (targetWifiNetwork == null) {
                AppLog.d(TAG, "bindToCurrentWifi: 未找到 Wi-Fi 网络");
                return false;
            }
            
            // 绑定
            boolean bindResult = cm.bindProcessToNetwork(targetWifiNetwork);
            AppLog.d(TAG, "bindToCurrentWifi: bindProcessToNetwork 结果=" + bindResult);
            // The network field is updated only after a successful bind, so a failed bind leaves
            // the previously recorded network in place.
            if (!bindResult) {
                return false;
            }
            network = targetWifiNetwork;
            AppLog.d(TAG, "bindToCurrentWifi: 绑定成功");
            return true;
        } catch (Exception e) {
            // Any exception, including one caused by a null context after engine detach, is
            // reported as false.
            AppLog.e(TAG, "bindToCurrentWifi: 绑定失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 检查权限状态
     */
    public final void checkPermissions(MethodChannel.Result result) {
        // Granted permissions give true at once. Otherwise the Result is parked and answered later
        // by handlePermissionResult with the outcome of the dialog.
        boolean hasPermissions = hasAllPermissions();
        AppLog.d(TAG, "检查权限: hasAllPermissions=" + hasPermissions);

        if (hasPermissions) {
            AppLog.d(TAG, "所有权限已授予");
            result.success(true);
        } else {
            AppLog.d(TAG, "权限未完全授予，请求权限");
            if (pendingResult != null) {
                pendingResult.success(false);
            }
            pendingResult = result;
            if (activityBinding != null && activityBinding.getActivity() != null) {
                // Requests the whole required list, already granted entries included; the answer
                // comes back through the listener registered on activity attach, matched by
                // PERMISSION_REQUEST_CODE.
                ActivityCompat.requestPermissions(
                        activityBinding.getActivity(),
                        getRequiredPermissions(),
                        PERMISSION_REQUEST_CODE
                );
            } else {
                AppLog.e(TAG, "Activity is null, cannot request permissions");
                // With no Activity no dialog can appear, so the parked Result is released and
                // answered false here; left parked, it would only be answered by a later call.
                pendingResult = null;
                result.success(false);
            }
        }
    }

    /**
     * 请求Wi-Fi权限
     */
    public final void requestWifiPermission(MethodChannel.Result result) {
        // Unlike checkPermissions, this answers null as soon as the dialog has been launched, not
        // when the user responds. The dialog's outcome reaches only a checkPermissions Result that
        // happens to be parked at that time.
        AppLog.d(TAG, "requestWifiPermission: 发起 WiFi 权限申请");
        try {
            if (hasAllPermissions()) {
                AppLog.d(TAG, "requestWifiPermission: 所有权限已授予，无需请求");
                result.success(null);
                return;
            }

            AppLog.d(TAG, "requestWifiPermission: 权限未完全授予，开始请求权限");
            if (activityBinding == null || activityBinding.getActivity() == null) {
                AppLog.e(TAG, "requestWifiPermission: Activity is null, cannot request permissions");
                result.error("ACTIVITY_NULL", "Activity is null, cannot request permissions", null);
                return;
            }

            // Only the permissions not yet granted are put in the dialog. The list can only come
            // out empty if a grant changes between the hasAllPermissions check above and this
            // loop, since both read the same list.
            List<String> toRequest = new ArrayList<>();
            for (String p : getRequiredPermissions()) {
                if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                    toRequest.add(p);
                }
            }
            if (toRequest.isEmpty()) {
                AppLog.d(TAG, "requestWifiPermission: 所有权限已授予");
                result.success(null);
                return;
            }
            String[] arr = toRequest.toArray(new String[0]);
            AppLog.d(TAG, "requestWifiPermission: 请求权限: " + Arrays.toString(arr));
            ActivityCompat.requestPermissions(
                    activityBinding.getActivity(),
                    arr,
                    PERMISSION_REQUEST_CODE
            );
            AppLog.d(TAG, "requestWifiPermission: WiFi 权限申请已发起");
            // Success means only that the request was started; the caller needs checkPermissions
            // or hasAllPermissions to learn the outcome.
            result.success(null);
        } catch (Exception e) {
            AppLog.e(TAG, "requestWifiPermission: 发起 WiFi 权限申请异常: " + e.getMessage());
            result.error("PERMISSION_REQUEST_ERROR", "Failed to request WiFi permissions: " + e.getMessage(), null);
        }
    }

    /**
     * Stops at the first permission that is not granted. Both location permissions are in the
     * list, and on Android 13 and later so is the nearby Wi-Fi devices permission, so all of them
     * must be granted for true.
     */
    public final boolean hasAllPermissions() {
        for (String permission : getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public final String[] getRequiredPermissions() {
        // Gives six permissions below Android 13 and seven from Android 13 on.
        List<String> perms = new ArrayList<>();
        perms.add(Manifest.permission.ACCESS_WIFI_STATE);
        perms.add(Manifest.permission.CHANGE_WIFI_STATE);
        perms.add(Manifest.permission.ACCESS_NETWORK_STATE);
        perms.add(Manifest.permission.CHANGE_NETWORK_STATE);
        perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
        perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        // Android 13+：附近 Wi-Fi 设备权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Named by its string value and added only on API 33 and later.
            perms.add("android.permission.NEARBY_WIFI_DEVICES");
        }

        // The HashSet removes duplicates but does not keep insertion order, so the array order is
        // unspecified; every caller here either iterates over the whole array or passes it whole
        // to requestPermissions.
        return new HashSet<>(perms).toArray(new String[0]);
    }

    /**
     * 检查Wi-Fi是否启用
     */
    public final boolean isWifiEnabled() {
        // False covers a null context after engine detach, a missing service and any exception, so
        // a false answer does not tell "off" apart from "could not check".
        try {
            if (context == null) return false;

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return false;

            boolean enabled = wifiManager.isWifiEnabled();
            AppLog.d(TAG, "isWifiEnabled: " + enabled);
            return enabled;

        } catch (Exception e) {
            AppLog.e(TAG, "Error checking WiFi enabled state: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取当前 SSID 和网关信息
     */
    public final Map<String, String> getCurrentWifiInfo() {
        // Always returns a map. Once the WifiManager is found, both "ssid" and "gateway" keys are
        // present, holding empty strings when their lookups fail. The map stays empty if the
        // service is missing or the context lookup throws.
        AppLog.d(TAG, "getCurrentWifiInfo: 获取当前 Wi-Fi 信息");
        Map<String, String> result = new HashMap<>();

        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return result;

            String ssid = "";
            // SSID and gateway are read in separate try blocks, so a failure reading one still
            // leaves the other in the map.
            try {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String rawSsid;
                if (wifiInfo != null && (rawSsid = wifiInfo.getSSID()) != null) {
                    // Names reported inside double quotes are unquoted here, so "Home" with quotes
                    // becomes Home; any quote characters inside the name are removed as well.
                    ssid = rawSsid.replace("\"", "");
                }
                AppLog.d(TAG, "getCurrentWifiInfo: SSID=" + ssid);
            } catch (Exception e) {
                AppLog.e(TAG, "getCurrentWifiInfo: 获取 SSID 失败: " + e.getMessage());
            }

            String gateway = "";
            try {
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                if (dhcpInfo != null) {
                    gateway = intToIpString(dhcpInfo.gateway);
                }
                AppLog.d(TAG, "getCurrentWifiInfo: Gateway=" + gateway);
            } catch (Exception e) {
                AppLog.e(TAG, "getCurrentWifiInfo: 获取 Gateway 失败: " + e.getMessage());
            }

            result.put("ssid", ssid);
            result.put("gateway", gateway);
            AppLog.d(TAG, "getCurrentWifiInfo: 返回信息=" + result);

        } catch (Exception e) {
            AppLog.e(TAG, "getCurrentWifiInfo: 异常: " + e.getMessage());
        }

        return result;
    }

    /**
     * 连接到指定Wi-Fi
     */
    public final void connectToWifi(String ssid, String password, MethodChannel.Result result) {
        // Only whether a password was supplied is logged, never the password itself.
        AppLog.d(TAG, "connectToWifi: ssid=" + ssid + ", hasPassword=" + (password != null && !password.isEmpty()));
        // An empty or null SSID is rejected before any system service is touched.
        if (ssid == null || ssid.isEmpty()) {
            AppLog.e(TAG, "connectToWifi: SSID 为空");
            result.error("INVALID_ARGUMENT", "SSID 不能为空", null);
            return;
        }
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) {
                result.error("WIFI_ERROR", "WifiManager is null", null);
                return;
            }
            // A disabled radio is rejected with WIFI_DISABLED; neither connection path turns Wi-Fi
            // on.
            if (!wifiManager.isWifiEnabled()) {
                AppLog.d(TAG, "connectToWifi: Wi-Fi 未启用");
                result.error("WIFI_DISABLED", "Wi-Fi 未启用，请先开启 Wi-Fi", null);
                return;
            }
            // 根据 Android 版本选择连接方式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 WifiNetworkSpecifier
                connectWithNetworkSpecifier(ssid, password, result);
            } else {
                // Android 9 及以下使用传统 WifiConfiguration 方式
                connectToWifiLegacy(wifiManager, ssid, password, result);
            }
        } catch (Exception e) {
            AppLog.e(TAG, "connectToWifi: 异常: " + e.getMessage());
            // Prefers the localized message and falls back to toString() for exceptions that carry
            // no message, such as a bare NullPointerException.
            result.error("WIFI_ERROR", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), null);
        }
    }

    /**
     * Android 9 及以下版本的连接方式
     */
    public final void connectToWifiLegacy(WifiManager wifiManager, String ssid,
                                          String password, MethodChannel.Result result) {
        // Reuses a saved configuration whose unquoted SSID matches, or adds a new one. It then
        // enables that configuration and asks for a reconnect, and hands the Result to
        // pollConnectionState, which answers it. Only the failure branches answer the Result here.
        try {
            AppLog.d(TAG, "connectToWifi: 使用 WifiConfiguration (Android P-)");

            int existingNetworkId = -1;
            // A null list skips the search, and a new configuration is added instead.
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (configuredNetworks != null) {
                for (WifiConfiguration cfg : configuredNetworks) {
                    // Saved SSIDs are stored quoted, so quotes are removed before an exact,
                    // case-sensitive comparison, and the first match wins. A matched entry is
                    // reused as it is, so the password passed in is not applied to a network that
                    // is already saved.
                    String cfgSsid = cfg.SSID != null ? cfg.SSID.replace("\"", "") : "";
                    if (cfgSsid.equals(ssid)) {
                        existingNetworkId = cfg.networkId;
                        AppLog.d(TAG, "connectToWifi: 找到已存在的网络配置, networkId=" + existingNetworkId);
                        break;
                    }
                }
            }
            if (existingNetworkId == -1) {
                WifiConfiguration wifiConfig = new WifiConfiguration();
                // SSID and passphrase are wrapped in quotes, the form WifiConfiguration uses for
                // plain-text values.
                wifiConfig.SSID = "\"" + ssid + "\"";
                wifiConfig.allowedKeyManagement.clear();
                // A non-empty password selects WPA-PSK; a null or empty one gives an open network
                // with key management NONE.
                if (password != null && !password.isEmpty()) {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfig.preSharedKey = "\"" + password + "\"";
                    AppLog.d(TAG, "connectToWifi: 创建 WPA2 网络配置");
                } else {
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    AppLog.d(TAG, "connectToWifi: 创建开放网络配置");
                }
                int networkId = wifiManager.addNetwork(wifiConfig);
                // addNetwork signals failure with -1, which is answered as ADD_NETWORK_FAILED
                // before anything is enabled.
                if (networkId == -1) {
                    AppLog.e(TAG, "connectToWifi: addNetwork 失败，返回 -1");
                    result.error("ADD_NETWORK_FAILED", "WifiManager.addNetwork returned -1", null);
                    return;
                }
                AppLog.d(TAG, "connectToWifi: 新网络配置已添加, networkId=" + networkId);
                existingNetworkId = networkId;
            }
            // ✅ 启用网络，不断开其他网络
            boolean enabled = wifiManager.enableNetwork(existingNetworkId, false);
            // With disableOthers false, other saved networks stay enabled and the device may stay
            // on another one; the poll below waits until this network id is the current one.
            AppLog.d(TAG, "connectToWifi: enableNetwork(networkId=" + existingNetworkId + ", disableOthers=false) 结果=" + enabled);
            if (!enabled) {
                AppLog.d(TAG, "connectToWifi: enableNetwork 失败");
                result.error("ENABLE_NETWORK_FAILED", "无法启用网络配置", null);
                return;
            }
            // 触发重连
            boolean reconnectResult = wifiManager.reconnect();
            // The reconnect result is only logged; whether the connection succeeded is decided by
            // polling.
            AppLog.d(TAG, "connectToWifi: reconnect() 结果=" + reconnectResult);
            // 监控连接状态
            pollConnectionState(wifiManager, existingNetworkId, ssid, result);
        } catch (Exception e) {
            AppLog.e(TAG, "connectToWifi: connectToWifiLegacy 异常: " + e.getMessage());
            result.error("WIFI_ERROR", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString(), null);
        }
    }

    /**
     * @RequiresApi(Build.VERSION_CODES.Q) 仅在 Q (API 29) 及以上才会被调用
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    public final void connectWithNetworkSpecifier(String ssid, String password,
                                                  MethodChannel.Result result) {
        try {
            // Neither manager is null-checked; a missing one throws inside this try and is
            // answered as WIFI_ERROR.
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // 检查当前是否已连接到目标 Wi-Fi
            String currentSsid = null;
            // If the current SSID cannot be read, it stays null and the network request goes
            // ahead.
            try {
                WifiInfo currentInfo = wifiManager.getConnectionInfo();
                if (currentInfo != null) {
                    String rawSsid = currentInfo.getSSID();
                    if (rawSsid != null) {
                        currentSsid = rawSsid.replace("\"", "");
                    }
                }
            } catch (Exception e) {
                // ignore
            }

            // 如果已经连接到目标 Wi-Fi，直接返回成功
            if (ssid.equals(currentSsid)) {
                // A case-sensitive match with the unquoted current SSID answers true without any
                // request or bind, so the process binding stays as it was.
                AppLog.d(TAG, "connectToWifi: 已经连接到目标 Wi-Fi: " + ssid);
                result.success(true);
                return;
            }

            // ===== 构建 specifier =====
            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder()
                    .setSsid(ssid);
            if (password != null && !password.isEmpty()) {
                // A passphrase is set only for a non-empty password; otherwise the specifier
                // describes an open network.
                builder.setWpa2Passphrase(password);
                AppLog.d(TAG, "connectToWifi: 设置 WPA2 密码");
            } else {
                AppLog.d(TAG, "connectToWifi: 开放网络（无密码）");
            }
            WifiNetworkSpecifier specifier = builder.build();
            // ===== NetworkRequest =====
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                    .build();
            // Shared by all three callback methods and by the release of this request when a later
            // connect call replaces it. compareAndSet lets only the first answer through, since a
            // Flutter Result may be answered only once.
            AtomicBoolean handled = new AtomicBoolean(false);
            ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    // Before binding, the device-wide connection info must show the requested SSID
                    // and a non-zero IP address.
                    AppLog.d(TAG, "connectToWifi: 网络可用: " + network);
                    // 检查当前连接是否真的是目标 Wi-Fi
                    try {
                        WifiInfo currentInfo = wifiManager.getConnectionInfo();
                        String currentSsid = null;
                        // A zero address stands for no address assigned yet, and counts as not
                        // connected.
                        int currentIpAddress = 0;
                        if (currentInfo != null) {
                            String rawSsid = currentInfo.getSSID();
                            if (rawSsid != null) {
                                currentSsid = rawSsid.replace("\"", "");
                            }
                            currentIpAddress = currentInfo.getIpAddress();
                        }
                        AppLog.d(TAG, "connectToWifi: 当前连接 - SSID=" + currentSsid + ", IP=" + 
                              (currentIpAddress != 0 ? intToIpString(currentIpAddress) : "0.0.0.0"));
                        // 如果 SSID 不匹配或 IP 为 0，说明还没真正连接成功
                        if (!ssid.equals(currentSsid) || currentIpAddress == 0) {
                            AppLog.d(TAG, "connectToWifi: SSID 不匹配或 IP 无效 - 期望=" + ssid + ", 实际=" + currentSsid + ", IP=" + currentIpAddress);
                            // onAvailable does not come again for this network, so the call is
                            // answered false here.
                            if (handled.compareAndSet(false, true)) {
                                handler.post(() -> result.success(false));
                            }
                            // After answering false the callback stays registered; only the next
                            // connectToWifi call unregisters it.
                            return;
                        }
                        // SSID 匹配，说明成功连接到目标 Wi-Fi
                        AppLog.d(TAG, "connectToWifi: 成功连接到目标 Wi-Fi: " + ssid + ", IP=" + intToIpString(currentIpAddress));
                        // ===== 绑定进程到该网络 =====
                        try {
                            // The bind is meant to route the app's sockets over this network
                            // instead of the default one. The network field changes only when the
                            // bind reports success.
                            boolean bindResult = cm.bindProcessToNetwork(network);
                            AppLog.d(TAG, "connectToWifi: bindProcessToNetwork 结果=" + bindResult);

                            // 设置network变量为当前绑定的网络
                            if (bindResult) {
                                WifiPlugin.this.network = network;
                            }
                            AppLog.d(TAG, "connectToWifi: App 已强制绑定到设备 Wi-Fi");
                        } catch (Exception e) {
                            AppLog.e(TAG, "connectToWifi: 绑定网络失败: " + e.getMessage());
                        }
                        // 连接成功，返回结果
                        if (handled.compareAndSet(false, true)) {
                            // True is answered once the SSID and IP checks pass, whether or not
                            // the bind succeeded.
                            handler.post(() -> result.success(true));
                        }
                    } catch (Exception e) {
                        // An exception here is only logged and does not answer the Result, so the
                        // call remains open until onUnavailable runs or a later connect call
                        // releases this request.
                        AppLog.e(TAG, "connectToWifi: 验证连接时出错: " + e.getMessage());
                    }
                }

                @Override
                public void onLost(@NonNull Network network) {
                    // Only logs; the process binding and the network field are left as they are.
                    AppLog.d(TAG, "connectToWifi: 网络丢失");
                }

                @Override
                public void onUnavailable() {
                    AppLog.d(TAG, "connectToWifi: 网络不可用（用户可能取消了连接）");
                    // The field is cleared only while it still holds this callback, so a newer
                    // request's callback is never dropped.
                    if (WifiPlugin.this.networkCallback == this) {
                        WifiPlugin.this.networkCallback = null;
                    }
                    if (handled.compareAndSet(false, true)) {
                        handler.post(() -> result.success(false));
                    }
                }
            };

            AppLog.d(TAG, "connectToWifi: 请求网络连接，系统将在 App 内弹出对话框");
            // The previous request is released so requests do not pile up; a call still waiting
            // on it is answered as unavailable.
            ConnectivityManager.NetworkCallback previous = this.networkCallback;
            if (previous != null) {
                cm.unregisterNetworkCallback(previous);
                // Calling onUnavailable directly clears the field, which still holds previous, and
                // answers previous's call false unless it was already answered. The field is then
                // set to the new callback below.
                previous.onUnavailable();
            }
            cm.requestNetwork(request, networkCallback);
            // Stored only after requestNetwork returns. If the request throws, the catch answers
            // WIFI_ERROR and the field stays null, since the release above has already cleared it.
            this.networkCallback = networkCallback;
        } catch (Exception e) {
            AppLog.e(TAG, "connectToWifi: NetworkRequest 失败: " + e.getMessage());
            result.error("WIFI_ERROR", "无法请求网络连接: " + e.getMessage(), null);
        }
    }

    public final void pollConnectionState(WifiManager wifiManager, int networkId,
                                          String ssid, MethodChannel.Result result) {
        // Starts a self-rescheduling check on the main-thread handler, one second apart, with the
        // start time fixed here. The first check runs after one second, so about nine real checks
        // run before the tenth one ends on the timeout.
        long startTime = System.currentTimeMillis();
        final long TIMEOUT = 10000; // 10 秒超时

        final Runnable poll = new Runnable() {
            @Override
            public void run() {
                // Elapsed time is checked before the connection state is read, so once the limit
                // is passed no further state check is made.
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed >= TIMEOUT) {
                    AppLog.d(TAG, "connectToWifi: 10秒内未检测到成功连接");
                    // 超时后仍返回 true
                    result.success(true);
                    return;
                }

                try {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    String currentSsid = null;
                    int currentNetworkId = -1;

                    if (info != null) {
                        String rawSsid = info.getSSID();
                        if (rawSsid != null) {
                            currentSsid = rawSsid.replace("\"", "");
                        }
                        // The network id names the saved configuration and is compared with the id
                        // that was enabled, so a different saved network with the same SSID does
                        // not count.
                        currentNetworkId = info.getNetworkId();
                    }

                    AppLog.d(TAG, "connectToWifi: 检查连接状态 - currentSsid=" + currentSsid +
                            ", currentNetworkId=" + currentNetworkId + ", targetNetworkId=" + networkId);

                    // 检查是否连接到目标网络
                    if (ssid.equals(currentSsid) && currentNetworkId == networkId) {
                        // 检查 IP 地址是否已分配
                        int ipAddress = info.getIpAddress();
                        // A matching network without an address yet falls through to the next
                        // poll.
                        if (ipAddress == 0) {
                            AppLog.d(TAG, "connectToWifi: SSID 匹配但 IP 地址为 0，继续等待");
                        } else {
                            AppLog.d(TAG, "connectToWifi: 成功连接到 Wi-Fi: " + ssid + ", IP=" + intToIpString(ipAddress));

                            // ===== 绑定进程到该网络 =====
                            try {
                                // Looks for a Wi-Fi-transport network to bind once the device is
                                // on the target configuration.
                                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                // 获取所有网络，找到匹配 targetNetworkId 的 Wi-Fi 网络
                                Network[] allNetworks = connectivityManager.getAllNetworks();

                                for (Network n : allNetworks) {
                                    NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(n);
                                    if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                        // This reads the device-wide connection info, which is the
                                        // same for every network in the loop, so the first
                                        // Wi-Fi-transport network is bound whenever the current id
                                        // matches.
                                        WifiInfo nInfo = wifiManager.getConnectionInfo();
                                        if (nInfo != null && nInfo.getNetworkId() == networkId) {
                                            // 再次验证网络 ID 匹配
                                            boolean bindResult = connectivityManager.bindProcessToNetwork(n);
                                            AppLog.d(TAG, "connectToWifi: bindProcessToNetwork 结果=" + bindResult);
                                            // 设置network变量
                                            if (bindResult) {
                                                network = n;
                                            }
                                            AppLog.d(TAG, "connectToWifi: App 已绑定到设备 Wi-Fi");
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                AppLog.e(TAG, "connectToWifi: 绑定网络失败: " + e.getMessage());
                            }

                            // True is answered whether or not a network was bound.
                            result.success(true);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Errors while reading state are only logged; polling continues until success
                    // or timeout.
                    AppLog.e(TAG, "connectToWifi: 检查连接状态时出错: " + e.getMessage());
                }

                // 继续轮询
                handler.postDelayed(this, 1000);
            }
        };

        // The first check is scheduled one second after the reconnect request, not run at once.
        handler.postDelayed(poll, 1000);
    }

    /**
     * 解绑网络，恢复使用默认网络
     */
    public final void unbindNetwork() {
        // Passing null to bindProcessToNetwork returns the process to default routing, and the
        // network field is cleared. A network request registered by connectToWifi stays
        // registered.
        AppLog.d(TAG, "unbindNetwork: 解除网络绑定");
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }

            // 解绑网络
            cm.bindProcessToNetwork(null);
            AppLog.d(TAG, "unbindNetwork: bindProcessToNetwork(null) 完成");
            network = null;

            AppLog.d(TAG, "unbindNetwork: 解除绑定成功");
        } catch (Exception e) {
            AppLog.e(TAG, "unbindNetwork: 解除绑定失败: " + e.getMessage());
        }
    }

    public final String intToIpString(int ip) {
        return (ip & 0xFF) + "." +
                ((ip >> 8) & 0xFF) + "." +
                ((ip >> 16) & 0xFF) + "." +
                ((ip >> 24) & 0xFF);
    }

    /**
     * Log tag shared by every message in this class.
     */
    public static final String TAG = "WifiPlugin";

    // 用于处理权限结果的回调
    public final boolean dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Returning true marks the result as handled by this plugin; other request codes return
        // false and are left to other listeners.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            handlePermissionResult(requestCode, permissions, grantResults);
            return true;
        }
        return false;
    }

    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty results array, as when the dialog is interrupted, counts as not granted.
            boolean granted = grantResults.length > 0;
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // The full required list is checked again, so the answer is true only when every
            // required permission is held, not just those that were in this dialog.
            boolean allGranted = granted && hasAllPermissions();
            AppLog.d(TAG, "权限请求结果: requestCode=" + requestCode + ", granted=" + granted + ", allGranted=" + allGranted);

            // The parked Result is answered once and then cleared. A dialog started by
            // requestWifiPermission while nothing is parked is consumed without answering anyone.
            if (pendingResult != null) {
                pendingResult.success(allGranted);
                pendingResult = null;
            }
        }
    }

    /**
     * 打开 Wi-Fi 设置页面
     * Android 10+ 使用 Panel，Android 9 及以下使用旧版设置
     */
    public final void openWifiSettings() {
        // Uses the Wi-Fi panel on Android 10 and later, and the full Wi-Fi settings screen before
        // that. A missing Activity or a failed launch is only logged, and the caller is not told.
        AppLog.d(TAG, "openWifiSettings: 打开 Wi-Fi 设置页面");
        try {
            if (activityBinding == null || activityBinding.getActivity() == null) {
                AppLog.e(TAG, "Activity is null, cannot open settings");
                return;
            }

            Intent intent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Android 10+ 使用 Panel
                intent = new Intent(Settings.Panel.ACTION_WIFI);
            } else {
                // Android 9 及以下使用旧版设置
                intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            }

            // Launched with FLAG_ACTIVITY_NEW_TASK, so the settings screen opens in a task of its
            // own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activityBinding.getActivity().startActivity(intent);
            AppLog.d(TAG, "openWifiSettings: 成功打开设置页面");

        } catch (Exception e) {
            AppLog.e(TAG, "openWifiSettings: 打开设置页面失败: " + e.getMessage());
        }
    }
}
