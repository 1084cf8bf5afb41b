/*
 * Lists the two game modes, STANDARD and BY_PLAYERS, as enum values.
 */
package net.solralix.wouldyourather.model;

public enum GameMode {
    STANDARD,
    BY_PLAYERS
}
