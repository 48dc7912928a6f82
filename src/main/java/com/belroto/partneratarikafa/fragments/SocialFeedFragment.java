/*
 * Shows a paged social or blog feed in a RecyclerView, with pull-to-refresh and load-more, and
 * mixes ad banners into the first page. A refresh, an end-of-list event or a tab change goes
 * through reload or setCurrentSocial, which set the page and request it through RequestHelper. For
 * the first non-blog page, an AdManager request runs first and its callbacks then start loadData.
 * The results come back in onSocialFeedFetched, which appends them to socialFeedItems and places
 * the held banners. myActivity is nulled on detach, and every async path checks it before posting
 * work to the UI thread.
 */
package com.belroto.partneratarikafa.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.baoyz.widget.PullRefreshLayout;
import com.belroto.core.adlib.AdManager;
import com.belroto.core.adlib.model.GoogleBanner300x250;
import com.belroto.core.adlib.model.GoogleBanner300x250Bottom;
import com.belroto.core.adlib.model.GoogleBanner320x100;
import com.belroto.core.adlib.model.GoogleBanner320x50;
import com.belroto.core.adlib.model.Interstitial;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.PartnerApplication;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.activities.CommentActivity;
import com.belroto.partneratarikafa.activities.MainActivity;
import com.belroto.partneratarikafa.adapters.SocialFeedAdapter;
import com.belroto.partneratarikafa.models.SocialFeedItem;
import com.belroto.partneratarikafa.utils.Utils;
import com.belroto.partneratarikafa.utils.ads.AdGoogleInterstitialLoader;
import com.belroto.partneratarikafa.utils.network.RequestHelper;
import com.belroto.partneratarikafa.utils.network.RequestHelperListener;
import com.belroto.partneratarikafa.utils.recyclerview.VerticalSpaceItemDecoration;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import org.acra.ACRA;

/**
 * Acts as the adapter's listener, so item clicks, like, comment, ad-failure and end-of-list events
 * from SocialFeedAdapter arrive here and may come from outside the UI thread.
 */
public class SocialFeedFragment extends Fragment implements SocialFeedAdapter.Listener
{
    /**
     * Built in initialize, or lazily in reload for the first non-blog page, from the stored
     * VNET_AD and VNET_HOST values.
     */
    AdManager adManager;
    OkHttpClient client;
    LocalStorage localStorage;
    RequestHelper requestHelper;
    RequestHelperListener requestHelperListener;
    /**
     * Set in onAttach and cleared in onDetach and onDestroy; a null here makes each pending
     * callback skip its work instead of touching a gone activity.
     */
    Activity myActivity;
    RecyclerView recyclerView;
    PullRefreshLayout swipeRefreshLayout;
    RelativeLayout loadingLayout, mainLayout;
    SocialFeedAdapter socialFeedAdapter;
    /**
     * Both banners are set only by the AdManager response in reload, and are then placed into the
     * list by onSocialFeedFetched once page 1 arrives.
     */
    GoogleBanner300x250 googleBanner300x250;
    GoogleBanner300x250Bottom googleBanner300x250Second;
    /**
     * When true, blog posts are fetched instead of the social feed, the adapter gets type "blog",
     * and no ads are requested or inserted.
     */
    boolean isBlog = false;

    public boolean isBlog() {
        return isBlog;
    }

    public void setBlog(boolean blog) {
        isBlog = blog;
    }

    /**
     * Holds feed entries and ad banner objects mixed together, which is why it is typed as Object;
     * initView swaps in a fresh list before the adapter is built.
     */
    ArrayList<Object> socialFeedItems = new ArrayList<>();
    Utils utils;
    /**
     * Selects the feed filter in loadData and setCurrentSocial; "all" is sent as an empty filter,
     * and a value outside the five known cases sends no request at all.
     */
    String currentSocial="all";
    SocialFeedItem socialFeedItem;
    /**
     * Index of the entry whose comments were opened last, used by setSocialFeedItem to put the
     * updated entry back in place.
     */
    int currentPosition = 0;
    /**
     * Bottom margin for mainLayout, read from MainActivity.metaBallMenu's measured height in
     * reload.
     */
    int height = 0;
    /**
     * Set once a page arrives with fewer than 13 entries. While it is set, reaching the end of the
     * list requests no further page. A refresh or another tab clears it.
     */
    boolean noMoreItems = false;
    /**
     * Becomes true once the margin has been applied with a non-zero height, so reload measures at
     * most once; while the menu is missing or unmeasured, each reload tries again.
     */
    boolean heightSet = false;

