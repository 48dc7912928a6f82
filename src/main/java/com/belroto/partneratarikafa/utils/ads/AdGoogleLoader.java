/*
 * Builds Google banner AdViews, adds each one to a caller's RelativeLayout, and reports load
 * failures to whichever adapter listener this object was built with. The ListenerType passed to
 * loadAd picks which stored listener onAdFailedToLoad calls, so a type that does not match the
 * constructor reports nothing. VIDEO uses the listener set through setListener instead. When an ad
 * loads, the layout is made visible and the impression URL is passed to SingleRequestClient; when
 * the user leaves the app, the click URL is passed the same way.
 */
package com.belroto.partneratarikafa.utils.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.belroto.partneratarikafa.adapters.LeaderboardPointTableAdapter;
import com.belroto.partneratarikafa.adapters.ListFragmentVideoListAdapter;
import com.belroto.partneratarikafa.adapters.PlaylistModeAdapter;
import com.belroto.partneratarikafa.adapters.SocialFeedAdapter;
import com.belroto.partneratarikafa.adapters.SurveyAdapter;
import com.belroto.partneratarikafa.adapters.WallAdapter;
import com.belroto.partneratarikafa.utils.network.SingleRequestClient;

/**
 * Ads Banner Loader for the Google ads network.
 */
public class AdGoogleLoader
{
    Context context;
    AdGoogleLoaderListener listener;

    // Ad Loader listeners
    WallAdapter.Listener wallAdapterListener;
    LeaderboardPointTableAdapter.Listener leaderboardPointTableListener;
    PlaylistModeAdapter.Listener playlistModeAdapterListener;
    ListFragmentVideoListAdapter.Listener listFragmentVideoListAdapterListener;
    SocialFeedAdapter.Listener socialFeedAdapterListener;
    SurveyAdapter.Listener surveyAdapterListener;

    /**
     * Each adapter-specific constructor stores the context and exactly one listener, leaving the
     * others null.
     */
    public AdGoogleLoader(Context context, PlaylistModeAdapter.Listener playlistModeAdapterListener)
    {
        this.context = context;
        this.playlistModeAdapterListener = playlistModeAdapterListener;
    }

    public AdGoogleLoader(Context context, SocialFeedAdapter.Listener socialFeedAdapterListener)
    {
        this.context = context;
        this.socialFeedAdapterListener = socialFeedAdapterListener;
    }

    public AdGoogleLoader(Context context, WallAdapter.Listener wallAdapterListener)
    {
        this.context = context;
        this.wallAdapterListener = wallAdapterListener;
    }

    public AdGoogleLoader(Context context, ListFragmentVideoListAdapter.Listener listFragmentVideoListAdapterListener)
    {
        this.context = context;
        this.listFragmentVideoListAdapterListener = listFragmentVideoListAdapterListener;
    }

    public AdGoogleLoader(Context context, LeaderboardPointTableAdapter.Listener leaderboardPointTableListener)
    {
        this.context = context;
        this.leaderboardPointTableListener = leaderboardPointTableListener;
    }

    public AdGoogleLoader(Context context, SurveyAdapter.Listener surveyAdapterListener)
    {
        this.context = context;
        this.surveyAdapterListener = surveyAdapterListener;
    }

    /**
     * With no adapter listener stored, a failure can reach only a listener given to setListener,
     * and only for VIDEO.
     */
    public AdGoogleLoader(Context context)
    {
        this.context = context;
    }

    /**
     * The AdListener reads this field when a failure arrives, so a listener set after loadAd still
     * receives VIDEO failures from loads already started.
     */
    public void setListener(AdGoogleLoaderListener listener)
    {
        this.listener = listener;
    }

    /**
     * ListenerTypes for Ad Loader
     */
    public enum ListenerType {
        WALL, LEADERBOARD, PLAYLIST, HOMEPAGE,
        FEED, VIDEO, SURVEY
    }

    /**
     * Each value maps to the AdSize of the same name in loadAd.
     */
    public enum Size {
        MEDIUM_RECTANGLE,
        BANNER,
        LARGE_BANNER
    }

