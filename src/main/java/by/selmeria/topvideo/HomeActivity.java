/*
 * Hosts a tabbed list of videos: a ViewPager with one VideoListFragment per entry in
 * Constants.CATEGORIES, kept in step with action-bar tabs both ways. onCreate hides the status bar
 * on Jelly Bean and later and calls Utils.setNotificationAlarm. It also restores the click
 * counters from saved state, initialises the shared ImageLoader once and sends an analytics screen
 * view. doLayout re-pads the pager for the current orientation and is re-run on resume and on
 * configuration change. The public increment methods bump counters that survive recreation through
 * the instance-state bundle.
 */
package by.selmeria.topvideo;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;

import by.selmeria.customviews.SlidingTabLayout;
import by.selmeria.topvideo.racing.R;
import by.selmeria.utils.Utils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class HomeActivity extends FragmentActivity {

    /**
     * Bundle keys for the two click counters written in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String SAVED_VIDEOS_CLICKS = "videos_clicks";
    private static final String SAVED_GOOGLE_PLAY_CLICKS = "gp_clicks";
    private ViewPager mPager;
    private CategoriesPagerAdapter mAdapter;
    private SlidingTabLayout mSlidingTabLayout;
    private int playVideoClicks = 0;
    private int googlePlayLinkClicks = 0;
    private int counter = 0;
    private View mPagerBorderLayout;
    private View mPagerLayout;

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SYSTEM_UI_FLAG_FULLSCREEN needs API 16, so older devices keep the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            View decorView = getWindow().getDecorView();
            // Hide the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }

        setContentView(R.layout.activity_home);
        Utils.setNotificationAlarm(this);
        // The bundle is null on a first launch, and the counters then stay at 0.
        if (savedInstanceState != null) {
            playVideoClicks = savedInstanceState.getInt(SAVED_VIDEOS_CLICKS, 0);
            googlePlayLinkClicks = savedInstanceState.getInt(SAVED_GOOGLE_PLAY_CLICKS, 0);
            System.out.println("pvc = " + playVideoClicks);
            System.out.println("gpc = " + googlePlayLinkClicks);
        }

        // ImageLoader is a process-wide singleton that an earlier instance of this activity may
        // already have set up, so it is configured only when not yet initialised.
        if (!ImageLoader.getInstance().isInited()) {
            // The application context is passed so the singleton does not keep a reference to this
            // activity.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
            ImageLoader.getInstance().init(config);
        }

        mAdapter = new CategoriesPagerAdapter(getSupportFragmentManager());
        mPager = findViewById(R.id.pager);

        // One page is kept alive on each side of the current one; with two categories both pages
        // stay in memory.
        mPager.setOffscreenPageLimit(1);

        // Swiping selects the tab at the same index, which works because tabs are added in
        // CATEGORIES order, and re-shows the action bar.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getActionBar().setSelectedNavigationItem(position);
                getActionBar().show();
            }
        });

        mPager.setAdapter(mAdapter);

        mPagerLayout = findViewById(R.id.pagerLayout);
        mPagerBorderLayout = findViewById(R.id.pagerBorder);

        final ActionBar actionBar = getActionBar();
        // Home icon and title are hidden so the action bar shows only the category tabs.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Tab clicks move the pager to the tab's index; unselect and reselect are ignored.
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                mPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
            }
        };

        // Tabs are created in the same order as the adapter's pages, so tab index and page index
        // always match.
        for (int i = 0; i < Constants.CATEGORIES.length; i++) {
            actionBar.addTab(actionBar.newTab().setText(Constants.CATEGORIES[i]).setTabListener(tabListener));
        }
        Tracker t = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
        t.setScreenName("Videos list screen");
        t.send(new HitBuilders.AppViewBuilder().build());

        // Must come after mPagerLayout and mPagerBorderLayout are looked up, because doLayout pads
        // both.
        doLayout();
    }

    public void increaseGooglePlayLinkClicks() {
        googlePlayLinkClicks++;
    }

    public void increasePlayVideoClicks() {
        playVideoClicks++;
    }

    @Override
    protected void onResume() {
        // Re-applied on each resume so the padding matches the orientation the activity returns
        // in.
        doLayout();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SAVED_VIDEOS_CLICKS, playVideoClicks);
        outState.putInt(SAVED_GOOGLE_PLAY_CLICKS, googlePlayLinkClicks);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * In landscape, pads the border view by 30dp and the inner pager layout by 50dp on the left
     * and right, converted to pixels. At density 2.0 that gives 60px and 100px, with casts
     * truncating any fraction. In portrait, all padding is reset to zero so landscape insets do
     * not linger.
     */
    private void doLayout() {
        mPager.setVisibility(View.VISIBLE);

        Resources r = getResources();

        if (r.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            System.out.println("landscape");
            mPagerBorderLayout.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics()),
                    0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics()), 0);
            mPagerLayout.setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics()),
                    0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, r.getDisplayMetrics()), 0);
        }
        else {
            System.out.println("portrait");
            mPagerBorderLayout.setPadding(0, 0,
                    0, 0);
            mPagerLayout.setPadding(0, 0,
                    0, 0);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        doLayout();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Static nested class, so the adapter holds no reference to the activity; it supplies one page
     * per category.
     */
    public static class CategoriesPagerAdapter extends FragmentPagerAdapter {

        public CategoriesPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return Constants.CATEGORIES.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Position indexes both parallel arrays; for example, position 1 builds the "Top" page
            // sorted by "field_google_play_downloads_value".
            return VideoListFragment.newInstance(position, Constants.CATEGORIES[position], Constants.SORTING[position]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return Constants.CATEGORIES[position];
        }
    }

}
