/*
 * The two choices a vote can take, OPTION_1 or OPTION_2.
 */
package net.solralix.wouldyourather.model;

public enum VoteOption {
    OPTION_1,
    OPTION_2
}