    /**
     * position is returned unchanged to the adapter listener's onAdFailed, which tells the adapter
     * which row's ad failed. The returned AdView has already been added to layout.
     */
    public AdView loadAd(final ListenerType listenerType, Size size, final RelativeLayout layout, String code, final String impression, final String click, final int position)
    {
        // Request a generic ad.
        AdRequest adRequest = new AdRequest.Builder()
            .build();

        final AdView adView = new AdView(context);
        adView.setAdUnitId(code);

        // A null size matches no branch, so the AdView is left without a size.
        if (size == Size.BANNER) {
            adView.setAdSize(AdSize.BANNER);
        }
        else if (size == Size.LARGE_BANNER) {
            adView.setAdSize(AdSize.LARGE_BANNER);
        }
        else if (size == Size.MEDIUM_RECTANGLE) {
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        }

        // SURVEY and LEADERBOARD show the layout at once. The other types keep it GONE until
        // onAdLoaded reveals it, so no empty slot shows while a banner loads or after it fails.
        if (listenerType == ListenerType.SURVEY || listenerType == ListenerType.LEADERBOARD) {
            layout.setVisibility(View.VISIBLE);
        }
        else {
            layout.setVisibility(View.GONE);
        }

        // Null pointer exception checking...
        if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Only GONE is changed to VISIBLE; a layout the caller made INVISIBLE stays
                    // hidden.
                    if (layout.getVisibility() == View.GONE) {
                        // make ad layout visible
                        layout.setVisibility(View.VISIBLE);
                    }

                    // make impression
                    new SingleRequestClient(context).execute(impression);
                    super.onAdLoaded();
                }

                @Override
                public void onAdLeftApplication() {
                    // make a click
                    super.onAdLeftApplication();
                    new SingleRequestClient(context).execute(click);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // VIDEO reports through the listener given to setListener. HOMEPAGE reports
                    // through the ListFragmentVideoListAdapter listener.
                    switch (listenerType) {
                        // Each case does nothing when its listener is null, for example when the
                        // constructor stored a different adapter's listener.
                        case WALL:
                            if (wallAdapterListener != null) {
                                wallAdapterListener.onAdFailed(position);
                            }
                            break;
                        case LEADERBOARD:
                            if (leaderboardPointTableListener != null) {
                                leaderboardPointTableListener.onAdFailed(position);
                            }
                            break;
                        case PLAYLIST:
                            if (playlistModeAdapterListener != null) {
                                playlistModeAdapterListener.onAdFailed(position);
                            }
                            break;
                        case HOMEPAGE:
                            if (listFragmentVideoListAdapterListener != null) {
                                listFragmentVideoListAdapterListener.onAdFailed(position);
                            }
                            break;
                        case FEED:
                            if (socialFeedAdapterListener != null) {
                                socialFeedAdapterListener.onAdFailed(position);
                            }
                            break;
                        case SURVEY:
                            if (surveyAdapterListener != null) {
                                surveyAdapterListener.onAdFailed(position);
                            }
                            break;
                        case VIDEO:
                            if (listener != null) {
                                listener.onVideoAdFailed();
                            }
                            break;
                        default:
                            break;
                    }

                    super.onAdFailedToLoad(errorCode);
                }
            });

            // The request starts only when the guard above passes; the view is still added to
            // layout below in every case.
            adView.loadAd(adRequest);
        }

        // Set layout background transparent for video.
        if (listenerType == ListenerType.SURVEY || listenerType == ListenerType.LEADERBOARD) {
            // SURVEY and LEADERBOARD get white, VIDEO gets transparent, and every other type gets
            // light grey.
            layout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        }
        else if (listenerType == ListenerType.VIDEO) {
            layout.setBackgroundColor(Color.TRANSPARENT);
        }
        else {
            layout.setBackgroundColor(Color.parseColor("#EEEEEE"));
        }

        // The AdView is added as the layout's last child. Calling loadAd again with the same
        // layout adds another view without removing the first one.
        layout.addView(adView);
        return adView;
    }
}
