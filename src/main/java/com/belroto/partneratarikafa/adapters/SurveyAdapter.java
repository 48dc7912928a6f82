/*
 * Shows survey options mixed with ad banners in a RecyclerView. getItemViewType sorts entries:
 * SurveyItem becomes 0, GoogleBanner300x250 becomes 1, and anything else becomes 2.
 * onCreateViewHolder inflates the caller's layout for options and banner layouts for the rest.
 * Option rows show a vote bar and percentage only after a vote is stored for the current poll and
 * the showVotes setting is "true". Taps on options that are not yet done go to the Listener. The
 * first Google banner is loaded once and kept in adView300x250, while WebView banners reload
 * through utils' loader on each bind.
 */
package com.belroto.partneratarikafa.adapters;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.belroto.core.adlib.model.Banner300x250;
import com.belroto.core.adlib.model.GoogleBanner300x250;
import com.belroto.core.dblib.LocalStorage;
import com.belroto.core.valuebarlib.ValueBar;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.models.SurveyItem;
import com.belroto.partneratarikafa.utils.Theme;
import com.belroto.partneratarikafa.utils.Utils;
import com.belroto.partneratarikafa.utils.ads.AdGoogleLoader;

import java.util.ArrayList;

import org.acra.ACRA;

public class SurveyAdapter extends RecyclerView.Adapter<SurveyAdapter.ItemViewHolder> {

    /**
     * Public, and replaced by the constructor argument, so the adapter works on the caller's list
     * itself.
     */
    public ArrayList<Object> objects = new ArrayList<>();
    int layoutResourceId;
    Listener listener;
    Activity activity;


    /**
     * Rounded background filled with the theme colour, built in the constructor.
     */
    GradientDrawable shape;

    Utils utils;

    LocalStorage localStorage;
    Typeface tfMedium;
    Typeface tfRegular;
    LayoutInflater inflater;
    AdView adView300x250;

