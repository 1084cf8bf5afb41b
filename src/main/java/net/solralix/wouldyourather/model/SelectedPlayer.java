/*
 * Holds a picked player whose identity is userAi alone.
 */
package net.solralix.wouldyourather.model;

/**
 * A player picked in ShareQuestionWithPlayers. Two picks of the same player (same userAi) are
 * equal, so the list's contains() finds a player added again from a new search.
 */
public class SelectedPlayer {
    public final String userAi, userId, username;

    public SelectedPlayer(String userAi, String userId, String username) {
        this.userAi = userAi;
        this.userId = userId;
        this.username = username;
    }

    @Override
    public boolean equals(Object o) {
        // userId and username are ignored, and userAi must not be null, or equals and hashCode
        // throw NullPointerException.
        return o instanceof SelectedPlayer && userAi.equals(((SelectedPlayer) o).userAi);
    }

    @Override
    public int hashCode() {
        // Matches equals, so hash-based sets also treat repeat picks of one player as one entry.
        return userAi.hashCode();
    }
}
