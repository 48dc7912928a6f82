/*
 * Shows a scrolling wall of posts inside a fragment, with the rows held in the objects list that
 * WallAdapter renders. A reload that starts a first page asks AdManager for ads first, keeps any
 * banners it returns and handles an interstitial, then requests a page of wall items from
 * RequestHelper; later pages go straight to that request. The listener built in initialize merges
 * each returned page into objects on the UI thread, and treats the page as a first page when
 * latestTs is empty. The same listener turns video status reports into a VideoHeader row at index
 * 1, while two timers poll the video status and watch a background upload. Scroll events start and
 * pause the players of the first and last visible posts, and adapter callbacks send likes,
 * comments, deletes and ad failures back here; nearly every step is skipped while myActivity is
 * null.
 */
package com.belroto.partneratarikafa.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.belroto.partneratarikafa.adapters.WallAdapter;
import com.belroto.partneratarikafa.models.Wall;
import com.belroto.partneratarikafa.utils.Utils;
import com.belroto.partneratarikafa.utils.ads.AdGoogleInterstitialLoader;
import com.belroto.partneratarikafa.utils.network.RequestHelper;
import com.belroto.partneratarikafa.utils.network.RequestHelperListener;
import com.belroto.partneratarikafa.utils.network.SingleRequestClient;
import com.belroto.partneratarikafa.utils.recyclerview.VerticalSpaceItemDecoration;
import com.belroto.partneratarikafa.utils.wall.WallUserInterface;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import org.acra.ACRA;

public class WallFragment extends Fragment implements WallAdapter.Listener {
    /**
     * Rows given to WallAdapter, mixing Wall.Header, Wall.VideoHeader, Wall.Normal posts and ad
     * objects by position, so index 0 is the header after a first-page fetch and index 1 is where
     * the video header is inserted or replaced.
     */
    ArrayList<Object> objects = new ArrayList<>();
    /**
     * Built in initView and registered only after a fetch returns rows; reload(true) removes it so
     * no scroll handling runs against an emptied list.
     */
    RecyclerView.OnScrollListener recyclerViewOnScrollListener;
    PullRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    WallAdapter wallAdapter;
    RelativeLayout clickPhotoLayout, clickMessageLayout, clickVideoLayout;
    RelativeLayout clickVirtualPhotoLayout, clickVirtualMessageLayout, clickVirtualVideoLayout, clickVirtualLayout;
    LocalStorage localStorage;
    OkHttpClient client;
    /**
     * Set when a returned page is shorter than 13 items and checked by onAtTheEndOfView; only
     * reload(true) sets it back to false.
     */
    boolean noMoreItems = false;
    RequestHelper requestHelper;
    RequestHelperListener requestHelperListener;
    /**
     * Paging cursor: empty means the next fetch is a first page that rebuilds the list, otherwise
     * it is the timestamp from the previous fetch and the next fetch appends.
     */
    String latestTs = "";
    Utils utils;
    /**
     * wallNormalFirst and wallNormalLast hold the posts last seen at the first and last visible
     * rows, for playback and muteVideos; wallNormal is the pinned post from onPinnedItemFound;
     * wallNormalComment is the post whose comments were opened last.
     */
    Wall.Normal wallNormalFirst = null, wallNormalLast = null, wallNormal, wallNormalComment;
    GoogleBanner300x250 googleBanner300x250;
    GoogleBanner300x250Bottom googleBanner300x250Second;
    Activity myActivity;
    /**
     * currentPosition is the row given to onCommentClick and rewritten by setWallNormalComment;
     * deletePosition is the row given to onDeleteClick and removed by deleteItemFromList.
     */
    int currentPosition, deletePosition;
    LinearLayout topLayout, topVirtualLayout;
    /**
     * timerVideoStatusCheck polls the video status on a fixed period and timerVideoUpload watches
     * for a finished background upload; a null field means no timer is running, which is how each
     * is kept to one instance.
     */
    Timer timerVideoStatusCheck, timerVideoUpload;
    /**
     * The last status and sent time reported by onVideoStatusChanged; within this class they are
     * only written.
     */
    String videoStatus, videoSentAt;
    AdManager adManager;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.layout_fragment_wall, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // myActivity stays null for a non-Activity context, and the rest of the class reads a
            // null myActivity as detached and skips its UI work.
            myActivity = (Activity)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference makes network callbacks that arrive after detach skip their
        // runOnUiThread work instead of touching a dead screen.
        myActivity = null;
        // Status polling stops with the screen; the next first page starts it again.
        if (timerVideoStatusCheck != null) {
            timerVideoStatusCheck.cancel();
            timerVideoStatusCheck = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared again here as well, so the reference is also gone after onDestroy.
        myActivity = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All wiring happens once the view exists, because initView looks up child views from the
        // inflated layout.
        initView(view);
    }

    public Wall.Normal getWallNormalComment() {
        // Returns the post set by onCommentClick, or the updated one set by setWallNormalComment.
        return wallNormalComment;
    }