    /**
     * Only an Activity context is kept, because the fragment posts work with runOnUiThread and
     * starts activities from it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity)
            myActivity = (Activity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        myActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        myActivity = null;
    }

    /**
     * Must run before any load, since reload and loadData use requestHelper, localStorage and
     * utils; it is called from initView and does nothing with myActivity null except build the
     * listener.
     */
    public void initialize()
    {
        // Receives each fetched page from RequestHelper, possibly on a worker thread, and moves
        // all list and view changes onto the UI thread.
        requestHelperListener = new RequestHelperListener()
        {
            @Override
            public void onSocialFeedFetched(final ArrayList<Object> list)
            {
                if (myActivity != null)
                {
                    myActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            loadingLayout.setVisibility(View.GONE);

                            // A full page holds at least 13 entries, so a shorter one marks the
                            // end of the feed and stops onAtTheEndOfView from asking for more.
                            if (list.size() < 13)
                            {
                                noMoreItems = true;
                            }

                            // Appends the page after what is already shown; a refresh or tab
                            // change has cleared the list before page 1 is requested, so page 1
                            // starts from empty.
                            for (int i = 0; i < list.size(); i++) {
                                socialFeedItems.add(list.get(i));
                                socialFeedAdapter.notifyDataSetChanged();
                            }

                            // Reads the page field when the response arrives, so banners are
                            // placed only for the first page and never for blog lists.
                            if (page == 1 && !isBlog)
                            {

                                // Needs more than four entries before putting the first banner at
                                // index 3; for example a 13-item page becomes 14 entries with the
                                // banner fourth.
                                if (socialFeedItems.size() > 4)
                                {
                                    if (googleBanner300x250 != null)
                                    {
                                        socialFeedItems.add(3, googleBanner300x250);
                                    }
                                    socialFeedAdapter.notifyDataSetChanged();
                                }

                                // The size here already counts the first banner; with a 20-item
                                // page the list has 21 entries, so the second banner goes in at
                                // index 15, while with 13 items it has 14 and falls to the else
                                // branch.
                                if (socialFeedItems.size() >= 15)
                                {
                                    if (googleBanner300x250Second != null)
                                    {
                                        socialFeedItems.add(15, googleBanner300x250Second);
                                    }
                                    socialFeedAdapter.notifyDataSetChanged();
                                }
                                else
                                {
                                    // A short first page gets the second banner appended at the
                                    // end instead, so it is still shown once.
                                    if (googleBanner300x250Second != null)
                                    {
                                        socialFeedItems.add(googleBanner300x250Second);
                                    }
                                    socialFeedAdapter.notifyDataSetChanged();
                                }
                            }

                            // Ends the pull-to-refresh spinner started in onRefresh; it also runs
                            // for load-more pages, where it has no visible effect.
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        };

        // Shares the application-wide storage, HTTP client and utils, fetched once and kept on
        // later calls.
        if (myActivity != null)
        {
            if (localStorage == null)
            {
                localStorage = ((PartnerApplication) myActivity.getApplicationContext()).getLocalStorage();
            }

            if (client == null)
            {
                client = ((PartnerApplication) myActivity.getApplicationContext()).getClient();
            }

            if (utils == null)
            {
                utils = ((PartnerApplication) myActivity.getApplicationContext()).getUtils();
            }
        }

        // RequestHelper is made only once so the listener stays attached across reloads;
        // localStorage must already be set here, which the block above ensures whenever myActivity
        // is present.
        if (myActivity != null)
        {
            if (requestHelper == null)
            {
                requestHelper = new RequestHelper(myActivity, client, utils, localStorage);
                requestHelper.setListener(requestHelperListener);
            }

            // An empty VNET_AD gives empty host and ad arguments; otherwise the stored host and ad
            // values are passed, with "home" passed as is.
            if (localStorage.getString("VNET_AD", "").equals(""))
            {
                adManager = new AdManager("", "", myActivity, client, myActivity, localStorage, ((PartnerApplication)myActivity.getApplicationContext()).getCookies(), ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds());
            }
            else
            {
                if (localStorage.getString("VNET_HOST", "").equals("home"))
                {
                    adManager = new AdManager("home", localStorage.getString("VNET_AD", ""), myActivity, client, myActivity, localStorage, ((PartnerApplication)myActivity.getApplicationContext()).getCookies(), ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds());

                }
                else
                {
                    adManager = new AdManager(localStorage.getString("VNET_HOST", ""), localStorage.getString("VNET_AD", ""), myActivity, client, myActivity, localStorage, ((PartnerApplication)myActivity.getApplicationContext()).getCookies(), ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_fragment_feed_social, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * View setup waits for onViewCreated because initView looks up views in the inflated layout.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    public String getCurrentSocial() {
        return currentSocial;
    }

    /**
     * Must be called after the view exists, since it shows loadingLayout and uses requestHelper
     * and localStorage without checks. Choosing the tab already shown does nothing.
     */
    public void setCurrentSocial(String currentSocial)
    {
        if (!this.currentSocial.equals(currentSocial))
        {
            this.currentSocial = currentSocial;

            // The loading layout stays visible until onSocialFeedFetched hides it, so an unknown
            // tab name leaves it showing.
            loadingLayout.setVisibility(View.VISIBLE);

            socialFeedItems.clear();
            if (socialFeedAdapter != null)
            {
                socialFeedAdapter.clear();
                socialFeedAdapter.notifyDataSetChanged();
            }
            else
            {
                if (myActivity != null)
                {
                    if (isBlog)
                    {
                        socialFeedAdapter = new SocialFeedAdapter("blog", myActivity, socialFeedItems, localStorage.getString("color", "#EF5E24"), localStorage, utils);
                    }
                    else
                    {
                        socialFeedAdapter = new SocialFeedAdapter(currentSocial, myActivity, socialFeedItems, localStorage.getString("color", "#EF5E24"), localStorage, utils);
                    }
                }
            }

            // Page 1 is requested straight through requestHelper, not through reload, so no new ad
            // request is made; because page is 1, onSocialFeedFetched still inserts any banners
            // held from an earlier ad response.
            page = 1;
            noMoreItems = false;
            switch (this.currentSocial)
            {
                case "all":
                    requestHelper.fetchChannelSocialFeed(page, "", Boolean.parseBoolean(localStorage.getString("settings.socialFeed.comment", "true")));
                    break;
                case "facebook":
                    requestHelper.fetchChannelSocialFeed(page, "facebook", Boolean.parseBoolean(localStorage.getString("settings.socialFeed.comment", "true")));
                    break;
                case "belroto":
                    requestHelper.fetchChannelSocialFeed(page, "belroto", Boolean.parseBoolean(localStorage.getString("settings.socialFeed.comment", "true")));
                    break;
                case "instagram":
                    requestHelper.fetchChannelSocialFeed(page, "instagram", Boolean.parseBoolean(localStorage.getString("settings.socialFeed.comment", "true")));
                    break;
                case "twitter":
                    requestHelper.fetchChannelSocialFeed(page, "twitter", Boolean.parseBoolean(localStorage.getString("settings.socialFeed.comment", "true")));
                    break;
            }
        }
    }

    /**
     * Sets up views, the pull-to-refresh handler and the adapter, then starts the first load with
     * reload(true).
     */
    private void initView(View view)
    {
        initialize();

        mainLayout = view.findViewById(R.id.mainLayout);
        loadingLayout = view.findViewById(R.id.loadingLayout);
        socialFeedItems = new ArrayList<>();

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(myActivity));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(15));

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // A pull starts a full reload from page 1 and logs a swipe_refresh event.
        swipeRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (myActivity != null)
                {
                    myActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(true);
                            }
                            utils.getGoogleAnalytics().sendEventAnalytics("swipe_refresh", "feed");
                            reload(true);
                        }
                    });
                }
            }
        });

        // Blog mode gives the adapter the fixed type "blog" instead of the current tab; the color
        // comes from storage with a fixed fallback.
        if (isBlog)
        {
            socialFeedAdapter = new SocialFeedAdapter("blog", myActivity, socialFeedItems, localStorage.getString("color", "#EF5E24"), localStorage, utils);
        }
        else
        {
            socialFeedAdapter = new SocialFeedAdapter(currentSocial, myActivity, socialFeedItems, localStorage.getString("color", "#EF5E24"), localStorage, utils);
        }

        recyclerView.setAdapter(socialFeedAdapter);
        // The adapter reports clicks and the end of the list back to this fragment through this
        // listener.
        socialFeedAdapter.setListener(this);

        reload(true);
    }

    /**
     * Posted to the UI thread so it can be called from any thread.
     */
    public void scrollToTop()
    {
        if (myActivity != null)
        {
            myActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    recyclerView.smoothScrollToPosition(0);
                }
            });
        }
    }

    /**
     * Called by the adapter when the last entry is reached; it loads the next page unless the last
     * page came back short or the fragment is detached.
     */
    @Override
    public void onAtTheEndOfView() {

        if (myActivity != null && !noMoreItems)
        {
            myActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    utils.getGoogleAnalytics().sendEventAnalytics("load_more", "feed");
                    reload(false);
                }
            });
        }
    }

    /**
     * A non-empty videoId opens the video: an Item.Video holding only the id is passed to
     * MainActivity's shared requestHelper after its static flags are set; otherwise the url is
     * opened in a web view.
     */
    @Override
    public void onInstagramClick(final String url, final String videoId)
    {
        if (myActivity != null)
        {
            myActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!videoId.equals(""))
                    {
                        utils.getGoogleAnalytics().sendScreenAnalyticsRandom("video_start", "social_feed");

                        // The event name joins the network, the action and the current tab, for
                        // example instagram_video_click_all_tab on the "all" tab.
                        utils.getGoogleAnalytics().sendEventAnalytics("social_feed", "instagram_video_click_"+getCurrentSocial()+"_tab");

                        Item.Video video = new Item.Video();
                        video.videoObjectsString.put("id", videoId);
                        MainActivity.isVideoSimilarNeeded = true;
                        MainActivity.currentIndex = 0;
                        MainActivity.requestHelper.fetchVideoDetails(video);
                    }
                    else
                    {
                        utils.getGoogleAnalytics().sendEventAnalytics("social_feed", "instagram_link_click_"+getCurrentSocial()+"_tab");
                        utils.openWebView(url, myActivity);
                    }
                }
            });
        }
    }

    /**
     * Same video-or-link handling as onInstagramClick, except the link branch runs only when the
     * url is non-empty, so a click with both strings empty does nothing.
     */
    @Override
    public void onFacebookClick(final String url, final String videoId)
    {
        if (myActivity != null)
        {
            myActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!videoId.equals(""))
                    {
                        utils.getGoogleAnalytics().sendScreenAnalyticsRandom("video_start", "social_feed");

                        utils.getGoogleAnalytics().sendEventAnalytics("social_feed", "facebook_video_click_"+getCurrentSocial()+"_tab");

                        Item.Video video = new Item.Video();
                        video.videoObjectsString.put("id", videoId);
                        MainActivity.isVideoSimilarNeeded = true;
                        MainActivity.currentIndex = 0;
                        MainActivity.requestHelper.fetchVideoDetails(video);
                    }
                    else
                    {
                        if (videoId.equals("") & !url.equals(""))
                        {
                            utils.getGoogleAnalytics().sendEventAnalytics("social_feed", "facebook_link_click_"+getCurrentSocial()+"_tab");
                            utils.openWebView(url, myActivity);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same video-or-link handling as onFacebookClick, logged under twitter event names.
     */
    @Override
    public void onTwitterClick(final String url, final String videoId)
    {
        if (myActivity != null)
        {
            myActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!videoId.equals(""))
                    {
                        utils.getGoogleAnalytics().sendScreenAnalyticsRandom("video_start", "social_feed");

                        utils.getGoogleAnalytics().sendEventAnalytics("social_feed", "twitter_video_click_"+getCurrentSocial()+"_tab");

                        Item.Video video = new Item.Video();
                        video.videoObjectsString.put("id", videoId);
                        MainActivity.isVideoSimilarNeeded = true;
                        MainActivity.currentIndex = 0;
                        MainActivity.requestHelper.fetchVideoDetails(video);
                    }
                    else
                    {
                        if (videoId.equals("") & !url.equals(""))
                        {
                            utils.getGoogleAnalytics().sendEventAnalytics("social_feed", "twitter_link_click_"+getCurrentSocial()+"_tab");
                            utils.openWebView(url, myActivity);
                        }
                    }
                }
            });
        }
    }

    /**
     * Same video-or-link handling as onFacebookClick, logged under belroto event names.
     */
    @Override
    public void onVideoClick(final String url, final String videoId)
    {
        if (myActivity != null)
        {
            myActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!videoId.equals(""))
                    {
                        utils.getGoogleAnalytics().sendScreenAnalyticsRandom("video_start", "social_feed");

                        utils.getGoogleAnalytics().sendEventAnalytics("social_feed", "belroto_video_click_"+getCurrentSocial()+"_tab");

                        Item.Video video = new Item.Video();
                        video.videoObjectsString.put("id", videoId);
                        MainActivity.isVideoSimilarNeeded = true;
                        MainActivity.currentIndex = 0;
                        MainActivity.requestHelper.fetchVideoDetails(video);
                    }
                    else
                    {
                        if (videoId.equals("") & !url.equals(""))
                        {
                            utils.getGoogleAnalytics().sendEventAnalytics("social_feed", "belroto_link_click_"+getCurrentSocial()+"_tab");
                            utils.openWebView(url, myActivity);
                        }
                    }
                }
            });
        }
    }

    /**
     * Toggles the like: no stored value under the id plus "_like" sends "like", any stored value
     * sends "unlike"; a null id is ignored.
     */
    @Override
    public void onLikeClick(final String id)
    {
        if (myActivity != null)
        {
            myActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (id != null)
                    {
                        if (localStorage.getString(id + "_like", "").equals(""))
                        {
                            requestHelper.like("feed", "like", myActivity.getResources().getString(R.string.channel_id), id);
                        }
                        else
                        {
                            requestHelper.like("feed", "unlike", myActivity.getResources().getString(R.string.channel_id), id);
                        }
                    }
                }
            });
        }
    }

    /**
     * Called by the adapter when an ad at the given list position fails; the entry is removed so
     * no empty slot is left.
     */
    @Override
    public void onAdFailed(final int position) {
        if (myActivity != null)
        {
            myActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try {
                        // Removes the entry when it is a GoogleBanner300x250, GoogleBanner320x50
                        // or GoogleBanner320x100, or an Item.AdBanner flagged as a Google ad.
                        if (socialFeedItems.get(position) instanceof GoogleBanner300x250 || socialFeedItems.get(position) instanceof GoogleBanner320x50 || socialFeedItems.get(position) instanceof GoogleBanner320x100) {
                            socialFeedItems.remove(position);
                            socialFeedAdapter.notifyDataSetChanged();
                        } else {
                            if (socialFeedItems.get(position) instanceof Item.AdBanner) {
                                Item.AdBanner adBanner = (Item.AdBanner) socialFeedItems.get(position);

                                if (adBanner.isGoogleAd) {
                                    socialFeedItems.remove(position);
                                    socialFeedAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // A stale position makes ArrayList.get throw; the exception goes to ACRA
                        // only when the crash-reporting setting equals "all", and is otherwise
                        // dropped.
                        if (!localStorage.getString("settings.crashReporting.url", "").equals(""))
                        {
                            if (localStorage.getString("settings.crashReporting.url", "").equals("all"))
                            {
                                ACRA.getErrorReporter().handleException(e);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Remembers the tapped entry and its position so setSocialFeedItem can later write back the
     * updated entry, then opens CommentActivity.
     */
    @Override
    public void onCommentClick(final SocialFeedItem tmpSocialFeedItem, final String type, final int position)
    {
        if (myActivity != null)
        {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    socialFeedItem = tmpSocialFeedItem;
                    currentPosition = position;

                    Intent intent = new Intent(myActivity, CommentActivity.class);

                    if (isBlog)
                    {
                        // "from" tells CommentActivity whether the entry came from the blog or the
                        // feed, next to the entry's id and the type given by the adapter.
                        intent.putExtra("from", "blog");
                    }
                    else
                    {
                        intent.putExtra("from", "feed");
                    }

                    intent.putExtra("id", socialFeedItem.getId());
                    intent.putExtra("type", type);
                    myActivity.startActivity(intent);
                }
            });
        }

    }

    /**
     * One-based page counter shared by reload, loadData and the fetch listener; reload resets it
     * to 1 on refresh and increments it otherwise.
     */
    int page = 1;
    /**
     * Starts a load: refresh clears the list and asks for page 1, otherwise the next page is asked
     * for. The first non-blog page waits for an ad request whose callbacks all end in loadData;
     * every other page calls loadData directly.
     */
    public void reload(boolean refresh)
    {
        // Pushes mainLayout up by the menu's measured height; all three branches set the same
        // bottom margin, and heightSet keeps it from being redone.
        if (!isBlog && !heightSet)
        {
            if (MainActivity.metaBallMenu != null) {
                if (MainActivity.metaBallMenu.getMeasuredHeight() != 0) {
                    if (MainActivity.metaBallMenu != null) {
                        height = MainActivity.metaBallMenu.getMeasuredHeight();
                    }

                    if (MainActivity.socialFeedTabsCount > 0) {
                        if (MainActivity.socialTabsInstagram || MainActivity.socialTabsTwitter || MainActivity.socialTabsFacebook) {
                            RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
                            mainLayoutParams.setMargins(0, 0, 0, height);
                            mainLayout.setLayoutParams(mainLayoutParams);
                        }
                        else
                        {
                            RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
                            mainLayoutParams.setMargins(0, 0, 0, height);
                            mainLayout.setLayoutParams(mainLayoutParams);
                        }
                        heightSet = true;
                    } else {
                        RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams) mainLayout.getLayoutParams();
                        mainLayoutParams.setMargins(0, 0, 0, height);
                        mainLayout.setLayoutParams(mainLayoutParams);
                        heightSet = true;
                    }
                }
            }
        }

        // A refresh resets paging and the end-of-feed flag and empties both the list and the
        // adapter before the request goes out.
        if (refresh)
        {
            page = 1;
            noMoreItems = false;
            if (socialFeedItems != null) {
                socialFeedItems.clear();
            }
            else
            {
                socialFeedItems = new ArrayList<>();
            }

            if (myActivity != null)
            {
                if (socialFeedAdapter != null) {
                    socialFeedAdapter.clear();
                    socialFeedAdapter.notifyDataSetChanged();
                } else {
                    if (isBlog) {
                        socialFeedAdapter = new SocialFeedAdapter("blog", myActivity, socialFeedItems, localStorage.getString("color", "#EF5E24"), localStorage, utils);
                    } else {
                        socialFeedAdapter = new SocialFeedAdapter(currentSocial, myActivity, socialFeedItems, localStorage.getString("color", "#EF5E24"), localStorage, utils);
                    }
                }
            }

            // A tracking call is sent on each refresh.
            if (myActivity != null)
            {
                myActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        utils.getGemius().sendGemiusSecondTrack();
                    }
                });
            }
        }
        else
        {
            // The page is raised before the request, so a load-more after page 2 asks for page 3.
            page++;
        }

        // The first non-blog page waits for ads: the listener stores the banners, and its
        // callbacks then call loadData, so onSocialFeedFetched can place the banners.
        if (page == 1 && !isBlog)
        {

            if (localStorage == null && myActivity != null)
            {
                localStorage = ((PartnerApplication) myActivity.getApplicationContext()).getLocalStorage();
            }

            if (adManager == null && myActivity != null)
            {
                if (localStorage.getString("VNET_AD", "").equals(""))
                {
                    adManager = new AdManager("", "", myActivity, client, myActivity, localStorage, ((PartnerApplication)myActivity.getApplicationContext()).getCookies(), ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds());
                }
                else
                {
                    if (localStorage.getString("VNET_HOST", "").equals("home"))
                    {
                        adManager = new AdManager("home", localStorage.getString("VNET_AD", ""), myActivity, client, myActivity, localStorage,((PartnerApplication)myActivity.getApplicationContext()).getCookies(), ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds());
                    }
                    else
                    {
                        adManager = new AdManager(localStorage.getString("VNET_HOST", ""), localStorage.getString("VNET_AD", ""), myActivity, client, myActivity, localStorage, ((PartnerApplication)myActivity.getApplicationContext()).getCookies(), ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds());
                    }
                }
            }

            // The listener is set again on each page-1 reload; whichever of onResponse, onFailure
            // or onError fires, loadData runs once, so feed loading does not depend on ads
            // succeeding.
            adManager.setRequestListener(new AdManager.Listener()
            {
                @Override
                public void adDataLoad(long adDataLoadedTime) {}

                @Override
                public void onResponse(ArrayList<Object> items)
                {
                    if (items.size() > 0)
                    {
                        for (int i = 0; i < items.size(); i++)
                        {
                            // If a response holds several banners of one type, the last one wins,
                            // because each match overwrites the field.
                            if (items.get(i) instanceof GoogleBanner300x250)
                            {
                                googleBanner300x250 = (GoogleBanner300x250) items.get(i);
                            }

                            if (items.get(i) instanceof GoogleBanner300x250Bottom)
                            {
                                googleBanner300x250Second = (GoogleBanner300x250Bottom) items.get(i);
                            }

                            // With no interstitial loaded yet, this one is requested and loaded;
                            // with one already loaded, it is shown unless this is the first launch
                            // or the login flag is set.
                            if (items.get(i) instanceof Interstitial)
                            {
                                if (AdGoogleInterstitialLoader.getmInterstitialAd() == null)
                                {
                                    final Interstitial interstitial = (Interstitial) items.get(i);
                                    if (myActivity != null)
                                    {
                                        myActivity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                if (myActivity != null) AdGoogleInterstitialLoader.requestAndLoad(myActivity, interstitial);
                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    if (myActivity != null)
                                    {
                                        myActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run()
                                            {
                                                if (!MainActivity.isFirstLaunch) {
                                                    try {
                                                        // A set login flag is cleared instead of showing, so
                                                        // it holds back exactly one show; errors while
                                                        // showing are only printed.
                                                        if (MainActivity.isLogin) {
                                                            MainActivity.isLogin = false;
                                                        } else {
                                                            AdGoogleInterstitialLoader.show(myActivity);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }

                        }

                        if (myActivity != null)
                        {
                            myActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loadData();
                                }
                            });
                        }
                    }
                    else
                    {
                        if (myActivity != null)
                        {
                            myActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    loadData();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailure()
                {
                    if (myActivity != null)
                    {
                        myActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadData();
                            }
                        });
                    }
                }

                @Override
                public void onError()
                {
                    if (myActivity != null)
                    {
                        myActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadData();
                            }
                        });
                    }
                }
            });

            // Starts the ad request for the socialfeed placement with the channel id and ad API
            // version from resources; with myActivity null nothing is requested and the feed does
            // not load.
            if (myActivity != null) {
                adManager.checkVast("", "socialfeed", "socialfeed", null, 1, myActivity.getResources().getString(R.string.channel_id), getResources().getString(R.string.ad_api_version));
            }
        }
        else
        {
            // Every page other than the first, and every blog page, skips the ad request.
            if (myActivity != null)
            {
                myActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadData();
                    }
                });
            }
        }
    }

    /**
     * Sends the request for the current page; its answer arrives in onSocialFeedFetched. Blog
     * pages send the page as a string, and the comment setting is read as a boolean, so any stored
     * value other than "true" (any case) turns it off.
     */
    public void loadData()
    {
        if (isBlog)
        {
            requestHelper.fetchChannelBlog(String.valueOf(page), Boolean.parseBoolean(localStorage.getString("settings.socialFeed.comment", "true")));
        }
        else
        {
            // Maps the tab to the feed filter: "all" sends an empty filter and the other four send
            // their own name; any other value sends no request.
            switch (currentSocial) {
                case "all":
                    requestHelper.fetchChannelSocialFeed(page, "", Boolean.parseBoolean(localStorage.getString("settings.socialFeed.comment", "true")));
                    break;
                case "facebook":
                    requestHelper.fetchChannelSocialFeed(page, "facebook", Boolean.parseBoolean(localStorage.getString("settings.socialFeed.comment", "true")));
                    break;
                case "belroto":
                    requestHelper.fetchChannelSocialFeed(page, "belroto", Boolean.parseBoolean(localStorage.getString("settings.socialFeed.comment", "true")));
                    break;
                case "instagram":
                    requestHelper.fetchChannelSocialFeed(page, "instagram", Boolean.parseBoolean(localStorage.getString("settings.socialFeed.comment", "true")));
                    break;
                case "twitter":
                    requestHelper.fetchChannelSocialFeed(page, "twitter", Boolean.parseBoolean(localStorage.getString("settings.socialFeed.comment", "true")));
                    break;
            }
        }
    }

    public SocialFeedItem getSocialFeedItem() {
        return socialFeedItem;
    }

    /**
     * Puts the updated entry at the position saved by onCommentClick; the position points to the
     * right entry only if the list has not been reloaded since the comment screen opened.
     */
    public void setSocialFeedItem(final SocialFeedItem socialFeedItem)
    {
        this.socialFeedItem = socialFeedItem;

        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    socialFeedItems.set(currentPosition, socialFeedItem);
                    socialFeedAdapter.notifyDataSetChanged();
                }
            });
        }
    }
}
