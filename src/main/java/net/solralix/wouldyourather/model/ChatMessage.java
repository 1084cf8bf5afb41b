/*
 * Holds one chat message as final fields set once in the constructor, with the attached question's
 * number and option texts stored alongside the message text.
 */
package net.solralix.wouldyourather.model;

/**
 * One message of a chat (a_get_messages.php). questionId > 0 means the message carries a question.
 */
public class ChatMessage {
    public final String messageId, chatId;
    public final int questionId;
    public final String questionNumber, option1, option2;
    public final int sharedQuestion;
    public final String text, time, userAiSender, userAiReceiver;

    /**
     * Values are stored as given, with no checks; time stays an unparsed string.
     */
    public ChatMessage(String messageId, String chatId, int questionId, String questionNumber, String option1,
                       String option2, int sharedQuestion, String text, String time, String userAiSender,
                       String userAiReceiver) {
        this.messageId = messageId;
        this.chatId = chatId;
        this.questionId = questionId;
        this.questionNumber = questionNumber;
        this.option1 = option1;
        this.option2 = option2;
        this.sharedQuestion = sharedQuestion;
        this.text = text;
        this.time = time;
        this.userAiSender = userAiSender;
        this.userAiReceiver = userAiReceiver;
    }
}
