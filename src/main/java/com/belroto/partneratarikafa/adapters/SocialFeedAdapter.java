/*
 * Feeds a RecyclerView with a mixed list of social posts and two Google banner slots, turning each
 * entry into one of ten view types and binding its text, images, like control and last-comment
 * preview. getItemViewType maps each object to an int code (0 to 9, or -1), onCreateViewHolder
 * inflates the layout for that code, ItemViewHolder looks up the views that layout holds, and
 * onBindViewHolder sends post rows to prepareSocialFeedItem and banner rows to AdGoogleLoader.
 * Like state is kept in LocalStorage under "<id>_like" keys, and user actions go out through the
 * Listener given to setListener. The int codes must stay the same across all three methods.
 */
package com.belroto.partneratarikafa.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.belroto.core.adlib.model.GoogleBanner300x250;
import com.belroto.core.adlib.model.GoogleBanner300x250Bottom;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.activities.MainActivity;
import com.belroto.partneratarikafa.models.SocialFeedItem;
import com.belroto.partneratarikafa.utils.Utils;
import com.belroto.partneratarikafa.utils.ads.AdGoogleLoader;
import com.belroto.partneratarikafa.utils.image.GlideHelper;
import com.belroto.partneratarikafa.utils.login.LoginUserInterface;

import java.util.ArrayList;
import java.util.HashMap;

import org.acra.ACRA;

public class SocialFeedAdapter extends RecyclerView.Adapter<SocialFeedAdapter.ItemViewHolder> {

    /**
     * Entries are SocialFeedItem, GoogleBanner300x250 or GoogleBanner300x250Bottom; any other
     * class gets view type -1 and is shown as an empty row. The constructor replaces this initial
     * empty list.
     */
    private ArrayList<Object> objects = new ArrayList<>();
    Listener listener;
    Activity activity;
    LayoutInflater inflater;
    Typeface tfMedium;
    Typeface tfRegular;
    String color;
    LocalStorage localStorage;
    HashMap<Integer, WebView> webViewHashMap;
    /**
     * One AdView per banner slot, created on the first bind of a type 7 or type 8 row. Once a
     * field is non-null, later binds of that type skip loading, and nothing in this class sets it
     * back to null.
     */
    AdView adView, adViewSecond;
    Display display;
    /**
     * Screen width in pixels, read once in the constructor, used to scale picture heights from an
     * item's ratio in prepareSocialFeedItem.
     */
    int width;
    int height;
    Point size;
    Utils utils;
    /**
     * Picks the analytics event names in the like click handler: "blog" sends category "blog", any
     * other value sends "social_feed" with the service as a prefix of the action.
     */
    String service;

    public SocialFeedAdapter(String service, Activity activity, ArrayList<Object> objects, String color, LocalStorage localStorage, Utils utils) {
        this.activity = activity;
        this.objects = objects;
        this.localStorage = localStorage;
        this.color = color;
        this.utils = utils;
        this.service = service;
        inflater = activity.getLayoutInflater();
        webViewHashMap = new HashMap<>();
        // The display size is measured once here, so later size changes do not reach width or
        // height.
        display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        width = point.x;
        height = point.y;

        // If the fonts fail to load, the typefaces stay null and every setTypeface call below is
        // skipped, so text falls back to the layout's own font.
        try{
            tfMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
            tfRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
        }catch (NullPointerException nullPointerException){
            nullPointerException.printStackTrace();
            // Only a stored "settings.crashReporting.url" equal to "all" sends the exception to
            // ACRA; otherwise it is only printed.
            if(!localStorage.getString("settings.crashReporting.url", "").equals("") && localStorage.getString("settings.crashReporting.url", "").equals("all")){
                ACRA.getErrorReporter().handleException(nullPointerException);
            }
        }
    }

    /**
     * Empties only the WebView map. The item list and the two cached AdViews are left as they are.
     */
    public void clear(){
        webViewHashMap.clear();
    }

    /**
     * Callbacks for user actions and paging. Each call site checks listener for null first, so an
     * adapter with no listener just ignores taps and the end-of-list signal.
     */
    public interface Listener {
        void onLikeClick(String id);
        void onAtTheEndOfView();
        void onCommentClick(SocialFeedItem socialFeedItem, String type, int position);
        void onVideoClick(String url, String title);
        void onFacebookClick(String url, String title);
        void onTwitterClick(String url, String title);
        void onInstagramClick(String url, String title);
        void onAdFailed(int adType);
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder itemViewHolder = null;
        View layout;

