/*
 * Feeds a RecyclerView from one mixed list of objects, choosing each row's kind by the item's
 * runtime class and binding headers, posts, video posts and banner ads to their layouts. Taps are
 * passed to the optional Listener with the row's current adapter position. Like and hate taps also
 * flip a per-post flag in LocalStorage, adjust the post's count string and rebind the row. Each
 * video post's MediaPlayer is stored on the post object and also listed here, so clear() can
 * release them all when the wall is done with it.
 */
package com.belroto.partneratarikafa.adapters;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belroto.core.adlib.model.GoogleBanner300x250;
import com.belroto.core.adlib.model.GoogleBanner300x250Bottom;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.activities.MainActivity;
import com.belroto.partneratarikafa.models.Wall;
import com.belroto.partneratarikafa.utils.Utils;
import com.belroto.partneratarikafa.utils.ads.AdGoogleLoader;
import com.belroto.partneratarikafa.utils.image.GlideHelper;
import com.belroto.partneratarikafa.utils.login.LoginUserInterface;

import java.util.ArrayList;

/**
 * The fan wall: its header with the post buttons, the user's video being prepared, the posts (like, hate,
 * comments, delete of one's own, the pinned sponsored post) and the two Google banners. A video post gets a
 * MediaPlayer (sound off) and its loading view, which the wall's scrolling starts and pauses.
 */
public class WallAdapter extends RecyclerView.Adapter<WallAdapter.ItemViewHolder> {
    /**
     * View-type codes returned by getItemViewType; BANNER and BANNER_BOTTOM share one layout and
     * are bound the same way.
     */
    private static final int HEADER = 0, VIDEO_HEADER = 1, POST = 2, BANNER = 3, BANNER_BOTTOM = 4;

    private final Activity activity;
    /**
     * Held by reference, not copied, so the caller's later edits to the list show through and must
     * be followed by the matching notify call.
     */
    private final ArrayList<Object> objects;
    private final LocalStorage localStorage;
    private final Utils utils;
    /**
     * Every player that bindVideo creates is added here, and only clear() empties it.
     */
    private final ArrayList<MediaPlayer> mediaPlayers = new ArrayList<>();
    /**
     * May stay null; every callback site checks it before calling.
     */
    private Listener listener;

    public interface Listener {
        void onPinnedItemFound(Wall.Normal wallNormal);
        void onAtTheEndOfView();
        void onLikeClick(String id);
        void onItemClicked(String type, int position);
        void onDeleteClick(String post, String extra, int position);
        void onVirtualItemClick();
        void onHateClick(String id);
        void onCommentClick(Wall.Normal wallNormal, String type, int position);
        void onAdFailed(int position);
    }

