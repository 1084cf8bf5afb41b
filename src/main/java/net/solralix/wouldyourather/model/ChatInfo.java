/*
 * Holds one chat entry; every field is set once in the constructor, and only unopened can change
 * later.
 */
package net.solralix.wouldyourather.model;

import java.io.Serializable;

/**
 * One chat of the user's list (a_get_chats.php), passed from Chats to Chat as the "chatInfo" extra.
 * userAiReceiver is the chat partner's user_ai; unopened is cleared when the chat is opened.
 */
public class ChatInfo implements Serializable {
    public final String chatId, userAiReceiver, userId, username;
    public final int showCountry;
    public final String countryId, countryName, countryUrl;
    /**
     * The only non-final field, so it is the only one a holder of this object can change.
     */
    public int unopened;

    /**
     * Arguments are stored as given; nothing is checked or defaulted, so null strings stay null.
     */
    public ChatInfo(String chatId, String userAiReceiver, String userId, String username, int showCountry,
                    String countryId, String countryName, String countryUrl, int unopened) {
        this.chatId = chatId;
        this.userAiReceiver = userAiReceiver;
        this.userId = userId;
        this.username = username;
        this.showCountry = showCountry;
        this.countryId = countryId;
        this.countryName = countryName;
        this.countryUrl = countryUrl;
        this.unopened = unopened;
    }
}
