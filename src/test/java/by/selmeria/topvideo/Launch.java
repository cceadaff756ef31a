/*
 * Starts the app as a user would see it and supplies helpers for the other tests. startLauncher
 * resolves and starts the launcher activity. finishLoads and waitForLoads pump the main looper
 * until no VideoListFragment's gamesLoading flag is set, and rows reads a tab's list back as
 * strings. start chains these steps, then prints the tabs, each fragment's list under its title
 * argument and the latest toast. Every fragment in the support FragmentManager is cast to
 * VideoListFragment, so any other fragment there makes these helpers throw ClassCastException.
 */
package by.selmeria.topvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's start in its host: starts the manifest's launcher activity in Robolectric, lets each
 * tab's first load finish (or fail) and prints what the screen shows. Not a test: the README's
 * start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> controller = startLauncher();
        FragmentActivity activity = (FragmentActivity) controller.get();
        finishLoads(activity);
        ActionBar actionBar = activity.getActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            // The selected tab is marked [*] and the others [ ], as in "[*] New" followed by "[ ]
            // Top".
            boolean selected = i == actionBar.getSelectedNavigationIndex();
            System.out.println((selected ? "[*] " : "[ ] ") + actionBar.getTabAt(i).getText());
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Each heading is the 'someTitle' string from the fragment's arguments. A fragment
            // without arguments throws NullPointerException here.
            System.out.println("== " + fragment.getArguments().getString("someTitle"));
            for (String row : rows((VideoListFragment) fragment)) {
                System.out.println("  " + row);
            }
        }
        // When no toast was shown this prints "Toast: null".
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** Starts the activity that the manifest names as the launcher, as the device's home screen does. */
    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> startLauncher() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent names the activity that the manifest declares with the MAIN action and
        // LAUNCHER category. It is null when there is none, and the next line then throws
        // NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class is loaded by name so that no activity is hard-coded here. Callers that cast
        // the result to HomeActivity assume that it is the launcher.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Passing the intent lets the activity read it through getIntent(), as on a device.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    /** A tab's list as its rows show it: a game's title, or "ad". */
    static List<String> rows(VideoListFragment tab) {
        List<String> rows = new ArrayList<>();
        for (VideoListFragment.GamesListItem item : tab.games) {
            // Every item that is not a Game shows as "ad", so the tests can compare titles and ad
            // slots by position, as in [A, B, C, ad, D].
            rows.add(item instanceof VideoListFragment.Game ? ((VideoListFragment.Game) item).title : "ad");
        }
        return rows;
    }

    /** Runs the main looper until every tab's list has stopped loading; the first load waits 500 ms. */
    static void finishLoads(FragmentActivity activity) throws InterruptedException {
        // Fake time advances 500 ms first so that the delayed first load starts. Without that,
        // gamesLoading may not be set yet, and waitForLoads would return before anything loaded.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        waitForLoads(activity.getSupportFragmentManager().getFragments());
    }

    /** Runs the main looper until none of these tabs is loading, even once their activity is gone. */
    static void waitForLoads(List<Fragment> tabs) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The cap is 10 seconds of real time. A tab still loading after that ends the loop without
        // a failure, and the caller then asserts on whatever state is there.
        long deadline = System.currentTimeMillis() + 10000;
        while (loading(tabs) && System.currentTimeMillis() < deadline) {
            // The network work proceeds in real time while the main looper runs only when
            // advanced. Each round therefore sleeps 10 ms of real time, then runs 20 ms of fake
            // time to deliver whatever was posted back.
            Thread.sleep(10);
            looper.idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    private static boolean loading(List<Fragment> tabs) {
        for (Fragment fragment : tabs) {
            if (((VideoListFragment) fragment).gamesLoading) {
                return true;
            }
        }
        return false;
    }
}
