package com.fenvalix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvalix.stubs.StandInBillingService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * Runs ExampleActivity under Robolectric, the host, with the stand-in billing service bound, and
 * prints what it shows. Run: mvn -B test -Dtest=ExampleLauncher -Dversion.server=127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        // AsyncTasks run on this one thread, so waiting on a later task also waits for them.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "StandInBillingService"), new StandInBillingService(app));
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        // The executor runs tasks in order, so this empty task ends only after the update check;
        // the wait gives up after 60 seconds.
        background.submit(() -> { }).get(60, TimeUnit.SECONDS);
        // Runs the callbacks that the background work posted to the main thread.
        looper.idle();

        // The first child of the content frame is the update view; its child 0 is the text and
        // child 1 the button.
        ViewGroup view = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("Update view: " + (view.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", text: \"" + ((TextView) view.getChildAt(0)).getText() + "\", button: "
                + (view.getChildAt(1).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        System.out.println("Billing supported: " + activity.billing.isBillingSupported());

        activity.billing.refreshPurchaseState();
        // The status comes from another thread after about five seconds; poll waits up to 30
        // seconds for it.
        looper.poll(30_000);
        looper.idle();
        // The activity only logs the status, so it is read back from the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("Billing status: ")) {
                System.out.println(item.msg);
            }
        }
        controller.pause().stop().destroy();
        background.shutdown();
    }
}
