/*
 * Robolectric tests that start the app through Launch.startLauncher, cast the result to
 * HomeActivity and check what setup leaves in the action bar, the pager, the window and
 * AlarmManager. Each test starts its own activity and never waits for the lists to load, so only
 * layout and navigation state is read. The third test runs under a configuration qualifier and
 * then changes it to check how the pager's padding follows orientation.
 */
package by.selmeria.topvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import by.selmeria.topvideo.racing.R;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startShowsTwoTabsOverTwoPagesAndArmsTheAlarm() throws Exception {
        // startLauncher returns a controller already taken through setup (create, start, resume
        // and visible), so the activity is on screen here.
        HomeActivity activity = (HomeActivity) Launch.startLauncher().get();
        ActionBar actionBar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
        assertEquals(2, actionBar.getTabCount());
        assertEquals("New", actionBar.getTabAt(0).getText());
        assertEquals("Top", actionBar.getTabAt(1).getText());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        // ImageLoader is a process-wide singleton, so this shows only that it was initialised, not
        // which call did it.
        assertTrue(ImageLoader.getInstance().isInited());
        // Only the fullscreen bit is masked out of the decor view's flags; other flags may be set
        // too.
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is expected, and its PendingIntent's saved intent must name
        // AlarmReceiver.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void tabAndPagerFollowEachOther() throws Exception {
        HomeActivity activity = (HomeActivity) Launch.startLauncher().get();
        ActionBar actionBar = activity.getActionBar();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Selecting tab 1 must move the pager to page 1.
        actionBar.selectTab(actionBar.getTabAt(1));
        assertEquals(1, pager.getCurrentItem());
        // The bar is hidden first so that the later page change can be seen to show it again.
        actionBar.hide();
        pager.setCurrentItem(0);
        // This runs the main looper's posted and delayed tasks due within one second of fake time
        // before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(0, actionBar.getSelectedNavigationIndex());
        assertTrue(actionBar.isShowing());
    }

    @Test
    @Config(qualifiers = "land-xhdpi")
    public void landscapePadsThePagerAndPortraitClearsIt() throws Exception {
        ActivityController<?> controller = Launch.startLauncher();
        View border = controller.get().findViewById(R.id.pagerBorder);
        View inner = controller.get().findViewById(R.id.pagerLayout);
        assertEquals(60, border.getPaddingLeft());
        assertEquals(60, border.getPaddingRight());
        assertEquals(100, inner.getPaddingLeft());
        assertEquals(100, inner.getPaddingRight());

        // '+port' keeps the other qualifiers and switches only the orientation.
        // configurationChange then recreates the activity unless it handles the change itself,
        // which is why both views are looked up again.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        border = controller.get().findViewById(R.id.pagerBorder);
        inner = controller.get().findViewById(R.id.pagerLayout);
        // The sum is zero only when both sides are zero, provided neither side is negative.
        assertEquals(0, border.getPaddingLeft() + border.getPaddingRight());
        assertEquals(0, inner.getPaddingLeft() + inner.getPaddingRight());
    }
}
