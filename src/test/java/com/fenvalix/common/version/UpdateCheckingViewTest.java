package com.fenvalix.common.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvalix.common.R;
import com.fenvalix.common.datastore.serialization.RecordDTO;
import com.fenvalix.stubs.DataStoreServer;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckingViewTest {

    /**
     * One thread runs tasks in order, so an empty task ends only after the check; getTaskCount
     * counts every submitted task.
     */
    private final ThreadPoolExecutor backgroundThread = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final List<DataStoreServer> servers = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // AsyncTasks run on this real thread instead of Robolectric's paused executor.
        ShadowPausedAsyncTask.overrideExecutor(backgroundThread);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Cleared so a later test does not reach a server that is already stopped.
        System.clearProperty("version.server");
        servers.forEach(DataStoreServer::stop);
        // Interrupts a check that is still running.
        backgroundThread.shutdownNow();
    }

    @Test
    public void newerVersionShowsTheButtonThatOpensTheStorePage() throws Exception {
        // Its version record is newer than the test app's, so the view shows.
        serveVersions(new File("stubs/data-store.xml"));

        ViewGroup view = (ViewGroup) inflateAndFinishCheck();

        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(activity.getString(R.string.update_checking_new_version_text),
                ((TextView) view.getChildAt(0)).getText().toString());
        View button = view.getChildAt(1);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The store link is built from the package name.
        assertEquals("market://details?id=com.fenvalix.common", started.getDataString());
    }

    @Test
    public void sameMissingOrUnreachableVersionHidesTheView() throws Exception {
        // Version code 1, the same as the app's own, so there is nothing to offer.
        serveVersions(dataFile(1));
        assertEquals(View.GONE, inflateAndFinishCheck().getVisibility());

        // Removes the last check time; otherwise a second check within a day would be skipped.
        allowCheckAgain();
        serveVersions(dataFile(null));
        assertEquals(View.GONE, inflateAndFinishCheck().getVisibility());

        allowCheckAgain();
        // The port is closed before the check runs, so nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("version.server", "127.0.0.1:" + socket.getLocalPort());
        }
        assertEquals(View.GONE, inflateAndFinishCheck().getVisibility());
    }

    @Test
    public void secondCheckWithinADayStartsNothingAndHidesAtOnce() throws Exception {
        serveVersions(new File("stubs/data-store.xml"));
        inflateAndFinishCheck();
        // Counted after the first check; an unchanged count proves the second inflate started no
        // task.
        long tasksBefore = backgroundThread.getTaskCount();

        // Not waited on, since no check should start.
        View second = LayoutInflater.from(activity).inflate(R.layout.update_checking_view, null);

        assertEquals(View.GONE, second.getVisibility());
        assertEquals(tasksBefore, backgroundThread.getTaskCount());
    }

    @Test
    public void longPressYesTurnsChecksOff() throws Exception {
        serveVersions(new File("stubs/data-store.xml"));
        View view = inflateAndFinishCheck();

        view.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted.
        shadowOf(Looper.getMainLooper()).idle();

        allowCheckAgain();
        // Gives false even with the last check time cleared, because checks are now off.
        assertFalse(new DefaultUpdateCheckerImplementation(activity).asynchronousUpdateCheck(null));
    }

    private void serveVersions(File data) throws Exception {
        // Port 0 lets the server pick a free port.
        DataStoreServer server = new DataStoreServer(0, data);
        servers.add(server);
        System.setProperty("version.server", "127.0.0.1:" + server.getPort());
    }

    /** Inflates the view, waits for its check on the real background thread, then runs its callback. */
    private View inflateAndFinishCheck() throws Exception {
        View view = LayoutInflater.from(activity).inflate(R.layout.update_checking_view, null);
        backgroundThread.submit(() -> { }).get(60, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private void allowCheckAgain() {
        // The checker keeps the time of its last check under this key.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .remove("market_private_last_check_time").commit();
    }

    /** A data file with the user market and, unless versionCode is null, one version record. */
    private static File dataFile(Integer versionCode) throws Exception {
        HashMap<String, String> users = new HashMap<>();
        users.put("market", "PASSWORD_PLACEHOLDER");
        List<RecordDTO> records = new ArrayList<>();
        if (versionCode != null) {
            RecordDTO record = new RecordDTO();
            record.setId(1L);
            record.setPostedDate(1L);
            record.setScope("version-com.fenvalix.common");
            HashMap<String, Serializable> values = new HashMap<>();
            // Stored as an Integer, as version_code decodes from data-store.xml.
            values.put("version_code", versionCode);
            record.setValues(values);
            records.add(record);
        }
        File file = File.createTempFile("versions", ".xml");
        file.deleteOnExit();
        // Closing the encoder writes the closing tags before the file is served.
        try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file))) {
            encoder.writeObject(users);
            encoder.writeObject(records);
        }
        return file;
    }
}
