package com.belroto.partneratarikafa.adapters;

/**
 * The leaderboard's point table; of it the app uses only the listener for its failed ad.
 */
public class LeaderboardPointTableAdapter {

    public interface Listener {
        void onAdFailed(int position);
    }
}
