/*
 * Gives the tests their way to run the app: settle moves the main looper in 50 ms steps while
 * sleeping some real time so server answers can arrive, until and eventually poll a check with
 * settle between tries for up to 5 s, and next starts the activity the app asked for from its
 * shadow's started intents. freshStart must run before each test; startFromLauncher and
 * loginToMain build on next and show. The shot counter numbers the saved pictures.
 */
package com.alvitra.patient.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alvitra.patient.R;
import com.alvitra.patient.domain.Patient;
import com.alvitra.patient.service.StepService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its user sees it under Robolectric: runs the main looper while the app works
 * (its requests reach the stand-in server on their own threads), starts each activity the app asks
 * for, and prints each screen's visible texts and saves a PNG of it under target/screens.
 */
public class Screens {

    /**
     * Numbers the screen pictures for the whole run; it is never reset, so file names keep their
     * order across tests.
     */
    private static int shot;

    /** What a new start needs under Robolectric; call before each test. */
    public static void freshStart() {
        // the patient's PK outlives a test in the app's statics
        Patient.forgetPK();
        // so do the event bus's subscribers: the screens of earlier tests are never destroyed
        org.robolectric.util.ReflectionHelpers.setStaticField(de.greenrobot.event.EventBus.class, "defaultInstance", null);
        // and the WeChat API object, made with an earlier test's application
        org.robolectric.util.ReflectionHelpers.setStaticField(com.alvitra.patient.wxapi.WXManager.class, "sIWXAPI", null);
        // Robolectric hands bindService no binder of its own: give it the real service's.
        Application app = RuntimeEnvironment.getApplication();
        // A fresh StepService is set up on each call, so each test binds to its own instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StepService.class),
                Robolectric.setupService(StepService.class).onBind(null));
    }

    /** The launcher's activity, then whatever screen it opens. */
    public static Activity startFromLauncher() {
        // setup runs the splash's whole start-up; show then settles 300 ms so its delayed move on
        // to the next screen can happen.
        Activity splash = Robolectric.buildActivity(com.alvitra.patient.activity.SplashScreenActivity.class).setup().get();
        show(splash);
        // awaitNext polls for up to 5 s; null means the splash started nothing.
        Activity next = awaitNext(splash);
        if (next == null) {
            throw new AssertionError("the splash opened no screen");
        }
        show(next);
        return next;
    }

    /** Logs in on the login screen that a fresh start shows, as the server's seeded patient; returns the main screen. */
    public static Activity loginToMain() {
        Activity login = startFromLauncher();
        ((EditText) login.findViewById(R.id.phone_num)).setText("13800000001");
        ((EditText) login.findViewById(R.id.pwd)).setText("2468");
        login.findViewById(R.id.btnLogin).performClick();
        // The main screen comes from the login's started intent once the login request has
        // answered.
        Activity main = awaitNext(login);
        if (main == null) {
            throw new AssertionError("the login opened no screen");
        }
        show(main);
        return main;
    }

    /** Runs the app until the given screen opens another (at most 5 s); that one, started, or null. */
    public static Activity awaitNext(Activity from) {
        Activity[] next = new Activity[1];
        // The condition keeps the started screen as a side effect: next builds it on the first try
        // that finds an intent.
        until(() -> (next[0] = next(from)) != null);
        return next[0];
    }

    /** Runs the app until the condition holds (a failing check counts as not yet), at most 5 s; whether it holds. */
    public static boolean until(BooleanSupplier condition) {
        // The limit is wall-clock time; each failed try spends about 50 ms in settle before the
        // next one.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException | AssertionError notYet) {
                // a screen, view or row that is not there yet
            }
            // The deadline is checked only after a try, so the condition always gets at least one
            // chance.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(50);
        }
    }

    /** Runs the app until the check passes, at most 5 s; else throws the check's own failure. */
    public static void eventually(Runnable check) {
        // until swallows the check's failures; on time-out the check runs once more outside it, so
        // the test fails with the check's own message.
        if (!until(() -> {
            check.run();
            return true;
        })) {
            check.run();
        }
    }

    /** Runs the main looper for about the given time, so that answers and delayed messages arrive. */
    public static void settle(long millis) {
        // Each round moves the looper's virtual clock 50 ms and runs what is due, then sleeps 20
        // ms of real time. Example: settle(100) runs about five rounds, moving virtual time about
        // 250 ms; do-while makes even settle(0) run one round.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts the screen that the given one opened last, as the system would, or returns null. */
    public static Activity next(Activity from) {
        // the latest start comes first; the system's permission requests are not the app's screens
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the screen's visible texts and saves its picture; returns the texts. */
    public static List<String> show(Activity activity) {
        // Settles first, so the texts and the picture show the screen after its pending answers.
        settle(300);
        View root = activity.getWindow().getDecorView();
        List<String> texts = texts(activity);
        // Example: the seventh screen shown in the run, if it is the splash, is named
        // 07-SplashScreenActivity.
        String name = String.format("%02d-%s", ++shot, activity.getClass().getSimpleName());
        System.out.println("== screen " + name + ": " + texts);
        // An activity that was never laid out has zero size; its texts are still printed, but no
        // picture is saved.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screens/" + name + ".png");
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return texts;
    }

    /** The texts that the screen shows now (show without its pause, print and picture). */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    /** The first view of the type in the tree, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        // Depth first in preorder, the view itself included; the first match in child order wins.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds the texts that the view and its children show, trimmed, to the list. */
    static void collect(View view, List<String> texts) {
        // Only this view's own visibility is checked, but returning here skips its whole subtree,
        // so the texts of hidden groups are never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Blank texts are left out, and kept texts are trimmed.
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
