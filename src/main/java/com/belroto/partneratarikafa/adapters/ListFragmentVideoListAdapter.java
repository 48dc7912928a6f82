/*
 * Shows one RecyclerView list that mixes videos, survey banners, live banners, a masthead and
 * several ad formats. getItemViewType maps each element's class, and for Item.AdBanner its type
 * string, to an int from 0 to 12, or to -1 when nothing matches. onCreateViewHolder inflates the
 * layout for that int, and ItemViewHolder looks up only the views that layout uses.
 * onBindViewHolder reads the element at the holder's adapter position, casts it to the class its
 * type implies, fills the views and sends clicks and end-of-list events to the optional Listener.
 * Google ad views are kept in adapter fields, so a slot whose field already holds a view is not
 * loaded again.
 */
package com.belroto.partneratarikafa.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.belroto.core.adlib.model.Banner300x250;
import com.belroto.core.adlib.model.Banner320x100;
import com.belroto.core.adlib.model.Banner320x50;
import com.belroto.core.adlib.model.GoogleBanner300x250;
import com.belroto.core.adlib.model.GoogleBanner300x250Bottom;
import com.belroto.core.adlib.model.SponsorBanner;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.activities.MainActivity;
import com.belroto.partneratarikafa.utils.Utils;
import com.belroto.partneratarikafa.utils.ads.AdGoogleLoader;
import com.belroto.partneratarikafa.utils.image.GlideHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.acra.ACRA;

public class ListFragmentVideoListAdapter extends RecyclerView.Adapter<ListFragmentVideoListAdapter.ItemViewHolder> {

    /**
     * Callbacks to the host. Every call site checks for a null listener first, so the adapter
     * works with no listener set. The listener is also passed to each AdGoogleLoader the adapter
     * creates.
     */
    public interface Listener {
        /**
         * Called from onBindViewHolder whenever the row at the last index of the list is bound,
         * and again each time that row is bound later.
         */
        void onAtTheEndOfView();
        /**
         * type is one of "video", "surveyBanner", "liveBanner", "adMastheadVideo" or
         * "adMastheadLink". position is read from the holder when the click happens, not when the
         * row was bound.
         */
        void onItemClicked(String type, int position);
        /**
         * Receives the sponsor's redirection as url and its click field as clickUrl. It is only
         * wired up when redirection is non-empty.
         */
        void onBannerClick(String url, String clickUrl);
        void onAdFailed(int type);
    }

    /**
     * One holder class serves every row type. Only the view fields for its own type are looked up,
     * and all others stay null, so binding code must touch only the fields that belong to the
     * holder's type.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * The constructor always replaces this default with the viewType it is given.
         * onBindViewHolder switches on this field rather than asking getItemViewType again.
         */
        int type = 0;

        /**
         * Found for every type except 3, 7 and 8. For the Google ad types it is the container that
         * AdGoogleLoader fills.
         */
        RelativeLayout mainLayout;

        //Video
        TextView txtVideoTitle, txtDuration, txtViewCount;
        ImageView imgThumbnail;

        //SurveyBanner
        TextView txtVisitors;
        TextView txtViewButton, txtViewTitle, txtViewMessage;
        ImageView imgViewAvatar;
        TextView txtDate;

        //LiveBanner
        TextView txtLiveChannelName, txtBannerText;
        ImageView imgLiveThumbnail, imgBackground;
        View overlayView;

        //AdBanner Web View
        WebView webViewBanner;

        //AdBanner Sponsor
        ImageView imgBanner;

        //Masthead
        RelativeLayout layoutMasthead, layoutImgMasthead;
        ImageView imgMasthead;
        TextView txtMastheadTitle, txtMastheadChannel, txtVisitorsCount, txtClickAd;

