/*
 * Stand-in: the SDK's cache of the signed-in user's ratings, by visit id (outside SDK, not
 * available). It is stale when never filled, older than five minutes, or filled for another user.
 */
package com.mindbodyonline.data.services.http.api;

import com.mindbodyonline.data.services.UserSession;
import com.mindbodyonline.domain.Rating;
import com.mindbodyonline.domain.User;

import java.util.HashMap;
import java.util.Map;

public class RatingCache {
    private static final long MAX_AGE_MS = 5 * 60 * 1000;
    private static final RatingCache INSTANCE = new RatingCache();
    private final Map<Long, Rating> ratings = new HashMap<>();
    private long loadedAt;
    private int userId = -1;

    public static RatingCache getInstance() {
        return INSTANCE;
    }

    public synchronized Rating getRating(long visitId) {
        return ratings.get(visitId);
    }

    public synchronized boolean isStale() {
        return userId != currentUserId() || System.currentTimeMillis() - loadedAt > MAX_AGE_MS;
    }

    public synchronized void setRatings(Rating[] all) {
        ratings.clear();
        for (Rating rating : all) {
            ratings.put(rating.getVisitId(), rating);
        }
        loadedAt = System.currentTimeMillis();
        userId = currentUserId();
    }

    synchronized void put(Rating rating) {
        ratings.put(rating.getVisitId(), rating);
    }

    synchronized void remove(long visitId) {
        ratings.remove(visitId);
    }

    private static int currentUserId() {
        User user = UserSession.getUser();
        return user != null ? user.getId() : 0;
    }
}