    public SurveyAdapter(Activity activity, int layoutResourceId, ArrayList<Object> objects, Utils utils, LocalStorage localStorage) {
        this.layoutResourceId = layoutResourceId;
        this.activity = activity;
        this.objects = objects;
        this.utils = utils;
        this.localStorage = localStorage;

        // Only NullPointerException is caught; the fonts then stay null, and the ACRA report goes
        // out only when the stored crash-reporting setting is exactly "all".
        try {
            tfMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
            tfRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");
        } catch (NullPointerException e) {

            if (!localStorage.getString("settings.crashReporting.url", "").equals("")) {
                if (localStorage.getString("settings.crashReporting.url", "").equals("all")) {
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }

        // Writes the stored colour into the static Theme field, keeping its current value as the
        // fallback; this changes the colour for every other reader of Theme.
        Theme.DARK_VIBRANT_BACKGROUND = localStorage.getInt("Theme.DARK_VIBRANT_BACKGROUND", Theme.DARK_VIBRANT_BACKGROUND);

        // Must follow the line above so the shape picks up the stored colour; the corner radius is
        // 8 pixels.
        shape = new GradientDrawable();
        shape.setCornerRadius(8);
        shape.setColor(Theme.DARK_VIBRANT_BACKGROUND);

        inflater = activity.getLayoutInflater();
        // Starting from null makes the first Google banner bind load its ad.
        adView300x250 = null;
    }

    // Returns the survey item with the given id, or null if there is none
    public SurveyItem getItemById(String id) {
        // Scans in list order, so with duplicate ids the earliest option wins; banner entries are
        // skipped by the instanceof check.
        for (Object item: objects) {
            if (item instanceof  SurveyItem && ((SurveyItem) item).getId().equals(id)) {
                return (SurveyItem) item;
            }
        }
        return null;
    }


    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder itemViewHolder = null;
        // Each case passes its own view type to the holder, which decides which views it looks up.
        switch (viewType) {
            case 0: //survey item
                itemViewHolder = new ItemViewHolder(inflater.inflate(layoutResourceId, parent, false), 0);
                break;
            case 1: //google ad banner
                itemViewHolder = new ItemViewHolder(inflater.inflate(R.layout.layout_item_adbanner_google, parent, false), 1);
                break;
            case 2: //webview ad banner
                itemViewHolder = new ItemViewHolder(inflater.inflate(R.layout.layout_item_adbanner, parent, false), 2);
                break;
        }
        return itemViewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Any entry that is neither a SurveyItem nor a Google banner falls into type 2 and gets
        // the WebView layout.
        if (objects.get(position) instanceof  SurveyItem) {
            return 0; //survey item
        } else if (objects.get(position) instanceof GoogleBanner300x250) {
            return 1; //banner ad google
        } else {
            return 2; //banner ad
        }
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        if (holder.type == 0) { //poll item
            // Uses the bind position, and the click listener below captures this same value.
            final SurveyItem surveyItem = (SurveyItem) objects.get(position);

            if (tfMedium != null) {
                holder.txtSurveyItem.setTypeface(tfMedium);
                holder.txtPercentage.setTypeface(tfMedium);
            }


            holder.txtSurveyItem.setText(surveyItem.getLabel());
            // Done items lose the click listener and show the done icon instead.
            if (!surveyItem.isStatus()) {
                holder.mainLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClickedSurvey(surveyItem.getId(), position);
                        }
                    }
                });
            } else {
                holder.mainLayout.setOnClickListener(null);
            }

            // setImageResource(0) clears the icon, because a recycled holder may still show the
            // done icon from an earlier item.
            if (surveyItem.isStatus()) {
                holder.imageView.setImageResource(R.drawable.ic_survey_done_small);
            } else {
                holder.imageView.setImageResource(0);
            }

            // The vote key is built from the stored poll id: for example, poll id "42" gives
            // "survey_voted_42". An empty value there means no vote yet, so the bar and percentage
            // stay hidden.
            if (localStorage.getString("survey_voted_" + localStorage.getString("settings.poll.id", ""), "").equals("")) {
                holder.valueBar.setVisibility(View.INVISIBLE);
                holder.txtPercentage.setVisibility(View.INVISIBLE);
            } else {
                // Compared as the string "true", with "false" as the default when the setting is
                // missing.
                if (localStorage.getString("settings.poll.showVotes", "false").equals("true")) {

                    // valueBarInitialize animates the bar from 0, then setValue fixes the final
                    // value. A percentage of 37 shows the text "%37", with the sign before the
                    // number.
                    valueBarInitialize(holder.valueBar, surveyItem.getPercentage());
                    holder.valueBar.setValue(surveyItem.getPercentage());
                    String percent = "%" + surveyItem.getPercentage();
                    holder.txtPercentage.setText(percent);

                    holder.valueBar.setVisibility(View.VISIBLE);
                    holder.txtPercentage.setVisibility(View.VISIBLE);
                } else {
                    holder.valueBar.setVisibility(View.INVISIBLE);
                    holder.txtPercentage.setVisibility(View.INVISIBLE);
                }
            }

        } else if (holder.type == 1) { //google ad block

            // The cast is safe because type 1 is only returned for GoogleBanner300x250 entries.
            final GoogleBanner300x250 banner300x250 = (GoogleBanner300x250) objects.get(position);
            AdGoogleLoader adGoogleLoader = null;

            // A single field serves every Google banner row, so only the first row bound gets an
            // ad; later binds, including rebinds of that row, skip loading.
            if (adView300x250 == null) {
                adGoogleLoader = new AdGoogleLoader(activity, listener);
                adView300x250 = adGoogleLoader.loadAd( AdGoogleLoader.ListenerType.SURVEY,AdGoogleLoader.Size.MEDIUM_RECTANGLE, holder.mainLayout, banner300x250.ad_id, banner300x250.imp_url, banner300x250.click_url, position);
            }

        } else if (objects.get(position) instanceof Banner300x250) {//webView ad
            Banner300x250 banner300x250 = (Banner300x250) objects.get(position);
            utils.getAdWebViewLoader().loadWebView(activity, holder.webViewBanner, banner300x250.url, "#FFFFFF");
        }
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    /**
     * Type 0 looks up the option views and type 2 the WebView. mainLayout is looked up for every
     * type, because the click listener and the Google loader both use it.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        int type = 0;

        ValueBar valueBar;
        ImageView imageView;
        TextView txtSurveyItem;
        TextView txtPercentage;

        RelativeLayout mainLayout;

        WebView webViewBanner;

        public ItemViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;

            if (this.type == 0) {
                valueBar = (ValueBar) itemView.findViewById(R.id.valueBar);
                imageView = (ImageView) itemView.findViewById(R.id.imageView);
                txtSurveyItem = (TextView) itemView.findViewById(R.id.txtSurveyItem);
                txtPercentage = (TextView) itemView.findViewById(R.id.txtPercentage);
            } else if (this.type == 2) {
                webViewBanner = (WebView) itemView.findViewById(R.id.webViewBanner);
            }
            mainLayout = (RelativeLayout) itemView.findViewById(R.id.mainLayout);
        }
    }

    /**
     * Makes the bar read-only, with no text or border, on a 0..100 scale in steps of 1 and grey
     * #A9A9A9 for fill and overlay. It then animates from 0 to the percentage with duration 1000.
     */
    public void valueBarInitialize(ValueBar valueBar, int percentage) {
        valueBar.setDrawMinMaxText(false);
        valueBar.setDrawValueText(false);

        valueBar.setClickable(false);
        valueBar.setTouchEnabled(false);

        valueBar.setDrawBorder(false);

        valueBar.setInterval(1f);
        valueBar.setMinMax(0, 100);

        valueBar.setOverlayColor(Color.parseColor("#A9A9A9"));
        valueBar.setColor(Color.parseColor("#A9A9A9"));

        valueBar.animate(0, percentage, 1000);
    }

    /**
     * Callbacks for a tapped option (its id and bind position) and for a failed ad identified by
     * an int.
     */
    public interface Listener {
        void onClickedSurvey(String itemId, int position);
        void onAdFailed(int id);
    }

}