        // viewType comes from getItemViewType; every code listed here must match a case there and
        // in ItemViewHolder, or the row falls to the empty default.
        switch (viewType) {
            case 0: //FACEBOOK PICTURE LAYOUT
                layout = inflater.inflate(R.layout.layout_item_socialfeed_facebook, parent, false);
                itemViewHolder = new ItemViewHolder(layout, 0);
                break;
            case 1: //FACEBOOK NO PICTURE LAYOUT
                layout = inflater.inflate(R.layout.layout_item_socialfeed_facebook_noimage, parent, false);
                itemViewHolder = new ItemViewHolder(layout, 1);
                break;
            case 2: //TWITTER LAYOUT (ONLY TEXT)
                layout = inflater.inflate(R.layout.layout_item_socialfeed_twitter, parent, false);
                itemViewHolder = new ItemViewHolder(layout, 2);
                break;
            case 3: //INSTAGRAM LAYOUT (ONLY PICTURE)
                layout = inflater.inflate(R.layout.layout_item_socialfeed_instagram, parent, false);
                itemViewHolder = new ItemViewHolder(layout, 3);
                break;
            // Codes 4 and 5 inflate the same layout; they differ only in ItemViewHolder, where 5
            // also looks up imgPicture before the shared lookup.
            case 4: //BELROTO ANNOUNCEMENT (NO PICTURE)
                layout = inflater.inflate(R.layout.layout_item_socialfeed_belroto, parent, false);
                itemViewHolder = new ItemViewHolder(layout, 4);
                break;
            case 5: //BELROTO ANNOUNCEMENT (PICTURE)
                layout = inflater.inflate(R.layout.layout_item_socialfeed_belroto, parent, false);
                itemViewHolder = new ItemViewHolder(layout, 5);
                break;
            case 6: //BELROTO UPLOAD
                layout = inflater.inflate(R.layout.layout_item_socialfeed_belroto_upload, parent, false);
                itemViewHolder = new ItemViewHolder(layout, 6);
                break;
            // Codes 7 and 8 share one banner layout; the bind step decides which banner object and
            // which cached AdView field belong to the row.
            case 7: //GOOGLE AD (300X250 TOP)
                layout = inflater.inflate(R.layout.layout_item_adbanner_google, parent, false);
                itemViewHolder = new ItemViewHolder(layout, 7);
                break;
            case 8: //GOOGLE AD (300X250 BOTTOM)
                layout = inflater.inflate(R.layout.layout_item_adbanner_google, parent, false);
                itemViewHolder = new ItemViewHolder(layout, 8);
                break;
            case 9: //BLOG
                layout = inflater.inflate(R.layout.layout_item_socialfeed_belroto_blog, parent, false);
                itemViewHolder = new ItemViewHolder(layout, 9);
                break;
            default: //UNMATCHED PLATFORM OR CLASS (-1): an empty row that binds nothing
                itemViewHolder = new ItemViewHolder(new View(activity), viewType);
        }
        return itemViewHolder;
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // Dispatches on the code stored in the holder, not on a new getItemViewType call. Type -1
        // matches no case, so empty rows only reach the end-of-list check below.
        switch (holder.type) {
            case 0: //FACEBOOK LAYOUT
                // The item is read at holder.getAdapterPosition() rather than the position
                // argument, and is cast without a check because getItemViewType gives codes 0 to 6
                // and 9 only to SocialFeedItem entries.
                prepareSocialFeedItem(holder, ((SocialFeedItem) objects.get(holder.getAdapterPosition())));
                break;
            case 1: //FACEBOOK LAYOUT
                prepareSocialFeedItem(holder, ((SocialFeedItem) objects.get(holder.getAdapterPosition())));
                break;
            case 2: //TWITTER LAYOUT
                prepareSocialFeedItem(holder, ((SocialFeedItem) objects.get(holder.getAdapterPosition())));
                break;
            case 3: //INSTAGRAM LAYOUT
                prepareSocialFeedItem(holder, ((SocialFeedItem) objects.get(holder.getAdapterPosition())));
                break;
            case 4: //BELROTO ANNOUNCEMENT LAYOUT (NO PICTURE)
                prepareSocialFeedItem(holder, ((SocialFeedItem) objects.get(holder.getAdapterPosition())));
                break;
            case 5: //BELROTO ANNOUNCEMENT LAYOUT (PICTURE)
                prepareSocialFeedItem(holder, ((SocialFeedItem) objects.get(holder.getAdapterPosition())));
                break;
            case 6: //BELROTO UPLOAD LAYOUT
                prepareSocialFeedItem(holder, ((SocialFeedItem) objects.get(holder.getAdapterPosition())));
                // The upload row's start area opens the video. The item is looked up again when
                // the tap happens, so it uses the holder's position at that moment and not the one
                // it was bound with.
                holder.bottomLayoutStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null)
                            listener.onVideoClick(((SocialFeedItem) objects.get(holder.getAdapterPosition())).getUrl(), ((SocialFeedItem) objects.get(holder.getAdapterPosition())).getVideo());
                    }
                });
                break;
            case 7: //GOOGLE 300X250 AD LAYOUT
                // Only the first type 7 bind creates a banner; AdGoogleLoader is given this
                // holder's mainLayout as the container and the bind position.
                if(adView == null) {
                    if (objects.get(holder.getAdapterPosition()) instanceof GoogleBanner300x250) {
                        GoogleBanner300x250 googleBanner300x250 = ((GoogleBanner300x250) objects.get(holder.getAdapterPosition()));

                        adView = new AdGoogleLoader(activity, listener).loadAd(AdGoogleLoader.ListenerType.FEED, AdGoogleLoader.Size.MEDIUM_RECTANGLE, holder.mainLayout,
                                googleBanner300x250.ad_id, googleBanner300x250.imp_url, googleBanner300x250.click_url, position);
                    }
                }
                break;
            case 8: //GOOGLE 300X250 AD (BOTTOM) LAYOUT
                if(adViewSecond == null) {
                    // The instanceof check keeps a row whose object is not a bottom banner from
                    // being cast; such a row stays empty.
                    if (objects.get(holder.getAdapterPosition()) instanceof GoogleBanner300x250Bottom) {
                        GoogleBanner300x250Bottom googleBanner300x250Bottom = ((GoogleBanner300x250Bottom) objects.get(holder.getAdapterPosition()));

                        adViewSecond = new AdGoogleLoader(activity, listener).loadAd(AdGoogleLoader.ListenerType.FEED, AdGoogleLoader.Size.MEDIUM_RECTANGLE, holder.mainLayout,
                                googleBanner300x250Bottom.ad_id, googleBanner300x250Bottom.imp_url, googleBanner300x250Bottom.click_url, position);
                    }
                }
                break;

            case 9: //BLOG
                // Blog rows share the post binding and then hide the platform icon, which is only
                // looked up for type 9 holders.
                prepareSocialFeedItem(holder, ((SocialFeedItem) objects.get(holder.getAdapterPosition())));
                if(holder.imgSocialType != null)
                    holder.imgSocialType.setVisibility(View.GONE);
                break;
        }

        // Paging fires when the second-to-last row is bound: with 20 items, binding position 18
        // calls onAtTheEndOfView. Lists of 0 or 1 item never match, because size - 2 is negative
        // there.
        if(objects != null) {
            if (position == objects.size() - 2) {
                if(listener != null)
                    listener.onAtTheEndOfView();
            }
        }
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Gives the row code for a position. Image presence is tested against the literal string
        // "null", not a Java null.
        if (objects.get(position) instanceof SocialFeedItem) {
            SocialFeedItem entry = (SocialFeedItem) objects.get(position);

            // A platform string outside these cases leaves the switch without returning and falls
            // through to -1 below.
            switch (entry.getPlatform()){
                case "facebook":
                    if(entry.getImage().equals("null"))
                        return 1;//FACEBOOK LAYOUT NO PICTURE
                    else
                        return 0;//FACEBOOK LAYOUT PICTURE
                case "twitter":
                    return 2;//TWITTER LAYOUT
                case "instagram":
                    return 3;//INSTAGRAM LAYOUT
                case "blog":
                    return 9;//BLOG LAYOUT
                // For example, a "belroto" item of type "announcement" with image "null" gets 4,
                // and one of any other type gets 6 whatever its image.
                case "belroto":
                    // For the "belroto" platform, only the "announcement" type uses types 4 and
                    // 5, and every other type is treated as an upload (6).
                    if(entry.getType().equals("announcement")){
                        if(entry.getImage().equals("null"))
                            return 4; //BELROTO ANNOUNCEMENT NO PICTURE
                        else
                            return 5; //BELROTO ANNOUNCEMENT PICTURE
                    } else {
                        return 6; //BELROTO UPLOAD
                    }
            }
        } else if (objects.get(position) instanceof GoogleBanner300x250) { //GOOGLE 300X250 AD
            return 7;
        } else if (objects.get(position) instanceof GoogleBanner300x250Bottom) { //GOOGLE 300X250 AD (BOTTOM)
            return 8;
        }
        // Code -1 for unknown platforms and unknown classes, which onCreateViewHolder turns into a
        // bare View with no child views.
        return -1;
    }

    /**
     * Holds the views one row type needs. Fields a layout lacks stay null, and the binding code
     * tests the optional ones (imgPicture, txtViewBlogTitle, imgSocialType, redirectLayout,
     * imgOpenWebView, imgPlayerPlayButton) before use.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView txtViewTitle;
        TextView txtViewMessage;
        TextView txtViewBlogTitle;
        TextView txtViewDate;
        TextView txtViewOpenWebView;
        TextView txtViewLikeCount;
        TextView txtViewLastComment;
        TextView txtViewCommentCount;
        ImageView imgBadgeLastComment;
        ImageView imgAvatar;
        ImageView imgAvatarLastComment;
        ImageView imgOpenWebView;
        ImageView imgLike;
        ImageView imgSocialType;
        WebView webViewBanner;
        /**
         * The code from onCreateViewHolder; onBindViewHolder switches on it, so it must match the
         * layout that was inflated.
         */
        int type = 0;
        ImageView imgPicture;
        ImageView imgPlayerPlayButton;
        RelativeLayout redirectLayout;
        RelativeLayout likeLayout;
        RelativeLayout commentLayout;
        RelativeLayout layoutLastComment;
        RelativeLayout bottomLayoutStart;
        RelativeLayout mainLayout;
        RelativeLayout rootView;

        public ItemViewHolder(final View itemView, int type) {
            super(itemView);
            this.type = type;
            switch (type){
                case 0:
                    imgPicture = (ImageView) itemView.findViewById(R.id.imgPicture);
                    // initializeSocialFeedItem looks up imgPicture again, so this early lookup
                    // gives the same view.
                    initializeSocialFeedItem(this, itemView);
                    break;
                case 1:
                    initializeSocialFeedItem(this, itemView);
                    break;
                case 2:
                    initializeSocialFeedItem(this, itemView);
                    break;
                case 3:
                    imgPicture = (ImageView) itemView.findViewById(R.id.imgPicture);
                    initializeSocialFeedItem(this, itemView);
                    break;
                case 4: //BELROTO ANNOUNCEMENT (NO PICTURE)
                    rootView = (RelativeLayout) itemView.findViewById(R.id.rootView);
                    initializeSocialFeedItem(this, itemView);
                    break;
                case 5: //BELROTO ANNOUNCEMENT (PICTURE)
                    imgPicture = (ImageView) itemView.findViewById(R.id.imgPicture);
                    initializeSocialFeedItem(this, itemView);
                    break;
                case 6: //BELROTO UPLOAD
                    imgPicture = (ImageView) itemView.findViewById(R.id.imgPicture);
                    redirectLayout = (RelativeLayout) itemView.findViewById(R.id.redirectLayout);
                    imgOpenWebView = (ImageView) itemView.findViewById(R.id.imgOpenWebView);
                    bottomLayoutStart = (RelativeLayout) itemView.findViewById(R.id.bottomLayoutStart);
                    txtViewOpenWebView = (TextView) itemView.findViewById(R.id.txtViewOpenWebView);
                    rootView = (RelativeLayout) itemView.findViewById(R.id.rootView);
                    initializeSocialFeedItem(this, itemView);
                    break;
                // Banner rows get only mainLayout, the ad container; the post fields stay null,
                // which is why binding never sends these rows to prepareSocialFeedItem.
                case 7:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    break;
                case 8:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    break;
                case 9: //BLOG
                    rootView = (RelativeLayout) itemView.findViewById(R.id.rootView);
                    imgPicture = (ImageView) itemView.findViewById(R.id.imgPicture);
                    imgSocialType = (ImageView) itemView.findViewById(R.id.imgSocialType);
                    txtViewBlogTitle = (TextView) itemView.findViewById(R.id.txtViewBlogTitle);
                    initializeSocialFeedItem(this, itemView);
                    break;
            }
        }
    }

    /**
     * Fills the views shared by every post layout. findViewById returns null for an id the
     * inflated layout lacks, so optional views end up null rather than failing here.
     */
    public void initializeSocialFeedItem(ItemViewHolder holder, final View itemView) {
        holder.txtViewTitle = (TextView) itemView.findViewById(R.id.txtViewTitle);
        holder.txtViewMessage = (TextView) itemView.findViewById(R.id.txtViewMessage);
        holder.txtViewDate = (TextView) itemView.findViewById(R.id.txtViewDate);
        holder.imgAvatar = (ImageView) itemView.findViewById(R.id.imgAvatar);
        holder.imgOpenWebView = (ImageView) itemView.findViewById(R.id.imgOpenWebView);
        holder.txtViewOpenWebView = (TextView) itemView.findViewById(R.id.txtViewOpenWebView);
        holder.txtViewLikeCount = (TextView) itemView.findViewById(R.id.txtViewLikeCount);
        holder.rootView = (RelativeLayout) itemView.findViewById(R.id.rootView);
        holder.imgLike = (ImageView) itemView.findViewById(R.id.imgLike);
        holder.redirectLayout = (RelativeLayout) itemView.findViewById(R.id.redirectLayout);
        holder.likeLayout = (RelativeLayout) itemView.findViewById(R.id.likeLayout);
        holder.commentLayout = (RelativeLayout) itemView.findViewById(R.id.commentLayout);
        holder.imgBadgeLastComment = (ImageView) itemView.findViewById(R.id.imgBadgeLastComment);
        holder.txtViewLastComment = (TextView) itemView.findViewById(R.id.txtViewLastComment);
        holder.layoutLastComment = (RelativeLayout) itemView.findViewById(R.id.layoutLastComment);
        holder.imgAvatarLastComment = (ImageView) itemView.findViewById(R.id.imgAvatarLastComment);
        holder.txtViewCommentCount = (TextView) itemView.findViewById(R.id.txtViewCommentCount);

        try{
            // The cast sits inside the try, so a view of another class under this id leaves the
            // field as it was instead of failing holder creation.
            holder.imgPicture = (ImageView) itemView.findViewById(R.id.imgPicture);
        } catch (Exception exception){
            exception.printStackTrace();
        }

        try{
            holder.imgPlayerPlayButton = (ImageView) itemView.findViewById(R.id.imgPlayerPlayButton);
        } catch (Exception exception){
            exception.printStackTrace();
        }

        // Title, date, message and like count are used here without null checks, so every post
        // layout must contain them.
        if (tfMedium != null) {
            holder.txtViewTitle.setTypeface(tfMedium);
        }
        if (tfRegular != null) {
            holder.txtViewDate.setTypeface(tfRegular);
            holder.txtViewMessage.setTypeface(tfRegular);
            if(holder.txtViewOpenWebView != null){
                try{
                    holder.txtViewOpenWebView.setTypeface(tfRegular);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            holder.txtViewLikeCount.setTypeface(tfRegular);
        }
    }

    /**
     * Binds one post row and attaches its click handlers. It runs on every bind, so each call
     * resets visibility, text and listeners that a recycled holder may still carry from an earlier
     * item.
     */
    public void prepareSocialFeedItem(final ItemViewHolder holder, final SocialFeedItem socialFeedItem) {

        // This raw count is replaced further down by the padded or shortened form.
        holder.txtViewLikeCount.setText(Utils.formatNumber(socialFeedItem.getLikes()));
        holder.txtViewDate.setText(socialFeedItem.getDate());

        // The string "null" marks a missing name; the title is hidden then instead of showing that
        // word.
        if(!socialFeedItem.getName().equals("null")) {
            holder.txtViewTitle.setText(socialFeedItem.getName());
            holder.txtViewTitle.setVisibility(View.VISIBLE);
        } else
            if(holder.txtViewTitle != null)
                holder.txtViewTitle.setVisibility(View.GONE);

        if(!socialFeedItem.getContent().equals("null")) {
            holder.txtViewMessage.setText(socialFeedItem.getContent());
            holder.txtViewMessage.setVisibility(View.VISIBLE);
        } else
            if(holder.txtViewMessage != null)
                holder.txtViewMessage.setVisibility(View.GONE);

        // Only blog holders have txtViewBlogTitle, and a missing or "null" blog title hides it.
        if(holder.txtViewBlogTitle != null && socialFeedItem.getBlogTitle() != null && !socialFeedItem.getBlogTitle().equals("null")) {
            holder.txtViewBlogTitle.setText(socialFeedItem.getBlogTitle());
            holder.txtViewBlogTitle.setVisibility(View.VISIBLE);
        } else
            if(holder.txtViewBlogTitle != null)
                holder.txtViewBlogTitle.setVisibility(View.GONE);

        // A null comment total shows "0"; any other value is shown as given, without formatting.
        if(socialFeedItem.getTotalComments() == null)
            holder.txtViewCommentCount.setText(String.valueOf(0));
        else
            holder.txtViewCommentCount.setText(socialFeedItem.getTotalComments());

        GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.CIRCLE,
                holder.imgAvatar, socialFeedItem.getAvatar(), 50);

        // The picture is sized and loaded only when the layout has an image view and the item has
        // an image.
        if(holder.imgPicture != null && !socialFeedItem.getImage().equals("null")){
            try{
                if(!socialFeedItem.getImage().equals("null")){
                    // Announcements keep the layout's own height; other posts get a height from
                    // their ratio.
                    if(!socialFeedItem.getType().equals("announcement")){
                        // A ratio under 1 gets a fixed 350dp. Otherwise the height is width /
                        // ratio: on a 1080px wide screen a ratio of 1.5 gives 720px.
                        if(socialFeedItem.getRatio() < 1){
                            holder.imgPicture.getLayoutParams().height = (int) utils.pxFromDp(activity, 350);
                        } else {
                            double height =  (width/socialFeedItem.getRatio());
                            holder.imgPicture.getLayoutParams().height = (int) height;
                        }
                    }
                    if(holder.imgPicture != null){
                        GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.NONE, holder.imgPicture, socialFeedItem.getImage());
                        if(holder.imgPicture.getVisibility() == View.GONE)
                            holder.imgPicture.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Only a stored "settings.wall.comment" equal to "true" shows the comment area; any other
        // value hides both the write-comment and last-comment parts.
        if(localStorage.getString("settings.wall.comment", "").equals("true")){
            holder.commentLayout.setVisibility(View.VISIBLE);
            if(socialFeedItem.getComment() == null){
                holder.layoutLastComment.setVisibility(View.GONE);
            } else {
                holder.layoutLastComment.setVisibility(View.VISIBLE);

                GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.CIRCLE,
                        holder.imgAvatarLastComment, socialFeedItem.getComment().getUserAvatar(), 50);

                // With no badge the icon becomes INVISIBLE rather than GONE, so it still takes its
                // space and the comment text keeps its position.
                if(socialFeedItem.getComment().getBadge() != null){
                    GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.CIRCLE,
                            holder.imgBadgeLastComment, socialFeedItem.getComment().getBadge().getImage(), 50);

                    holder.imgBadgeLastComment.setVisibility(View.VISIBLE);
                } else {
                    holder.imgBadgeLastComment.setVisibility(View.INVISIBLE);
                }

                if(tfRegular != null)
                    holder.txtViewLastComment.setTypeface(tfRegular);

                // The user name is bolded with an HTML tag, and Html.fromHtml below turns the
                // combined string into styled text.
                final String txtSpanned = "<strong>" + socialFeedItem.getComment().getUserName() + "</strong> " + socialFeedItem.getComment().getComment();
                holder.txtViewLastComment.setText(txtSpanned);
                // The "see comments" link is colored with the stored "color" value, "red" when
                // none is stored, and ends with the comment total and a » sign.
                final String seeCommentsSpanned = "<font color=\"" + localStorage.getString("color", "red") + "\"> " + activity.getResources().getString(R.string.txt_see_comments) + " (" + socialFeedItem.getTotalComments() + ") \u00bb</font>";
                Spanned spanned = Html.fromHtml(txtSpanned + seeCommentsSpanned);
                holder.txtViewLastComment.setText(spanned);

                try{
                    // When the comment is ellipsized, shorten it so the "see comments" link stays visible
                    holder.txtViewLastComment.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Runs once a bind: a rebound row adds its own listener.
                            holder.txtViewLastComment.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            // getEllipsisStart(1) gives where the ellipsis begins on the second
                            // line, and 0 when that line is not cut, in which case the text is
                            // left alone.
                            int offset = holder.txtViewLastComment.getLayout().getEllipsisStart(1);
                            String text = socialFeedItem.getComment().getUserName() + " " + socialFeedItem.getComment().getComment();
                            String title = " " + activity.getResources().getString(R.string.txt_see_comments) + " (" + socialFeedItem.getTotalComments() + ") \u00bb";

                            if (offset != 0) {
                                offset--;
                                try {
                                    // The trimmed text leaves room for the link. Say the ellipsis
                                    // starts at 60 and the link text is 20 characters: offset
                                    // becomes 59, the kept plain text is 39 characters, and
                                    // difference is the number of trailing characters to drop.
                                    String titleWithAllText = text.substring(0, (offset-title.length()));
                                    int difference = text.length() - titleWithAllText.length();
                                    String allStringText = "<strong>" + socialFeedItem.getComment().getUserName() + "</strong> " + socialFeedItem.getComment().getComment();
                                    // Dropping the same number of characters from the end of the
                                    // tagged string keeps the <strong> markup around the name,
                                    // since the tags only come before the comment.
                                    String titleFixed = allStringText.substring(0, allStringText.length() - difference);
                                    Spanned spanned = Html.fromHtml(titleFixed + seeCommentsSpanned);
                                    holder.txtViewLastComment.setText(spanned);
                                }  catch (Exception e){
                                    e.printStackTrace();
                                    // When the cut point comes out negative or past the end,
                                    // substring throws and the row falls back to the full text
                                    // plus the link.
                                    String fixedSpanned = txtSpanned + seeCommentsSpanned;
                                    holder.txtViewLastComment.setText(Html.fromHtml(fixedSpanned));
                                }
                            }
                        }
                    });
                }  catch (Exception e){
                    e.printStackTrace();
                }

                // A tap on the last-comment preview reports "lastComment", and a tap on the
                // comment area below reports "writeComment", each with the holder's position at
                // tap time.
                holder.txtViewLastComment.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null)
                            listener.onCommentClick(socialFeedItem, "lastComment", holder.getAdapterPosition());
                    }
                });
            }
            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null)
                        listener.onCommentClick(socialFeedItem, "writeComment", holder.getAdapterPosition());
                }
            });
        } else {
            // With comments turned off both comment views are hidden and no comment listeners are
            // set in this bind.
            holder.commentLayout.setVisibility(View.GONE);
            holder.layoutLastComment.setVisibility(View.GONE);
        }

        // An empty video string means no video; otherwise the play overlay, the "watch now" label
        // and the video icon are shown.
        if (holder.imgOpenWebView != null && !socialFeedItem.getVideo().equals("")) {
            if (holder.imgPlayerPlayButton != null) {
                try {
                    holder.imgPlayerPlayButton.setVisibility(View.VISIBLE);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            holder.txtViewOpenWebView.setText(activity.getResources().getString(R.string.watch_now));
            GlideHelper.loadImage(activity, GlideHelper.SourceType.RESOURCE, GlideHelper.Transformation.NONE, holder.imgOpenWebView, R.drawable.ic_openinvideo);
        }

        // The two tests together mean a formatted count longer than five characters. It is cut one
        // character after the first "." and gets a "B" suffix: "1.234.567" becomes "1.2B", and
        // "2.034.000" becomes "2.0", then "2", then "2B".
        if (Utils.formatNumber(socialFeedItem.getLikes()).length() >= 5 && Utils.formatNumber(socialFeedItem.getLikes()).length() != 5) {
            String result = Utils.formatNumber(socialFeedItem.getLikes());
            result = result.substring(0, result.indexOf(".") + 2);

            if (result.contains(".0"))
                result = result.replace(".0", "");

            result += "B";

            holder.txtViewLikeCount.setText(result);
        } else {
            // Shorter counts are right-padded with spaces to five characters, so "12" becomes "12"
            // followed by three spaces; a five-character count gets no padding.
            int differentSize = 5 - Utils.formatNumber(socialFeedItem.getLikes()).length();
            String fixedValue = Utils.formatNumber(socialFeedItem.getLikes());

            for (int i = 0; i < differentSize; i++) {
                fixedValue += " ";
            }

            holder.txtViewLikeCount.setText(fixedValue);
        }

        // Liked state comes from LocalStorage, not from the server data: an empty "<id>_like"
        // value means not liked, and the item's liked flag and the icon are reset from it on every
        // bind.
        if (localStorage.getString(socialFeedItem.getId() + "_like", "").equals("")) {
            socialFeedItem.setLiked(false);
            holder.txtViewLikeCount.setTextColor(Color.parseColor("#B8B8B8"));
            GlideHelper.loadImage(activity, GlideHelper.SourceType.RESOURCE, GlideHelper.Transformation.NONE, holder.imgLike, R.drawable.ic_unlikefeed);
        } else {
            socialFeedItem.setLiked(true);
            holder.txtViewLikeCount.setTextColor(Color.parseColor("#DF342E"));
            GlideHelper.loadImage(activity, GlideHelper.SourceType.RESOURCE, GlideHelper.Transformation.NONE, holder.imgLike, R.drawable.ic_like);
        }

        holder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap with no stored "belroto_user_id" opens the login prompt on the UI thread
                // and changes nothing else.
                if(localStorage.getString("belroto_user_id", "").equals("")){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginUserInterface.show(activity, MainActivity.requestHelper, MainActivity.twitterAuthClient, "Paylaşımı beğenebilmek için\nsosyal medya hesaplarınızı kullanabilirsiniz!", "all", localStorage);
                        }
                    });
                } else {
                    // The listener is told first; the lines after it only update the shown count,
                    // the stored flag and analytics locally.
                    if(listener != null)
                        listener.onLikeClick(socialFeedItem.getId());

                    if (socialFeedItem.isLiked()) {
                        // A shortened "B" count cannot be parsed back, so only the color, icon and
                        // stored state change for it.
                        if (!holder.txtViewLikeCount.getText().toString().contains("B")) {
                            // The shown text is turned back into a number by removing padding and
                            // separators: "1.234 " becomes "1234", and unliking shows 1233.
                            String number = holder.txtViewLikeCount.getText().toString().replace(" ", "").replace(".", "").replace(",", "");
                            int newLikeCount = Integer.parseInt(number);
                            // A count of 0 is not lowered, so unliking never shows a negative
                            // number.
                            if (newLikeCount != 0) {
                                newLikeCount--;
                                socialFeedItem.setLikes(newLikeCount + "");
                                // After a tap the count is padded to four characters, whereas
                                // binding pads to five.
                                if (Utils.formatNumber(newLikeCount + "").length() < 4) {
                                    int differentSize = 4 - Utils.formatNumber(newLikeCount + "").length();
                                    String fixedValue = Utils.formatNumber(newLikeCount + "");

                                    for (int i = 0; i < differentSize; i++) {
                                        fixedValue += " ";
                                    }

                                    holder.txtViewLikeCount.setText(fixedValue);
                                } else {
                                    holder.txtViewLikeCount.setText(Utils.formatNumber(newLikeCount + ""));
                                }
                            }
                        }
                        holder.txtViewLikeCount.setTextColor(Color.parseColor("#B8B8B8"));
                        socialFeedItem.setLiked(false);
                        // Removing the key makes the next bind read this post as not liked.
                        localStorage.remove(socialFeedItem.getId() + "_like");
                        // Event names depend on the adapter's service: ("blog", "unlike") for
                        // "blog", otherwise ("social_feed", service + "_unlike").
                        if(service.equals("blog")){
                            utils.getGoogleAnalytics().sendEventAnalytics("blog", "unlike");
                        } else {
                            utils.getGoogleAnalytics().sendEventAnalytics("social_feed", service + "_unlike");
                        }

                        GlideHelper.loadImage(activity, GlideHelper.SourceType.RESOURCE, GlideHelper.Transformation.NONE, holder.imgLike, R.drawable.ic_unlikefeed);
                    } else {
                        if (!holder.txtViewLikeCount.getText().toString().contains("B")) {
                            String number = holder.txtViewLikeCount.getText().toString().replace(" ", "").replace(".", "").replace(",", "");
                            // Liking adds one to the parsed count, so "99" followed by spaces
                            // becomes 100 and shows as "100" with one trailing space.
                            int newLikeCount = Integer.parseInt(number) + 1;
                            socialFeedItem.setLikes(newLikeCount + "");
                            if (Utils.formatNumber(newLikeCount + "").length() < 4) {
                                int differentSize = 4 - Utils.formatNumber(newLikeCount + "").length();
                                String fixedValue = Utils.formatNumber(newLikeCount + "");

                                for (int i = 0; i < differentSize; i++) {
                                    fixedValue += " ";
                                }

                                holder.txtViewLikeCount.setText(fixedValue);
                            } else {
                                holder.txtViewLikeCount.setText(Utils.formatNumber(newLikeCount + ""));
                            }
                        }

                        holder.txtViewLikeCount.setTextColor(Color.parseColor("#DF342E"));
                        socialFeedItem.setLiked(true);
                        // Any non-empty value marks the post as liked on the next bind; "liked" is
                        // what gets written.
                        localStorage.save(socialFeedItem.getId() + "_like", "liked");
                        if(service.equals("blog")){
                            utils.getGoogleAnalytics().sendEventAnalytics("blog", "like");
                        } else {
                            utils.getGoogleAnalytics().sendEventAnalytics("social_feed", service + "_like");
                        }
                        GlideHelper.loadImage(activity, GlideHelper.SourceType.RESOURCE, GlideHelper.Transformation.NONE, holder.imgLike, R.drawable.ic_like);
                    }
                }
            }
        });

        try {
            if (holder.redirectLayout != null) {
                // Only layouts that have redirectLayout get this handler. The platform picks the
                // callback, and "blog" or any other platform does nothing on tap.
                holder.redirectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(listener != null){
                            switch (socialFeedItem.getPlatform()){
                                case "facebook":
                                    listener.onFacebookClick(socialFeedItem.getUrl(), socialFeedItem.getVideo());
                                    break;
                                case "twitter":
                                    listener.onTwitterClick(socialFeedItem.getUrl(), socialFeedItem.getVideo());
                                    break;
                                case "instagram":
                                    listener.onInstagramClick(socialFeedItem.getUrl(), socialFeedItem.getVideo());
                                    break;
                                case "belroto":
                                    listener.onVideoClick(socialFeedItem.getUrl(), socialFeedItem.getVideo());
                                    break;
                            }
                        }
                    }
                });
            }
        } catch (Exception exception){
            exception.printStackTrace();
        }
    }

}
