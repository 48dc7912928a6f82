/*
 * Runs the app's main screen. Start-up is chained through RequestHelper callbacks: channel
 * settings first, then live details, and on the first live answer, or a failed live request, the
 * pages are built from the menu held by the application. After the pager has its adapter, a stored
 * deep link is acted on and the home ads are requested; any outcome of that request makes the home
 * list load. Much of its state is public static, so fragments, adapters and other activities can
 * reach the pager, the player panel, the queue, the ads and the page list.
 */
package com.belroto.partneratarikafa.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.belroto.core.adlib.AdManager;
import com.belroto.core.adlib.model.GoogleBanner300x250;
import com.belroto.core.adlib.model.GoogleBanner300x250Bottom;
import com.belroto.core.adlib.model.Interstitial;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Item;
import com.belroto.core.multiplepanellib.viewpager.ModelPagerAdapter;
import com.belroto.core.multiplepanellib.viewpager.PagerModelManager;
import com.belroto.partneratarikafa.PartnerApplication;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.adapters.PlaylistModeAdapter;
import com.belroto.partneratarikafa.fragments.ListViewFragment;
import com.belroto.partneratarikafa.fragments.SocialFeedFragment;
import com.belroto.partneratarikafa.fragments.SurveyFragment;
import com.belroto.partneratarikafa.fragments.WallFragment;
import com.belroto.partneratarikafa.models.LiveDetails;
import com.belroto.partneratarikafa.utils.Theme;
import com.belroto.partneratarikafa.utils.Utils;
import com.belroto.partneratarikafa.utils.ads.AdGoogleInterstitialLoader;
import com.belroto.partneratarikafa.utils.network.RequestHelper;
import com.belroto.partneratarikafa.utils.network.RequestHelperListener;
import com.belroto.partneratarikafa.utils.wall.WallUserInterface;
import com.comscore.analytics.comScore;
import com.github.pedrovgs.DraggableView;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The start and hub: builds the pages of the channel's menu (lists, social feed, blog, poll, wall) with a bottom
 * menu, holds the video player panel with its queue, the live menu item, and acts once on a stored deep link.
 */
public class MainActivity extends AppCompatActivity implements ListViewFragment.Listener {
    public static RequestHelper requestHelper;
    public static TwitterAuthClient twitterAuthClient;
    public static ViewPager viewPager;
    /**
     * pagePosition is the page last selected, surveyPositionMain the index of the last poll page
     * built, currentIndex the queue position of the playing video, and socialFeedTabsCount the
     * number of platform tabs, not counting "all".
     */
    public static int pagePosition, surveyPositionMain, currentIndex, socialFeedTabsCount;
    public static MenuItem liveItem;
    public static RelativeLayout layoutLiveLoading;
    public static DraggableView draggableView;
    public static RecyclerView recyclerViewSimilarVideos;
    public static PlaylistModeAdapter.Listener playlistModeAdapterListener;
    public static Item.Playlist currentPlaylist;
    public static Item.Video currentVideo;
    /**
     * When isVideoSimilarNeeded is true, the next played video starts a fresh queue of itself and
     * its similar videos. isFirstLaunch stays true from onCreate until a page is first selected.
     */
    public static boolean isVideoSimilarNeeded, isFirstLaunch, isLogin, isVideoAdded, isVideoUploadingBackground;
    public static boolean socialTabsFacebook, socialTabsTwitter, socialTabsInstagram;
    /**
     * These are the latest home ads from reloadAds; each successful answer resets all three to
     * null first, so an ad missing from the answer is dropped.
     */
    public static Item.AdMasthead adMasthead;
    public static Item.AdBanner adBanner, adBannerSecond;
    public static WebView adWebView;
    public static Animation in;
    public static LinearLayout metaBallMenu;
    public static String currentAddedPostId = "", currentWallText = "";
    /** The pages, for the screens that update one of them (comments, ads). */
    public static ArrayList<Fragment> pages = new ArrayList<>();

    LocalStorage localStorage;
    Utils utils;
    VideoView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PartnerApplication application = (PartnerApplication) getApplicationContext();
        localStorage = application.getLocalStorage();
        utils = application.getUtils();

