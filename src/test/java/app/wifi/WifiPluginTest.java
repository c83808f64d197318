/*
 * Exercises WifiPlugin through the host in WifiPluginExample, against Robolectric's shadowed
 * WifiManager, ConnectivityManager, application and Activity. Each test starts with the plug-in
 * attached to the application context and a HostActivity. It sends calls to the handler the
 * plug-in registered on its channel, or calls connectToWifiLegacy directly, and then checks the
 * Reply, the bound network, the saved Wi-Fi profiles or the Activity's permission requests.
 * Replies that come later are driven by idling the main looper, either inside host.send or after a
 * network callback or a poll interval.
 */
package app.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * Each job of the plug-in, through the host's part of WifiPluginExample: the plug-in attached to
 * the engine and an Activity, each call handed to the handler it registered on its channel.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPluginTest {
    /**
     * Short names for the entries of the grant-result arrays passed to answerPermissionRequest and
     * onRequestPermissionsResult.
     */
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /** A device whose WifiManager refuses to enable a saved network. */
    @Implements(WifiManager.class)
    public static class RefusingWifiManager extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean enableNetwork(int netId, boolean attemptConnect) {
            return false;
        }
    }

    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh messenger, plug-in
     * and Activity.
     */
    private final WifiPluginExample host = new WifiPluginExample();
    private Application app;
    private WifiManager wifiManager;
    private ShadowWifiManager wifi;
    private ConnectivityManager connectivityManager;
    private ShadowConnectivityManager connectivity;
    private Network wifiNetwork;

    /**
     * host.attach must run first so the plug-in's handler is on the channel. clearAllNetworks then
     * drops Robolectric's default networks, so the only networks are a cellular one (id 1) and a
     * Wi-Fi one (id 2). Tests that expect a binding compare against the Wi-Fi one.
     */
    @Before
    public void attach() {
        host.attach();
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(wifiManager);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivity = shadowOf(connectivityManager);
        connectivity.clearAllNetworks();
        addNetwork(1, NetworkCapabilities.TRANSPORT_CELLULAR);
        wifiNetwork = addNetwork(2, NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * The network is registered with null NetworkInfo, and its capabilities carry only the one
     * transport type given.
     */
    private Network addNetwork(int netId, int transport) {
        Network network = ShadowNetwork.newInstance(netId);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        connectivity.addNetwork(network, null);
        connectivity.setNetworkCapabilities(network, caps);
        return network;
    }

    private void connectTo(String ssid, int networkId, String address) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        wifi.setConnectionInfo(info);
    }

    /**
     * Pairs the arguments up: even indexes are keys and the following odd ones are their values.
     * For example, ("connectToWifi", "ssid", "Home") sends {ssid=Home}. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private WifiPluginExample.Reply send(String method, String... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return host.send(method, arguments);
    }

    /**
     * This changes only what permission checks return from now on; it answers no pending request.
     */
    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Uses the plug-in's own list, so these tests follow whatever getRequiredPermissions returns.
     */
    private void grantAll() {
        grant(host.plugin.getRequiredPermissions());
    }

    /** Answers the Activity's permission request as the system does. */
    private void answerPermissionRequest(String[] permissions, int... results) {
        // Robolectric records a permission request as an Activity started for result. Delivering a
        // result to it is what the tests expect to reach HostActivity.onRequestPermissionsResult
        // and, through it, the plug-in's listener. Each call consumes the next recorded request,
        // so a test needs one recorded request per answer.
        Intent request = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(host.activity).receiveResult(request, Activity.RESULT_OK, data);
    }

    /** A new Activity for the plug-in, as the host gives after the old one went away. */
    private WifiPluginExample.HostActivity newActivity() {
        // From here on, shadowOf(host.activity) and answerPermissionRequest use the new Activity;
        // results given to the old one no longer reach anything here.
        host.activity = Robolectric.buildActivity(WifiPluginExample.HostActivity.class).setup().get();
        return host.activity;
    }

    /**
     * Null while the process is not bound to any network.
     */
    private Network boundNetwork() {
        return connectivityManager.getBoundNetworkForProcess();
    }

    /**
     * Checks that there was exactly one answer with TRUE, and that the process binding and the
     * plug-in's network field both hold the Wi-Fi network.
     */
    private void assertAnsweredTrueOnceAndBound(WifiPluginExample.Reply reply) {
        assertEquals(1, reply.answers);
        assertEquals(Boolean.TRUE, reply.value);
        assertEquals(wifiNetwork, boundNetwork());
        assertEquals(wifiNetwork, host.plugin.network);
    }

    // 1. attach and detach

    @Test
    public void callsReachThePluginWhileAttachedToTheEngine() {
        assertEquals(Boolean.TRUE, send("isWifiEnabled").value);
        // A method name the plug-in does not handle is answered with notImplemented.
        assertEquals("not implemented", send("fly").text);

        // The binding is new but wraps the same messenger; the test expects the channel's handler
        // to be removed from it.
        host.plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(app, host.messenger));
        assertNull(host.messenger.getMessageHandler(WifiPlugin.CHANNEL_NAME));
    }

    // 2. checkPermissions

    @Test
    public void checkPermissionsAnswersTrueAtOnceWhenAllAreHeld() {
        grantAll();
        WifiPluginExample.Reply reply = send("checkPermissions");
        assertEquals(Boolean.TRUE, reply.value);
        // When every permission is already held, no permission request is made at all.
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void checkPermissionsAsksTheActivityAndAnswersWithTheResult() {
        String[] required = host.plugin.getRequiredPermissions();
        assertTrue(Arrays.asList(required).contains("android.permission.NEARBY_WIFI_DEVICES"));
        WifiPluginExample.Reply reply = send("checkPermissions");
        ShadowActivity.PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
        // The request must carry the plug-in's request code and exactly the required permissions.
        // The two lists are compared as sets, so their order does not matter. Zero answers means
        // the reply is still waiting.
        assertEquals(WifiPlugin.PERMISSION_REQUEST_CODE, request.requestCode);
        assertEquals(new HashSet<>(Arrays.asList(required)), new HashSet<>(Arrays.asList(request.requestedPermissions)));
        assertEquals(0, reply.answers);

        // A result for another request is not the plug-in's.
        host.activity.onRequestPermissionsResult(7, required, new int[]{GRANTED});
        assertEquals(0, reply.answers);

        // The permissions are granted before the result arrives, because the answer depends on
        // them being held as well as on the results.
        grantAll();
        int[] allGranted = new int[required.length];
        Arrays.fill(allGranted, GRANTED);
        answerPermissionRequest(required, allGranted);
        assertEquals(1, reply.answers);
        assertEquals(Boolean.TRUE, reply.value);
    }

    @Test
    public void checkPermissionsAnswersFalseUnlessEveryResultIsGrantedAndEveryPermissionHeld() {
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Nothing is granted yet, so this call makes a request. Its result covers only the two
        // location permissions, both granted, while the permissions are still not held, so the
        // answer is FALSE.
        WifiPluginExample.Reply partly = send("checkPermissions");
        answerPermissionRequest(location, GRANTED, GRANTED);
        assertEquals(Boolean.FALSE, partly.value);

        // Every permission is held by the time each of these results arrives.
        WifiPluginExample.Reply empty = send("checkPermissions");
        grantAll();
        // Every permission is held, but an empty result does not count as all granted.
        answerPermissionRequest(new String[0]);
        assertEquals(Boolean.FALSE, empty.value);

        // The grants from the previous case must be revoked so the next checkPermissions makes a
        // request for answerPermissionRequest to find, instead of answering TRUE at once.
        shadowOf(app).denyPermissions(host.plugin.getRequiredPermissions());
        WifiPluginExample.Reply denied = send("checkPermissions");
        grantAll();
        answerPermissionRequest(location, GRANTED, DENIED);
        assertEquals(Boolean.FALSE, denied.value);
    }

    @Test
    public void checkPermissionsAnswersFalseWithoutAnActivityAndOnlyOnce() {
        host.plugin.onDetachedFromActivity();
        WifiPluginExample.Reply reply = send("checkPermissions");
        // Without an Activity the answer is FALSE at once.
        assertEquals(Boolean.FALSE, reply.value);

        host.plugin.onAttachedToActivity(newActivity());
        // requestWifiPermission answers its own reply immediately. Its recorded request is the one
        // answered next, and the earlier reply's count must stay at one.
        send("requestWifiPermission");
        answerPermissionRequest(new String[0]);
        assertEquals(1, reply.answers);
    }

    @Test
    public void checkPermissionsIsAnsweredAfterAConfigurationChange() {
        host.plugin.onDetachedFromActivityForConfigChanges();
        // The plug-in must listen on the Activity it is reattached to, or this request would never
        // be answered.
        host.plugin.onReattachedToActivityForConfigChanges(newActivity());
        WifiPluginExample.Reply reply = send("checkPermissions");
        answerPermissionRequest(new String[0]);
        assertEquals(1, reply.answers);
    }

    // 3. requestWifiPermission

    @Test
    public void requestWifiPermissionAsksOnlyForThoseNotHeld() {
        // Two permissions are held, so the request asks for the other five. The reply is answered
        // at once with null, without waiting for the result.
        grant(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        WifiPluginExample.Reply reply = send("requestWifiPermission");
        assertEquals(1, reply.answers);
        assertNull(reply.value);
        String[] asked = shadowOf(host.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(new HashSet<>(Arrays.asList(Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.NEARBY_WIFI_DEVICES")),
                new HashSet<>(Arrays.asList(asked)));
    }

    @Test
    public void requestWifiPermissionAsksNothingWhenAllAreHeld() {
        grantAll();
        WifiPluginExample.Reply reply = send("requestWifiPermission");
        assertEquals(1, reply.answers);
        // A null errorCode together with one answer means success was called.
        assertNull(reply.errorCode);
        assertNull(shadowOf(host.activity).getLastRequestedPermission());
    }

    @Test
    public void requestWifiPermissionWithoutAnActivityIsAnError() {
        host.plugin.onDetachedFromActivity();
        // With no Activity, this call is answered with the error code ACTIVITY_NULL.
        assertEquals("ACTIVITY_NULL", send("requestWifiPermission").errorCode);
    }

    // 4. getCurrentWifiInfo

    @Test
    public void currentWifiInfoGivesTheUnquotedSsidAndTheDottedGateway() throws Exception {
        connectTo("Home", 3, "192.168.1.20");
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo holds the address with its low byte first, so the bytes C0, A8, 01, 01 are
        // expected to read as 192.168.1.1.
        dhcp.gateway = 0x0101A8C0;
        wifi.setDhcpInfo(dhcp);
        Map<?, ?> info = (Map<?, ?>) send("getCurrentWifiInfo").value;
        // connectTo set the SSID as Home, and the map must give it without quotes.
        assertEquals("Home", info.get("ssid"));
        assertEquals("192.168.1.1", info.get("gateway"));
    }

    // 5. isWifiEnabled

    @Test
    public void isWifiEnabledFollowsTheRadio() {
        // The shadow's radio state is what isWifiEnabled reports.
        wifiManager.setWifiEnabled(false);
        assertEquals(Boolean.FALSE, send("isWifiEnabled").value);
        wifiManager.setWifiEnabled(true);
        assertEquals(Boolean.TRUE, send("isWifiEnabled").value);
    }

    // 6. connectToWifi (network specifier, SDK 35)

    @Test
    public void connectToWifiRejectsAMissingSsidAndADisabledRadio() {
        // An empty ssid and a missing ssid are both rejected, a missing password is not, and a
        // disabled radio is checked too. None of these cases registers a network callback.
        assertEquals("INVALID_ARGUMENT", send("connectToWifi", "ssid", "", "password", "secret123").errorCode);
        assertEquals("INVALID_ARGUMENT", send("connectToWifi", "password", "secret123").errorCode);
        wifiManager.setWifiEnabled(false);
        assertEquals("WIFI_DISABLED", send("connectToWifi", "ssid", "Home").errorCode);
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void connectToWifiAnswersTrueAtOnceWhenAlreadyOnThatSsid() throws Exception {
        connectTo("Home", 3, "192.168.1.20");
        // When the current SSID already equals the target, the answer is TRUE and no network
        // request is made.
        assertEquals(Boolean.TRUE, send("connectToWifi", "ssid", "Home").value);
        assertTrue(connectivity.getNetworkCallbacks().isEmpty());
    }

    @Test
    public void connectToWifiAnswersTrueOnceTheTargetIsAvailableAndBindsIt() throws Exception {
        // The device starts on another SSID, so the call registers a callback and waits.
        connectTo("Office", 3, "10.0.0.5");
        WifiPluginExample.Reply reply = send("connectToWifi", "ssid", "Home", "password", "secret123");
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();

        // The connection info is switched to the target before onAvailable, since the plug-in
        // judges the available network by it. The repeated onAvailable and the later onUnavailable
        // must not cause a second answer. Idling runs the answer posted to the main looper.
        connectTo("Home", 3, "192.168.1.20");
        callback.onAvailable(wifiNetwork);
        callback.onAvailable(wifiNetwork);
        callback.onUnavailable();
        ShadowLooper.idleMainLooper();
        assertAnsweredTrueOnceAndBound(reply);
    }

    @Test
    public void connectToWifiAnswersFalseWhenTheAvailableNetworkIsNotTheTarget() throws Exception {
        connectTo("Office", 3, "10.0.0.5");
        WifiPluginExample.Reply reply = send("connectToWifi", "ssid", "Home");
        // While the device is still on Office, an available network is not the target, so the
        // answer is FALSE and nothing is bound.
        connectivity.getNetworkCallbacks().iterator().next().onAvailable(wifiNetwork);
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, reply.value);
        assertNull(boundNetwork());
    }

    @Test
    public void connectToWifiReleasesTheEarlierRequestAndAnswersItFalse() {
        WifiPluginExample.Reply first = send("connectToWifi", "ssid", "Home");
        ConnectivityManager.NetworkCallback firstCallback = connectivity.getNetworkCallbacks().iterator().next();
        // The second request unregisters the first callback and answers the first reply FALSE.
        // Only the new callback is left, and its reply still waits.
        WifiPluginExample.Reply second = send("connectToWifi", "ssid", "Cafe");
        assertEquals(1, connectivity.getNetworkCallbacks().size());
        assertFalse(connectivity.getNetworkCallbacks().contains(firstCallback));
        assertEquals(Boolean.FALSE, first.value);
        assertEquals(0, second.answers);
    }

    @Test
    public void connectToWifiAnswersFalseWhenTheNetworkIsUnavailable() {
        WifiPluginExample.Reply reply = send("connectToWifi", "ssid", "Home");
        // onUnavailable answers FALSE and leaves the process unbound.
        connectivity.getNetworkCallbacks().iterator().next().onUnavailable();
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, reply.value);
        assertNull(boundNetwork());
    }

    // 7. connectToWifiLegacy (Android 9 and older)

    @Test
    public void legacyConnectAddsAProfileAndAnswersTrueOnceConnected() throws Exception {
        WifiPluginExample.Reply reply = new WifiPluginExample.Reply();
        host.plugin.connectToWifiLegacy(wifiManager, "Home", "secret123", reply);
        // The profile is the only one saved. Its SSID and key are wrapped in quotes and it uses
        // WPA_PSK key management. It is enabled with attemptConnect false, which is the second
        // value of the recorded pair.
        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"Home\"", added.SSID);
        assertEquals("\"secret123\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(added.networkId, (int) wifi.getLastEnabledNetwork().first);
        assertEquals(Boolean.FALSE, wifi.getLastEnabledNetwork().second);

        connectTo("Home", added.networkId, "0.0.0.0");
        // Idling a second runs the posted polling, and there is no answer while the address is
        // still 0.0.0.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, reply.answers);

        connectTo("Home", added.networkId, "192.168.1.20");
        // Once the connection has a real address, the next poll answers TRUE and binds the Wi-Fi
        // network.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertAnsweredTrueOnceAndBound(reply);
    }

    @Test
    public void legacyConnectReusesASavedProfileOrAddsAnOpenOne() {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Home\"";
        int savedId = wifiManager.addNetwork(saved);
        // A saved profile whose quoted SSID matches is enabled by its id, and no second profile is
        // added.
        host.plugin.connectToWifiLegacy(wifiManager, "Home", "secret123", new WifiPluginExample.Reply());
        assertEquals(1, wifiManager.getConfiguredNetworks().size());
        assertEquals(savedId, (int) wifi.getLastEnabledNetwork().first);

        // A null password adds an open profile with KeyMgmt.NONE. Its id is read back from the
        // last enabled network.
        host.plugin.connectToWifiLegacy(wifiManager, "Cafe", null, new WifiPluginExample.Reply());
        int openId = wifi.getLastEnabledNetwork().first;
        WifiConfiguration open = wifi.getWifiConfiguration(openId);
        assertEquals("\"Cafe\"", open.SSID);
        assertTrue(open.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
    }

    @Test
    public void legacyConnectReportsAFailedAdd() {
        // This makes the shadow's addNetwork fail, which must be reported as ADD_NETWORK_FAILED.
        wifi.setAddNetworkFailure();
        WifiPluginExample.Reply reply = new WifiPluginExample.Reply();
        host.plugin.connectToWifiLegacy(wifiManager, "Home", "secret123", reply);
        assertEquals("ADD_NETWORK_FAILED", reply.errorCode);
    }

    @Test
    @Config(shadows = RefusingWifiManager.class)
    public void legacyConnectReportsAFailedEnable() {
        WifiPluginExample.Reply reply = new WifiPluginExample.Reply();
        // Adding succeeds here, but enableNetwork returns false, which must be reported as
        // ENABLE_NETWORK_FAILED.
        host.plugin.connectToWifiLegacy(wifiManager, "Home", "secret123", reply);
        assertEquals("ENABLE_NETWORK_FAILED", reply.errorCode);
    }

    // 8. openWifiSettings

    @Test
    public void openWifiSettingsStartsTheWifiPanelInANewTask() {
        WifiPluginExample.Reply reply = send("openWifiSettings");
        assertEquals(1, reply.answers);
        assertNull(reply.value);
        // The started Activity is read from the application's shadow, which shows the intent went
        // through the application context; that context needs the NEW_TASK flag.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.Panel.ACTION_WIFI, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void openWifiSettingsWithoutAnActivityStartsNothing() {
        host.plugin.onDetachedFromActivity();
        // Without an Activity the call is still answered once with null, but nothing is started.
        WifiPluginExample.Reply reply = send("openWifiSettings");
        assertEquals(1, reply.answers);
        assertNull(reply.value);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // 9. bindToCurrentWifi and 10. unbindNetwork

    @Test
    public void bindToCurrentWifiBindsTheWifiNetworkAndUnbindClearsIt() {
        assertEquals(Boolean.TRUE, send("bindToCurrentWifi").value);
        assertEquals(wifiNetwork, boundNetwork());
        assertEquals(wifiNetwork, host.plugin.network);

        // unbindNetwork answers once and clears both the process binding and the plug-in's field.
        assertEquals(1, send("unbindNetwork").answers);
        assertNull(boundNetwork());
        assertNull(host.plugin.network);
    }

    @Test
    public void bindToCurrentWifiAnswersFalseWithoutAWifiNetwork() {
        // Only the cellular network is left, so binding must fail with FALSE and leave the process
        // unbound.
        connectivity.removeNetwork(wifiNetwork);
        assertEquals(Boolean.FALSE, send("bindToCurrentWifi").value);
        assertNull(boundNetwork());
    }
}
