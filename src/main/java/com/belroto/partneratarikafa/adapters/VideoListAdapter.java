/*
 * ListView adapter that shows the video entries of a list and inflates a fresh row on every call
 * without reusing convertView. A non-video entry is removed from the list when its position is
 * drawn, and its row is hidden. When the last position is drawn and status is true, the listener's
 * onAtTheEndOfView is called.
 */
package com.belroto.partneratarikafa.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belroto.core.models.Item;
import com.belroto.partneratarikafa.R;
import com.belroto.partneratarikafa.utils.Utils;
import com.belroto.partneratarikafa.utils.image.GlideHelper;

import java.util.ArrayList;
import java.util.List;

public class VideoListAdapter extends BaseAdapter {
    /**
     * Activity
     */
    private Activity activity;
    Listener listener;
    private List<Object> objects;
    /**
     * Enables the end-of-list callback in getView; when false, reaching the end calls nothing.
     */
    boolean status;

    Utils utils;

    Typeface tfRegular, tfMedium;
    LayoutInflater inflater;

    public VideoListAdapter(Activity activity, ArrayList<Object> objects, boolean status, Utils utils) {
        this.activity = activity;
        // The list reference is kept, and getView removes entries from it, so the caller's list
        // shrinks too.
        this.objects = objects;
        this.status = status;
        this.utils = utils;

        tfMedium = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Medium.ttf");
        tfRegular = Typeface.createFromAsset(activity.getAssets(), "fonts/Roboto-Regular.ttf");

        inflater = activity.getLayoutInflater();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Item.Video obj = null;

        if (objects.get(position) instanceof Item.Video) {
            obj = (Item.Video) objects.get(position);
        }

        assert objects != null;
        if (obj != null) {
            // A new holder and view are built on every call; since convertView is never reused,
            // the holder is not stored as a tag.
            ViewHolder holder;
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.layout_item_video, parent, false);

            holder.txtVideoTitle = (TextView) convertView.findViewById(R.id.txtVideoTitle);
            holder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
            holder.txtViewCount = (TextView) convertView.findViewById(R.id.txtViewCount);
            holder.imgThumbnail = (ImageView) convertView.findViewById(R.id.imgThumbnail);

            if (tfMedium != null) {
                holder.txtVideoTitle.setTypeface(tfMedium);
            }

            // Only the duration gets the regular font; the view-count text keeps the layout's
            // font.
            if (tfRegular != null) {
                holder.txtDuration.setTypeface(tfRegular);
            }

            holder.txtVideoTitle.setText(obj.videoObjectsString.get("title"));
            holder.txtDuration.setText(obj.videoObjectsString.get("duration"));
            // The "date" value is shown in the view-count field.
            holder.txtViewCount.setText(obj.videoObjectsString.get("date"));

            GlideHelper.loadImage(activity, GlideHelper.SourceType.URL, GlideHelper.Transformation.NONE,
                    holder.imgThumbnail, obj.videoObjectsString.get("thumbnail"));

        }


        // Non-video entries are dropped from the list and their row hidden
        if (obj == null) {
            // A blank placeholder View is created only when there is no view to hide.
            if (convertView == null) {
                convertView = new View(activity);
            }
            // Removing shifts every later entry down by one and lowers getCount. The list is told
            // at once, and again after this layout pass so that it draws the shifted rows.
            objects.remove(position);
            convertView.setVisibility(View.GONE);
            notifyDataSetChanged();
            parent.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        // Uses the size after any removal. For example, with 10 entries, drawing position 9 gives
        // 9 + 1 == 10, so the callback fires, but only when status is true and a listener is set.
        if ( objects != null && position + 1 == objects.size() && status) {
            if ( listener != null) {
                listener.onAtTheEndOfView();
            }
        }

        return convertView;
    }

    static class ViewHolder {
        TextView txtVideoTitle, txtDuration, txtViewCount;
        ImageView imgThumbnail;
    }

    /**
     * Callback fired when the last position is drawn.
     */
    public interface Listener {
        void onAtTheEndOfView();
    }
}