        isFirstLaunch = true;
        // The statics outlive the activity; emptying pages here makes the first live answer build
        // the pages again for this instance.
        pages = new ArrayList<>();
        in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        metaBallMenu = (LinearLayout) findViewById(R.id.metaBallMenu);
        layoutLiveLoading = (RelativeLayout) findViewById(R.id.layoutLiveLoading);
        adWebView = (WebView) findViewById(R.id.adWebView);
        draggableView = (DraggableView) findViewById(R.id.draggableView);
        playerView = (VideoView) findViewById(R.id.playerView);
        recyclerViewSimilarVideos = (RecyclerView) findViewById(R.id.recyclerViewSimilarVideos);
        recyclerViewSimilarVideos.setLayoutManager(new LinearLayoutManager(this));
        twitterAuthClient = new TwitterAuthClient();

        // Shared by every queue adapter that showQueue creates.
        playlistModeAdapterListener = new PlaylistModeAdapter.Listener() {
            @Override
            public void onVideoClick(Item.Video video, int position) {
                // A tapped queue entry becomes current and the queue is rebuilt around it;
                // playback starts when onVideoDetailsFetched delivers the details.
                currentIndex = position;
                showQueue(MainActivity.this);
                requestHelper.fetchVideoDetails(video);
            }

            @Override
            public void onAdFailed(int id) {
                // id is an int, so remove(int) drops the entry at that position rather than an
                // equal object.
                currentPlaylist.objects.remove(id);
                recyclerViewSimilarVideos.getAdapter().notifyDataSetChanged();
            }
        };

