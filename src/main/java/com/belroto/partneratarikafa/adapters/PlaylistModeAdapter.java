/*
 * Binds a playlist's mixed entries (videos and two kinds of Google medium-rectangle banners) to
 * RecyclerView rows. getItemViewType maps each entry's class to type 0, 1 or 2. onCreateViewHolder
 * inflates the matching layout, and ItemViewHolder looks up only that type's views.
 * onBindViewHolder then fills them in. Each banner kind is loaded at most once per adapter, and
 * its AdView is kept in a field. The Listener from setListener receives video clicks and is also
 * handed to every AdGoogleLoader the adapter creates.
 */
package com.belroto.partneratarikafa.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.belroto.core.adlib.model.GoogleBanner300x250;
import com.belroto.core.adlib.model.GoogleBanner300x250Bottom;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.utils.Utils;
import com.belroto.partneratarikafa.utils.ads.AdGoogleLoader;
import com.belroto.partneratarikafa.utils.image.GlideHelper;

import org.acra.ACRA;

public class PlaylistModeAdapter extends RecyclerView.Adapter<PlaylistModeAdapter.ItemViewHolder> {

    Utils utils;
    LocalStorage localStorage;

    /**
     * Both typefaces stay null if font loading throws, so every bind checks them before applying.
     */
    Typeface tfRegular;
    Typeface tfMedium;

    LayoutInflater inflater;
    /**
     * One AdView per banner kind; once a field is non-null, later binds of that kind skip loading.
     */
    AdView adView300x250, adView300x250Second;

    private Activity activity;
    private Item.Playlist playlist;
    /**
     * Adapter position of the row that shows the playing indicator; compared against the bind
     * position in onBindViewHolder.
     */
    int currentIndex;

    /**
     * May be null; the click handler checks it each time, so a listener set after binding still
     * receives clicks.
     */
    Listener listener;

