/*
 * Shows one tab's video list in a RecyclerView and keeps live, survey and ad banners mixed into
 * that same list. After the view is created, initialize gathers the shared storage, HTTP client
 * and helpers from the application object and builds RequestHelper and AdManager; the first list
 * fetch is then started and a 2-second timer begins watching the live details. Fetch results
 * arrive through a RequestHelperListener, move to the UI thread, replace or extend
 * playlist.objects, place banners and ads into it and bind a new ListFragmentVideoListAdapter. The
 * adapter reports clicks, end-of-list and failed ads back here, and many steps read or write
 * static MainActivity state.
 */
package com.belroto.partneratarikafa.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baoyz.widget.PullRefreshLayout;
import com.belroto.core.adlib.AdManager;
import com.belroto.core.adlib.model.GoogleBanner300x250;
import com.belroto.core.adlib.model.GoogleBanner300x250Bottom;
import com.belroto.core.adlib.model.Interstitial;
import com.belroto.core.adlib.ui.AdBrowserActivity;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.PartnerApplication;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.activities.LiveActivity;
import com.belroto.partneratarikafa.activities.MainActivity;
import com.belroto.partneratarikafa.adapters.ListFragmentVideoListAdapter;
import com.belroto.partneratarikafa.adapters.PlaylistModeAdapter;
import com.belroto.partneratarikafa.models.LiveDetails;
import com.belroto.partneratarikafa.utils.Utils;
import com.belroto.partneratarikafa.utils.ads.AdGoogleInterstitialLoader;
import com.belroto.partneratarikafa.utils.network.RequestHelper;
import com.belroto.partneratarikafa.utils.network.RequestHelperListener;
import com.belroto.partneratarikafa.utils.network.SingleRequestClient;
import com.belroto.partneratarikafa.utils.recyclerview.VerticalSpaceItemDecoration;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import org.acra.ACRA;

/**
 * Acts as the adapter's listener, so item clicks, banner clicks, failed ads and reaching the end
 * of the list all come back to this fragment. Its fields are read and written both on the UI
 * thread and on the live-polling timer thread.
 */
