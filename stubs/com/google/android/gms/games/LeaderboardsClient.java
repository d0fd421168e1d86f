// Stand-in for Google Play Games Services' leaderboards (see Games): the boards live in this
// process's memory and keep each board's best submitted score.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class LeaderboardsClient {

    private static final Map<String, Long> bestScores = new HashMap<>();

    // The screen of one board, as an intent that names it.
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD").putExtra("leaderboardId", leaderboardId));
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (bestScores) {
            Long best = bestScores.get(leaderboardId);
            if (best == null || score > best) bestScores.put(leaderboardId, score);
        }
    }

    // What the stand-in's board holds: its best score, or null before any submission.
    public static Long bestScore(String leaderboardId) {
        synchronized (bestScores) {
            return bestScores.get(leaderboardId);
        }
    }
}
