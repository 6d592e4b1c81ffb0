/*
 * Tests BTConnectService on Robolectric: it sends the service intents with an action and a target
 * name, feeds it Bluetooth broadcasts and an LE scan result, and reads back the status broadcasts
 * it sends. The adapter and devices are Robolectric shadows, and the input profile is a fake whose
 * connect can be refused. The service works on its own HandlerThread. Its looper is paused and
 * settled together with the main one, so every step, timeouts included, runs only when the test
 * advances the clock. Most tests bring the service online first and clear earlier broadcasts, so
 * only their own reports are compared.
 */
package tv.tvip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import tv.tvip.app.BTConnectService;

@RunWith(RobolectricTestRunner.class)
public class BTConnectServiceTest {

    /** The remote's input profile as the device's Bluetooth stack would hand it over. */
    public static class InputProxy implements BluetoothProfile {
        /**
         * When false, connect fails and records nothing, like a remote that refuses the
         * connection.
         */
        public boolean accept = true;
        public final List<BluetoothDevice> connected = new ArrayList<>();

        public boolean connect(BluetoothDevice device) {
            if (accept) connected.add(device);
            return accept;
        }

        /**
         * Accepts every priority, so only connect decides the outcome.
         */
        public boolean setPriority(BluetoothDevice device, int priority) { return true; }
        // hidden members of BluetoothProfile in the SDK's full class
        public BluetoothAdapter getAdapter() { return BluetoothAdapter.getDefaultAdapter(); }
        public void onServiceConnected(android.os.IBinder service) { }
        public void onServiceDisconnected() { }
        @Override public List<BluetoothDevice> getConnectedDevices() { return connected; }
        /**
         * Ignores the requested states and returns every connected device.
         */
        @Override public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return connected; }
        @Override public int getConnectionState(BluetoothDevice device) { return connected.contains(device) ? STATE_CONNECTED : STATE_DISCONNECTED; }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final InputProxy proxy = new InputProxy();
    /**
     * Named so the scans pick it out, while the device named Keyboard below is passed over; its
     * address comes back in the reports.
     */
    private final BluetoothDevice remote = device("00:11:AA:BB:22:33", "BT Remote 01");
    private ServiceController<BTConnectService> controller;
    /**
     * The service thread's looper, kept so tests can pause it, idle it and join its thread.
     */
    private Looper serviceLooper;

    private static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    @Before
    public void createService() {
        // Registers the fake so the service's profile request is answered with it; the first
        // argument is the profile number the service asks for.
        shadowOf(adapter).setProfileProxy(4, proxy);
        controller = Robolectric.buildService(BTConnectService.class).create();
        // The service's private HandlerThread is read by reflection, so the field name mThread
        // ties this test to the service's code.
        serviceLooper = ((HandlerThread) ReflectionHelpers.getField(controller.get(), "mThread")).getLooper();
        // paused, the service's looper runs its messages only when the test idles it
        shadowOf(serviceLooper).pause();
    }

    @After
    public void stopService() {
        controller.destroy();
    }

    private void settle(long millis) {
        // The loopers share Robolectric's one clock, so advancing the main looper also brings the
        // service looper's delayed messages due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Each looper posts work to the other: the service sends broadcasts out and broadcasts
        // come back to it. Both are idled in turns until neither has anything left.
        do {
            shadowOf(serviceLooper).idle();
            shadowOf(Looper.getMainLooper()).idle();
        } while (!shadowOf(serviceLooper).isIdle() || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    private void command(String action) {
        // The controller delivers the command to the service at once, but the work it posts to the
        // paused service looper waits for settle.
        controller.withIntent(new Intent(action).putExtra(BTConnectService.EXTRA_TARGET, "Remote")).startCommand(0, 0);
    }

    private void start(String action) {
        command(action);
        settle(0);
    }

    private void deviceSends(Intent intent) {
        app.sendBroadcast(intent);
        settle(0);
    }

    /** Each status report, with the address it carries. */
    private List<String> reports() {
        List<String> reports = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (!BTConnectService.ACTION_STATUS.equals(intent.getAction())) continue;
            String address = intent.getStringExtra(BTConnectService.EXTRA_ADDRESS);
            // A report without an address shows its status alone, for example "scanning".
            reports.add(intent.getStringExtra(BTConnectService.EXTRA_STATUS) + (address == null ? "" : " " + address));
        }
        return reports;
    }

    private void online() {
        start(BTConnectService.ACTION_INIT);
        // INIT followed by a state change brings the service online.
        deviceSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Clearing here leaves only the test's own reports, without the one from INIT.
        shadowOf(app).clearBroadcastIntents();
    }

    private void bonded(boolean connected) {
        shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED);
        // Sets what the shadow's createBond returns, so the service's pairing attempt is accepted.
        shadowOf(remote).setCreatedBond(true);
        shadowOf(remote).setConnected(connected);
        // The adapter's bonded set is where the service finds the remote without scanning.
        shadowOf(adapter).setBondedDevices(Collections.singleton(remote));
    }