        /**
         * viewType chooses which ids are looked up in itemView. A type of -1, or any type not
         * listed, matches no case, so every view field stays null, which fits the empty View that
         * onCreateViewHolder builds for such types.
         */
        public ItemViewHolder(View itemView, int viewType) {
            super(itemView);
            this.type = viewType;
            switch (viewType) {
                case 0:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    txtVideoTitle = (TextView) itemView.findViewById(R.id.txtVideoTitle);
                    txtDuration = (TextView) itemView.findViewById(R.id.txtDuration);
                    txtViewCount = (TextView) itemView.findViewById(R.id.txtViewCount);
                    imgThumbnail = (ImageView) itemView.findViewById(R.id.imgThumbnail);
                    break;
                case 1:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    txtVisitors = (TextView) itemView.findViewById(R.id.txtVisitors);
                    txtViewButton = (TextView) itemView.findViewById(R.id.txtViewButton);
                    txtViewTitle = (TextView) itemView.findViewById(R.id.txtViewTitle);
                    txtViewMessage = (TextView) itemView.findViewById(R.id.txtViewMessage);
                    imgViewAvatar = (ImageView) itemView.findViewById(R.id.imgAvatar);
                    txtDate = (TextView) itemView.findViewById(R.id.txtViewDate);
                    break;
                case 2:
                    // The live layout reuses the txtVisitors field that the survey layout also
                    // uses.
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    txtLiveChannelName = (TextView) itemView.findViewById(R.id.txtLiveChannelName);
                    txtVisitors = (TextView) itemView.findViewById(R.id.txtVisitors);
                    txtBannerText = (TextView) itemView.findViewById(R.id.txtBannerText);
                    imgLiveThumbnail = (ImageView) itemView.findViewById(R.id.imgLiveThumbnail);
                    imgBackground = (ImageView) itemView.findViewById(R.id.imgBackground);
                    overlayView = itemView.findViewById(R.id.overlayView);
                    break;
                // Types 3 and 8 both inflate layout_item_adbanner and need only its web view.
                case 3:
                    webViewBanner = (WebView) itemView.findViewById(R.id.webViewBanner);
                    break;
                case 4:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    imgBanner = (ImageView) itemView.findViewById(R.id.imgBanner);
                    webViewBanner = (WebView) itemView.findViewById(R.id.webViewBanner);
                    break;
                // Types 5, 6 and 9 to 12 all inflate the Google ad layout and need only mainLayout
                // to hold the ad view.
                case 5:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    break;
                case 6:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    break;
                case 7:
                    layoutMasthead = (RelativeLayout) itemView.findViewById(R.id.layoutMasthead);
                    layoutImgMasthead = (RelativeLayout) itemView.findViewById(R.id.layoutImgMasthead);
                    imgMasthead = (ImageView) itemView.findViewById(R.id.imgMasthead);
                    txtMastheadTitle = (TextView) itemView.findViewById(R.id.txtMastheadTitle);
                    txtMastheadChannel = (TextView) itemView.findViewById(R.id.txtMastheadChannel);
                    txtVisitorsCount = (TextView) itemView.findViewById(R.id.txtVisitorsCount);
                    txtClickAd = (TextView) itemView.findViewById(R.id.txtClickAd);
                    break;
                case 8:
                    webViewBanner = (WebView) itemView.findViewById(R.id.webViewBanner);
                    break;
                case 9:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    break;
                case 10:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    break;
                case 11:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
                    break;
                case 12:
                    mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
            }
        }
    }

    /**
     * Holds the caller's list itself and not a copy, so changes the caller makes show up in
     * getItemCount and in later binds.
     */
    private ArrayList<Object> objects;
    private Activity activity;
    Listener listener;
    LocalStorage localStorage;
    Utils utils;
    DecimalFormat format;
    DecimalFormatSymbols symbols;
    LayoutInflater inflater;
    /**
     * Either field can stay null if loading the font asset throws. Every bind checks for null
     * before it applies a typeface.
     */
    Typeface tfMedium, tfRegular;
    /**
     * These act as once-only slots. Once a field holds the view returned by loadAd, later binds of
     * that type skip loading. Types 9 and 11 share adView300x250, and types 10 and 12 share
     * adView300x250Second, so whichever of each pair binds first fills the slot.
     */
    AdView adView320x50, adView320x100, adView300x250, adView300x250Second;

    public ListFragmentVideoListAdapter(ArrayList<Object> objects, Activity activity, LocalStorage localStorage, Utils utils) {
        this.objects = objects;
        this.activity = activity;
        this.localStorage = localStorage;
        this.utils = utils;
        // A US-locale number format with '.' swapped in as the grouping separator, so 1234567
        // would format as "1.234.567".
        format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        symbols = format.getDecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        format.setDecimalFormatSymbols(symbols);
        // Cached once here and reused for every layout that onCreateViewHolder inflates.
        inflater = activity.getLayoutInflater();

        // Only NullPointerException is caught. If the first font fails, the second is not
        // attempted and both fields stay null.
        try {
            tfMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
            tfRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
        } catch (NullPointerException e) {
            // The exception is sent to ACRA only when the stored setting is exactly "all". An
            // empty value, or any other value, drops it without reporting.
            if (!localStorage.getString("settings.crashReporting.url", "").equals("")) {
                if (localStorage.getString("settings.crashReporting.url", "").equals("all")) {
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }

        // adView300x250Second is not set here and starts null as a field default, so all four
        // slots start empty.
        adView320x50 = null;
        adView320x100 = null;
        adView300x250 = null;
    }

    /**
     * May be called at any time. Passing null turns off every callback, because each call site
     * checks for null.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Inflates one layout per view type and tags the holder with the same int. Types 3 and 8 share
     * the web-view banner layout, and types 5, 6 and 9 to 12 share the Google ad layout.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        ItemViewHolder itemViewHolder = null;

        switch (viewType) {
            case 0:
                View previewView = inflater.inflate(R.layout.layout_item_video, viewGroup, false);
                itemViewHolder = new ItemViewHolder(previewView, 0);
                break;
            case 1:
                View surveyBannerView = inflater.inflate(R.layout.layout_item_survey, viewGroup, false);
                itemViewHolder = new ItemViewHolder(surveyBannerView, 1);
                break;
            case 2:
                View liveBannerView = inflater.inflate(R.layout.layout_item_live, viewGroup, false);
                itemViewHolder = new ItemViewHolder(liveBannerView, 2);
                break;
            case 3:
                View adBannerView = inflater.inflate(R.layout.layout_item_adbanner, viewGroup, false);
                itemViewHolder = new ItemViewHolder(adBannerView, 3);
                break;
            case 4:
                View adBannerSponsorView = inflater.inflate(R.layout.layout_item_adbanner_sponsorship, viewGroup, false);
                itemViewHolder = new ItemViewHolder(adBannerSponsorView, 4);
                break;
            case 5:
                View adBanner320x50View = inflater.inflate(R.layout.layout_item_adbanner_google, viewGroup, false);
                itemViewHolder = new ItemViewHolder(adBanner320x50View, 5);
                break;
            case 6:
                View adBanner320x100View = inflater.inflate(R.layout.layout_item_adbanner_google, viewGroup, false);
                itemViewHolder = new ItemViewHolder(adBanner320x100View, 6);
                break;
            case 7:
                View mastheadView = inflater.inflate(R.layout.layout_item_masthead, viewGroup, false);
                itemViewHolder = new ItemViewHolder(mastheadView, 7);
                break;
            case 8:
                View adBanner300x250View = inflater.inflate(R.layout.layout_item_adbanner, viewGroup, false);
                itemViewHolder = new ItemViewHolder(adBanner300x250View, 8);
                break;
            case 9:
                View adBanner300x250GoogleView = inflater.inflate(R.layout.layout_item_adbanner_google, viewGroup, false);
                itemViewHolder = new ItemViewHolder(adBanner300x250GoogleView, 9);
                break;
            case 10:
                View adBanner300x250SecondGoogleView = inflater.inflate(R.layout.layout_item_adbanner_google, viewGroup, false);
                itemViewHolder = new ItemViewHolder(adBanner300x250SecondGoogleView, 10);
                break;
            case 11:
                View googleBanner300x250View = inflater.inflate(R.layout.layout_item_adbanner_google, viewGroup, false);
                itemViewHolder = new ItemViewHolder(googleBanner300x250View, 11);
                break;
            case 12:
                View googleBanner300x250BottomView = inflater.inflate(R.layout.layout_item_adbanner_google, viewGroup, false);
                itemViewHolder = new ItemViewHolder(googleBanner300x250BottomView, 12);
                break;
            default:
                // Any other view type, including the -1 that getItemViewType returns for
                // unmatched items, gets an empty row that binds nothing.
                itemViewHolder = new ItemViewHolder(new View(activity), viewType);
        }

        return itemViewHolder;
    }

    /**
     * Fetches the element through getAdapterPosition rather than the position argument and casts
     * it to the class that the holder's type implies. Only the video case is wrapped in try, so in
     * the other cases a failed cast or a null field throws out of the bind.
     */
    @Override
    public void onBindViewHolder(final ItemViewHolder itemViewHolder, int position) {

        switch (itemViewHolder.type) {
            case 0:
                try {
                    // Any failure in this case, such as a failed cast or a missing key in
                    // videoObjectsString, is printed and leaves the row partly bound rather than
                    // crashing.
                    Item.Video video = (Item.Video) objects.get(itemViewHolder.getAdapterPosition());

                    if (tfMedium != null) {
                        itemViewHolder.txtVideoTitle.setTypeface(tfMedium);
                    }
                    if (tfRegular != null) {
                        itemViewHolder.txtDuration.setTypeface(tfRegular);
                    }
                    itemViewHolder.txtVideoTitle.setText(video.videoObjectsString.get("title"));
                    itemViewHolder.txtDuration.setText(video.videoObjectsString.get("duration"));
                    itemViewHolder.txtViewCount.setText(video.videoObjectsString.get("date"));

                    // Listeners are set again on every bind, replacing the one left by whatever
                    // row this recycled holder showed before. They read the adapter position when
                    // clicked, so they report the row's current index after inserts or removals.
                    itemViewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onItemClicked("video", itemViewHolder.getAdapterPosition());
                            }
                        }
                    });

                    // Loads the "thumbnail" URL from the same string map through GlideHelper, with
                    // no transformation applied.
                    GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.NONE, itemViewHolder.imgThumbnail, video.videoObjectsString.get("thumbnail"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                // Color.parseColor throws IllegalArgumentException on a color string it cannot
                // parse, and nothing here catches it.
                final Item.SurveyBanner surveyBanner = (Item.SurveyBanner) objects.get(itemViewHolder.getAdapterPosition());

                // The color and bold spans cover only the name prefix, from 0 up to name.length().
                // With a five-character name they cover indexes 0 to 4, and the fixed suffix keeps
                // the default style.
                Spannable wordToSpan = new SpannableString(surveyBanner.name + " Soruyor!");
                wordToSpan.setSpan(new ForegroundColorSpan(Color.parseColor(surveyBanner.color)), 0, surveyBanner.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                wordToSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, surveyBanner.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // Utils.formatNumber turns the viewers value into its display text.
                itemViewHolder.txtVisitors.setText(Utils.formatNumber(surveyBanner.viewers));
                itemViewHolder.txtViewMessage.setText(surveyBanner.message);
                itemViewHolder.txtDate.setText(surveyBanner.startedAt);
                itemViewHolder.txtViewTitle.setText(wordToSpan);
                // The button background uses the survey color too, as a rectangle with a 10-pixel
                // corner radius.
                GradientDrawable gdSurvey = new GradientDrawable();
                gdSurvey.setCornerRadius(10f);
                gdSurvey.setColor(Color.parseColor(surveyBanner.color));
                itemViewHolder.txtViewButton.setBackground(gdSurvey);

                itemViewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClicked("surveyBanner", itemViewHolder.getAdapterPosition());
                        }
                    }
                });

                break;
            case 2:
                final Item.LiveBanner liveBanner = (Item.LiveBanner) objects.get(itemViewHolder.getAdapterPosition());

                // The overlay drawable takes the banner color. The thumbnail drawable gets only
                // the same 10-pixel corner radius and no fill color, and it becomes the background
                // of imgBackground.
                GradientDrawable gdLiveOverlay = new GradientDrawable();
                GradientDrawable gdLiveThumb = new GradientDrawable();

                gdLiveOverlay.setColor(Color.parseColor(liveBanner.color));
                gdLiveOverlay.setCornerRadius(10f);
                gdLiveThumb.setCornerRadius(10f);

                if (tfRegular != null) {
                    itemViewHolder.txtVisitors.setTypeface(tfRegular);
                }
                if (tfMedium != null) {
                    itemViewHolder.txtLiveChannelName.setTypeface(tfMedium);
                    itemViewHolder.txtBannerText.setTypeface(tfMedium);
                }
                itemViewHolder.txtBannerText.setText(liveBanner.message);
                itemViewHolder.txtLiveChannelName.setText(liveBanner.name);
                itemViewHolder.txtVisitors.setText(Utils.formatNumber(liveBanner.viewers));
                itemViewHolder.imgBackground.setBackground(gdLiveThumb);
                itemViewHolder.overlayView.setBackground(gdLiveOverlay);

                itemViewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClicked("liveBanner", itemViewHolder.getAdapterPosition());
                        }
                    }
                });

                // The live banner's avatar URL fills the small thumbnail.
                GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.NONE, itemViewHolder.imgLiveThumbnail, liveBanner.avatar);
                break;
            case 3:
                // getItemViewType assigns type 3 only to Banner320x100 and Banner320x50, so any
                // element that is not a Banner320x100 is cast to Banner320x50.
                Object adBanner = objects.get(itemViewHolder.getAdapterPosition());
                String adBannerUrl = adBanner instanceof Banner320x100 ? ((Banner320x100) adBanner).url : ((Banner320x50) adBanner).url;
                utils.getAdWebViewLoader().loadWebView(activity, itemViewHolder.webViewBanner, adBannerUrl, "#EEEEEE");
                break;
            case 4:
                // Type 4 comes from either a SponsorBanner or an Item.AdBanner typed
                // "SponsorBanner". A SponsorBanner is copied field by field into a new
                // Item.AdBanner so that the code below handles only one class.
                Object sponsor = objects.get(itemViewHolder.getAdapterPosition());
                final Item.AdBanner adBannerSponsor = sponsor instanceof SponsorBanner ? new Item.AdBanner() : (Item.AdBanner) sponsor;
                if (sponsor instanceof SponsorBanner) {
                    adBannerSponsor.banner = ((SponsorBanner) sponsor).banner;
                    adBannerSponsor.redirection = ((SponsorBanner) sponsor).redirection;
                    adBannerSponsor.click = ((SponsorBanner) sponsor).click;
                    adBannerSponsor.view = ((SponsorBanner) sponsor).view;
                }

                // redirection must not be null. With an empty redirection, the banner has no
                // click listener.
                if (!adBannerSponsor.redirection.equals("")) {
                    // The click passes both the redirection and the click field to the listener.
                    itemViewHolder.imgBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onBannerClick(adBannerSponsor.redirection, adBannerSponsor.click);
                            }
                        }
                    });
                } else {
                    // Clearing is needed because holders are recycled. A holder that last showed a
                    // clickable sponsor would otherwise keep that sponsor's listener.
                    itemViewHolder.imgBanner.setOnClickListener(null);
                }

                // The banner field holds the image URL shown in imgBanner.
                GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.NONE, itemViewHolder.imgBanner, adBannerSponsor.banner);

                try {
                    // The view URL loads into the web view held statically by MainActivity, not
                    // into this holder's webViewBanner. Any failure is printed and the bind
                    // carries on.
                    utils.getAdWebViewLoader().loadWebView(activity, MainActivity.adWebView, adBannerSponsor.view, "#EEEEEE");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                // Loads a standard BANNER only while adView320x50 is null. Later binds of this
                // type leave mainLayout as it is.
                Item.AdBanner adBanner50 = (Item.AdBanner) objects.get(itemViewHolder.getAdapterPosition());
                if (adView320x50 == null) {
                    adView320x50 = new AdGoogleLoader(activity, listener).loadAd(AdGoogleLoader.ListenerType.HOMEPAGE, AdGoogleLoader.Size.BANNER, itemViewHolder.mainLayout, adBanner50.code, adBanner50.impression, adBanner50.click, itemViewHolder.getAdapterPosition());
                }

                break;
            case 6:
                // Same pattern as type 5, with LARGE_BANNER and the adView320x100 slot.
                Item.AdBanner adBanner100 = (Item.AdBanner) objects.get(itemViewHolder.getAdapterPosition());
                if (adView320x100 == null) {
                    adView320x100 = new AdGoogleLoader(activity, listener).loadAd(AdGoogleLoader.ListenerType.HOMEPAGE, AdGoogleLoader.Size.LARGE_BANNER, itemViewHolder.mainLayout, adBanner100.code, adBanner100.impression, adBanner100.click, itemViewHolder.getAdapterPosition());
                }
                break;
            case 7:
                final Item.AdMasthead adMasthead = (Item.AdMasthead) objects.get(itemViewHolder.getAdapterPosition());
                // Height is derived from the window width. For example, 1080 / 1.77 = 610.17,
                // which truncates to 610. Before the decor view has been laid out its width is 0,
                // which gives a height of 0.
                int imageHeight = (int) (activity.getWindow().getDecorView().getWidth() / 1.77);

                itemViewHolder.txtMastheadTitle.setText(adMasthead.title);
                itemViewHolder.txtMastheadChannel.setText(adMasthead.account);
                itemViewHolder.txtVisitorsCount.setText(adMasthead.count);
                itemViewHolder.txtClickAd.setText(adMasthead.hashtag);

                // The masthead has two click targets: the image area reports "adMastheadVideo" and
                // the hashtag text reports "adMastheadLink".
                itemViewHolder.layoutImgMasthead.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClicked("adMastheadVideo", itemViewHolder.getAdapterPosition());
                        }
                    }
                });

                itemViewHolder.txtClickAd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onItemClicked("adMastheadLink", itemViewHolder.getAdapterPosition());
                        }
                    }
                });

                // The image area spans the full width at the computed height. For the thumbnail,
                // with a view pager 1080 wide and a height of 610, "clip_640x360.jpg" becomes
                // "clip_1080x610.jpg". With no "_" the token starts at index 0, a URL with no "."
                // makes substring throw, and replace swaps every occurrence of the token, not only
                // the last one.
                RelativeLayout.LayoutParams lpMasthead = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, imageHeight);
                // Replace the size token between the last "_" and "." with the target dimensions
                String sizedThumbnail = adMasthead.thumbnail.replace(adMasthead.thumbnail.substring(adMasthead.thumbnail.lastIndexOf("_") + 1, adMasthead.thumbnail.lastIndexOf(".")), MainActivity.viewPager.getWidth() + "x" + imageHeight);
                // The new params take effect before the image loads, so the layout keeps the
                // computed height while the resized thumbnail arrives.
                itemViewHolder.layoutImgMasthead.setLayoutParams(lpMasthead);
                GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.NONE, itemViewHolder.imgMasthead, sizedThumbnail);
                break;
            case 8:
                // Type 8 loads its url into the holder's own web view, on the same "#EEEEEE"
                // background as type 3.
                Banner300x250 adBanner300x250 = (Banner300x250) objects.get(itemViewHolder.getAdapterPosition());
                utils.getAdWebViewLoader().loadWebView(activity, itemViewHolder.webViewBanner, adBanner300x250.url, "#EEEEEE");
                break;
            case 9:
                // Type 9 uses the Item.AdBanner code, impression and click fields, and shares the
                // adView300x250 slot with type 11.
                Item.AdBanner adBanner300x250Google = (Item.AdBanner) objects.get(itemViewHolder.getAdapterPosition());
                if (adView300x250 == null) {
                    adView300x250 = new AdGoogleLoader(activity, listener).loadAd(AdGoogleLoader.ListenerType.HOMEPAGE, AdGoogleLoader.Size.MEDIUM_RECTANGLE, itemViewHolder.mainLayout, adBanner300x250Google.code, adBanner300x250Google.impression, adBanner300x250Google.click, itemViewHolder.getAdapterPosition());
                }
                break;
            case 10:
                // Type 10 is the second medium rectangle and shares the adView300x250Second slot
                // with type 12.
                Item.AdBanner adBanner300x250SecondGoogle = (Item.AdBanner) objects.get(itemViewHolder.getAdapterPosition());
                if (adView300x250Second == null) {
                    adView300x250Second = new AdGoogleLoader(activity, listener).loadAd(AdGoogleLoader.ListenerType.HOMEPAGE, AdGoogleLoader.Size.MEDIUM_RECTANGLE, itemViewHolder.mainLayout, adBanner300x250SecondGoogle.code, adBanner300x250SecondGoogle.impression, adBanner300x250SecondGoogle.click, itemViewHolder.getAdapterPosition());
                }
                break;
            case 11:
                // Type 11 passes the GoogleBanner300x250 fields ad_id, imp_url and click_url in
                // the places where types 9 and 10 pass code, impression and click.
                GoogleBanner300x250 googleBanner300x250 = (GoogleBanner300x250) objects.get(itemViewHolder.getAdapterPosition());
                if (adView300x250 == null) {
                    adView300x250 = new AdGoogleLoader(activity, listener).loadAd(AdGoogleLoader.ListenerType.HOMEPAGE, AdGoogleLoader.Size.MEDIUM_RECTANGLE, itemViewHolder.mainLayout, googleBanner300x250.ad_id, googleBanner300x250.imp_url, googleBanner300x250.click_url, itemViewHolder.getAdapterPosition());
                }
                break;
            case 12:
                GoogleBanner300x250Bottom googleBanner300x250Bottom = (GoogleBanner300x250Bottom) objects.get(itemViewHolder.getAdapterPosition());
                // Whichever of type 10 or type 12 binds first fills this slot, and the other then
                // loads nothing.
                if (adView300x250Second == null) {
                    adView300x250Second = new AdGoogleLoader(activity, listener).loadAd(AdGoogleLoader.ListenerType.HOMEPAGE, AdGoogleLoader.Size.MEDIUM_RECTANGLE, itemViewHolder.mainLayout, googleBanner300x250Bottom.ad_id, googleBanner300x250Bottom.imp_url, googleBanner300x250Bottom.click_url, itemViewHolder.getAdapterPosition());
                }
                break;
        }

        // Uses the position argument, not the adapter position. With 20 elements the callback
        // fires when position 19 binds, and it fires again every time that row is bound.
        if (objects != null) {
            if (position + 1 == objects.size()) {
                if (listener != null) {
                    listener.onAtTheEndOfView();
                }
            }
        }
    }

    /**
     * The id is just the position, so an element's id changes whenever it moves in the list.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The count is the size of the shared list at the time of the call.
     */
    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * The checks run in order and the first match wins. An Item.AdBanner gets a type only if
     * impression or click is non-null and its type is "SponsorBanner", "GoogleBanner300x250" or
     * "GoogleBanner300x250Bottom". For example, a "SponsorBanner" with a non-null click maps to 4,
     * but with both fields null it maps to -1.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = -1;
        if (objects.get(position) instanceof Item.Video) {
            viewType = 0;
        } else if (objects.get(position) instanceof Item.SurveyBanner) {
            viewType = 1;
        } else if (objects.get(position) instanceof Item.LiveBanner) {
            viewType = 2;
        } else if (objects.get(position) instanceof Item.AdBanner) {
            Item.AdBanner adBanner = (Item.AdBanner) objects.get(position);
            if (adBanner != null) {
                // Any other type string, or both fields null, leaves viewType at -1, which
                // onCreateViewHolder turns into an empty row.
                if (adBanner.impression != null || adBanner.click != null) {
                    switch (adBanner.type) {
                        case "SponsorBanner":
                            viewType = 4;
                            break;

                        case "GoogleBanner300x250":
                            viewType = 9;
                            break;

                        case "GoogleBanner300x250Bottom":
                            viewType = 10;
                            break;
                    }
                }
            }
        } else if (objects.get(position) instanceof Item.AdMasthead) {
            viewType = 7;
        } else if (objects.get(position) instanceof SponsorBanner) {
            viewType = 4;
        } else if (objects.get(position) instanceof GoogleBanner300x250) {
            viewType = 11;
        } else if (objects.get(position) instanceof GoogleBanner300x250Bottom) {
            viewType = 12;
        } else if (objects.get(position) instanceof Banner300x250) {
            viewType = 8;
        } else if (objects.get(position) instanceof Banner320x100 || objects.get(position) instanceof Banner320x50) {
            viewType = 3;
        }
        return viewType;
    }
}
