package com.veltafen.beaconmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The parts of a phone that Robolectric leaves to the test: it runs the services the app starts
 * (as the system does) and plays the BLE radio, handing advertisements built from raw bytes to the
 * scan callbacks the app registered.
 */
public class AndroidHost {

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId = 1;

    /** The app's own services, which the host runs; other start requests are only recorded. */
    private static final java.util.List<String> OWN = java.util.Arrays.asList(
            "veltafen.SDK.Service.veltafenScanService", "veltafen.SDK.Service.VeltafenBeaconService");
    /** Start requests for services that the host does not run (the DFU service). */
    public static final java.util.List<Intent> otherStarts = new ArrayList<>();
    /** Stop requests for services that the host does not run. */
    public static final java.util.List<Intent> otherStops = new ArrayList<>();

    /**
     * Hands each start request on from the main looper as well, so that it reaches its service
     * before a bind the app makes after it, as on a phone (Robolectric posts the bind at once).
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class StartsInOrder extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startService(Intent service) {
            ComponentName name = super.startService(service);
            new Handler(Looper.getMainLooper()).post(AndroidHost::runServices);
            return name;
        }
    }

    /** Runs the start and stop requests the app made since the last call. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!OWN.contains(name)) {
                otherStarts.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = create(name);
            }
            controller.get().onStartCommand(intent, 0, startId++);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!OWN.contains(name)) {
                otherStops.add(intent);
                continue;
            }
            ServiceController<? extends Service> controller = services.remove(name);
            if (controller != null) {
                controller.get().onDestroy();
                if (name.equals("veltafen.SDK.Service.VeltafenBeaconService")) {
                    create(name);
                }
            }
        }
    }

    /**
     * Creates the service; VeltafenBeaconService is also bound by the app, so its binder is what a
     * bind to it hands back (a new instance for each start after a stop, as the system does).
     */
    private static ServiceController<? extends Service> create(String name) {
        Application app = RuntimeEnvironment.getApplication();
        try {
            Class<? extends Service> cls = Class.forName(name).asSubclass(Service.class);
            // onCreate is called directly: the controller's create() would run the main looper
            // and hand a pending bind its binder before the start request is delivered
            ServiceController<? extends Service> controller = Robolectric.buildService(cls);
            controller.get().onCreate();
            // the scan service sets its handler from a thread of its own and drops a start request
            // that comes before it: let that thread come up first (at most 60 s of real time)
            if (name.equals("veltafen.SDK.Service.veltafenScanService")) {
                Field handler = cls.getDeclaredField("scanHandler");
                handler.setAccessible(true);
                long end = System.currentTimeMillis() + 60_000;
                while (handler.get(controller.get()) == null && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
            }
            services.put(name, controller);
            if (name.equals("veltafen.SDK.Service.VeltafenBeaconService")) {
                Intent bind = new Intent(app, cls);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                        new android.content.ComponentName(app, cls), controller.get().onBind(bind));
            }
            return controller;
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers one advertisement to every scan callback that is registered now; false if none is. */
    public static boolean advertise(String mac, int rssi, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice(mac), parse(record), rssi,
                SystemClock.elapsedRealtimeNanos());
        ArrayList<ScanCallback> callbacks = new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
        for (ScanCallback callback : callbacks) {
            callback.onScanResult(1, result);
        }
        return !callbacks.isEmpty();
    }

    public static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    private static ScanRecord parse(byte[] record) {
        try {
            Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
            parse.setAccessible(true);
            return (ScanRecord) parse.invoke(null, record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app's main looper, its services and its threads run until the condition holds;
     * the fake clock moves on by step ms each round. Fails after 60 s of real time (the app's
     * threads also sleep and busy-wait in real time, which a loaded machine stretches).
     */
    public static void waitFor(BooleanSupplier condition, long step) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(step));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 0);
    }

    /** A quarter of a second of real time for the app's threads, while the main looper waits. */
    public static void pause() {
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Gives the app's threads a quarter of a second (real time) to deliver what is under way. */
    public static void settle() {
        long end = System.currentTimeMillis() + 250;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    public static byte[] bytes(String hex) {
        return veltafen.SDK.Utils.UuidUtils.hexStringToByteArray(hex.replace(" ", ""));
    }

    /** BeaconsList as BeaconType opens it, once its list has started scanning. */
    public static com.veltafen.beaconmanager.Activities.BeaconsList openTagList(boolean veltafen, boolean cBeaconsOnly) {
        reset();
        StartApp.deviceWithBluetooth(true);
        com.veltafen.beaconmanager.Misc.CommonVariables.showOnlyCbeacon = cBeaconsOnly;
        com.veltafen.beaconmanager.Activities.BeaconsList list = Robolectric.buildActivity(
                com.veltafen.beaconmanager.Activities.BeaconsList.class, new Intent().putExtra("Btype", veltafen)).setup().get();
        waitFor(AndroidHost::scanning, 100);
        return list;
    }

    /** Taps an item of the activity's toolbar menu. */
    public static void clickMenu(android.app.Activity activity, int id) {
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(com.veltafen.beaconmanager.R.id.app_bar))
                .getMenu().performIdentifierAction(id, 0);
        waitFor(() -> true, 100);
    }

    /** The text of view id in every row of the list, as its adapter binds them. */
    public static java.util.List<String> column(android.widget.ListView list, int id) {
        java.util.List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            texts.add(((android.widget.TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Long-presses row position of the list and taps the context menu entry titled title. */
    public static void contextMenu(android.widget.ListView list, int position, String title) {
        shadowOf(Looper.getMainLooper()).idle();
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().equals(title)) {
                shadowOf(menu).clickOnItem(i);
                waitFor(() -> true, 100);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    public static android.app.Dialog latestDialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /**
     * Each test gets a new Application, while the app's singletons live on in Robolectric's class
     * loader: they are dropped here, with the services of the last test.
     */
    public static void reset() {
        services.clear();
        otherStarts.clear();
        otherStops.clear();
        standins.StandInTag.reset();
        clearStatic("veltafen.SDK.VeltafenDevice.VeltafenDeviceManager", "mVeltafenDeviceManager");
        clearStatic("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance");
        clearStatic("com.veltafen.beaconmanager.CurrentUser.UserDetailsHelper", "mUserDetails");
        clearStatic("no.nordicsemi.android.dfu.DfuServiceListenerHelper", "mProgressBroadcastReceiver");
        com.bumptech.glide.Glide.tearDown();
        // after the singletons: the service registers with the new LocalBroadcastManager
        create("veltafen.SDK.Service.VeltafenBeaconService");
    }

    private static void clearStatic(String cls, String field) {
        try {
            java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