public class ListViewFragment extends Fragment implements
        ListFragmentVideoListAdapter.Listener {

    /**
     * Replaced with a new instance built from playlist.objects each time a full list or a fresh ad
     * layout is bound; smaller in-place edits to playlist.objects are followed by
     * notifyDataSetChanged on the current instance, which is why most of them first check it for
     * null.
     */
    public ListFragmentVideoListAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * Holds the id, title and next link in playlistObjects and the rows in objects. Index 0 is
     * where a live banner, survey banner or masthead is placed, so the banner code checks and
     * removes only that slot.
     */
    public Item.Playlist playlist;
    /**
     * One-based page for widget lists. A widget response while this is 1 replaces the whole list
     * and any other page is appended; onAtTheEndOfView increments it before fetching, and a
     * live-details callback on the "anasayfa" page sets it back to 1.
     */
    int page = 1;
    /**
     * Set by the timer thread when the live banner area moves between shown and hidden for this
     * list, then read and cleared by the runnable it posts to the UI thread, so each area change
     * rewrites the top row once.
     */
    boolean bannerChanged = false;
    /**
     * Read from the arguments. "videosWidget" and "mostWatchedWeeklyVideosWidget" pick the paged
     * widget fetch, "playlist" makes end-of-list paging follow the stored next link, and any other
     * value fetches a user list and pages by number.
     */
    String menuType = "";
    String id = "";
    /**
     * Avatar and name come from the arguments and are copied into every live or survey banner
     * built here. bannerArea and liveStatus mirror the last seen live details; bannerArea is
     * compared against "none", "home" and "all" to decide where the live banner belongs.
     */
    String bannerAvatar = "", bannerName = "",bannerArea = "", liveStatus = "";
    /**
     * Created per view in onViewCreated and cancelled in onDestroyView; it drives the 2-second
     * live checks.
     */
    Timer internalTimer;
    /**
     * Made once per fragment, in initialize or in loadLists, and given requestHelperListener so
     * every list and live-details result returns through it.
     */
    RequestHelper requestHelper;
    Listener listener;
    /**
     * Set in onAttach and cleared in onDetach and onDestroy. Network callbacks, ad callbacks and
     * timer ticks may arrive after the fragment leaves its activity, so they test this field,
     * often again inside the posted runnable, before touching views or the application object.
     */
    Activity myActivity;
    /**
     * Equals the id argument. A user-list response tagged with this same id replaces the list; a
     * response tagged with anything else, such as a next link, is appended as a further page.
     */
    String playlistInitial = "";
    String homepage = "";
    /**
     * Taken from the arguments and used to build the "survey_voted_" storage key that records
     * whether this poll was already answered.
     */
    String pollId;
    /**
     * Built when the masthead video is clicked; only the Item.Video rows of the current list are
     * copied into it.
     */
    Item.Playlist adMastheadPlaylist;
    OkHttpClient client;
    Utils utils;
    PullRefreshLayout swipeRefreshLayout;
    /**
     * Created in initialize from stored ad host settings. Its request listener is swapped before
     * each checkVast call, so the most recently set listener receives the next ad response.
     */
    AdManager adManager;
    /**
     * Built in initialize and handed to RequestHelper; live details, widget pages and user
     * playlists all enter the fragment through it.
     */
    RequestHelperListener requestHelperListener;
    LocalStorage localStorage;

    /**
     * Must be set by the host before results arrive for refresh-done, video-open and live-loading
     * callbacks to reach it; each use checks it for null.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_fragment_list, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // When the context is not an Activity, myActivity stays null, and initialize, initView and
        // the UI callbacks then skip their work.
        if (context instanceof Activity){
            this.myActivity =(Activity) context;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The live polling started in onViewCreated ends with the view; a new view starts it again.
        internalTimer.cancel();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference here makes pending runnables, ad callbacks and timer ticks that
        // check it return without touching the old activity.
        myActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        myActivity = null;
    }

    /**
     * May return null when the arguments had no "homepage" entry, since onViewCreated copies the
     * argument over the empty default.
     */
    public String getHomepage() { return homepage;}

    /**
     * Builds the result listener and, the first time, the shared storage, client, utils and
     * RequestHelper; onViewCreated calls it before any fetch because requestHelper must exist
     * there. A new AdManager is made on each call, while an existing RequestHelper keeps the
     * listener it was first given.
     */
    public void initialize(){


        // Each callback posts its work with runOnUiThread, so changes to playlist, the adapter and
        // views happen on the main thread whatever thread RequestHelper calls from.
        requestHelperListener = new RequestHelperListener() {

            // Stores the details on the application object, where the timer and the list callbacks
            // read them, copies area and status into this fragment, and shows the live menu item
            // when status is "active". It then triggers the ad or list reload, so a refresh
            // fetches live details first and the list second.
            @Override
            public void onLiveEventsFetched(final LiveDetails liveDetails) {
                if (myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ((PartnerApplication) myActivity.getApplicationContext()).setLiveDetails(liveDetails);
                                if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails() != null) {

                                    // A missing "area" leaves bannerArea at its previous value
                                    // instead of setting it to null.
                                    if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("area") != null){
                                        bannerArea = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("area");
                                    }
                                    if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getStatus() != null) {
                                        liveStatus = ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getStatus();
                                    }
                                    // The live menu item is made visible only here; hiding happens
                                    // in the list callbacks and the timer when status is not
                                    // "active".
                                    if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getStatus().equals("active")) {
                                        if (MainActivity.liveItem.isVisible() == false) {
                                            MainActivity.liveItem.setVisible(true);
                                        }
                                    }
                                }

                                // On "anasayfa" the page counter is reset and
                                // MainActivity.reloadAds takes over; any other or missing homepage
                                // refetches the list directly with loadLists, keeping the current
                                // page value.
                                if (homepage != null) {
                                    if (homepage.equals("anasayfa")) {
                                        page = 1;
                                        MainActivity.reloadAds(myActivity);
                                    } else {
                                        loadLists();
                                    }
                                } else {
                                    loadLists();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                // After printing the stack trace, the exception is sent to ACRA
                                // only when the stored crash-reporting setting is exactly "all";
                                // an empty or any other value drops it.
                                if (!localStorage.getString("settings.crashReporting.url", "").equals("")) {
                                    if (localStorage.getString("settings.crashReporting.url", "").equals("all")) {
                                        ACRA.getErrorReporter().handleException(e);
                                    }
                                }
                            }
                        }
                    });
                }
            }

            // Handles widget list pages. The pull-to-refresh spinner is stopped first, even when
            // the result is empty; an empty page leaves the list and adapter untouched.
            @Override
            public void onWidgetPlaylistFetched(final Item.Playlist newPlaylist) {
                if (myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                swipeRefreshLayout.setRefreshing(false);
                                if (!newPlaylist.objects.isEmpty()) {
                                    // Page 1 replaces the list wholesale, so every banner is
                                    // rebuilt from current live and poll state; later pages only
                                    // append.
                                    if (page == 1) {
                                        playlist = newPlaylist;
                                        if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails() != null) {
                                            if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues() != null) {
                                                // Widget lists put the live banner at the top for
                                                // any area except "none", including "home". Example:
                                                // status "active" and area "home" inserts a banner
                                                // here, while a user list with the same values
                                                // removes it.
                                                if (liveStatus.equals("active")) {

                                                    if (bannerArea.equals("none") != true) {
                                                        Item.LiveBanner liveBanner = new Item.LiveBanner();
                                                        liveBanner.avatar = bannerAvatar;
                                                        liveBanner.name = bannerName;
                                                        liveBanner.viewers = ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getViewers();
                                                        liveBanner.message = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("text");
                                                        liveBanner.color = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("color");
                                                        liveBanner.url = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("hls");
                                                        playlist.objects.add(0, liveBanner);
                                                    }else {
                                                        // With area "none" a live banner at index 0 is
                                                        // removed if present.
                                                        if (playlist.objects.get(0) instanceof Item.LiveBanner) {
                                                            playlist.objects.remove(0);
                                                        }
                                                    }
                                                } else {
                                                    // A status other than "active" hides the live menu
                                                    // item and drops a top live banner.
                                                    MainActivity.liveItem.setVisible(false);
                                                    if (playlist.objects.get(0) instanceof Item.LiveBanner) {
                                                        playlist.objects.remove(0);
                                                    }
                                                }
                                            }

                                        }

                                        // Repeats the inactive-status cleanup outside the
                                        // banner-values check, so it also applies when the live
                                        // details carry no banner values.
                                        if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails() != null) {
                                            if (!((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getStatus().equals("active")) {
                                                MainActivity.liveItem.setVisible(false);
                                                if (playlist.objects.get(0) instanceof Item.LiveBanner) {
                                                    playlist.objects.remove(0);
                                                }
                                            }
                                        }

                                        // The survey banner is added only on the "anasayfa" list,
                                        // with poll enabled as "true", no live banner on top, a
                                        // pollId argument, no stored vote for that poll, and
                                        // "settings.poll.banner" set to "all" or "home" (a missing
                                        // value counts as "all"). It then takes index 0.
                                        if (homepage.equals("anasayfa")) {
                                            if (localStorage != null) {
                                                if (!localStorage.getString("settings.poll", "").equals("") && localStorage.getString("settings.poll", "false").equals("true")) {
                                                    if ((playlist.objects.get(0) instanceof Item.LiveBanner) != true) {
                                                        if (pollId != null) {
                                                            if (localStorage.getString("survey_voted_" + pollId, "").equals("")) {
                                                                if (localStorage.getString("settings.poll.banner", "all").equals("all") || localStorage.getString("settings.poll.banner", "all").equals("home")) {
                                                                    Item.SurveyBanner surveyBanner = new Item.SurveyBanner();
                                                                    surveyBanner.avatar = bannerAvatar;
                                                                    surveyBanner.name = bannerName;
                                                                    // Missing poll values fall back to an empty start
                                                                    // time and question, a "0" vote count and a fixed
                                                                    // default colour.
                                                                    surveyBanner.startedAt = localStorage.getString("settings.poll.startedAt", "");
                                                                    surveyBanner.viewers = localStorage.getString("settings.poll.votes", "0");
                                                                    surveyBanner.message = localStorage.getString("settings.poll.question", "");
                                                                    surveyBanner.color = localStorage.getString("color", "#EF5E24");
                                                                    playlist.objects.add(0, surveyBanner);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // refreshAds puts the masthead and ad banners back into
                                        // the new list and binds a fresh adapter; this is how page
                                        // 1 of a widget list reaches the screen.
                                        refreshAds();
                                    } else {
                                        // Later pages append only rows not already present, judged
                                        // by the items' equals; each addition triggers a full
                                        // notifyDataSetChanged.
                                        for (int i = 0; i < newPlaylist.objects.size(); i++) {
                                            if (playlist.objects.contains(newPlaylist.objects.get(i)) == false) {
                                                playlist.objects.add(newPlaylist.objects.get(i));
                                                adapter.notifyDataSetChanged();
                                            }
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                assert localStorage != null;
                                if (!localStorage.getString("settings.crashReporting.url", "").equals("")) {
                                    if (localStorage.getString("settings.crashReporting.url", "").equals("all")) {
                                        ACRA.getErrorReporter().handleException(e);
                                    }
                                }
                            }
                        }
                    });
                }
            }

            // Handles user playlists, both the first load and further pages; which one it is gets
            // decided by comparing the id tag sent back with playlistInitial.
            @Override
            public void onUserPlaylistFetched(final Item.Playlist newPlaylist, final String playlistInitialReceived) {
                try {
                    if (myActivity != null) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefreshLayout.setRefreshing(false);
                                if (!newPlaylist.objects.isEmpty()) {
                                    // Example: the tab was opened with id "42"; a response tagged
                                    // "42" replaces the list and goes through ad placement, while
                                    // a response tagged with the stored next link falls to the
                                    // append branch below.
                                    if (playlistInitial.equals(playlistInitialReceived)) {
                                        playlist = newPlaylist;
                                        if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails() != null) {
                                            if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues() != null) {
                                                // User lists hide the live banner for "none" and
                                                // "home" and show it otherwise, for example for
                                                // "all".
                                                if (liveStatus.equals("active")) {

                                                    if (bannerArea.equals("none") == true || bannerArea.equals("home")

                                                            ) {
                                                        if (playlist.objects.get(0) instanceof Item.LiveBanner) {
                                                            playlist.objects.remove(0);
                                                        }
                                                    } else {
                                                        Item.LiveBanner liveBanner = new Item.LiveBanner();
                                                        liveBanner.avatar = bannerAvatar;
                                                        liveBanner.name = bannerName;
                                                        liveBanner.viewers = ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getViewers();
                                                        liveBanner.message = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("text");
                                                        liveBanner.color = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("color");
                                                        liveBanner.url = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("hls");
                                                        playlist.objects.add(0, liveBanner);
                                                    }
                                                }
                                            }

                                        }


                                        // Same inactive-status cleanup as the widget path: the
                                        // menu item is hidden and a top live banner removed.
                                        if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails() != null) {
                                            if (!((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getStatus().equals("active")) {
                                                MainActivity.liveItem.setVisible(false);
                                                if (playlist.objects.get(0) instanceof Item.LiveBanner) {
                                                    playlist.objects.remove(0);
                                                }
                                            }
                                        }

                                        // The adapter is bound only from inside this listener,
                                        // after the ad request finishes in any of its four ways,
                                        // so a first user-list load is not shown until AdManager
                                        // answers. onResponse also places any returned Google
                                        // banners into playlist.objects before binding.
                                        adManager.setRequestListener(new AdManager.Listener() {
                                            @Override
                                            public void onResponse(ArrayList<Object> response) {
                                                for (int i = 0; i < response.size(); i++) {
                                                    // A top Google banner goes in at index 3, after the
                                                    // first three rows; a list of three rows or fewer
                                                    // gets it at the end. Example: 8 rows gives index 3,
                                                    // 2 rows gives index 2.
                                                    if (response.get(i) instanceof GoogleBanner300x250) {

                                                        if (playlist != null) {
                                                            if (playlist.objects != null) {
                                                                if (playlist.objects.size() > 3) {
                                                                    playlist.objects.add(3, response.get(i));
                                                                } else {
                                                                    playlist.objects.add(response.get(i));
                                                                }
                                                            }
                                                        }


                                                    }
                                                    if (response.get(i) instanceof GoogleBanner300x250Bottom) {
                                                        if (playlist != null) {
                                                            if (playlist.objects != null) {
                                                                // The bottom banner goes ten rows past the banners
                                                                // already present. Example: 30 rows where a live
                                                                // banner and the top Google banner make count 2; 30
                                                                // > 12, so it lands at index 12. With 12 rows it is
                                                                // appended instead, unless the last row is already
                                                                // the top Google banner.
                                                                int count = 0;

                                                                for (int l = 0; l < playlist.objects.size(); l++) {
                                                                    if (playlist.objects.get(l) instanceof Item.AdBanner || playlist.objects.get(l) instanceof Item.LiveBanner || playlist.objects.get(l) instanceof Item.SurveyBanner || playlist.objects.get(l) instanceof GoogleBanner300x250) {
                                                                        count++;
                                                                    }
                                                                }
                                                                if (playlist.objects.size() > count + 10) {
                                                                    playlist.objects.add(10 + count, response.get(i));
                                                                } else {
                                                                    if ((playlist.objects.get(playlist.objects.size() - 1) instanceof GoogleBanner300x250) != true) {
                                                                        playlist.objects.add(response.get(i));
                                                                    }
                                                                }

                                                            }
                                                        }

                                                        // The notify only does anything once an adapter
                                                        // exists; the binding step after the loop covers the
                                                        // first load.
                                                        if (myActivity != null) {
                                                            myActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    // This Handler is created inside a UI-thread
                                                                    // Runnable, so it is bound to the main looper. The
                                                                    // notify then runs as a later message rather than
                                                                    // inside the current one. On a first load it may
                                                                    // still precede the adapter that is built below.
                                                                    new Handler().post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if (adapter != null) adapter.notifyDataSetChanged();
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    }


                                                }
                                                // myActivity is tested again inside because the
                                                // runnable can run after detach; the other three
                                                // callbacks bind the list the same way, so a failed
                                                // or empty ad request still shows it.
                                                if (myActivity != null) {
                                                    myActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (myActivity == null) return;
                                                            adapter = new ListFragmentVideoListAdapter(playlist.objects, myActivity, localStorage, utils);
                                                            adapter.setListener(ListViewFragment.this);
                                                            recyclerView.setAdapter(adapter);
                                                        }
                                                    });
                                                }
                                            }

                                            // On failure the list is shown with whatever banners
                                            // were placed before the ad request.
                                            @Override
                                            public void onFailure() {
                                                if (myActivity != null) {
                                                    myActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (myActivity == null) return;
                                                            adapter = new ListFragmentVideoListAdapter(playlist.objects, myActivity, localStorage, utils);
                                                            adapter.setListener(ListViewFragment.this);
                                                            recyclerView.setAdapter(adapter);
                                                        }
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onError() {
                                                if (myActivity != null) {
                                                    myActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (myActivity == null) return;
                                                            adapter = new ListFragmentVideoListAdapter(playlist.objects, myActivity, localStorage, utils);
                                                            adapter.setListener(ListViewFragment.this);
                                                            recyclerView.setAdapter(adapter);
                                                        }
                                                    });
                                                }
                                            }

                                            // adDataLoad also binds the adapter; loadTime is not
                                            // used here.
                                            @Override
                                            public void adDataLoad(long loadTime) {
                                                if (myActivity != null) {
                                                    myActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (myActivity == null) return;
                                                            adapter = new ListFragmentVideoListAdapter(playlist.objects, myActivity, localStorage, utils);
                                                            adapter.setListener(ListViewFragment.this);
                                                            recyclerView.setAdapter(adapter);
                                                        }
                                                    });
                                                }
                                            }
                                        });

                                        if (myActivity != null) {
                                            // Starts the ad request whose result reaches the
                                            // listener set above; if the fragment has already left
                                            // its activity nothing is requested and no adapter is
                                            // bound for this response.
                                            adManager.checkVast("", "anasayfa", "anasayfa", null, 1, myActivity.getResources().getString(R.string.channel_id), getResources().getString(R.string.ad_api_version));
                                        }

                                    } else {
                                        // The next link of the newest page replaces the stored
                                        // one, so onAtTheEndOfView follows it to the page after.
                                        playlist.playlistObjects.put("next", newPlaylist.playlistObjects.get("next"));

                                        for (int i = 0; i < newPlaylist.objects.size(); i++) {
                                            if (playlist.objects.contains(newPlaylist.objects.get(i)) == false) {
                                                playlist.objects.add(newPlaylist.objects.get(i));
                                                adapter.notifyDataSetChanged();
                                            }

                                        }
                                    }

                                    // Signals the host after any non-empty user-list response,
                                    // first load or appended page alike.
                                    if (listener != null) {
                                        listener.onRefreshDone();
                                    }

                                }

                            }
                        });
                    }
                }catch (Exception e){
                    // Only exceptions thrown while posting reach this handler; exceptions inside
                    // the posted runnable are not caught here.
                    if (!localStorage.getString("settings.crashReporting.url", "").equals("")) {
                        if (localStorage.getString("settings.crashReporting.url", "").equals("all")) {
                            ACRA.getErrorReporter().handleException(e);
                        }
                    }
                }
            }
        };

        if (myActivity != null) {

            // The shared objects are taken from the application object once and kept across later
            // initialize calls.
            if (localStorage == null) {
               localStorage = ((PartnerApplication)myActivity.getApplicationContext()).getLocalStorage();

            }

            if (client == null) {
                client = ((PartnerApplication)myActivity.getApplicationContext()).getClient();
            }

            if (utils == null) {
                utils = ((PartnerApplication)myActivity.getApplicationContext()).getUtils();

            }

            if (requestHelper == null) {
                requestHelper = new RequestHelper(myActivity,client, utils, localStorage);
                requestHelper.setListener(requestHelperListener);
            }

            // AdManager gets its host and ad values from storage: no "VNET_AD" means both are
            // empty strings, a stored host of "home" is passed as "home", and any other stored
            // host is passed as stored. The cookies and ad zone ids come from the application
            // object.
            if (localStorage.getString("VNET_AD", "").equals("")) {
                adManager = new AdManager("", "", myActivity, client, myActivity, localStorage,((PartnerApplication)myActivity.getApplicationContext()).getCookies(), ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds());
            } else {
                if (localStorage.getString("VNET_HOST", "").equals("home")) {
                    adManager = new AdManager("home", localStorage.getString("VNET_AD", ""), myActivity, client, myActivity, localStorage, ((PartnerApplication)myActivity.getApplicationContext()).getCookies(), ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds());
                } else {
                    adManager = new AdManager(localStorage.getString("VNET_HOST", ""), localStorage.getString("VNET_AD", ""), myActivity, client, myActivity, localStorage, ((PartnerApplication)myActivity.getApplicationContext()).getCookies(), ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds());
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initialize must come first: it creates requestHelper, which the first fetch below needs.
        // initView relies on myActivity having been set by onAttach.
        initialize();
        initView(view);

        // The arguments read below overwrite this and can make it null again, so later code still
        // tests homepage for null.
        if (homepage == null) { homepage = ""; }

        swipeRefreshLayout = (PullRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        // A fresh playlist per view, holding only the id and title until the first result replaces
        // it. getArguments must not be null here.
        playlist = new Item.Playlist();
        playlist.playlistObjects.put("id", getArguments().getString("id"));
        id = getArguments().getString("id");
        playlist.playlistObjects.put("title",getArguments().getString("title"));
        bannerAvatar = getArguments().getString("bannerAvatar");
        bannerName = getArguments().getString("bannerName");
        menuType = getArguments().getString("menuType");
        playlistInitial = getArguments().getString("id");
        homepage = getArguments().getString("homepage");
        pollId = getArguments().getString("pollId");

        // Polls the live details every 2 seconds and updates the live banner when its area changes
        internalTimer = new Timer();
        // Runs on the Timer's own thread at once and then every 2000 ms. It reads the latest live
        // details, compares their area with bannerArea to set bannerChanged, stores the new area,
        // and leaves list edits to a runnable on the UI thread.
        internalTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (myActivity != null) {
                    try {
                        if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails() != null) {
                            liveStatus = ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getStatus();

                            if (myActivity != null) {
                                if (homepage != null) {
                                    // On "anasayfa", a move from "none" to "home" or "all" is a
                                    // change; on another page, only "none" to "all". Any other new
                                    // area, such as "none", counts as a change when the old one
                                    // was "all" or "home". Example: the homepage sees "none" then
                                    // "home", so bannerChanged becomes true on that tick and the
                                    // banner is added.
                                    if (homepage.equals("anasayfa") && ((String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("area")).equals("home")) {
                                        if (bannerArea.equals("none")) {
                                            bannerChanged = true;
                                        }

                                    } else if (homepage.equals("anasayfa") && ((String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("area")).equals("all")) {
                                        if (bannerArea.equals("none")) {
                                            bannerChanged = true;
                                        }
                                    } else if (homepage.equals("anasayfa") == false && ((String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("area")).equals("all")) {

                                        if (bannerArea.equals("none")) {
                                            bannerChanged = true;
                                        }

                                    } else {

                                        if (bannerArea.equals("all") || bannerArea.equals("home")) {
                                            bannerChanged = true;
                                        }

                                    }
                                } else {
                                    // Without a homepage argument, "all" after "none" or "home" is
                                    // a change, and any other area after "all" is a change.
                                    if (((String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("area")).equals("all")) {
                                        if (bannerArea.equals("none") || bannerArea.equals("home")) {
                                            bannerChanged = true;
                                        }
                                    } else {
                                        if (bannerArea.equals("all")) {
                                            bannerChanged = true;
                                        }
                                    }
                                }
                                // Storing the new area makes the next tick compare against it, so
                                // one transition sets bannerChanged only once.
                                bannerArea = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("area");
                                myActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (myActivity == null) return;
                                        // Nothing is done while the list is empty, for example
                                        // before the first result; bannerChanged then stays set
                                        // and is handled on a later tick once rows exist.
                                        if (playlist.objects.size() > 0) {
                                            if (bannerChanged) {
                                                // Non-widget lists show the banner only for areas
                                                // other than "none" and "home", matching the
                                                // user-list callback.
                                                if (!menuType.equals("videosWidget") && !menuType.equals("mostWatchedWeeklyVideosWidget")) {
                                                    if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails() != null) {
                                                        if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues() != null & liveStatus.equals("active")) {

                                                            if (!bannerArea.equals("none") && !bannerArea.equals("home")) {
                                                                Item.LiveBanner liveBanner = new Item.LiveBanner();
                                                                liveBanner.avatar = bannerAvatar;
                                                                liveBanner.name = bannerName;
                                                                liveBanner.viewers = ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getViewers();
                                                                liveBanner.message = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("text");
                                                                liveBanner.color = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("color");
                                                                liveBanner.url = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("hls");
                                                                playlist.objects.add(0, liveBanner);
                                                            }
                                                        }
                                                    }

                                                    if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails() != null) {
                                                        if (!((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getStatus().equals("active")) {
                                                            MainActivity.liveItem.setVisible(false);
                                                            if (playlist.objects.get(0) instanceof Item.LiveBanner) {
                                                                playlist.objects.remove(0);
                                                            }
                                                        }
                                                    }

                                                    // Clearing the flag after the edit means the change
                                                    // is acted on once; isUserList is also set to match
                                                    // this branch.
                                                    bannerChanged = false;
                                                    playlist.isUserList = true;
                                                    if (adapter != null) adapter.notifyDataSetChanged();

                                                } else {

                                                    // Widget lists show the banner for any area except
                                                    // "none"; otherwise the banner is taken off and the
                                                    // live menu item hidden.
                                                    if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails() != null) {
                                                        if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues() != null) {
                                                            if (liveStatus.equals("active") && bannerArea.equals("none") == false) {
                                                                Item.LiveBanner liveBanner = new Item.LiveBanner();
                                                                liveBanner.avatar = bannerAvatar;
                                                                liveBanner.name = bannerName;
                                                                liveBanner.viewers = ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getViewers();
                                                                liveBanner.message = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("text");
                                                                liveBanner.color = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("color");
                                                                liveBanner.url = (String) ((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getBannerValues().get("hls");
                                                                // A banner already on top is kept, not stacked.
                                                                if (!(playlist.objects.get(0) instanceof Item.LiveBanner)) {
                                                                    playlist.objects.add(0, liveBanner);
                                                                }
                                                            } else {
                                                                MainActivity.liveItem.setVisible(false);
                                                                if (playlist.objects.get(0) instanceof Item.LiveBanner) {
                                                                    playlist.objects.remove(0);
                                                                }
                                                            }
                                                            // The flag is cleared only inside the banner-values
                                                            // check; without banner values it stays set for the
                                                            // next tick.
                                                            bannerChanged = false;
                                                            playlist.isUserList = false;
                                                            if (adapter != null) adapter.notifyDataSetChanged();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }catch (Exception e){
                        // Catching inside run keeps an exception from ending the Timer thread, so
                        // polling continues on the next tick.
                        if (!localStorage.getString("settings.crashReporting.url", "").equals("")) {
                            if (localStorage.getString("settings.crashReporting.url", "").equals("all")) {
                                ACRA.getErrorReporter().handleException(e);
                            }
                        }
                    }
                }
            }
        }, 0, 2000);

        // The first fetch; page is still 1 here, so a widget result replaces the list.
        if (menuType.equals("videosWidget") || menuType.equals("mostWatchedWeeklyVideosWidget")) {
            requestHelper.fetchWidgetListData(playlistInitial, page);
            playlist.isUserList = false;
        } else {
            requestHelper.fetchUserListData(playlistInitial);
            playlist.isUserList = true;
        }

        // Pulling down shows the spinner, logs the refresh with the tab position (0 is labelled as
        // the homepage) and calls reload; the spinner is stopped by whichever list callback
        // answers.
        swipeRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if ( myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (swipeRefreshLayout != null) {
                                swipeRefreshLayout.setRefreshing(true);
                            }

                            if (MainActivity.pagePosition == 0) {
                                utils.getGoogleAnalytics().sendEventAnalytics("swipe_refresh", "homepage");
                            } else {
                                utils.getGoogleAnalytics().sendEventAnalytics("swipe_refresh", "playlist_"+ MainActivity.pagePosition);
                            }
                            reload();
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends the page-view tracking call on the UI thread, then asks for live details. The refresh
     * continues in onLiveEventsFetched, which reloads ads on "anasayfa" or the list elsewhere.
     */
    public void reload() {

        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (homepage != null) {
                        if (homepage.equals("anasayfa")) {
                            utils.getGemius().sendGemiusMainTrack();
                        } else {
                            utils.getGemius().sendGemiusSecondTrack();
                        }
                    } else {
                        utils.getGemius().sendGemiusSecondTrack();
                    }
                }
            });
        }
        if (requestHelper != null) {
            requestHelper.fetchLiveDetails(false);
        }

    }

    /**
     * Does nothing until a vote for pollId is stored; it then removes a survey banner found among
     * the first two rows.
     */
    public void removeSurveyBanner(){

        if (localStorage.getString("survey_voted_" + pollId, "").equals("")== false) {
            if (myActivity != null) {
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // refreshAds may have put the masthead above the banner.
                        for (int i = 0; i < playlist.objects.size() && i < 2; i++) {
                            if (playlist.objects.get(i) instanceof Item.SurveyBanner) {
                                playlist.objects.remove(i);
                                adapter.notifyDataSetChanged();
                            }
                        }

                    }
                });
            }
        }

    }

    /**
     * Sets up a vertical list with a spacing of 15 between rows; if the fragment is detached,
     * recyclerView stays unset.
     */
    private  void initView(View view){

        if (myActivity != null) {
            recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(myActivity));
            recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(15));

        }
    }

    /**
     * Must be called only after the view exists, since recyclerView is set in initView.
     */
    public void scrollToTop(){
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(0);

                }
            });
        }
    }

    /**
     * Refetches the current list without resetting page, recreating RequestHelper if it was never
     * made. Widget lists fetch by page number and other lists by the initial id.
     */
    public void loadLists() {
        if (myActivity != null) {
            if (requestHelper == null) {
                requestHelper = new RequestHelper(myActivity, client, utils, localStorage);
                requestHelper.setListener(requestHelperListener);
            }
            if (menuType.equals("videosWidget") || menuType.equals("mostWatchedWeeklyVideosWidget")) {
                requestHelper.fetchWidgetListData(playlistInitial, page);
                playlist.isUserList = false;
            } else {
                requestHelper.fetchUserListData(playlistInitial);
                playlist.isUserList = true;
            }
        }
    }

    /**
     * Called by the adapter when the user reaches the last row. "playlist" tabs follow the stored
     * next link, where the string "null" marks that no further page exists; every other tab
     * increments page and fetches that page.
     */
    @Override
    public void onAtTheEndOfView() {
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (menuType.equals("playlist")) {
                        String next = playlist.playlistObjects.get("next");
                        if (!next.equals("null")) {
                            utils.getGoogleAnalytics().sendEventAnalytics("load_more", "playlist_"+ MainActivity.pagePosition);
                            requestHelper.fetchUserListData(playlist.playlistObjects.get("next"));
                        }
                    } else {
                        // page moves up before any request, so the first load-more on a tab asks
                        // for page 2.
                        page = page + 1;
                        if (MainActivity.pagePosition == 0) {
                            utils.getGoogleAnalytics().sendEventAnalytics("load_more", "homepage");
                            // On the homepage tab the first load-more runs an ad request before
                            // fetching page 2; onResponse, onFailure and onError each fetch the
                            // page afterwards, while adDataLoad does nothing.
                            if (page == 2) {
                                adManager.setRequestListener(new AdManager.Listener() {
                                    @Override
                                    public void onResponse(ArrayList<Object> response) {
                                        if (response.size() > 0) {
                                            for (int i = 0; i < response.size(); i++) {
                                                if (response.get(i) instanceof Interstitial && myActivity != null) {
                                                    // If no interstitial is loaded yet, one is
                                                    // requested; if one exists, it is shown unless this
                                                    // is the first launch. A set login flag is consumed
                                                    // instead of showing, so the first chance after a
                                                    // login skips the ad.
                                                    if (AdGoogleInterstitialLoader.getmInterstitialAd() == null) {
                                                        final Interstitial finalInterstitial = (Interstitial) response.get(i);
                                                        myActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (myActivity != null) AdGoogleInterstitialLoader.requestAndLoad(myActivity, finalInterstitial);
                                                            }
                                                        });
                                                    } else {
                                                        myActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (!MainActivity.isFirstLaunch) {
                                                                    try {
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

                                            requestHelper.fetchWidgetListData(getArguments().getString("id"), page);
                                        } else {
                                            requestHelper.fetchWidgetListData(getArguments().getString("id"), page);
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        if (myActivity != null) {
                                            myActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestHelper.fetchWidgetListData(getArguments().getString("id"), page);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        if (myActivity != null) {
                                            myActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestHelper.fetchWidgetListData(getArguments().getString("id"), page);
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void adDataLoad(long loadTime) {

                                    }
                                });

                                if (myActivity != null) {
                                    adManager.checkVast("", "anasayfa", "anasayfa", null, 1, myActivity.getResources().getString(R.string.channel_id), getResources().getString(R.string.ad_api_version));
                                }
                            } else {
                                requestHelper.fetchWidgetListData(getArguments().getString("id"), page);
                            }
                        } else {
                            utils.getGoogleAnalytics().sendEventAnalytics("load_more", "playlist_"+ MainActivity.pagePosition);
                            requestHelper.fetchWidgetListData(getArguments().getString("id"), page);
                        }


                    }
                }
            });

        }
    }

    /**
     * position indexes playlist.objects as shown, banners included, and contentType names the kind
     * of row that was tapped.
     */
    @Override
    public void onItemClicked(final String contentType, final int position) {

        switch (contentType) {
            case "video":
                final Item.Video video = (Item.Video) playlist.objects.get(position);
                MainActivity.draggableView.maximize();
                if (MainActivity.pagePosition == 0) {
                    utils.getGoogleAnalytics().sendEventAnalytics("video", "homepage_click/video_"+video.videoObjectsString.get("id")+"/"+"video_pos_"+position);

                    utils.getGoogleAnalytics().sendScreenAnalyticsRandom("video_start", "homepage");

                } else {
                    utils.getGoogleAnalytics().sendScreenAnalyticsRandom("video_start", "playlist_" + MainActivity.pagePosition);
                    utils.getGoogleAnalytics().sendEventAnalytics("video", "playlist_"+ MainActivity.pagePosition + "_click/generatedlist/"+playlist.playlistObjects.get("id")+"/"+"video_"+video.videoObjectsString.get("id")+"/"+"video_pos_"+position);
                }

                if (myActivity != null) {

                    if (listener != null) {
                        listener.onShowVideoFromList(playlist,video,position);
                    }

                    // The host gets a copy of the rows and metadata with the Google banners
                    // stripped, so the list on screen keeps its ads.
                    Item.Playlist playlistMain = new Item.Playlist();
                    playlistMain.isUserList = playlist.isUserList;
                    playlistMain.objects = new ArrayList<>();
                    playlistMain.objects.addAll(playlist.objects);
                    playlistMain.playlistObjects.putAll(playlist.playlistObjects);

                    for (int i = 0; i <playlistMain.objects.size() ; i++) {

                        if (playlistMain.objects.get(i) instanceof GoogleBanner300x250 || playlistMain.objects.get(i) instanceof GoogleBanner300x250Bottom ){
                            playlistMain.objects.remove(i);
                        }

                    }

                    MainActivity.showListFromListView(myActivity, playlistMain, video, position);
                }
                break;
            // Clicks reported as "adBanner" do nothing here.
            case "adBanner":

                break;
            // The live screen opens after a 100 ms delay and receives the stored live details as
            // extras. The event ping is sent only when "belroto_user_id" is stored.
            case "liveBanner":
                if ( myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Nothing happens when no live details are stored; otherwise the host
                            // is told to show its loading view and the shared loading layout is
                            // hidden before the delayed start.
                            if (((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails() != null) {
                                if (listener != null){
                                    listener.onLayoutLiveLoadingShow();
                                }
                                MainActivity.layoutLiveLoading.setVisibility(View.GONE);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The fragment may have left its activity in the meantime.
                                        if (myActivity == null) return;

                                        if (MainActivity.pagePosition == 0) {
                                            utils.getGoogleAnalytics().sendEventAnalytics("live", "banner_homepage");
                                        } else {
                                            utils.getGoogleAnalytics().sendEventAnalytics("live", "banner_playlist_"+ MainActivity.pagePosition);
                                        }
                                        Intent intent = new Intent(myActivity,LiveActivity.class);
                                        intent.putExtra("wholeObject",((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getWholeObject());
                                        intent.putExtra("streamStatus",((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getStatus());
                                        intent.putExtra("ttl",((PartnerApplication) myActivity.getApplicationContext()).getLiveDetails().getTtl());

                                        if (localStorage.getString("belroto_user_id", "").equals("") == false) {
                                            new SingleRequestClient(myActivity).execute(utils.getNstat().getEventUrl(getResources().getString(R.string.channel_id), "lbLive",MainActivity.currentVideo,((PartnerApplication) myActivity.getApplicationContext()).getEvents()));
                                        }

                                        startActivity(intent);
                                    }
                                },100);



                            }
                        }
                    });
                }
                break;
            case "adMastheadVideo":
                if ( myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The masthead video plays inside a playlist made of the list's
                            // Item.Video rows, starting at index 0 of that playlist; its details
                            // are then fetched by the masthead video id through MainActivity's
                            // RequestHelper.
                            adMastheadPlaylist = new Item.Playlist();
                            Item.Video video = new Item.Video();
                            video.videoObjectsString.put("id", MainActivity.adMasthead.video_id);

                            for (int i = 0; i < playlist.objects.size(); i++) {

                                if (playlist.objects.get(i) instanceof Item.Video) {
                                    adMastheadPlaylist.objects.add(playlist.objects.get(i));
                                }
                            }

                            MainActivity.currentPlaylist = adMastheadPlaylist;
                            MainActivity.currentIndex = 0;

                            PlaylistModeAdapter adapter =  new PlaylistModeAdapter(myActivity, MainActivity.currentPlaylist, MainActivity.currentIndex, utils, localStorage);
                            adapter.setListener(MainActivity.playlistModeAdapterListener);
                            MainActivity.recyclerViewSimilarVideos.setAdapter(adapter);

                            MainActivity.requestHelper.fetchVideoDetails(video);

                        }
                    });
                }
                break;
            case "adMastheadLink":
                if ( myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(myActivity, AdBrowserActivity.class);
                            // Opens the masthead's click URL in AdBrowserActivity.
                            intent.putExtra("url", MainActivity.adMasthead.click);
                            startActivity(intent);
                        }
                    });
                }
                break;
            case "surveyBanner":
                if ( myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Switches the main pager to the survey tab.
                            MainActivity.viewPager.setCurrentItem(MainActivity.surveyPositionMain);
                        }
                    });
                }

                break;
        }
    }

    /**
     * Implemented by the host screen: opening a chosen video, ending a refresh, and showing the
     * live loading view.
     */
    public interface Listener{
        void onShowVideoFromList(Item.Playlist playlist, Item.Video video, int position);
        void onRefreshDone();
        void onLayoutLiveLoadingShow();
    }

    /**
     * Lets MainActivity resolve the URL; when it does not contain "http", the nsat tracking URL is
     * also requested.
     */
    @Override
    public void onBannerClick(final String url, final String nsat) {
        if ( myActivity != null) {
            MainActivity.resolveScheme(url,myActivity);
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!url.contains("http")) {
                        new SingleRequestClient(myActivity).execute(nsat);
                    }
                }
            });
        }


    }

    /**
     * Removes the row at position only if it is an AdBanner marked as a Google ad; an out-of-range
     * position throws and is caught below.
     */
    @Override
    public void onAdFailed(final int position) {
        if ( myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playlist.objects.get(position) instanceof Item.AdBanner) {
                            Item.AdBanner adBanner = (Item.AdBanner) playlist.objects.get(position);
                            if (adBanner.isGoogleAd) {
                                playlist.objects.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }catch (Exception e){
                        if (!localStorage.getString("settings.crashReporting.url", "").equals("")) {
                            if (localStorage.getString("settings.crashReporting.url", "").equals("all")) {
                                ACRA.getErrorReporter().handleException(e);
                            }
                        }
                    }
                }
            });

        }
    }

    /**
     * Called when page 1 of a widget list arrives. Old mastheads and AdBanners are removed, then
     * the current masthead, first banner and second banner from MainActivity are inserted, and
     * finally a new adapter is bound.
     */
    public void refreshAds() {
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (playlist != null) {
                            if (playlist.objects != null && playlist.objects.size() != 0) {

                                for (int i = 0; i < playlist.objects.size(); i++) {
                                    if (playlist.objects.get(i) instanceof Item.AdMasthead || playlist.objects.get(i) instanceof Item.AdBanner) {
                                        playlist.objects.remove(i);
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                    }
                                }

                                if (MainActivity.adMasthead != null) {
                                    // A live banner on top wins: the masthead is cleared from
                                    // MainActivity itself, so later refreshes will not place it
                                    // either.
                                    if (playlist.objects.get(0) instanceof Item.LiveBanner) {
                                        MainActivity.adMasthead = null;
                                    } else {
                                        playlist.objects.add(0, MainActivity.adMasthead);
                                        if (adapter != null) adapter.notifyDataSetChanged();
                                    }
                                }

                                if (MainActivity.adBanner != null) {
                                    if (playlist != null) {
                                        if (playlist.objects != null) {

                                            // Example: with a masthead at index 0 and 20 videos,
                                            // the first banner lands at index 3, after the
                                            // masthead and two videos.
                                            if (playlist.objects.size() > 3) {
                                                playlist.objects.add(3, MainActivity.adBanner);
                                            } else {
                                                playlist.objects.add(MainActivity.adBanner);
                                            }
                                        }
                                    }
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                }

                                if (MainActivity.adBannerSecond != null) {
                                    if (playlist != null) {
                                        if (playlist.objects != null) {
                                            // The second banner goes ten rows past the counted
                                            // banners; mastheads are not counted. Example: a first
                                            // AdBanner and a survey banner make count 2, so with
                                            // 25 rows it is inserted at index 12.
                                            int count = 0;

                                            for (int l = 0; l < playlist.objects.size(); l++) {
                                                if (playlist.objects.get(l) instanceof Item.AdBanner || playlist.objects.get(l) instanceof Item.LiveBanner || playlist.objects.get(l) instanceof Item.SurveyBanner || playlist.objects.get(l) instanceof GoogleBanner300x250) {
                                                    count++;
                                                }
                                            }
                                            if (playlist.objects.size() > count + 10) {
                                                playlist.objects.add(10 + count, MainActivity.adBannerSecond);
                                            } else {
                                                if ((playlist.objects.get(playlist.objects.size() - 1) instanceof GoogleBanner300x250) != true) {
                                                    playlist.objects.add(MainActivity.adBannerSecond);
                                                }
                                            }

                                        }
                                    }
                                    if (adapter != null) adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (!localStorage.getString("settings.crashReporting.url", "").equals("")) {
                            if (localStorage.getString("settings.crashReporting.url", "").equals("all")) {
                                ACRA.getErrorReporter().handleException(e);
                            }
                        }
                    }
                }
            });
        }


        // Runs directly in the caller. When refreshAds is called on the UI thread, runOnUiThread
        // above executes its runnable immediately, so this adapter is built after the ads are
        // placed.
        if (myActivity != null) {
            adapter = new ListFragmentVideoListAdapter(playlist.objects, myActivity, localStorage, utils);
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
        }

    }

}