    @Test
    public void initPowersTheAdapterAndGetsTheInputProxyOnce() {
        shadowOf(adapter).setEnabled(false);
        // before INIT: no adapter known yet
        deviceSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        start(BTConnectService.ACTION_INIT);
        // INIT switches a disabled adapter on.
        assertTrue(adapter.isEnabled());
        assertTrue(BTConnectService.sServiceOnline);
        deviceSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // Another state change, 5 s of waiting and a second INIT add nothing: the single "init"
        // report shows no repeat and no error while the adapter is on.
        settle(5000);
        start(BTConnectService.ACTION_INIT);
        assertEquals(List.of("init"), reports());
    }

    @Test
    public void initReportsAnErrorWithNoAdapterOrWhenPowerOnNeverCompletes() {
        shadowOf(adapter).setEnabled(false);
        start(BTConnectService.ACTION_INIT);
        // With no state-change broadcast the power-on never completes, so after 5 s the service
        // reports an error.
        settle(5000);
        assertEquals(List.of("init", "error"), reports());
        controller.destroy();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        shadowOf(app).clearBroadcastIntents();
        // The service is rebuilt with Bluetooth reported as unsupported, so it finds no adapter
        // and reports the error with no clock advanced.
        createService();
        start(BTConnectService.ACTION_INIT);
        assertEquals(List.of("init", "error"), reports());
        assertFalse(BTConnectService.sServiceOnline);
    }

    @Test
    public void connectReportsABondedConnectedRemote() {
        online();
        bonded(true);
        // A bonded remote that is already connected is reported at once, with no scan and no
        // connect through the proxy.
        start(BTConnectService.ACTION_CONNECT);
        assertEquals(List.of("connected 00:11:AA:BB:22:33"), reports());
    }

    @Test
    public void connectConnectsABondedRemoteThroughTheInputProxy() {
        online();
        bonded(false);
        start(BTConnectService.ACTION_CONNECT);
        // The first connect goes through the proxy and is recorded.
        assertEquals(List.of(remote), proxy.connected);
        proxy.accept = false;
        // With connect now refused, the second attempt runs the same steps but ends disconnected,
        // and the proxy's list keeps only the first device.
        start(BTConnectService.ACTION_CONNECT);
        String a = " 00:11:AA:BB:22:33";
        // Each CONNECT reports the remote's current state first, then connecting, then the result.
        assertEquals(List.of("disconnected" + a, "connecting" + a, "connected" + a,
                "disconnected" + a, "connecting" + a, "disconnected" + a), reports());
    }

