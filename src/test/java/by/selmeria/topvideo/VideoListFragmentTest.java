/*
 * Drives the two tabs' lists end to end. Each test fills pages with JSON for exact query strings,
 * starts the launcher activity through Launch, waits for the loads and then reads rows, toasts,
 * started intents or saved state. The app's requests reach the in-process HttpServer because
 * startServer points http.proxyPort at it. Every request to /racing is logged in queries and
 * answered with the current status. The fields are shared between the JUnit thread and the
 * server's handler thread, hence the concurrent collections and volatile fields.
 */
package by.selmeria.topvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import by.selmeria.topvideo.racing.R;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The tabs' lists against a loopback server that the proxy setting points at: it answers each
 * query from pages, and no games for a query it doesn't hold.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListFragmentTest {

    /**
     * These are the sort_by values the New and Top tabs send. query() builds the full string that
     * the handler matches.
     */
    private static final String NEW = "created";
    private static final String TOP = "field_google_play_downloads_value";

    /**
     * Keys are the raw, still-encoded query, so a key must match the app's parameter order and
     * encoding exactly.
     */
    private final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Every query is kept in arrival order, including those answered with the default empty page.
     * asked() counts from this list.
     */
    private final List<String> queries = new CopyOnWriteArrayList<>();
    private volatile int status = 200;
    /**
     * A count of 0 lets await return at once. A test that sets 1 holds every answer until it calls
     * countDown.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);
    private HttpServer server;
    private String proxyPort;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port, which is read back from getAddress after start. A backlog of
        // 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/racing", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            queries.add(query);
            try {
                // Waiting here lets a test close the activity while requests are still open.
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = pages.getOrDefault(query, "{\"games\":[]}").getBytes(StandardCharsets.UTF_8);
            // The status is sent together with the body, so a 500 still carries JSON. RequestGet
            // reads that body from the error stream.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.setProperty("http.proxyPort", proxyPort);
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void eachTabListsItsOrderSkippingGamesWithoutVideoAndRepeats() throws Exception {
        // Of the six games on page 0, NoVideo has no video and the second A repeats the first, so
        // only A, B, C and D remain. The expected rows put an ad after every third game.
        pages.put(query(0, NEW), page(game("A"), game("B"), game("NoVideo", "", "market://x"), game("A"), game("C"), game("D")));
        pages.put(query(0, TOP), page(game("D"), game("C")));
        HomeActivity activity = start();
        assertEquals(Arrays.asList("A", "B", "C", "ad", "D"), Launch.rows(tab(activity, 0)));
        assertEquals(Arrays.asList("D", "C"), Launch.rows(tab(activity, 1)));
        // Each tab must have asked for page 0 with its own sort.
        assertTrue(queries.contains(query(0, NEW)));
        assertTrue(queries.contains(query(0, TOP)));
    }

    @Test
    public void showingTheLastRowAppendsTheNextPageUntilThreeEmptyAnswers() throws Exception {
        pages.put(query(0, NEW), games(10));
        pages.put(query(1, NEW), page(game("g10")));
        HomeActivity activity = start();
        VideoListFragment tab = tab(activity, 0);
        showLastRow(tab);
        showLastRow(tab);
        List<String> rows = Launch.rows(tab);
        // Eleven games, with ads after g2, g5 and g8, give 14 rows, and g10 is the last.
        assertEquals(14, rows.size());
        assertEquals("g10", rows.get(13));
        // pages 0 and 1, then three empty answers
        assertEquals(5, asked(NEW));
        // After the three empty answers a further last-row showing sends no request, so the count
        // stays at 5.
        showLastRow(tab);
        assertEquals(5, asked(NEW));
    }

    @Test
    public void showingALastRowThatIsAnAdAppendsTheNextPage() throws Exception {
        pages.put(query(0, NEW), games(9));
        pages.put(query(1, NEW), page(game("g9")));
        HomeActivity activity = start();
        VideoListFragment tab = tab(activity, 0);
        // With nine games the last row is the ad after g8, at index 11. Showing that ad must still
        // load page 1, so g9 lands at 12.
        assertEquals("ad", Launch.rows(tab).get(11));
        showLastRow(tab);
        assertEquals("g9", Launch.rows(tab).get(12));
    }

    @Test
    public void aLoadEndingAfterTheScreenIsClosedShowsNothing() throws Exception {
        // Every answer is held so that the loads are still open when the activity is destroyed.
        answer = new CountDownLatch(1);
        ActivityController<?> controller = Launch.startLauncher();
        // The fragments are copied so the list stays usable after destroy. waitForLoads then polls
        // those fragments directly.
        List<Fragment> tabs = new ArrayList<>(((HomeActivity) controller.get()).getSupportFragmentManager().getFragments());
        // This lets the delayed first loads start; they then block in the server.
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        controller.pause().stop().destroy();
        answer.countDown();
        Launch.waitForLoads(tabs);
        // The servers' empty answers would otherwise toast "There are no videos to load", so no
        // toast at all shows that a finished load of a closed screen was dropped.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void pullingToRefreshReloadsTheFirstPage() throws Exception {
        pages.put(query(0, NEW), page(game("A"), game("B")));
        HomeActivity activity = start();
        // The answer changes after the first load, so only a reload can show C.
        pages.put(query(0, NEW), page(game("C")));
        // A pull ends in the spinner's view animation, whose end Robolectric doesn't deliver; call
        // the listener that the tab registered, as the layout does then.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(tab(activity, 0).lRefresh, "mListener");
        listener.onRefresh();
        Launch.finishLoads(activity);
        assertEquals(Arrays.asList("C"), Launch.rows(tab(activity, 0)));
    }

    @Test
    public void failuresAreToldInAToast() throws Exception {
        // Each toastAfterStart starts a fresh activity. HttpServer gives 500 the reason phrase
        // "Internal Server Error", which the expected toast repeats after the code.
        status = 500;
        assertEquals("Error 500: Internal Server Error", toastAfterStart());
        status = 200;
        // A body that is not JSON must give the parse-failure message, while a valid but empty
        // games list gives the next message.
        pages.put(query(0, NEW), "not json");
        pages.put(query(0, TOP), "not json");
        assertEquals("Failed to load list", toastAfterStart());
        pages.clear();
        assertEquals("There are no videos to load", toastAfterStart());
        // With the original proxy port back, requests no longer reach this server, and the
        // expected toast is "Connection error".
        System.setProperty("http.proxyPort", proxyPort);
        assertEquals("Connection error", toastAfterStart());
    }

    @Test
    public void playOpensTheVideo() throws Exception {
        pages.put(query(0, NEW), page(game("A")));
        HomeActivity activity = start();
        row(activity, 0).findViewById(R.id.btnPlay).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The youtube_link id vA must become a YouTube watch URL.
        assertEquals("http://www.youtube.com/watch?v=vA", intent.getDataString());
    }

    @Test
    public void downloadOpensTheStoreLinkOnlyWhenThereIsOne() throws Exception {
        // B's gp_link is empty, so its download button must start nothing.
        pages.put(query(0, NEW), page(game("A"), game("B", "vB", "")));
        HomeActivity activity = start();
        row(activity, 0).findViewById(R.id.btnDownload).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://A", intent.getDataString());
        row(activity, 1).findViewById(R.id.btnDownload).performClick();
        // getNextStartedActivity also removes the intent it returns. With A's intent already
        // taken, null means that B's click started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void clickCountsSurviveRecreation() throws Exception {
        pages.put(query(0, NEW), page(game("A")));
        ActivityController<?> controller = Launch.startLauncher();
        Launch.finishLoads((HomeActivity) controller.get());
        row((HomeActivity) controller.get(), 0).findViewById(R.id.btnPlay).performClick();
        row((HomeActivity) controller.get(), 0).findViewById(R.id.btnDownload).performClick();
        // recreate saves state and restores it into a new activity. The counts are then read from
        // a fresh save, so they must have come through the restore, one for each button.
        controller.recreate();
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        assertEquals(1, saved.getInt("videos_clicks"));
        assertEquals(1, saved.getInt("gp_clicks"));
    }

    @Test
    public void scrollingDownHidesTheActionBarAndUpShowsIt() throws Exception {
        pages.put(query(0, NEW), games(10));
        HomeActivity activity = start();
        ListView list = tab(activity, 0).lv;
        // A 1000 px scroll down must hide the bar at once. Scrolling back up may show it through
        // posted work, so the looper runs for one second first.
        list.scrollListBy(1000);
        assertFalse(activity.getActionBar().isShowing());
        list.scrollListBy(-1000);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(activity.getActionBar().isShowing());
    }

    private static String query(int page, String sort) {
        // For example, query(1, NEW) gives items_per_page=10&page=1&sort_by=created.
        return "items_per_page=10&page=" + page + "&sort_by=" + sort;
    }

    private static String game(String title) {
        return game(title, "v" + title, "market://" + title);
    }

    private static String game(String title, String videoId, String storeLink) {
        // Values are spliced in unescaped, so titles, ids and links must not contain quotes or
        // backslashes.
        return "{\"title\":\"" + title + "\",\"youtube_link\":\"" + videoId + "\",\"gp_link\":\"" + storeLink + "\"}";
    }

    private static String page(String... games) {
        return "{\"games\":[" + String.join(",", games) + "]}";
    }

    private static String games(int count) {
        String[] games = new String[count];
        for (int i = 0; i < games.length; i++) {
            games[i] = game("g" + i);
        }
        return page(games);
    }

    private int asked(String sort) {
        int count = 0;
        for (String query : queries) {
            // endsWith works because query() puts sort_by last.
            count += query.endsWith("sort_by=" + sort) ? 1 : 0;
        }
        return count;
    }

    private static HomeActivity start() throws Exception {
        HomeActivity activity = (HomeActivity) Launch.startLauncher().get();
        Launch.finishLoads(activity);
        return activity;
    }

    private String toastAfterStart() throws Exception {
        // The reset drops toasts from earlier starts in the same test, so only this start's toast
        // is read.
        ShadowToast.reset();
        start();
        return ShadowToast.getTextOfLatestToast();
    }

    private static VideoListFragment tab(HomeActivity activity, int position) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Tabs are found by their 'someInt' argument, not by their order in the
            // FragmentManager.
            if (fragment.getArguments().getInt("someInt") == position) {
                return (VideoListFragment) fragment;
            }
        }
        throw new AssertionError("no tab " + position);
    }

    /** The row of the first tab's item at position; the list's spacer header is child 0. */
    private static View row(HomeActivity activity, int position) {
        return tab(activity, 0).lv.getChildAt(position + 1);
    }

    private static void showLastRow(VideoListFragment tab) throws Exception {
        // Selecting the last index brings the last row on screen, and the tests expect that to
        // load the next page. finishLoads then waits for that load.
        tab.lv.setSelection(tab.lv.getCount() - 1);
        Launch.finishLoads((HomeActivity) tab.getActivity());
    }
}
