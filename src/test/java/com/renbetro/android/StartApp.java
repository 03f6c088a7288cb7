/*
 * Treats a list of Screen records as a back stack. open builds each activity from its intent. The
 * loop in start pushes each newly requested activity and pops the finished ones, passing a
 * finished top screen's result to the screen below it. When nothing has changed for a while,
 * printTexts walks the top screen's view tree.
 */
package com.renbetro.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/**
 * Starts the stand-in server and the app as Android would (the manifest's launcher activity),
 * plays the activity manager's part (starts each activity the app asks for, hands results back)
 * until no screen changes for a while, then prints the screen that shows and its visible texts.
 * Not part of the test run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * The loop ends only after this long with no push or pop, so a slow reply that opens another
     * screen restarts the wait.
     */
    private static final long QUIET_MS = 3000;
    /**
     * Each step sleeps this long in real time and moves the main looper's clock forward by the
     * same amount.
     */
    private static final long STEP_MS = 20;

    /**
     * One back-stack entry: the activity, the intent that started it, and its request code. A
     * negative code means no result is handed back.
     */
    private static class Screen {
        final Activity activity;
        final Intent intent;
        final int requestCode;

        Screen(Activity activity, Intent intent, int requestCode) {
            this.activity = activity;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    @Test
    public void start() throws Exception {
        StandInServer.start();
        System.out.println("Stand-in server at " + StandInServer.BASE_URL);
        RenbeTroApplication app = (RenbeTroApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<Screen> stack = new ArrayList<>();
        // The launcher screen is opened with -1, so it never delivers a result.
        stack.add(open(launch, -1));

        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < QUIET_MS) {
            Thread.sleep(STEP_MS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            boolean changed = false;
            // Only one started activity is taken per step, and any others stay queued for the
            // following steps.
            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null) {
                stack.add(open(next.intent, next.requestCode));
                changed = true;
            }
            // Walking from the top down means that removing index i leaves the lower indices where
            // they were.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen screen = stack.get(i);
                if (screen.activity.isFinishing()) {
                    stack.remove(i);
                    changed = true;
                    // A result goes back only if the finished screen was on top, so that i now
                    // equals the shrunk size, and it was started for a result. For example, with
                    // three screens, finishing index 2 delivers to index 1, while a finished
                    // middle screen delivers nothing.
                    if (i > 0 && i == stack.size() && screen.requestCode >= 0) {
                        // receiveResult is given the intent the screen was started with, which it
                        // matches to that request's code.
                        shadowOf(stack.get(i - 1).activity).receiveResult(screen.intent,
                                shadowOf(screen.activity).getResultCode(), shadowOf(screen.activity).getResultIntent());
                    }
                }
            }
            if (changed) {
                quietSince = System.currentTimeMillis();
            }
        }

        // The top entry is the screen in view once the loop has gone quiet.
        Activity shown = stack.get(stack.size() - 1).activity;
        System.out.println("Screen shown: " + shown.getClass().getName());
        printTexts(shown.getWindow().getDecorView());
    }

    private static Screen open(Intent intent, int requestCode) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the class the intent names isn't an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("Opening " + type.getName());
        // setup runs create, start, post-create, resume and visible, so each screen is fully shown
        // before the loop goes on.
        return new Screen(Robolectric.buildActivity(type, intent).setup().get(), intent, requestCode);
    }

    private static void printTexts(View view) {
        // An invisible or gone view skips its whole subtree, so hidden text is never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Only images with an id are printed, named by that id's entry. The drawable is named by
        // the resource Robolectric recorded for it, or else by its intrinsic size, such as "image
        // 48x48".
        if (view instanceof ImageView && view.getId() != View.NO_ID && ((ImageView) view).getDrawable() != null) {
            Drawable image = ((ImageView) view).getDrawable();
            int resource = shadowOf(image).getCreatedFromResId();
            System.out.println("  ImageView " + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + (resource > 0 ? "@drawable/" + view.getResources().getResourceEntryName(resource)
                    : "image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight()));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