    @Test
    public void connectScansPairsAndConnectsAnUnbondedRemote() {
        online();
        start(BTConnectService.ACTION_CONNECT);
        // With nothing bonded, CONNECT starts discovery.
        assertTrue(adapter.isDiscovering());
        // The keyboard is found first and passed over, which adds no report.
        deviceSends(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:22:00:00:00:01", "Keyboard")));
        shadowOf(remote).setCreatedBond(true);
        // Finding the remote ends discovery and starts pairing, because createBond on it succeeds.
        deviceSends(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        assertFalse(adapter.isDiscovering());
        deviceSends(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        // The bond-state broadcast moves the flow on to connecting through the proxy; the 60 s
        // settle lets any pending timeout run, and the reports show it changed nothing.
        settle(60000);
        String a = " 00:11:AA:BB:22:33";
        assertEquals(List.of("scanning", "pairing" + a, "connecting" + a, "connected" + a), reports());
        assertEquals(List.of(remote), proxy.connected);
    }

    @Test
    public void connectPairsARemoteFoundByTheLeScan() {
        online();
        start(BTConnectService.ACTION_CONNECT);
        shadowOf(remote).setCreatedBond(true);
        // A result from the LE scan, with an empty scan record, is enough to start pairing and
        // removes the LE callback.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(remote, -40, new byte[0]);
        settle(0);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(List.of("scanning", "pairing 00:11:AA:BB:22:33"), reports());
    }

    @Test
    public void connectGivesUpOnABondNeverMadeAndOnARemoteNeverFound() {
        online();
        start(BTConnectService.ACTION_CONNECT);
        shadowOf(remote).setCreatedBond(true);
        deviceSends(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        // No bond-state broadcast comes, so after 5 s the pairing is given up with "not paired".
        settle(5000);
        assertEquals(List.of("scanning", "pairing 00:11:AA:BB:22:33", "not paired"), reports());
        shadowOf(app).clearBroadcastIntents();
        start(BTConnectService.ACTION_CONNECT);
        // Nothing is found during 60 s, so discovery is stopped and "no device" is reported.
        settle(60000);
        assertFalse(adapter.isDiscovering());
        assertEquals(List.of("scanning", "no device"), reports());
    }

    @Test
    public void resetUnpairsTheRemoteAndStartsOver() {
        online();
        bonded(false);
        start(BTConnectService.ACTION_RESET);
        // RESET removes the bond at once.
        assertEquals(BluetoothDevice.BOND_NONE, remote.getBondState());
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        // Once no bonded device is left, the service reports "no device" within 3 s and scans
        // again.
        settle(3000);
        assertEquals(List.of("no device", "scanning"), reports());
    }

    @Test
    public void updatesCollapseIntoOneReport() {
        online();
        bonded(true);
        command(BTConnectService.ACTION_UPDATE);
        command(BTConnectService.ACTION_UPDATE);
        // Both UPDATE commands are queued before the service looper runs, and together they give
        // one report.
        settle(0);
        assertEquals(List.of("connected 00:11:AA:BB:22:33"), reports());
        // the adapter going off clears the target
        shadowOf(adapter).setEnabled(false);
        deviceSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(adapter).setEnabled(true);
        deviceSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        start(BTConnectService.ACTION_UPDATE);
        // After the adapter goes off and on, UPDATE reports "no device" although the remote is
        // still bonded.
        assertEquals(List.of("connected 00:11:AA:BB:22:33", "no device"), reports());
    }

    @Test
    public void aFlowInProgressIgnoresOtherActionsAndTheAdapterTurningOffEndsTheScan() {
        online();
        start(BTConnectService.ACTION_CONNECT);
        start(BTConnectService.ACTION_UPDATE);
        // While CONNECT is scanning, UPDATE and RESET add no report.
        start(BTConnectService.ACTION_RESET);
        shadowOf(adapter).setEnabled(false);
        deviceSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        // The adapter going off takes the service offline.
        assertFalse(BTConnectService.sServiceOnline);
        shadowOf(remote).setCreatedBond(true);
        deviceSends(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, remote));
        // A remote found after that starts no pairing, because the scan has ended.
        assertEquals(List.of("scanning"), reports());
        shadowOf(adapter).setEnabled(true);
        deviceSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        settle(30000);
        // After 30 s with the adapter back on, a new CONNECT scans again.
        start(BTConnectService.ACTION_CONNECT);
        // the first scan's timeout is due now, the new scan's not yet
        settle(30000);
        // Discovery is still running, so the first scan's timeout did not stop the new scan.
        assertTrue(adapter.isDiscovering());
        assertEquals(List.of("scanning", "scanning"), reports());
    }

    @Test
    public void destroyStopsTheThreadAndTheReceiver() throws InterruptedException {
        online();
        controller.destroy();
        // The service thread must end within 1 s of destroy.
        serviceLooper.getThread().join(1000);
        assertFalse(serviceLooper.getThread().isAlive());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)));
        // A fresh service, so the destroy in @After acts on a live one.
        createService();
    }
}