    public WallAdapter(Activity activity, ArrayList<Object> objects, LocalStorage localStorage, Utils utils) {
        this.activity = activity;
        this.objects = objects;
        this.localStorage = localStorage;
        this.utils = utils;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Releases the video players that the rows hold. */
    public void clear() {
        for (MediaPlayer mediaPlayer : mediaPlayers) mediaPlayer.release();
        mediaPlayers.clear();
    }

    @Override
    public int getItemViewType(int position) {
        // Anything not matched here, whether a Wall.Normal or any other class, gets the post
        // layout, but onBindViewHolder only fills it for a Wall.Normal.
        Object item = objects.get(position);
        if (item instanceof Wall.Header) return HEADER;
        if (item instanceof Wall.VideoHeader) return VIDEO_HEADER;
        if (item instanceof GoogleBanner300x250) return BANNER;
        if (item instanceof GoogleBanner300x250Bottom) return BANNER_BOTTOM;
        return POST;
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both banner types fall through to the Google ad layout.
        int layout = viewType == HEADER ? R.layout.layout_item_wall_header : viewType == VIDEO_HEADER ? R.layout.layout_item_wall_video_header
                : viewType == POST ? R.layout.layout_item_wall : R.layout.layout_item_adbanner_google;
        return new ItemViewHolder(activity.getLayoutInflater().inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        Object item = objects.get(position);
        if (item instanceof Wall.Header) {
            bindHeader(holder, (Wall.Header) item);
        } else if (item instanceof Wall.VideoHeader) {
            Wall.VideoHeader header = (Wall.VideoHeader) item;
            holder.text(R.id.txtViewTitle, header.name);
            holder.text(R.id.txtViewMessage, header.message);
            holder.text(R.id.txtViewDate, when(header.sentAt));
            GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.CIRCLE, holder.image(R.id.imgAvatar), header.avatar, 50);
            holder.click(R.id.txtDelete, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Null post and extra mark this as deleting the pending video, unlike a post's
                    // delete, which sends its id and "". The position is read at tap time so it
                    // follows later inserts and removals.
                    if (listener != null) listener.onDeleteClick(null, null, holder.getAdapterPosition());
                }
            });
        } else if (item instanceof Wall.Normal) {
            bindPost(holder, (Wall.Normal) item);
        } else if (item instanceof GoogleBanner300x250) {
            GoogleBanner300x250 banner = (GoogleBanner300x250) item;
            loadBanner(holder, banner.ad_id, banner.imp_url, banner.click_url, position);
        } else if (item instanceof GoogleBanner300x250Bottom) {
            GoogleBanner300x250Bottom banner = (GoogleBanner300x250Bottom) item;
            loadBanner(holder, banner.ad_id, banner.imp_url, banner.click_url, position);
        }
        // Fires on every bind of the last row, including rebinds from notifyItemChanged, and with
        // a one-item list it fires when the header binds.
        if (position + 1 == objects.size() && listener != null) listener.onAtTheEndOfView();
    }

    private void loadBanner(ItemViewHolder holder, String code, String impression, String click, int position) {
        RelativeLayout mainLayout = (RelativeLayout) holder.itemView.findViewById(R.id.mainLayout);
        // A recycled holder whose container already has a child view skips loading, so one row
        // does not stack a second ad.
        if (mainLayout.getChildCount() == 0) {
            // The listener is passed as it stands at bind time, so a later setListener does not
            // reach a loader already started.
            new AdGoogleLoader(activity, listener).loadAd(AdGoogleLoader.ListenerType.WALL, AdGoogleLoader.Size.MEDIUM_RECTANGLE,
                    mainLayout, code, impression, click, position);
        }
    }

    private void bindHeader(final ItemViewHolder holder, Wall.Header header) {
        holder.text(R.id.txtHashtag, header.hashtag);
        holder.text(R.id.txtViewMessage, header.message);
        // Parallel arrays: index 0 is message, 1 photo and 2 video, and each loop pass copies the
        // type into a final local for its click handler.
        String[] types = {"clickMessage", "clickPhoto", "clickVideo"};
        int[] buttons = {R.id.clickMessageLayout, R.id.clickPhotoLayout, R.id.clickVideoLayout};
        for (int i = 0; i < buttons.length; i++) {
            final String type = types[i];
            holder.click(buttons[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemClicked(type, holder.getAdapterPosition());
                }
            });
        }
        // The video button shows unless the setting is exactly "false", and a missing setting
        // defaults to "false", so it is hidden.
        holder.itemView.findViewById(R.id.clickVideoLayout).setVisibility(localStorage.getString("settings.wall.video", "false").equals("false") ? View.GONE : View.VISIBLE);
        // Here a missing setting defaults to "", so the virtual-item button shows unless either
        // setting is exactly "false".
        boolean virtual = !localStorage.getString("settings.virtualItem.status", "").equals("false") && !localStorage.getString("settings.virtualItem.wall", "").equals("false");
        holder.itemView.findViewById(R.id.clickVirtualLayout).setVisibility(virtual ? View.VISIBLE : View.GONE);
        holder.click(R.id.clickVirtualLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onVirtualItemClick();
            }
        });
    }

    /** The send time (milliseconds) as a time relative to now; an empty one stays empty. */
    private static String when(String sentAt) {
        // A non-numeric, non-empty value makes Long.parseLong throw NumberFormatException, and a
        // null one throws NullPointerException.
        return sentAt.isEmpty() ? "" : DateUtils.getRelativeTimeSpanString(Long.parseLong(sentAt)).toString();
    }

    private boolean signedIn(String message) {
        // A non-empty stored user id counts as signed in. Otherwise the login screen opens with
        // the given message and false makes the tap handler stop before any count changes.
        if (!localStorage.getString("belroto_user_id", "").equals("")) return true;
        LoginUserInterface.show(activity, MainActivity.requestHelper, MainActivity.twitterAuthClient, message, "all", localStorage);
        return false;
    }

    private void bindPost(final ItemViewHolder holder, final Wall.Normal post) {
        holder.text(R.id.txtViewTitle, post.userName);
        holder.text(R.id.txtViewDate, when(post.sentAt));
        holder.text(R.id.txtViewMessage, post.text);
        GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.CIRCLE, holder.image(R.id.imgAvatar), post.avatar, 50);
        // An empty photo URL hides the picture view, so a recycled row does not keep showing the
        // previous post's picture.
        holder.image(R.id.imgPicture).setVisibility(post.photo.isEmpty() ? View.GONE : View.VISIBLE);
        if (!post.photo.isEmpty()) {
            GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.NONE, holder.image(R.id.imgPicture), post.photo);
        }
        bindVideo(holder, post);

        // These flags are fixed when the row binds. The notifyItemChanged after each tap rebinds
        // the row so the next tap reads fresh values; without it a second tap would move the count
        // the same way again.
        final boolean liked = !localStorage.getString(post.getId() + "_like", "").equals("");
        final boolean hated = !localStorage.getString(post.getId() + "_hate", "").equals("");
        holder.text(R.id.txtViewLikeCount, Utils.formatNumber(post.likes));
        GlideHelper.loadImage(activity, GlideHelper.SourceType.RESOURCE, GlideHelper.Transformation.NONE, holder.image(R.id.imgLike),
                liked ? R.drawable.ic_like : R.drawable.ic_unlikefeed);
        // The hate count view is itself the hate button, and its Turkish prefix switches with the
        // stored hate state.
        holder.text(R.id.txtViewHateCount, (hated ? "Beğenmedin " : "Beğenme ") + Utils.formatNumber(post.hates));
        holder.click(R.id.likeLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!signedIn("Beğenebilmek için\nsosyal medya hesaplarınızı kullanabilirsiniz!")) return;
                if (listener != null) listener.onLikeClick(post.getId());
                // For example, likes "12" and not yet liked becomes "13" and saves "<id>_like";
                // tapping again after the rebind gives "12" and removes the key. A count string
                // that is not a plain integer makes parseInt throw.
                post.likes = String.valueOf(Integer.parseInt(post.likes) + (liked ? -1 : 1));
                if (liked) localStorage.remove(post.getId() + "_like");
                else localStorage.save(post.getId() + "_like", "liked");
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
        holder.click(R.id.txtViewHateCount, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!signedIn("Oy verebilmek için\nsosyal medya hesaplarınızı kullanabilirsiniz!")) return;
                if (listener != null) listener.onHateClick(post.getId());
                post.hates = String.valueOf(Integer.parseInt(post.hates) + (hated ? -1 : 1));
                if (hated) localStorage.remove(post.getId() + "_hate");
                else localStorage.save(post.getId() + "_hate", "hated");
                notifyItemChanged(holder.getAdapterPosition());
            }
        });

        // Comment views show only when the setting is exactly "true", and the last-comment line
        // also needs a non-null post.comment.
        boolean comments = localStorage.getString("settings.wall.comment", "").equals("true");
        holder.itemView.findViewById(R.id.txtViewCommentCount).setVisibility(comments ? View.VISIBLE : View.GONE);
        holder.itemView.findViewById(R.id.txtViewLastComment).setVisibility(comments && post.comment != null ? View.VISIBLE : View.GONE);
        holder.text(R.id.txtViewCommentCount, "Yorum (" + post.totalComments + ")");
        // With no comment the text is left as the recycled row had it, but that view is already
        // hidden just above.
        if (post.comment != null) holder.text(R.id.txtViewLastComment, post.comment.getUserName() + ": " + post.comment.getComment());
        // The type string tells the listener whether the count or the last comment was tapped.
        holder.click(R.id.txtViewCommentCount, comment(holder, post, "writeComment"));
        holder.click(R.id.txtViewLastComment, comment(holder, post, "lastComment"));

        // When signed out the stored id is "", so only a post with an empty userId would count as
        // the user's own, and a null userId throws here.
        boolean own = post.userId.equals(localStorage.getString("belroto_user_id", ""));
        holder.itemView.findViewById(R.id.txtDelete).setVisibility(own ? View.VISIBLE : View.GONE);
        holder.click(R.id.txtDelete, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onDeleteClick(post.getId(), "", holder.getAdapterPosition());
            }
        });

        // Runs on every bind of a sponsored row, so onPinnedItemFound can be called more than once
        // for the same post.
        if (post.sponsored) {
            if (listener != null) listener.onPinnedItemFound(post);
            holder.click(R.id.rootView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onItemClicked("pinned", holder.getAdapterPosition());
                }
            });
        }
    }

    private View.OnClickListener comment(final ItemViewHolder holder, final Wall.Normal post, final String type) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCommentClick(post, type, holder.getAdapterPosition());
            }
        };
    }

    /** A video post gets a player on its row's texture, prepared with the sound off; the wall starts it. */
    private void bindVideo(ItemViewHolder holder, final Wall.Normal post) {
        holder.itemView.findViewById(R.id.videoLayout).setVisibility(post.isVideo ? View.VISIBLE : View.GONE);
        if (!post.isVideo) return;
        // Stored on the post so code that holds the post can reach the loading image of the row it
        // was last bound to.
        post.imgVideoLoading = holder.itemView.findViewById(R.id.imgVideoLoading);
        post.imgVideoLoading.setVisibility(View.VISIBLE);
        // A post's player is made and prepared once, and rebinding the row reuses it without
        // preparing it again.
        if (post.mediaPlayer == null) {
            post.mediaPlayer = new MediaPlayer();
            // Listed before setup so clear() still releases it if setDataSource throws.
            mediaPlayers.add(post.mediaPlayer);
            try {
                post.mediaPlayer.setDataSource(post.video);
                post.mediaPlayer.setLooping(true);
                post.setSoundOn(false);
                // prepareAsync returns at once and the player finishes preparing later. A setup
                // exception is only printed, leaving an unprepared player on the post.
                post.mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        ((TextureView) holder.itemView.findViewById(R.id.textureView)).setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                post.mediaPlayer.setSurface(new Surface(surface));
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /**
     * The helpers look views up by id on every call and keep no cached references.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        ItemViewHolder(View itemView) {
            super(itemView);
        }

        void text(int id, String value) {
            ((TextView) itemView.findViewById(id)).setText(value);
        }

        ImageView image(int id) {
            return (ImageView) itemView.findViewById(id);
        }

        void click(int id, View.OnClickListener onClick) {
            itemView.findViewById(id).setOnClickListener(onClick);
        }
    }
}
