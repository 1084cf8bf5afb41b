/*
 * Holds a question's texts and six vote counts, two options by three gender groups, and takes its
 * identity from questionId alone.
 */
package net.solralix.wouldyourather.model;

/**
 * A question with the votes of each gender for both options. Equal when the question ids are.
 */
public class Question {
    public String questionId, questionNumber, option1Text, option2Text;
    public int option1MenVotes, option1WomenVotes, option1OtherVotes, option2MenVotes, option2WomenVotes, option2OtherVotes;

    public Question(String questionId, String questionNumber, String option1Text, String option2Text,
                    int option1MenVotes, int option1WomenVotes, int option1OtherVotes,
                    int option2MenVotes, int option2WomenVotes, int option2OtherVotes) {
        this.questionId = questionId;
        this.questionNumber = questionNumber;
        this.option1Text = option1Text;
        this.option2Text = option2Text;
        this.option1MenVotes = option1MenVotes;
        this.option1WomenVotes = option1WomenVotes;
        this.option1OtherVotes = option1OtherVotes;
        this.option2MenVotes = option2MenVotes;
        this.option2WomenVotes = option2WomenVotes;
        this.option2OtherVotes = option2OtherVotes;
    }

    @Override
    public boolean equals(Object o) {
        // questionId must not be null, or equals and hashCode throw NullPointerException; two
        // objects with different counts but the same id are equal.
        return o instanceof Question && questionId.equals(((Question) o).questionId);
    }

    @Override
    public int hashCode() {
        // The fields are public and mutable, so changing questionId while the object sits in a
        // hash set or map breaks its lookup.
        return questionId.hashCode();
    }
}