    public PlaylistModeAdapter(Activity activity, Item.Playlist playlist, int currentIndex, Utils utils, LocalStorage localStorage) {
        this.activity = activity;
        this.playlist = playlist;
        this.currentIndex = currentIndex;
        this.localStorage = localStorage;
        this.utils = utils;

        // Only NullPointerException is caught; after such a failure the fonts stay null and the
        // rows keep their layout fonts.
        try {
            tfMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
            tfRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
        } catch (NullPointerException e) {
            // The exception goes to ACRA only when the stored "settings.crashReporting.url"
            // setting is exactly "all"; otherwise it is dropped silently.
            if (!this.localStorage.getString("settings.crashReporting.url", "").equals("")) {
                if (this.localStorage.getString("settings.crashReporting.url", "").equals("all")) {
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }

        // Cached once and reused by onCreateViewHolder for every row.
        inflater = activity.getLayoutInflater();

    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder itemViewHolder = null;
        // Types 1 and 2 inflate the same banner layout; they differ only in which model class
        // onBindViewHolder casts the entry to.
        switch (viewType) {
            case 0: //video thumbnail
                itemViewHolder = new ItemViewHolder(inflater.inflate(R.layout.layout_playlist_item_vertical, parent, false), viewType);
                break;
            case 1:
                itemViewHolder = new ItemViewHolder(inflater.inflate(R.layout.layout_item_adbanner_google, parent, false), viewType);
                break;
            case 2:
                itemViewHolder = new ItemViewHolder(inflater.inflate(R.layout.layout_item_adbanner_google, parent, false), viewType);
                break;
        }
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // Switches on the type stored in the holder at creation, which decides which view fields
        // are non-null.
        switch (holder.type) {
            case 0:
                // The cast holds because type 0 is only returned for Item.Video entries.
                final Item.Video objectItem = (Item.Video) playlist.objects.get(holder.getAdapterPosition());

                if (tfMedium != null) {
                    holder.txtTitle.setTypeface(tfMedium);
                }

                if (tfRegular != null) {
                    holder.txtDuration.setTypeface(tfRegular);
                    holder.txtViewCount.setTypeface(tfRegular);
                }

                // All text comes from the video's videoObjectsString map; the "date" value is
                // shown in the view-count field.
                holder.txtTitle.setText(objectItem.videoObjectsString.get("title"));
                holder.txtDuration.setText(objectItem.videoObjectsString.get("duration"));
                holder.txtViewCount.setText(objectItem.videoObjectsString.get("date"));
                // The view-count text is forced to white at 70% opacity, whatever colour the
                // layout gives it.
                holder.txtViewCount.setTextColor(Color.WHITE);
                holder.txtViewCount.setAlpha(0.7f);

                // Compares the bind position, not getAdapterPosition. INVISIBLE rather than GONE
                // keeps the indicator's space, so every row keeps the same layout.
                if (currentIndex == position) {
                    holder.imgIndicator.setVisibility(View.VISIBLE);
                } else {
                    holder.imgIndicator.setVisibility(View.INVISIBLE);
                }

                // The thumbnail is loaded by URL from the "thumbnail" key, with no transformation.
                GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.NONE,
                        holder.imgThumbnail, objectItem.videoObjectsString.get("thumbnail"));

                // The position is read when the click happens, so it reflects any moves since
                // binding.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onVideoClick(objectItem, holder.getAdapterPosition());
                        }
                    }
                });
                break;
            case 1:
                // Only the first bind of a type-1 row loads the ad into that holder's mainLayout.
                // Rebinding after recycling finds adView300x250 set and does nothing.
                if (adView300x250 == null) {
                    GoogleBanner300x250 banner300x250 = (GoogleBanner300x250) playlist.objects.get(holder.getAdapterPosition());
                    AdGoogleLoader adGoogleLoader = new AdGoogleLoader(activity, listener);
                    adView300x250 = adGoogleLoader.loadAd(AdGoogleLoader.ListenerType.PLAYLIST, AdGoogleLoader.Size.MEDIUM_RECTANGLE,
                            holder.mainLayout, banner300x250.ad_id, banner300x250.imp_url, banner300x250.click_url, position);
                }
                break;
            case 2:
                // The bottom banner uses its own field, so it loads independently of the first
                // banner.
                if (adView300x250Second == null) {
                    GoogleBanner300x250Bottom banner300x250Bottom = (GoogleBanner300x250Bottom) playlist.objects.get(holder.getAdapterPosition());
                    AdGoogleLoader adGoogleLoader = new AdGoogleLoader(activity, listener);
                    adView300x250Second = adGoogleLoader.loadAd(AdGoogleLoader.ListenerType.PLAYLIST, AdGoogleLoader.Size.MEDIUM_RECTANGLE,
                            holder.mainLayout, banner300x250Bottom.ad_id, banner300x250Bottom.imp_url, banner300x250Bottom.click_url, position);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Classes are checked in order; an entry of any other class yields -1.
        if (playlist.objects.get(position) instanceof Item.Video) {
            return 0;
        } else if (playlist.objects.get(position) instanceof GoogleBanner300x250) {
            return 1;
        } else if (playlist.objects.get(position) instanceof GoogleBanner300x250Bottom) {
            return 2;
        }
        return -1;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever entries move.
        return position;
    }

    @Override
    public int getItemCount() {
        // The count includes banner entries as well as videos.
        return playlist.objects.size();
    }


    /**
     * The constructor looks up only the views its type uses; the rest stay null, so binding must
     * switch on the same type.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        int type = 0;
        TextView txtTitle;
        TextView txtViewCount;
        ImageView imgThumbnail;
        ImageView imgIndicator;
        TextView txtDuration;
        RelativeLayout mainLayout, rootView;

        public ItemViewHolder(View itemView, int type) {
            super(itemView);

            this.type = type;

            switch (type) {
                case 0:
                    txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                    txtViewCount = (TextView) itemView.findViewById(R.id.txtViewCount);
                    imgThumbnail = (ImageView) itemView.findViewById(R.id.imgThumbnail);
                    imgIndicator = (ImageView) itemView.findViewById(R.id.imgPlayingVideo);
                    txtDuration = (TextView) itemView.findViewById(R.id.txtDuration);
                    rootView = (RelativeLayout) itemView.findViewById(R.id.rootView);
                    break;
                case 1:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    break;
                case 2:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    break;
            }
        }
    }

    /**
     * The listener is read at click time and when ad loaders are created during binding.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for a tapped video, with its adapter position, and for a failed ad identified by
     * an int.
     */
    public interface Listener {
        void onVideoClick(Item.Video video, int position);

        void onAdFailed(int id);
    }
}