        requestHelper = new RequestHelper(this, application.getClient(), utils, localStorage);
        requestHelper.setListener(new RequestHelperListener() {
            @Override
            public void onSettingsFetched() {
                // Chains the live request onto the settings answer.
                requestHelper.fetchLiveDetails(false);
            }

            /** The pages are built on the first live answer, so that each list finds the live status on its first tick. */
            @Override
            public void onLiveEventsFetched(LiveDetails liveDetails) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Later live answers only refresh the options menu, so the live item
                        // follows the latest status.
                        if (pages.isEmpty()) buildPages();
                        supportInvalidateOptionsMenu();
                    }
                });
            }

            @Override
            public void onRequestFailed(String path) {
                // A failed live request still builds the pages, with null details, so start-up
                // goes on without live data.
                if (path.endsWith("/live")) onLiveEventsFetched(null);
            }

            @Override
            public void onWallItemSaved(String id) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadWall();
                    }
                });
            }

            @Override
            public void onVideoDetailsFetched(final Item.Video video, final ArrayList<Object> similarVideos) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // play touches views, so it is posted to the UI thread.
                        play(video, similarVideos);
                    }
                });
            }
        });
        requestHelper.fetchChannelSettings();
    }

    /** One page per menu entry, each with the arguments its fragment reads, and a bottom menu button for it. */
    void buildPages() {
        PagerModelManager manager = new PagerModelManager();
        ArrayList<String> titles = new ArrayList<>();
        // Each menu entry is read as a string map that must hold menuType; any menuType not named
        // below becomes a list page.
        ArrayList menu = ((PartnerApplication) getApplicationContext()).getMenuDetailsObject().get("menu");
        for (Object object : menu) {
            HashMap<String, String> entry = (HashMap<String, String>) object;
            String type = entry.get("menuType");
            Fragment page;
            if (type.equals("socialFeed") || type.equals("blog")) {
                page = new SocialFeedFragment();
                ((SocialFeedFragment) page).setBlog(type.equals("blog"));
            } else if (type.equals("poll")) {
                page = new SurveyFragment();
                // Taken before the add, so pages.size() is this poll page's index.
                surveyPositionMain = pages.size();
            } else if (type.equals("wall")) {
                page = new WallFragment();
            } else {
                page = new ListViewFragment();
                ((ListViewFragment) page).setListener(this);
                Bundle arguments = new Bundle();
                arguments.putString("id", entry.get("id"));
                arguments.putString("title", entry.get("title"));
                arguments.putString("menuType", type);
                // A missing homepage key is passed as an empty string.
                arguments.putString("homepage", entry.containsKey("homepage") ? entry.get("homepage") : "");
                arguments.putString("bannerAvatar", localStorage.getString("channel.avatar", ""));
                arguments.putString("bannerName", localStorage.getString("channel.name", ""));
                arguments.putString("pollId", localStorage.getString("settings.poll.id", ""));
                page.setArguments(arguments);
            }
            // Captured as final so each bottom button jumps to its own page, e.g. the third entry
            // to page 2.
            final int index = pages.size();
            pages.add(page);
            titles.add(entry.get("title"));
            TextView button = tab(metaBallMenu, entry.get("title"));
            button.setTextColor(Theme.DARK_VIBRANT_TEXT);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(index);
                }
            });
        }
        metaBallMenu.setBackgroundColor(Theme.DARK_VIBRANT_BACKGROUND);
        // Pages and titles are added in the same order, so ModelPagerAdapter pairs each page with
        // its title by index.
        manager.addCommonFragment(pages, titles);
        // Keeping every page alive stops the pager from destroying fragments that other screens
        // update through pages.
        viewPager.setOffscreenPageLimit(pages.size());
        viewPager.setAdapter(new ModelPagerAdapter(getSupportFragmentManager(), manager));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagePosition = position;
                isFirstLaunch = false;
                // The social tabs show only on a non-blog feed page, and only when at least one
                // platform tab is enabled.
                findViewById(R.id.socialTabs).setVisibility(pages.get(position) instanceof SocialFeedFragment
                        && !((SocialFeedFragment) pages.get(position)).isBlog() && socialFeedTabsCount > 0 ? View.VISIBLE : View.GONE);
                // Selecting the wall reloads it and records a view each time.
                if (pages.get(position) instanceof WallFragment) {
                    ((WallFragment) pages.get(position)).reload(true);
                    ((WallFragment) pages.get(position)).sendView();
                }
                // A list page drops its survey banner each time it is selected.
                if (pages.get(position) instanceof ListViewFragment) ((ListViewFragment) pages.get(position)).removeSurveyBanner();
            }
        });
        buildSocialTabs();
        // Deferred to a later pass of the UI loop, after the adapter and the page listener are
        // set.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                actOnDeepLink();
                reloadAds(MainActivity.this);
            }
        });
    }

    /** Tabs above the feed for the platforms that the settings enable; each filters the feed. */
    void buildSocialTabs() {
        // Any stored value other than exactly "true" leaves a platform off.
        socialTabsFacebook = localStorage.getString("settings.socialFeed.facebook", "false").equals("true");
        socialTabsTwitter = localStorage.getString("settings.socialFeed.twitter", "false").equals("true");
        socialTabsInstagram = localStorage.getString("settings.socialFeed.instagram", "false").equals("true");
        LinearLayout tabs = (LinearLayout) findViewById(R.id.socialTabs);
        String[] filters = {"all", "facebook", "twitter", "instagram"};
        // The "all" tab is always shown and not counted, so socialFeedTabsCount counts platform
        // tabs only, e.g. 2 with facebook and twitter on.
        boolean[] shown = {true, socialTabsFacebook, socialTabsTwitter, socialTabsInstagram};
        socialFeedTabsCount = 0;
        for (int i = 0; i < filters.length; i++) {
            if (!shown[i]) continue;
            if (i > 0) socialFeedTabsCount++;
            final String filter = filters[i];
            // The click casts the current page to SocialFeedFragment, which relies on the tabs
            // being visible only over a feed page, as onPageSelected sets them.
            tab(tabs, filter.equals("all") ? "Tümü" : filter).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SocialFeedFragment) pages.get(pagePosition)).setCurrentSocial(filter);
                }
            });
        }
    }

    /** A tab of equal width added to the row. */
    TextView tab(LinearLayout row, String text) {
        TextView tab = new TextView(this);
        tab.setText(text);
        tab.setGravity(Gravity.CENTER);
        tab.setPadding(8, 24, 8, 24);
        // Width 0 with weight 1 gives every tab in the row an equal share of its width.
        tab.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(tab);
        return tab;
    }

    /** A stored deep link is acted on once: "video" plays the video, "live" opens the live screen, "home" the home page. */
    void actOnDeepLink() {
        // An empty or unknown host does nothing apart from the clearing below.
        String host = localStorage.getString("VNET_HOST", "");
        if (host.equals("video")) {
            Item.Video video = new Item.Video();
            video.videoObjectsString.put("id", localStorage.getString("VNET_VIDEO", ""));
            // A deep-linked video starts a fresh queue of itself and its similar videos once its
            // details arrive.
            isVideoSimilarNeeded = true;
            currentIndex = 0;
            requestHelper.fetchVideoDetails(video);
        } else if (host.equals("live")) {
            openLive();
        } else if (host.equals("home")) {
            viewPager.setCurrentItem(0);
        }
        // Removing both keys after any branch makes the link act once, even when its host was
        // unknown.
        localStorage.remove("VNET_HOST");
        localStorage.remove("VNET_VIDEO");
    }

    /** Plays the video's stream in the player panel, with the queue below it (its similar videos when asked for). */
    void play(Item.Video video, ArrayList<Object> similarVideos) {
        currentVideo = video;
        // A new queue is built only when one is asked for or none exists; otherwise the current
        // queue and index stay, as after a queue tap.
        if (isVideoSimilarNeeded || currentPlaylist == null) {
            currentPlaylist = new Item.Playlist();
            currentPlaylist.objects.add(video);
            // The played video heads the new queue at index 0, followed by its similar videos.
            currentPlaylist.objects.addAll(similarVideos);
            currentIndex = 0;
            isVideoSimilarNeeded = false;
        }
        showQueue(this);
        draggableView.setVisibility(View.VISIBLE);
        draggableView.maximize();
        String stream = video.videoObjectsString.get("stream");
        // Without a "stream" field, the panel opens but nothing plays.
        if (stream != null) {
            playerView.setVideoURI(Uri.parse(stream));
            playerView.start();
        }
    }

    /**
     * Rebuilds the queue adapter from the static playlist and index, so callers set
     * currentPlaylist and currentIndex first.
     */
    static void showQueue(Activity activity) {
        PartnerApplication application = (PartnerApplication) activity.getApplicationContext();
        PlaylistModeAdapter adapter = new PlaylistModeAdapter(activity, currentPlaylist, currentIndex, application.getUtils(), application.getLocalStorage());
        adapter.setListener(playlistModeAdapterListener);
        recyclerViewSimilarVideos.setAdapter(adapter);
    }

    /** Plays a video of a list, with that list's videos as the queue. */
    public static void showListFromListView(Activity activity, Item.Playlist playlist, Item.Video video, int position) {
        currentPlaylist = new Item.Playlist();
        currentPlaylist.isUserList = playlist.isUserList;
        currentPlaylist.playlistObjects.putAll(playlist.playlistObjects);
        // Only videos are copied, so other entries drop out and indexes shift: a video at list
        // position 5 with two non-video items before it is queue index 3.
        for (Object item : playlist.objects) if (item instanceof Item.Video) currentPlaylist.objects.add(item);
        // indexOf uses Video.equals, which matches on id; a video not found gives -1, which
        // becomes 0.
        currentIndex = Math.max(0, currentPlaylist.objects.indexOf(video));
        isVideoSimilarNeeded = false;
        showQueue(activity);
        requestHelper.fetchVideoDetails(video);
    }

    /** The wall fetches its first page again: a saved post shows, and a started upload gets its watcher. */
    public static void reloadWall() {
        // Does nothing until the pages are built.
        for (Fragment page : pages) if (page instanceof WallFragment) ((WallFragment) page).reload(true);
    }

    /** A web link opens in the app's browser; a link of the app's own scheme goes through AdSchemeActivity. */
    public static void resolveScheme(String url, Activity activity) {
        // Any url starting with "http", so https too, counts as a web link.
        if (url.startsWith("http")) {
            ((PartnerApplication) activity.getApplicationContext()).getUtils().openWebView(url, activity);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url), activity, AdSchemeActivity.class));
        }
    }

    /** Asks for the home page's ads (masthead and the two Google banners), then has the home list place them. */
    public static void reloadAds(final Activity activity) {
        final PartnerApplication application = (PartnerApplication) activity.getApplicationContext();
        LocalStorage localStorage = application.getLocalStorage();
        // Missing deep-link keys pass as empty strings, which AdManager leaves out of the request.
        AdManager adManager = new AdManager(localStorage.getString("VNET_HOST", ""), localStorage.getString("VNET_AD", ""), activity,
                application.getClient(), activity, localStorage, application.getCookies(), application.getAdZoneIds());
        adManager.setRequestListener(new AdManager.Listener() {
            @Override
            public void onResponse(ArrayList<Object> response) {
                adMasthead = null;
                adBanner = null;
                adBannerSecond = null;
                // For each kind of ad, the last one in the answer wins.
                for (final Object ad : response) {
                    if (ad instanceof Item.AdMasthead) adMasthead = (Item.AdMasthead) ad;
                    if (ad instanceof GoogleBanner300x250) {
                        GoogleBanner300x250 banner = (GoogleBanner300x250) ad;
                        adBanner = googleBanner("GoogleBanner300x250", banner.ad_id, banner.imp_url, banner.click_url);
                    }
                    if (ad instanceof GoogleBanner300x250Bottom) {
                        GoogleBanner300x250Bottom banner = (GoogleBanner300x250Bottom) ad;
                        adBannerSecond = googleBanner("GoogleBanner300x250Bottom", banner.ad_id, banner.imp_url, banner.click_url);
                    }
                    if (ad instanceof Interstitial) {
                        // The interstitial is loaded on the UI thread, since the HTTP client runs
                        // enqueued callbacks on its own thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AdGoogleInterstitialLoader.requestAndLoad(activity, (Interstitial) ad);
                            }
                        });
                    }
                }
                loadHome();
            }

            @Override
            public void onFailure() {
                // A failed answer keeps the ads of any earlier answer, since the reset happens
                // only in onResponse.
                loadHome();
            }

            @Override
            public void onError() {
                loadHome();
            }

            @Override
            public void adDataLoad(long loadTime) {
            }

            void loadHome() {
                for (Fragment page : pages) {
                    // Only list pages whose homepage is "anasayfa" load; putting the constant
                    // first tolerates a null homepage.
                    if (page instanceof ListViewFragment && "anasayfa".equals(((ListViewFragment) page).getHomepage())) {
                        ((ListViewFragment) page).loadLists();
                    }
                }
            }
        });
        // The empty vast and null videoId are left out of the request; page and section are both
        // "anasayfa", with position 1.
        adManager.checkVast("", "anasayfa", "anasayfa", null, 1, activity.getString(R.string.channel_id), activity.getString(R.string.ad_api_version));
    }

    /**
     * Fills only the fields a Google banner uses; url, banner, redirection and view stay null.
     */
    static Item.AdBanner googleBanner(String type, String code, String impression, String click) {
        Item.AdBanner banner = new Item.AdBanner();
        banner.type = type;
        banner.code = code;
        banner.impression = impression;
        banner.click = click;
        banner.isGoogleAd = true;
        return banner;
    }

    void openLive() {
        LiveDetails live = ((PartnerApplication) getApplicationContext()).getLiveDetails();
        Intent intent = new Intent(this, LiveActivity.class);
        // Without live details, LiveActivity still opens, and its missing streamStatus shows the
        // no-stream message.
        if (live != null) {
            intent.putExtra("wholeObject", live.getWholeObject());
            intent.putExtra("streamStatus", live.getStatus());
            intent.putExtra("ttl", live.getTtl());
        }
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are what onOptionsItemSelected dispatches on.
        liveItem = menu.add(Menu.NONE, 1, 0, "Canlı");
        liveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        LiveDetails live = ((PartnerApplication) getApplicationContext()).getLiveDetails();
        // Shown only while the stored live status is "active"; supportInvalidateOptionsMenu after
        // each live answer runs this again.
        liveItem.setVisible(live != null && "active".equals(live.getStatus()));
        menu.add(Menu.NONE, 2, 1, "Hakkımızda");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) openLive();
        else if (item.getItemId() == 2) startActivity(new Intent(this, ContactAboutActivity.class));
        // Returns true for any item, marking it handled even when its id matches neither.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked media result is handed on with its request code; cancelled or empty results are
        // dropped.
        if (resultCode == RESULT_OK && data != null) WallUserInterface.onMediaPicked(this, requestCode, data.getData());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onExitForeground in onPause, so each foreground span is reported.
        comScore.onEnterForeground();
        utils.colorComponentsNormal(this);
        utils.getGemius().sendGemiusMainTrack();
    }

    @Override
    protected void onPause() {
        super.onPause();
        comScore.onExitForeground();
    }

    @Override
    public void onShowVideoFromList(Item.Playlist playlist, Item.Video video, int position) {
        // Only makes the player panel visible; the playlist, video and position go unused here.
        draggableView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefreshDone() {
    }

    @Override
    public void onLayoutLiveLoadingShow() {
        layoutLiveLoading.setVisibility(View.VISIBLE);
    }
}
