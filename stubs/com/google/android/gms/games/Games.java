// Stand-in for Google Play Games Services (com.google.android.gms:play-services-games), which is
// not served here. Only the member the app calls: it hands out the leaderboards client.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }
}
