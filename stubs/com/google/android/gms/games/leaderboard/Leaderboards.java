/*
 * Stand-in for the Leaderboards entry point of Google Play Games
 * (com.google.android.gms.games.leaderboard), a sign-in service and a game server that is not
 * served here. Submitted scores are kept in memory for the process, and the score loads are
 * answered from them: each player's best score within the time span, higher is better, rank 1
 * first. The stand-in knows no friends, so the social collection holds the local player alone.
 * Tests add other players' scores with submitScoreOf and empty the store with clearScores.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesScreenActivity;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Leaderboards {
    private static final int MAX_RESULTS = 25;
    private static final int PAGE_NEXT = 0;
    private static final int PAGE_PREV = 1;

    /** Every score submitted, by leaderboard id, in the order they came. */
    private static final Map<String, List<Submission>> SUBMISSIONS = new LinkedHashMap<>();

    private static final class Submission {
        final String playerId;
        final String displayName;
        final long score;
        final long time;

        Submission(String playerId, String displayName, long score, long time) {
            this.playerId = playerId;
            this.displayName = displayName;
            this.score = score;
            this.time = time;
        }
    }

    public interface LoadScoresResult {
        Status getStatus();

        LeaderboardScoreBuffer getScores();
    }

    public Leaderboards() {
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Player player = Games.Players.getCurrentPlayer(client);
        submitScoreOf(leaderboardId, player.getPlayerId(), player.getDisplayName(), score);
    }

    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        String localPlayerId = Games.Players.getCurrentPlayerId(client);
        List<LeaderboardScore> ranking = ranking(leaderboardId, span, leaderboardCollection, localPlayerId);
        return answer(page(ranking, leaderboardId, span, leaderboardCollection, 0, pageSize(maxResults)));
    }

    /**
     * A page of the ranking with the local player in its middle; the top page when the local
     * player has no score in it.
     */
    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        String localPlayerId = Games.Players.getCurrentPlayerId(client);
        List<LeaderboardScore> ranking = ranking(leaderboardId, span, leaderboardCollection, localPlayerId);
        int size = pageSize(maxResults);
        int place = -1;
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).getScoreHolder().getPlayerId().equals(localPlayerId)) {
                place = i;
                break;
            }
        }
        int start = (place < 0) ? 0 : Math.max(0, Math.min(place - size / 2, ranking.size() - size));
        return answer(page(ranking, leaderboardId, span, leaderboardCollection, start, start + size));
    }

    /**
     * The page after (PAGE_NEXT, 0) or before (PAGE_PREV, 1) the places that the buffer covers,
     * from the ranking as it is now.
     */
    public PendingResult<LoadScoresResult> loadMoreScores(GoogleApiClient client, LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        String localPlayerId = Games.Players.getCurrentPlayerId(client);
        List<LeaderboardScore> ranking = ranking(buffer.leaderboardId, buffer.span, buffer.collection, localPlayerId);
        int size = pageSize(maxResults);
        int start;
        if (pageDirection == PAGE_NEXT) {
            start = buffer.windowEnd;
        } else if (pageDirection == PAGE_PREV) {
            start = Math.max(0, buffer.windowStart - size);
            size = buffer.windowStart - start;
        } else {
            throw new IllegalArgumentException("Unknown page direction " + pageDirection);
        }
        return answer(page(ranking, buffer.leaderboardId, buffer.span, buffer.collection, start, start + size));
    }

    /**
     * The leaderboards screen lists the local player's all-time best and public rank on each
     * leaderboard that has scores.
     */
    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        String localPlayerId = Games.Players.getCurrentPlayerId(client);
        List<String> lines = new ArrayList<>();
        synchronized (SUBMISSIONS) {
            for (String leaderboardId : SUBMISSIONS.keySet()) {
                String line = leaderboardId + ": no score";
                for (LeaderboardScore score : ranking(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, localPlayerId)) {
                    if (score.getScoreHolder().getPlayerId().equals(localPlayerId)) {
                        line = leaderboardId + ": " + score.getDisplayScore() + " (rank " + score.getRank() + ")";
                    }
                }
                lines.add(line);
            }
        }
        return GamesScreenActivity.screenIntent(client.getContext(), "Leaderboards", lines.toArray(new String[0]));
    }

    /** Test hook: records a score of any player, as if that player had submitted it now. */
    public static void submitScoreOf(String leaderboardId, String playerId, String displayName, long score) {
        synchronized (SUBMISSIONS) {
            List<Submission> submissions = SUBMISSIONS.get(leaderboardId);
            if (submissions == null) {
                submissions = new ArrayList<>();
                SUBMISSIONS.put(leaderboardId, submissions);
            }
            submissions.add(new Submission(playerId, displayName, score, System.currentTimeMillis()));
        }
    }

    /** Test hook: forgets every submitted score. */
    public static void clearScores() {
        synchronized (SUBMISSIONS) {
            SUBMISSIONS.clear();
        }
    }

    private static int pageSize(int maxResults) {
        return Math.max(1, Math.min(MAX_RESULTS, maxResults));
    }

    private static PendingResult<LoadScoresResult> answer(final LeaderboardScoreBuffer buffer) {
        return new PendingResult<LoadScoresResult>(new LoadScoresResult() {
            @Override
            public Status getStatus() {
                return new Status(GamesStatusCodes.STATUS_OK);
            }

            @Override
            public LeaderboardScoreBuffer getScores() {
                return buffer;
            }
        });
    }

    private static LeaderboardScoreBuffer page(List<LeaderboardScore> ranking, String leaderboardId, int span, int collection, int start, int end) {
        start = Math.max(0, Math.min(start, ranking.size()));
        end = Math.max(start, Math.min(end, ranking.size()));
        return new LeaderboardScoreBuffer(leaderboardId, span, collection, start, end, ranking.subList(start, end));
    }

    /**
     * Each player's best score within the span, best first; equal scores share a rank, and the
     * earlier of them is listed first.
     */
    private static List<LeaderboardScore> ranking(String leaderboardId, int span, int collection, String localPlayerId) {
        long since = startOfSpan(span);
        if (collection != LeaderboardVariant.COLLECTION_PUBLIC && collection != LeaderboardVariant.COLLECTION_SOCIAL) {
            throw new IllegalArgumentException("Unknown leaderboard collection " + collection);
        }
        Map<String, Submission> bests = new LinkedHashMap<>();
        synchronized (SUBMISSIONS) {
            List<Submission> submissions = SUBMISSIONS.get(leaderboardId);
            if (submissions != null) {
                for (Submission submission : submissions) {
                    if (submission.time < since) {
                        continue;
                    }
                    if (collection == LeaderboardVariant.COLLECTION_SOCIAL && !submission.playerId.equals(localPlayerId)) {
                        continue;
                    }
                    Submission best = bests.get(submission.playerId);
                    if (best == null || submission.score > best.score) {
                        bests.put(submission.playerId, submission);
                    }
                }
            }
        }
        List<Submission> sorted = new ArrayList<>(bests.values());
        Collections.sort(sorted, new Comparator<Submission>() {
            @Override
            public int compare(Submission a, Submission b) {
                if (a.score != b.score) {
                    return (a.score > b.score) ? -1 : 1;
                }
                return Long.compare(a.time, b.time);
            }
        });
        NumberFormat format = NumberFormat.getIntegerInstance();
        List<LeaderboardScore> ranking = new ArrayList<>();
        long rank = 0;
        for (int i = 0; i < sorted.size(); i++) {
            Submission submission = sorted.get(i);
            if (i == 0 || submission.score != sorted.get(i - 1).score) {
                rank = i + 1;
            }
            ranking.add(new LeaderboardScore(new Player(submission.playerId, submission.displayName),
                    submission.score, format.format(submission.score), rank));
        }
        return ranking;
    }

    private static long startOfSpan(int span) {
        if (span == LeaderboardVariant.TIME_SPAN_ALL_TIME) {
            return Long.MIN_VALUE;
        }
        if (span != LeaderboardVariant.TIME_SPAN_DAILY && span != LeaderboardVariant.TIME_SPAN_WEEKLY) {
            throw new IllegalArgumentException("Unknown time span " + span);
        }
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(System.currentTimeMillis());
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        if (span == LeaderboardVariant.TIME_SPAN_WEEKLY) {
            int daysIntoWeek = (start.get(Calendar.DAY_OF_WEEK) - start.getFirstDayOfWeek() + 7) % 7;
            start.add(Calendar.DAY_OF_MONTH, -daysIntoWeek);
        }
        return start.getTimeInMillis();
    }
}
