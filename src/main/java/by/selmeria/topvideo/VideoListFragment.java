/*
 * Shows one tab of a paged video list. The fragment builds a swipe-to-refresh ListView, and
 * GetVideosTask fetches ten items per page from a server as JSON. The task turns them into Game
 * rows, with an Ad row after every third new game, and GamesAdapter renders them. Loading starts
 * 500 ms after the view is created, on pull-to-refresh, and whenever the adapter draws the last
 * row. The fields gamesLoading, everythingLoaded, pagesLoaded and loadingAttempts are shared by
 * the task, the adapter and the listeners, and decide whether another request may start and which
 * page it asks for.
 */
package by.selmeria.topvideo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import by.selmeria.topvideo.racing.R;
import by.selmeria.utils.RequestGet;
import by.selmeria.utils.Utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a single tab.
 */
public class VideoListFragment extends Fragment {

    private static final int BANNERS_UPDATE_RATE = 30000;
    private HomeActivity activity;
    private String category;
    private String sort;

    /**
     * Number of pages accepted since the last refresh, sent as the page parameter, so the first
     * request asks for page 0; while it is 0 the next result replaces the list instead of
     * appending to it.
     */
    int pagesLoaded = 0;
    ListView lv;
    /**
     * Backing list shared with gAdapter; it mixes Game and Ad entries in display order, so adapter
     * positions are not game indexes.
     */
    ArrayList<GamesListItem> games;
    GamesAdapter gAdapter;
    /**
     * True from onPreExecute until onPostExecute of a GetVideosTask; every place that starts a
     * task checks it first.
     */
    boolean gamesLoading = false;
    /**
     * Set after three empty responses; it stops the end-of-list trigger in getView until onResume
     * or a refresh clears it.
     */
    boolean everythingLoaded = false;
    /**
     * Counts empty responses; only onResume resets it, so empty responses from different pages add
     * up.
     */
    int loadingAttempts = 0;
    SwipeRefreshLayout lRefresh;
    private int playingItemPosition = 0;

    /**
     * Stores page under "someInt" plus title and sort in the arguments; onCreate reads back only
     * the title and the sort.
     */
    public static VideoListFragment newInstance(int page, String title, String sort) {
        VideoListFragment fragment = new VideoListFragment();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        args.putString("sort", sort);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Common type for list rows; the item type decides which layout and adapter view type a row
     * uses.
     */
    interface GamesListItem {

        ItemType getItemType();

        enum ItemType {
            /**
             * The numbers double as adapter view types, so they must stay in 0 to values().length
             * - 1, as getViewTypeCount assumes.
             */
            GAME(0), AD(1);

            private final int value;

            private ItemType(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
    }

    /**
     * One video entry parsed from the server; optString fills absent JSON fields with empty
     * strings, so the fields are never null when built in onPostExecute.
     */
    class Game implements GamesListItem {
        String title;
        String iconUrl;
        String videoId;
        String videoPreviewUrl;
        String googlePlayUrl;
        String description;

        public Game(String title, String description, String iconUrl, String youtubeVideo, String videoPreviewUrl, String googlePlayUrl) {
            this.title = title;
            this.description = description;
            this.iconUrl = iconUrl;
            this.videoId = youtubeVideo;
            this.videoPreviewUrl = videoPreviewUrl;
            this.googlePlayUrl = googlePlayUrl;
        }

        /**
         * Two games match when title and video id match; games.contains relies on this to drop an
         * entry already in the list, for example the same video returned again on a later page.
         */
        @Override
        public boolean equals(final Object obj) {

            if (obj == null)
                return false;

            if (obj == this)
                return true;

            if (!(obj instanceof Game))
                return false;

            final Game game = (Game) obj;

            return game.title.equals(title) && game.videoId.equals(videoId);
        }

        @Override
        public ItemType getItemType() {
            return ItemType.GAME;
        }


    }

    /**
     * Marker row with no data; the adapter inflates the ads layout for it.
     */
    class Ad implements GamesListItem {

        @Override
        public ItemType getItemType() {
            return ItemType.AD;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be HomeActivity, whose counter methods the click handlers
        // call.
        activity = (HomeActivity) getActivity();
        category = getArguments().getString("someTitle");
        sort = getArguments().getString("sort");
    }

    @Override
    public void onResume() {
        // Each resume allows the end-of-list trigger again and restarts the three-empty-response
        // count.
        loadingAttempts = 0;
        everythingLoaded = false;
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab, container, false);
        // Resolves the theme's action bar height so the refresh spinner and the spacer header can
        // be offset below the action bar.
        TypedValue tv = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);

        lRefresh = view.findViewById(R.id.lRefresh);
        // The spinner ends 1.2 times the action bar height down; for a 168-pixel bar that is (int)
        // 201.6 = 201 pixels.
        lRefresh.setProgressViewOffset(false,
                0, (int) (getResources().getDimensionPixelSize(tv.resourceId) * 1.2f));

        lRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting pagesLoaded to 0 makes the next result request page 0 and clear the
                // list; if a request is already running, no new one starts.
                everythingLoaded = false;
                pagesLoaded = 0;
                if (!gamesLoading) {
                    new GetVideosTask().execute();
                }
            }
        });