    /**
     * Takes the updated post for the row whose comments were opened and writes it over objects at
     * currentPosition, which onCommentClick recorded; for example opening comments on row 4 and
     * coming back replaces row 4. The field is stored even when detached, but the list is only
     * changed while myActivity is set.
     */
    public void setWallNormalComment(final Wall.Normal wallNormalComment) {
        this.wallNormalComment = wallNormalComment;

        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    objects.set(currentPosition, wallNormalComment);
                    wallAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    private void initialize() {
        // One listener receives every RequestHelper result for this screen; each callback moves
        // its work onto the UI thread because the list and adapter must only be changed there.
        requestHelperListener = new RequestHelperListener() {
            @Override
            public void onVideoStatusChanged(final String status, final String sentAt) {
                super.onVideoStatusChanged(status, sentAt);
                if (myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            videoStatus = status;
                            videoSentAt = sentAt;

                            if (objects.size() > 1) {
                                switch (status) {
                                    // Inserts the in-progress header at index 1 when no
                                    // VideoHeader is there, otherwise replaces it, so repeated
                                    // polls refresh sentAt without stacking headers.
                                    case "inprogress":
                                        if (!(objects.get(1) instanceof Wall.VideoHeader)) {
                                            objects.add(1,
                                                    new Wall.VideoHeader(localStorage.getString("belroto_user_name", ""),
                                                            localStorage.getString("belroto_user_avatar", ""),
                                                            "Videonuz hazırlanıyor!",
                                                            sentAt, true)
                                            );
                                            wallAdapter.notifyDataSetChanged();
                                        } else {
                                            objects.set(1,
                                                    new Wall.VideoHeader(localStorage.getString("belroto_user_name", ""),
                                                            localStorage.getString("belroto_user_avatar", ""),
                                                            "Videonuz hazırlanıyor!",
                                                            sentAt, true)
                                            );
                                            wallAdapter.notifyDataSetChanged();
                                        }
                                        break;
                                    // The error header follows the same insert-or-replace rule,
                                    // with false as its last argument instead of true.
                                    case "error":
                                        if (!(objects.get(1) instanceof Wall.VideoHeader)) {
                                            objects.add(1,
                                                    new Wall.VideoHeader(localStorage.getString("belroto_user_name", ""),
                                                            localStorage.getString("belroto_user_avatar", ""),
                                                            "Video yüklenirken bir hata oluştu!",
                                                            sentAt, false)
                                            );
                                            wallAdapter.notifyDataSetChanged();
                                        } else {
                                            objects.set(1,
                                                    new Wall.VideoHeader(localStorage.getString("belroto_user_name", ""),
                                                            localStorage.getString("belroto_user_avatar", ""),
                                                            "Video yüklenirken bir hata oluştu!",
                                                            sentAt, false)
                                            );
                                            wallAdapter.notifyDataSetChanged();
                                        }

                                        // Polling stops on error, but isVideoAdded stays true, so
                                        // the next first-page fetch starts polling again.
                                        if (myActivity != null) {
                                            myActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (timerVideoStatusCheck != null) {
                                                        timerVideoStatusCheck.cancel();
                                                        timerVideoStatusCheck = null;
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    // Once the video is active, isVideoAdded is cleared so later
                                    // first-page fetches do not restart polling, the timer is
                                    // stopped, and reload(true) rebuilds the whole wall so the new
                                    // post comes from the server.
                                    case "active":
                                        if (myActivity != null) {
                                            myActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MainActivity.isVideoAdded = false;

                                                    if (!(objects.get(1) instanceof Wall.VideoHeader)) {
                                                        objects.remove(1);
                                                    }

                                                    if (timerVideoStatusCheck != null) {
                                                        timerVideoStatusCheck.cancel();
                                                        timerVideoStatusCheck = null;
                                                    }

                                                    reload(true);
                                                }
                                            });
                                        }
                                        break;
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void onWallFetched(final ArrayList<Object> list, final String timestamp) {
                super.onWallFetched(list, timestamp);

                if (myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stop swipe refresh.
                            swipeRefreshLayout.setRefreshing(false);

                            // Check for more items.
                            if (list.size() < 13) {
                                // The threshold is 13: a page of 12 marks the end and blocks
                                // load-more, a page of 13 or more leaves it open.
                                noMoreItems = true;
                            }

                            // Add.
                            if (latestTs.equals("")) {
                                // First page: the list is rebuilt from scratch with a header made
                                // from the stored hashtag and message at index 0, followed by the
                                // fetched rows.
                                Wall.Header header = new Wall.Header(
                                        localStorage.getString("settings.wall.hashtag", ""),
                                        localStorage.getString("settings.wall.message", "")
                                );

                                objects.clear();
                                objects.add(header);
                                if (!list.isEmpty() && list.size() != 0) {
                                    objects.addAll(list);
                                }

                                // Banner placement example: a header plus 4 posts gives 5 rows, so
                                // the first banner goes to index 3 after the header and two posts;
                                // a header plus 2 posts gives 3 rows and the banner is appended at
                                // the end.
                                if (objects.size() >= 5) {
                                    if (googleBanner300x250 != null) {
                                        objects.add(3, googleBanner300x250);
                                    }

                                    wallAdapter.notifyDataSetChanged();
                                } else {
                                    if (googleBanner300x250 != null) {
                                        objects.add(googleBanner300x250);
                                    }

                                    wallAdapter.notifyDataSetChanged();
                                }

                                // The size checked here already counts the first banner. With 20
                                // rows the second banner is inserted at index 15; with exactly 15
                                // rows add(15) appends it; with fewer it is appended.
                                if (objects.size() >= 15) {
                                    if (googleBanner300x250Second != null) {
                                        objects.add(15, googleBanner300x250Second);
                                    }

                                    wallAdapter.notifyDataSetChanged();
                                } else {
                                    if (googleBanner300x250Second != null) {
                                        objects.add(googleBanner300x250Second);
                                    }

                                    wallAdapter.notifyDataSetChanged();
                                }

                                // Polling starts only for a pending added video and only when no
                                // timer exists. It runs at once (delay 0) and then every
                                // settings.wall.video.duration seconds, so the default "30" gives
                                // 30 * 1000 = 30000 ms; a non-numeric setting makes parseInt
                                // throw.
                                if (MainActivity.isVideoAdded) {
                                    if (timerVideoStatusCheck == null) {
                                        timerVideoStatusCheck = new Timer();
                                        timerVideoStatusCheck.scheduleAtFixedRate(new TimerTask() {
                                            @Override
                                            public void run() {
                                                requestHelper.fetchChannelWallVideoStatus(MainActivity.currentAddedPostId);
                                            }
                                        }, 0, Integer.parseInt(localStorage.getString("settings.wall.video.duration", "30")) * 1000);
                                    }
                                }

                                // Checks every 500 ms for a background upload, with one watcher at
                                // a time. While no uploaded URL exists, an uploading VideoHeader is
                                // kept at index 1 (when the screen is attached). Once the URL
                                // appears, the header is removed, the wall item is saved with the
                                // text plus the hashtag, and the watcher stops. Setting
                                // isVideoAdded makes the next first-page fetch start status
                                // polling. Clearing isVideoUploadingBackground stops later
                                // first-page fetches from starting another watcher.
                                if (MainActivity.isVideoUploadingBackground && timerVideoUpload == null) {
                                    timerVideoUpload = new Timer();
                                    timerVideoUpload.scheduleAtFixedRate(new TimerTask() {
                                        @Override
                                        public void run() {
                                            // This check runs on the timer's thread every 500 ms,
                                            // so every list change below is posted to the UI
                                            // thread.
                                            if (MainActivity.requestHelper.getUploadedVideoUrl() == null) {
                                                if (myActivity != null) myActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // More than 2 rows are required before inserting, so
                                                        // the header and at least two more rows are in
                                                        // place.
                                                        if (!objects.isEmpty() && objects.size() > 2) {
                                                            if (!(objects.get(1) instanceof Wall.VideoHeader)) {
                                                                objects.add(1,
                                                                        new Wall.VideoHeader(
                                                                                localStorage.getString("belroto_user_name", ""),
                                                                                localStorage.getString("belroto_user_avatar", ""),
                                                                                "Videonuz yükleniyor!",
                                                                                "", true)
                                                                );
                                                                wallAdapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    }
                                                });
                                            } else {
                                                if (myActivity != null) {
                                                    myActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Once the upload URL exists, the uploading header
                                                            // is removed if it is still at index 1.
                                                            if (!objects.isEmpty() && objects.size() > 2) {
                                                                if (objects.get(1) instanceof Wall.VideoHeader) {
                                                                    objects.remove(1);
                                                                }
                                                            }
                                                        }
                                                    });
                                                }

                                                try {
                                                    // The flags change before the save call, so they
                                                    // stay changed even if saveWallItem throws, while
                                                    // currentWallText is cleared only after the save
                                                    // returns.
                                                    MainActivity.isVideoAdded = true;
                                                    MainActivity.isVideoUploadingBackground = false;

                                                    // The post text is the current wall text, a space,
                                                    // and the stored hashtag, so "hello" with "#tag"
                                                    // becomes "hello #tag"; a successful save reaches
                                                    // onWallItemSaved, which reloads the wall.
                                                    MainActivity.requestHelper.saveWallItem(
                                                            MainActivity.requestHelper.getUploadedVideoUrl(),
                                                            null,
                                                            MainActivity.currentWallText
                                                                    + " " + localStorage.getString("settings.wall.hashtag", ""),
                                                            localStorage.getString("belroto_user_accessToken", ""),
                                                            localStorage.getString("belroto_user_id", ""),
                                                            localStorage.getString("settings.wall.id", "")
                                                    );

                                                    MainActivity.currentWallText = "";
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }

                                                try {
                                                    // Inside a TimerTask, cancel() stops this task from
                                                    // running again; the timer's cancel() ends its thread.
                                                    cancel();
                                                    timerVideoUpload.cancel();
                                                    // Nulling the field lets a later first-page fetch
                                                    // start a new watcher for the next background
                                                    // upload.
                                                    timerVideoUpload = null;
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }, 0, 500);
                                }
                            } else {
                                // Later pages append only rows not already in objects by equals,
                                // so a page that overlaps the previous one does not add
                                // duplicates.
                                if (!list.isEmpty() && list.size() != 0) {
                                    for (int i = 0; i < list.size(); i++) {
                                        if (!objects.contains(list.get(i))) {
                                            objects.add(list.get(i));
                                        }

                                        wallAdapter.notifyDataSetChanged();
                                    }
                                }
                            }

                            // Removing before adding keeps exactly one copy of the scroll listener
                            // across repeated fetches, and the adapter listener is set back
                            // because reload(true) set it to null.
                            if (!objects.isEmpty()) {
                                recyclerView.removeOnScrollListener(recyclerViewOnScrollListener);
                                recyclerView.addOnScrollListener(recyclerViewOnScrollListener);
                                wallAdapter.setListener(WallFragment.this);
                            }

                            // Storing the cursor last means the first-page test above used the old
                            // value; the next reload(false) continues from this timestamp.
                            latestTs = timestamp;
                        }
                    });
                }
            }

            @Override
            public void onWallItemSaved(String id) {
                super.onWallItemSaved(id);
                if (myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reload(true);
                        }
                    });
                }
            }

            @Override
            public void onDeleteFinished() {
                // Nothing is done here; the row itself is removed through deleteItemFromList.
                super.onDeleteFinished();
            }

            // When channel details arrive, a wall page is requested from the current cursor.
            // Boolean.parseBoolean is true only for "true" in any case, so a missing comment
            // setting (default "false") or any other text requests without comments.
            @Override
            public void onChannelDetailsParsed(int totalPhoto, int totalFavPhoto, int publicPhoto, int totalVideo, int videoCount, int followerCount, int followingCount, ArrayList<Integer> likedAlbumIds, ArrayList<Object> list, ArrayList<Object> notificationList) {
                super.onChannelDetailsParsed(totalPhoto, totalFavPhoto, publicPhoto, totalVideo, videoCount, followerCount, followingCount, likedAlbumIds, list, notificationList);

                // Fetch user wall items.
                requestHelper.fetchChannelWall(latestTs, Boolean.parseBoolean(localStorage.getString("settings.wall.comment", "false")));
            }
        };

        // Shared services come from the application object, and each is fetched only if still
        // null, so calling initialize again keeps the existing ones; requestHelper is created once
        // and given the listener built above.
        if (myActivity != null) {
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
                requestHelper = new RequestHelper(myActivity, client, utils, localStorage);
                requestHelper.setListener(requestHelperListener);
            }

            // The AdManager host and ad values come from storage: an empty VNET_AD gives empty
            // host and ad, a VNET_HOST of "home" gives "home" with the stored ad, and any other
            // host passes both stored values.
            if (myActivity != null) {
                if (localStorage.getString("VNET_AD", "").equals("")) {
                    adManager = new AdManager("", "", myActivity, client, myActivity, localStorage,
                            ((PartnerApplication)myActivity.getApplicationContext()).getCookies(),
                            ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds()

                    );
                } else {
                    if (localStorage.getString("VNET_HOST", "").equals("home")) {
                        adManager = new AdManager("home", localStorage.getString("VNET_AD", ""), myActivity,
                                client, myActivity, localStorage,
                                ((PartnerApplication)myActivity.getApplicationContext()).getCookies(),
                                ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds()

                        );
                    } else {
                        adManager = new AdManager(
                                localStorage.getString("VNET_HOST", ""),
                                localStorage.getString("VNET_AD", ""),
                                myActivity,
                                client,
                                myActivity,
                                localStorage,
                                ((PartnerApplication)myActivity.getApplicationContext()).getCookies(),
                                ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds()

                        );
                    }
                }
            }
        }
    }

    /**
     * Exactly one of two button sets gets click handlers: the plain set when either virtual-item
     * setting equals "false", the virtual set otherwise. A missing key reads as "", which is not
     * "false", so it selects the virtual set. The scroll listener uses the same rule to pick which
     * top bar to show.
     */
    public void initializeActions() {
        if (localStorage.getString("settings.virtualItem.status", "").equals("false") || localStorage.getString("settings.virtualItem.wall", "").equals("false")) {
            clickMessageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myActivity != null) {
                        // Each click builds a new WallUserInterface and passes this fragment's
                        // requestHelper.
                        new WallUserInterface(MainActivity.twitterAuthClient).onClickMessage(myActivity, requestHelper);
                    }
                }
            });

            clickPhotoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myActivity != null) {
                        new WallUserInterface(MainActivity.twitterAuthClient).onClickPhoto(myActivity, requestHelper);
                    }
                }
            });

            clickVideoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myActivity != null) {
                        new WallUserInterface(MainActivity.twitterAuthClient).onClickVideo(myActivity, requestHelper);
                    }
                }
            });
        } else {
            clickVirtualMessageLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myActivity != null) {
                        new WallUserInterface(MainActivity.twitterAuthClient).onClickMessage(myActivity, requestHelper);
                    }
                }
            });

            clickVirtualVideoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myActivity != null) {
                        new WallUserInterface(MainActivity.twitterAuthClient).onClickVideo(myActivity, requestHelper);
                    }
                }
            });

            clickVirtualPhotoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myActivity != null) {
                        new WallUserInterface(MainActivity.twitterAuthClient).onClickPhoto(myActivity, requestHelper);
                    }
                }
            });

            clickVirtualLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (myActivity != null) {
                        // The virtual button passes MainActivity.requestHelper rather than this
                        // fragment's requestHelper.
                        new WallUserInterface(MainActivity.twitterAuthClient).onClickVirtual(myActivity, MainActivity.requestHelper);
                    }
                }
            });
        }

        // Pull-to-refresh hides both top bars, sends two tracking events and rebuilds the wall;
        // the spinner is turned off when onWallFetched runs.
        swipeRefreshLayout.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The spinner is set on explicitly here; only the first lines of
                            // onWallFetched turn it off.
                            swipeRefreshLayout.setRefreshing(true);
                            topLayout.setVisibility(View.GONE);
                            topVirtualLayout.setVisibility(View.GONE);
                            utils.getGemius().sendGemiusSecondTrack();
                            utils.getGoogleAnalytics().sendEventAnalytics("swipe_refresh", "wall");
                            reload(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Order matters: initialize runs first so localStorage and utils exist before the adapter is
     * built, the scroll listener is created before any fetch can register it, and the views are
     * looked up before initializeActions sets their click handlers.
     */
    private void initView(View view) {
        initialize();

        if (myActivity != null) {
            // The adapter is given the same objects list this class changes, so a change plus a
            // notify call here is what updates the screen.
            wallAdapter = new WallAdapter(myActivity, objects, localStorage, utils);
            linearLayoutManager = new LinearLayoutManager(myActivity);
            recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(linearLayoutManager);
            // 15 is the vertical space passed to the item decoration between rows.
            recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(15));
            recyclerView.setAdapter(wallAdapter);
        }

        recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (myActivity != null) {
                    myActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition(),
                                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                            // Positions are -1 when no row is laid out, and the whole block is
                            // skipped then.
                            if (firstVisibleItem >= 0 && lastVisibleItem >= 0) {
                                if (!objects.isEmpty()) {
                                    if (objects.get(firstVisibleItem) instanceof Wall.Normal) {
                                        wallNormalFirst = (Wall.Normal)objects.get(firstVisibleItem);
                                    }

                                    if (objects.get(lastVisibleItem) instanceof Wall.Normal) {
                                        wallNormalLast = (Wall.Normal)objects.get(lastVisibleItem);
                                    }

                                    try {
                                        // Scrolling up (dy below 0): when a single row fills the
                                        // screen its post plays; otherwise the first visible post
                                        // plays and the last one is paused if the first is a
                                        // video.
                                        if (dy < 0) {
                                            if (firstVisibleItem == lastVisibleItem) {
                                                if (wallNormalFirst != null) {
                                                    // A duration of -1 is taken as not prepared yet, so
                                                    // start is put in an OnPreparedListener instead of
                                                    // called directly.
                                                    if (wallNormalFirst.mediaPlayer.getDuration() == -1) {
                                                        wallNormalFirst.setSoundOn(false);
                                                        wallNormalFirst.imgVideoLoading.clearAnimation();
                                                        wallNormalFirst.imgVideoLoading.setVisibility(View.GONE);

                                                        wallNormalFirst.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                            @Override
                                                            public void onPrepared(MediaPlayer mp) {
                                                                mp.start();
                                                            }
                                                        });
                                                    } else {
                                                        wallNormalFirst.setSoundOn(false);
                                                        wallNormalFirst.imgVideoLoading.clearAnimation();
                                                        wallNormalFirst.imgVideoLoading.setVisibility(View.GONE);
                                                        wallNormalFirst.mediaPlayer.start();
                                                    }
                                                }
                                            } else {
                                                if (wallNormalFirst != null) {
                                                    if (wallNormalFirst.mediaPlayer != null) {
                                                        wallNormalFirst.setSoundOn(false);
                                                        wallNormalFirst.imgVideoLoading.clearAnimation();
                                                        wallNormalFirst.imgVideoLoading.setVisibility(View.GONE);

                                                        if (wallNormalFirst.mediaPlayer.getDuration() == -1) {
                                                            wallNormalFirst.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                                @Override
                                                                public void onPrepared(MediaPlayer mp) {
                                                                    mp.start();
                                                                }
                                                            });
                                                        } else {
                                                            wallNormalFirst.imgVideoLoading.clearAnimation();
                                                            wallNormalFirst.imgVideoLoading.setVisibility(View.GONE);
                                                            wallNormalFirst.mediaPlayer.start();
                                                        }
                                                    }
                                                }

                                                if (wallNormalLast != null) {
                                                    if (wallNormalFirst != null) {
                                                        if (wallNormalLast.mediaPlayer != null) {
                                                            if (wallNormalFirst.isVideo) {
                                                                wallNormalLast.setSoundOn(false);
                                                                wallNormalLast.imgVideoLoading.clearAnimation();
                                                                wallNormalLast.imgVideoLoading.setVisibility(View.GONE);
                                                                wallNormalLast.mediaPlayer.pause();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Scrolling down or with no vertical move: a single
                                            // visible row plays; otherwise the last visible post
                                            // plays, following the same duration check.
                                            if (firstVisibleItem == lastVisibleItem) {
                                                if (wallNormalFirst != null) {
                                                    if (wallNormalFirst.mediaPlayer.getDuration() == -1) {
                                                        wallNormalFirst.setSoundOn(false);
                                                        wallNormalFirst.imgVideoLoading.clearAnimation();
                                                        wallNormalFirst.imgVideoLoading.setVisibility(View.GONE);

                                                        wallNormalFirst.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                            @Override
                                                            public void onPrepared(MediaPlayer mp) {
                                                                mp.start();
                                                            }
                                                        });
                                                    } else {
                                                        wallNormalFirst.setSoundOn(false);
                                                        wallNormalFirst.imgVideoLoading.clearAnimation();
                                                        wallNormalFirst.imgVideoLoading.setVisibility(View.GONE);
                                                        wallNormalFirst.mediaPlayer.start();
                                                    }
                                                }
                                            } else {
                                                if (wallNormalLast != null) {
                                                    if (wallNormalLast.mediaPlayer != null) {
                                                        if (wallNormalLast.mediaPlayer.getDuration() == -1) {
                                                            wallNormalLast.setSoundOn(false);
                                                            wallNormalLast.imgVideoLoading.clearAnimation();
                                                            wallNormalLast.imgVideoLoading.setVisibility(View.GONE);

                                                            wallNormalLast.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                                @Override
                                                                public void onPrepared(MediaPlayer mp) {
                                                                    mp.start();
                                                                }
                                                            });
                                                        } else {
                                                            wallNormalLast.setSoundOn(false);
                                                            wallNormalLast.imgVideoLoading.clearAnimation();
                                                            wallNormalLast.imgVideoLoading.setVisibility(View.GONE);
                                                            wallNormalLast.mediaPlayer.start();
                                                        }
                                                    }
                                                }

                                                if (wallNormalLast != null) {
                                                    if (wallNormalFirst != null) {
                                                        if (wallNormalFirst.mediaPlayer != null) {
                                                            if (wallNormalLast.isVideo) {
                                                                wallNormalLast.setSoundOn(false);
                                                                wallNormalFirst.imgVideoLoading.clearAnimation();
                                                                wallNormalFirst.imgVideoLoading.setVisibility(View.GONE);
                                                                wallNormalFirst.mediaPlayer.pause();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) { }

                                    if (!objects.isEmpty()) {
                                        // The top bar appears once row 0 has scrolled out of view
                                        // and hides again when row 0 is the first visible row; the
                                        // bar chosen follows the same virtual-item rule as
                                        // initializeActions.
                                        if (firstVisibleItem != 0) {
                                            if (!localStorage.getString("settings.virtualItem.status", "").equals("false") && !localStorage.getString("settings.virtualItem.wall", "").equals("false")) {
                                                topVirtualLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                topLayout.setVisibility(View.VISIBLE);
                                            }
                                        } else {
                                            if (!localStorage.getString("settings.virtualItem.status", "").equals("false") && !localStorage.getString("settings.virtualItem.wall", "").equals("false")) {
                                                topVirtualLayout.setVisibility(View.GONE);
                                            } else {
                                                topLayout.setVisibility(View.GONE);
                                            }
                                        }

                                        // The video button is hidden when settings.wall.video is
                                        // "false" or missing, since the default is "false"; this
                                        // check only runs on scroll.
                                        if (localStorage.getString("settings.wall.video", "false").equals("false")) {
                                            clickVideoLayout.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        };

        // The views are looked up after the scroll listener is built; the listener refers to these
        // fields only once it runs.
        swipeRefreshLayout = (PullRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        clickPhotoLayout = (RelativeLayout)view.findViewById(R.id.clickPhotoLayout);
        clickVideoLayout = (RelativeLayout)view.findViewById(R.id.clickVideoLayout);
        clickMessageLayout = (RelativeLayout)view.findViewById(R.id.clickMessageLayout);
        clickVirtualPhotoLayout = (RelativeLayout)view.findViewById(R.id.clickVirtualPhotoLayout);
        clickVirtualVideoLayout = (RelativeLayout)view.findViewById(R.id.clickVirtualVideoLayout);
        clickVirtualLayout = (RelativeLayout)view.findViewById(R.id.clickVirtualLayout);
        clickVirtualMessageLayout = (RelativeLayout)view.findViewById(R.id.clickVirtualMessageLayout);
        topLayout = (LinearLayout)view.findViewById(R.id.topLayout);
        topVirtualLayout = (LinearLayout)view.findViewById(R.id.topVirtualLayout);

        // Both top bars start hidden, since the list begins at row 0.
        topLayout.setVisibility(View.GONE);
        topVirtualLayout.setVisibility(View.GONE);

        initializeActions();
    }

    /**
     * Smoothly scrolls back to row 0 on the UI thread; nothing happens while detached.
     */
    public void scrollToTop() {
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
     * Removes the row recorded by onDeleteClick and refreshes the adapter directly, without
     * posting to the UI thread itself.
     */
    public void deleteItemFromList() {
        objects.remove(deletePosition);
        wallAdapter.notifyDataSetChanged();
    }

    /**
     * Runs only for a pinned post marked sponsored, loading its view value into
     * MainActivity.adWebView with an "#EEEEEE" background.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void sendView() {
        if (wallNormal != null) {
            if (wallNormal.sponsored) {
                try {
                    if (myActivity != null) {
                        utils.getAdWebViewLoader().loadWebView(myActivity, MainActivity.adWebView, wallNormal.getView(), "#EEEEEE");
                    }
                } catch (Exception exception) {
                    // Load failures go to ACRA only when settings.crashReporting.url equals "all";
                    // any other value, including a missing one, drops them silently.
                    if (!localStorage.getString("settings.crashReporting.url", "").equals("")) {
                        if (localStorage.getString("settings.crashReporting.url", "").equals("all")) {
                            ACRA.getErrorReporter().handleException(exception);
                        }
                    }
                }
            }
        }
    }

    /**
     * With clearAll, the rows, the end flag, the adapter contents, the adapter listener, the
     * scroll listener and the cursor are all reset, so a first page follows. A first page always
     * goes through an ad request first, and later pages go straight to fetchChannelWall with the
     * stored cursor.
     */
    public void reload(boolean clearAll) {
        if (clearAll) {
            objects.clear();
            noMoreItems = false;

            if (wallAdapter != null) {
                wallAdapter.clear();
                wallAdapter.notifyDataSetChanged();
                // With no adapter listener, callbacks such as onAtTheEndOfView cannot fire against
                // the emptied list until onWallFetched sets it back.
                wallAdapter.setListener(null);
            }

            if (recyclerView != null) {
                recyclerView.removeOnScrollListener(recyclerViewOnScrollListener);
            }

            latestTs = "";
        }

        if (latestTs.equals("")) {
            // AdManager is built here if initialize did not build one, using the same host and ad
            // rules.
            if (adManager == null && myActivity != null) {
                if (localStorage.getString("VNET_AD", "").equals("")) {
                    adManager = new AdManager("", "", myActivity, client, myActivity, localStorage,
                            ((PartnerApplication)myActivity.getApplicationContext()).getCookies(),
                            ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds()

                    );
                } else {
                    if (localStorage.getString("VNET_HOST", "").equals("home")) {
                        adManager = new AdManager("home", localStorage.getString("VNET_AD", ""), myActivity,
                                client, myActivity, localStorage,
                                ((PartnerApplication)myActivity.getApplicationContext()).getCookies(),
                                ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds()

                        );
                    } else {
                        adManager = new AdManager(
                                localStorage.getString("VNET_HOST", ""),
                                localStorage.getString("VNET_AD", ""),
                                myActivity,
                                client,
                                myActivity,
                                localStorage,
                                ((PartnerApplication)myActivity.getApplicationContext()).getCookies(),
                                ((PartnerApplication)myActivity.getApplicationContext()).getAdZoneIds()

                        );
                    }
                }
            }

            // The request listener is replaced on every first-page reload. Whether the ad call
            // responds, fails or errors, each path ends by fetching the wall, so ads never block
            // the posts.
            adManager.setRequestListener(new AdManager.Listener() {
                @Override
                public void onResponse(ArrayList<Object> objects) {
                    // The parameter objects hides the field of the same name, so inside this
                    // method objects means the returned ad list, not the wall rows.
                    if (objects.size() > 0) {
                        for (int i = 0; i < objects.size(); i ++) {
                            if (objects.get(i) instanceof GoogleBanner300x250) {
                                // A later match overwrites an earlier one, and these fields are
                                // not reset when a response lacks a banner, so a banner from a
                                // previous response is placed again.
                                googleBanner300x250 = (GoogleBanner300x250)objects.get(i);
                            }

                            if (objects.get(i) instanceof GoogleBanner300x250Bottom) {
                                googleBanner300x250Second = (GoogleBanner300x250Bottom)objects.get(i);
                            }

                            if (objects.get(i) instanceof Interstitial) {
                                // With no interstitial loaded yet, one is requested and loaded;
                                // with one already loaded it is shown, unless this is the first
                                // launch.
                                if (AdGoogleInterstitialLoader.getmInterstitialAd() == null) {
                                    final Interstitial interstitial = (Interstitial)objects.get(i);

                                    if (myActivity != null) {
                                        myActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (myActivity != null) AdGoogleInterstitialLoader.requestAndLoad(myActivity, interstitial);
                                            }
                                        });
                                    }
                                } else {
                                    if (myActivity != null) {
                                        myActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!MainActivity.isFirstLaunch) {
                                                    try {
                                                        // A set isLogin uses up one show: the first response
                                                        // after a login only clears the flag, and the next
                                                        // one shows the ad.
                                                        if (MainActivity.isLogin) {
                                                            MainActivity.isLogin = false;
                                                        } else {
                                                            AdGoogleInterstitialLoader.show(myActivity);
                                                        }
                                                    } catch (Exception error) {
                                                        error.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }

                        // After all the returned ads are handled, the wall page is requested from
                        // the current cursor on the UI thread.
                        if (myActivity != null) {
                            myActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestHelper.fetchChannelWall(latestTs, Boolean.parseBoolean(localStorage.getString("settings.wall.comment", "false")));
                                }
                            });
                        }
                    } else {
                        if (myActivity != null) {
                            myActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestHelper.fetchChannelWall(latestTs, Boolean.parseBoolean(localStorage.getString("settings.wall.comment", "false")));
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailure() {
                    // Fetch user wall items.
                    if (myActivity != null) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestHelper.fetchChannelWall(latestTs, Boolean.parseBoolean(localStorage.getString("settings.wall.comment", "false")));
                            }
                        });
                    }
                }

                @Override
                public void onError() {
                    // Fetch user wall items.
                    if (myActivity != null) {
                        myActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestHelper.fetchChannelWall(latestTs, Boolean.parseBoolean(localStorage.getString("settings.wall.comment", "false")));
                            }
                        });
                    }
                }

                @Override
                public void adDataLoad(long loadTime) {
                }
            });

            if (myActivity != null) {
                // The ad request names the wall placement and passes the channel id and ad API
                // version from string resources; it is only sent while attached.
                adManager.checkVast("", "wall", "wall", null, 1,
                        myActivity.getResources().getString(R.string.channel_id),
                        getResources().getString(R.string.ad_api_version));
            }
        } else {
            // Later pages skip the ad request and fetch the next page from latestTs.
            if (myActivity != null) {
                myActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestHelper.fetchChannelWall(latestTs, Boolean.parseBoolean(localStorage.getString("settings.wall.comment", "false")));
                    }
                });
            }
        }
    }

    /**
     * Stops the players of the last recorded first and last posts when they are videos; after stop
     * a MediaPlayer must be prepared again before start works. Each stop is caught on its own, so
     * a failure on one does not skip the other.
     */
    public void muteVideos() {
        try {
            if (wallNormalFirst != null) {
                if (wallNormalFirst.isVideo) {
                    if (wallNormalFirst.mediaPlayer != null) {
                        try {
                            wallNormalFirst.mediaPlayer.stop();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }

            if (wallNormalLast != null) {
                if (wallNormalLast.isVideo) {
                    if (wallNormalLast.mediaPlayer != null) {
                        try {
                            wallNormalLast.mediaPlayer.stop();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPinnedItemFound(Wall.Normal wallNormal) {
        // The first time the wall is shown the post is found only after the page was selected.
        boolean first = this.wallNormal == null;
        this.wallNormal = wallNormal;
        // sendView runs only when no pinned post was stored before, so later finds only update the
        // field without loading the sponsored view again.
        if (first) sendView();
    }

    @Override
    public void onAtTheEndOfView() {
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!noMoreItems) {
                        if (objects.size() > 14) {
                            utils.getGoogleAnalytics().sendEventAnalytics("load_more", "wall");
                            reload(false);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onLikeClick(final String id) {
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (id != null) {
                        if (localStorage.getString(id + "_like", "").equals("")) {
                            MainActivity.requestHelper.like("wall", "like", id, null);
                        } else {
                            MainActivity.requestHelper.like("wall", "unlike", id, null);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onItemClicked(final String type, final int position) {
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (type) {
                        case "clickMessage":
                            if (myActivity != null) {
                                new WallUserInterface(MainActivity.twitterAuthClient)
                                        .onClickMessage(myActivity, requestHelper);
                            }
                            break;
                        case "clickVideo":
                            if (myActivity != null) {
                                new WallUserInterface(MainActivity.twitterAuthClient)
                                        .onClickVideo(myActivity, requestHelper);
                            }
                            break;
                        case "clickPhoto":
                            if (myActivity != null) {
                                new WallUserInterface(MainActivity.twitterAuthClient)
                                        .onClickPhoto(myActivity, requestHelper);
                            }
                            break;
                        case "pinned":
                            final Wall.Normal normal = (Wall.Normal) objects.get(position);

                            if (normal.getRedirection() != null) {
                                if (myActivity != null) {
                                    try {
                                        // A failure in resolveScheme is printed and does not stop
                                        // the click request below.
                                        MainActivity.resolveScheme(normal.getRedirection(), myActivity);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    if (!normal.getRedirection().contains("http")) {
                                        new SingleRequestClient(myActivity).execute(normal.click);
                                    }
                                }
                            }
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onDeleteClick(final String post, final String extra, final int position) {
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (objects.get(position) instanceof Wall.VideoHeader) {
                        MainActivity.isVideoAdded = false;

                        objects.remove(position);
                        wallAdapter.notifyDataSetChanged();

                        if (timerVideoStatusCheck != null) {
                            timerVideoStatusCheck.cancel();
                            timerVideoStatusCheck = null;
                        }
                    } else {
                        deletePosition = position;
                        utils.getGoogleAnalytics().sendEventAnalytics("wall", "delete_post_click");
                        new WallUserInterface(MainActivity.twitterAuthClient).showWallDeletePopup(myActivity, requestHelper, WallFragment.this, post);
                    }
                }
            });
        }
    }

    @Override
    public void onVirtualItemClick() {
        // Opens the virtual item flow with MainActivity.requestHelper, like the virtual top
        // button.
        new WallUserInterface(MainActivity.twitterAuthClient)
                .onClickVirtual(myActivity, MainActivity.requestHelper);
    }

    @Override
    public void onHateClick(final String id) {
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (id != null) {
                        if (localStorage.getString(id + "_hate", "").equals("")) {
                            MainActivity.requestHelper.hate("wall", "hate", id);
                        } else {
                            MainActivity.requestHelper.hate("wall", "unhate", id);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onCommentClick(final Wall.Normal wallNormal,
                               final String type,
                               final int position) {

        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wallNormalComment = wallNormal;
                    currentPosition = position;
                    final Intent intent = new Intent(myActivity, CommentActivity.class);
                    intent.putExtra("from", "wall");
                    intent.putExtra("id", wallNormal.getId());
                    intent.putExtra("type", type);
                    myActivity.startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onAdFailed(final int position) {
        if (myActivity != null) {
            myActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (objects.get(position) instanceof GoogleBanner300x250 ||
                                objects.get(position) instanceof GoogleBanner320x50 ||
                                objects.get(position) instanceof GoogleBanner320x100) {

                            objects.remove(position);
                            wallAdapter.notifyDataSetChanged();
                        } else if (objects.get(position) instanceof Item.AdBanner) {
                            if (((Item.AdBanner) objects.get(position)).isGoogleAd) {
                                objects.remove(position);
                                wallAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception exception) {
                        // Errors such as a position that no longer exists reach ACRA only when
                        // settings.crashReporting.url equals "all".
                        if (!localStorage.getString("settings.crashReporting.url", "").equals("")) {
                            if (localStorage.getString("settings.crashReporting.url", "").equals("all")) {
                                ACRA.getErrorReporter().handleException(exception);
                            }
                        }
                    }
                }
            });
        }
    }
}
