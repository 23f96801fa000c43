/*
 * Launches the app from its launcher intent under Robolectric and follows each activity that the
 * current one starts. For every activity it prints the visible view tree, and it then renders the
 * last activity into a PNG. deviceWithBluetooth prepares the adapter, the BLE feature and the
 * permissions, and other test classes call it before they use Bluetooth code. print and safeName
 * produce the tree dump, and main runs the same test through JUnitCore outside a test runner.
 */
package com.veltafen.beaconmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way a phone does: the manifest's launcher activity, in Robolectric, with the
 * device's Bluetooth on and BLE present. Each activity the app starts is followed; every view tree
 * is printed and the last screen is written to target/screenshots/start.png.
 * Run with: mvn -B test-compile exec:exec@run-app
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    /**
     * The exit status is 0 only when every test of the class passed, so a build step that runs
     * main fails on any failure.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    /** The host's part: Bluetooth adapter on, BLE feature present, permissions granted. */
    public static void deviceWithBluetooth(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        // The on flag lets a caller start with Bluetooth off. The BLE feature and the permissions
        // below are set either way.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE");
    }

    @Test
    public void start() throws Exception {
        deviceWithBluetooth(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The loop ends when getNextStartedActivity returns null, and activity then holds the last
        // screen built. Only explicit intents can be followed, because the class name is read from
        // the intent's component.
        while (intent != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, intent).setup().get();
            // Advancing the main looper by 3 seconds lets posts delayed up to that time run,
            // including any activity start they trigger, before the tree is printed.
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            System.out.println("== " + cls.getName());
            print(activity.getWindow().getDecorView(), "");
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The qualifier sets a 360 by 640 dp
        // screen at xhdpi, where one dp is two pixels, and NATIVE graphics mode makes draw()
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. mkdirs creates the screenshots folder
        // when it is missing.
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    public static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree, so the dump
        // lists only what can be seen.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id have a value that is not positive, so they print no "#" part.
        String id = view.getId() > 0 ? " #" + safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Ids that are not app resources, such as generated ones, make getResourceEntryName throw
     * Resources.NotFoundException, which is a RuntimeException. In that case the number is printed
     * instead.
     */
    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }
}
