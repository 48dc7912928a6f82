package com.belroto.partneratarikafa.models;

import org.json.JSONObject;

/**
 * One option of the channel's poll: its label, image, share of the votes and whether it is the user's choice.
 */
public class SurveyItem {
    private final String id, label, image;
    private final int percentage;
    private final boolean status;

    public SurveyItem(JSONObject json) {
        id = json.optString("id");
        label = json.optString("label");
        image = json.optString("image", "");
        percentage = json.optInt("percentage");
        status = json.optBoolean("status");
    }

    public String getId() { return id; }
    public String getLabel() { return label; }
    public String getImage() { return image; }
    public int getPercentage() { return percentage; }
    public boolean isStatus() { return status; }
}
