/*
 * Base for Robolectric tests that run the real CellTracker against two local HTTP servers, which
 * start once per test class and serve every test. Before each test it resets the tracker's static
 * fields, grants the permissions and holds AsyncTask work. It then builds the activity and swaps
 * in the server URLs between create() and start(), so every lifecycle step from start() on sees
 * them. Tests drive the main looper through idle() or waitFor() and read the on-screen message
 * lines with line(n).
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.widget.TextView;
import com.example.myandroid.standin.IpLookupServer;
import com.example.myandroid.standin.MmapServer;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the real CellTracker under Robolectric as the app runs, with the permissions granted and
 * its MMAP and IP URLs pointed at the stand-ins on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTest {
    static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    static MmapServer mmap;
    static IpLookupServer ip;
    static String mmapUrl;
    static String ipUrl;
    ActivityController<CellTracker> controller;
    CellTracker tracker;

    @BeforeClass
    public static void startServers() throws IOException {
        // The system property cells chooses the CSV table; without it the default path is taken
        // relative to the working directory.
        mmap = new MmapServer(new File(System.getProperty("cells", "stubs/mmap_cells.csv")));
        // Each server binds a free port, so its URL is known only after start() returns.
        mmapUrl = mmap.start();
        ip = new IpLookupServer();
        ipUrl = ip.start();
    }

    @AfterClass
    public static void stopServers() {
        mmap.stop();
        ip.stop();
    }

    @Before
    public void startTracker() {
        // Static state outlives an activity: each test starts from the app's initial values.
        CellTracker.externalDir = null;
        CellTracker.debug = false;
        CellTracker.latitude = CellTracker.longitude = 0.0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // The connectivity check's fixed URL is off this machine: its tasks are held unless a test runs them.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        controller = Robolectric.buildActivity(CellTracker.class).create();
        tracker = controller.get();
        tracker.mapUrl = mmapUrl;
        tracker.ipLookupUrl = ipUrl;
        controller.start().postCreate(null).resume().visible();
        // Runs the work that the lifecycle calls posted to the main looper, before any test body
        // starts.
        idle();
    }

    @After
    public void stopTracker() {
        // Drops any default handler installed during the test, so it cannot reach later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        // A test that already destroyed the activity itself skips the teardown.
        if (!tracker.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work done on the app's threads. */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 s plus the idle time; the final check is returned
        // for the caller to assert.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        return condition.getAsBoolean();
    }

    String line(int n) {
        // Finds the view by name at run time, so line(2) reads txt_message_2; getIdentifier gives
        // 0 for a name with no such id.
        int id = tracker.getResources().getIdentifier("txt_message_" + n, "id", tracker.getPackageName());
        return ((TextView) tracker.findViewById(id)).getText().toString();
    }
}