        lv = view.findViewById(R.id.listView);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            int mLastFirstVisibleItem = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    System.out.println("scroll stop");
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Hides the action bar when the first visible position grows (scrolling down) and
                // shows it when it shrinks; an unchanged position leaves it as is.
                if (view.getId() == lv.getId()) {
                    final int currentFirstVisibleItem = lv.getFirstVisiblePosition();
                    System.out.println("on scroll");
                    if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                        getActivity().getActionBar().hide();
                    } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                        getActivity().getActionBar().show();
                    }

                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }
            }
        });
        games = new ArrayList<>();
        gAdapter = new GamesAdapter(getActivity().getApplicationContext(), R.layout.list_item, games);
        // Spacer header so the first item starts below the action bar
        View header = new View(getActivity());
        // One pixel shorter than the action bar, e.g. 167 pixels for a 168-pixel bar.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(tv.resourceId) - 1));

        lv.addHeaderView(header);
        lv.setAdapter(gAdapter);


        // The first load is delayed 500 ms; the gamesLoading check skips it if a refresh has
        // already started one.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!gamesLoading) {
                    new GetVideosTask().execute();
                }
            }
        }, 500);


        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }


    @Override
    public void onSaveInstanceState(Bundle outState) {


        super.onSaveInstanceState(outState);
    }


    /**
     * Loads videos from server
     */
    class GetVideosTask extends AsyncTask<Void, Void, JSONObject> {
        /**
         * Filled in by doInBackground and read by onPostExecute; message is prepared as error text
         * before the status is known and is shown only when status falls outside 200–299.
         */
        String message = "";
        int status = 0;


        @Override
        protected void onPreExecute() {
            // Runs on the calling thread inside execute(), so the flag is set before any other
            // launch point can check it.
            gamesLoading = true;
            lRefresh.setRefreshing(true);
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            System.out.println("pages " + pagesLoaded);
            HttpResponse result;
            List<NameValuePair> requestParams = new ArrayList<>();
            // Asks for ten items of page pagesLoaded, with the sort key lower-cased in a fixed
            // locale, e.g. "Popular" becomes "popular".
            requestParams.add(new BasicNameValuePair("items_per_page", "10"));
            requestParams.add(new BasicNameValuePair("page", String.valueOf(pagesLoaded)));
            requestParams.add(new BasicNameValuePair("sort_by", sort.toLowerCase(Locale.US)));

            result = new RequestGet("http://videos.example/racing", requestParams).execute();
            // A null response makes the status read throw; that case becomes status 0 with a
            // connection error message, which onPostExecute treats as failure.
            try {
                status = result.getStatusLine().getStatusCode();
                message = "Error " + result.getStatusLine().getStatusCode() + ": " + result.getStatusLine().getReasonPhrase();
            } catch (NullPointerException e) {
                e.printStackTrace();
                status = 0;
                message = "Connection error";
                return null;
            }
            return Utils.getJSONObjectFromHttpResponse(result);
        }

        @Override
        protected void onPostExecute(JSONObject responseJSON) {
            // Cleared first so the follow-up request below and the adapter's end-of-list check can
            // start a new task; it returns early once the fragment has left its activity, before
            // touching views or showing toasts.
            gamesLoading = false;
            if (getActivity() == null) {
                return;
            }
            lRefresh.setRefreshing(false);
            if (status >= 200 && status < 300) {
                try {
                    JSONArray jsonGames = responseJSON.getJSONArray("games");
                    final int gamesCount = jsonGames.length();
                    // An empty page counts as one attempt; below three attempts another request
                    // starts at once, and at three the end-of-list trigger is switched off.
                    if (gamesCount == 0) {
                        loadingAttempts++;
                        if (loadingAttempts >= 3) {
                            everythingLoaded = true;
                        } else {
                            if (!gamesLoading) {
                                new GetVideosTask().execute();
                            }
                        }
                    }

                    // Page 0 means a first load or a refresh, so old rows are dropped before the
                    // new ones are added.
                    if (pagesLoaded == 0) {
                        games.clear();
                        gAdapter.notifyDataSetChanged();
                    }
                    int gamesCounter = 0;
                    for (int i = 0; i < gamesCount; i++) {
                        JSONObject game = jsonGames.getJSONObject(i);

                        Game newGame = new Game(
                                game.optString("title"),
                                game.optString("description"),
                                game.optString("icon_url"),
                                game.optString("youtube_link"),
                                game.optString("yt_screen"),
                                game.optString("gp_link")
                        );

                        // Skips duplicates and entries without a video id; gamesCounter counts
                        // only games added from this response, so ten new games get ads after the
                        // 3rd, 6th and 9th, 13 rows in all.
                        if (!games.contains(newGame) && !TextUtils.isEmpty(newGame.videoId)) {
                            games.add(newGame);
                            gamesCounter++;
                            if (gamesCounter > 0 && gamesCounter % 3 == 0)
                                games.add(new Ad());
                        }
                    }
                    gAdapter.notifyDataSetChanged();
                    // The page counter advances even when the response was empty.
                    pagesLoaded++;
                    // The message appears only when an empty response leaves the whole list empty.
                    if (gamesCount == 0 && games.size() == 0) {
                        Toast.makeText(getActivity(), "There are no videos to load", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Failed to load list", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Covers non-2xx responses and the connection failure (status 0).
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(responseJSON);
        }
    }


    /**
     * Renders games and ads as two view types, so a recycled row always comes from a row of the
     * same kind.
     */
    class GamesAdapter extends ArrayAdapter<GamesListItem> {

        LayoutInflater lInflater;
        DisplayImageOptions options;

        public GamesAdapter(Context context, int resource,
                            List<GamesListItem> objects) {
            super(context, resource, objects);
            this.lInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Images are cached in memory and on disk and scaled to the exact target size.
            options = new DisplayImageOptions.Builder().cacheInMemory(true)
                    .cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        }

        @Override
        public int getViewTypeCount() {
            // Two types, matching the GAME and AD values 0 and 1.
            return GamesListItem.ItemType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).getItemType().getValue();
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so an item's id changes when rows are inserted before it.
            return position;
        }

        @Override
        public GamesListItem getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled views share the view type, so a non-null convertView for a game row always
            // carries a ViewHolder tag.
            int type = getItemViewType(position);
            View view = convertView;
            if (type == GamesListItem.ItemType.GAME.getValue()) {
                final Game game = (Game) getItem(position);
                final ViewHolder holder;


                if (view == null) {
                    view = lInflater.inflate(R.layout.list_item, parent, false);
                    holder = new ViewHolder();
                    holder.tvTitle = view.findViewById(R.id.tvTitle);
                    holder.imagePreview = view
                            .findViewById(R.id.imagePreview);
                    holder.imageIcon = view
                            .findViewById(R.id.imageIcon);
                    holder.btnPlay = view.findViewById(R.id.btnPlay);
                    holder.titleRow = view.findViewById(R.id.layoutTitleRow);
                    holder.btnDownload = view.findViewById(R.id.btnDownload);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                // Listeners are set on every call because a recycled row may now show a different
                // game; each one captures the game for this position.
                holder.btnDownload.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Does nothing when the game has no store link; otherwise it counts the
                        // click and opens the link as a browsable VIEW intent, with component and
                        // selector cleared so the system picks the handler.
                        if (!TextUtils.isEmpty(game.googlePlayUrl)) {
                            activity.increaseGooglePlayLinkClicks();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(game.googlePlayUrl));
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            intent.setComponent(null);
                            intent.setSelector(null);
                            startActivity(intent);
                        }

                    }
                });
                holder.tvTitle.setText(game.title);
                ImageLoader.getInstance().displayImage(game.iconUrl, holder.imageIcon, options);
                // The preview image is built from the video id on YouTube's thumbnail server, not
                // from videoPreviewUrl.
                ImageLoader.getInstance().displayImage("http://img.youtube.com/vi/" + game.videoId + "/0.jpg", holder.imagePreview, options);
                holder.btnPlay.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        System.out.println("Btn click over " + game.title);
                        int coordinates[] = new int[2];
                        holder.imagePreview.getLocationOnScreen(coordinates);
                        // Counts the click, opens the video's YouTube watch page and records the
                        // row position.
                        activity.increasePlayVideoClicks();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + game.videoId)));
                        playingItemPosition = position;
                    }
                });
                System.out.println("gamesLoading = " + gamesLoading);
                System.out.println("everythingLoaded = " + everythingLoaded);
            } else if (type == GamesListItem.ItemType.AD.getValue()) {
                if (view == null) {
                    view = lInflater.inflate(R.layout.ads_item, parent, false);
                }
            }
            // Drawing the last row requests the next page unless a request is running or the end
            // was reached; with 13 rows that is position 12.
            if (!gamesLoading && !everythingLoaded && position == getCount() - 1) {
                new GetVideosTask().execute();
            }
            return view;
        }

    }

    /**
     * Holds a game row's child views, stored as the row's tag, so rebinding a recycled row skips
     * the findViewById lookups.
     */
    class ViewHolder {
        View btnDownload;
        ImageButton btnPlay;
        TextView tvTitle;
        ImageView imagePreview;
        ImageView imageIcon;
        boolean initCalled = false;
        View titleRow;
    }

}
