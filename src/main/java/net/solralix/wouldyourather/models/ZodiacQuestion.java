/*
 * Holds a zodiac question's texts and a pair of vote counts for each of the twelve signs.
 * totalOption1Votes and totalOption2Votes add up one option across all signs, votesFor adds both
 * options for one sign, and equals and hashCode use questionId alone.
 */
package net.solralix.wouldyourather.models;

import net.solralix.wouldyourather.zodiac_signs.model.ZodiacSign;

/**
 * A zodiac question with the votes of each sign for both options. Equal when the question ids are.
 */
public class ZodiacQuestion {
    public String questionId, questionNumber, option1, option2;
    /**
     * Public and mutable; each sign has an Option1 and an Option2 count, filled by the constructor
     * in order from aries to pisces.
     */
    public int ariesOption1, ariesOption2, taurusOption1, taurusOption2, geminiOption1, geminiOption2;
    public int cancerOption1, cancerOption2, leoOption1, leoOption2, virgoOption1, virgoOption2;
    public int libraOption1, libraOption2, scorpioOption1, scorpioOption2, sagittariusOption1, sagittariusOption2;
    public int capricornOption1, capricornOption2, aquariusOption1, aquariusOption2, piscesOption1, piscesOption2;

    /**
     * The 24 counts follow the field order, option 1 then option 2 for each sign; since all are
     * int, swapping two arguments swaps those counts without any error.
     */
    public ZodiacQuestion(String questionId, String questionNumber, String option1, String option2,
                          int ariesOption1, int ariesOption2, int taurusOption1, int taurusOption2,
                          int geminiOption1, int geminiOption2, int cancerOption1, int cancerOption2,
                          int leoOption1, int leoOption2, int virgoOption1, int virgoOption2,
                          int libraOption1, int libraOption2, int scorpioOption1, int scorpioOption2,
                          int sagittariusOption1, int sagittariusOption2, int capricornOption1, int capricornOption2,
                          int aquariusOption1, int aquariusOption2, int piscesOption1, int piscesOption2) {
        this.questionId = questionId;
        this.questionNumber = questionNumber;
        this.option1 = option1;
        this.option2 = option2;
        this.ariesOption1 = ariesOption1;
        this.ariesOption2 = ariesOption2;
        this.taurusOption1 = taurusOption1;
        this.taurusOption2 = taurusOption2;
        this.geminiOption1 = geminiOption1;
        this.geminiOption2 = geminiOption2;
        this.cancerOption1 = cancerOption1;
        this.cancerOption2 = cancerOption2;
        this.leoOption1 = leoOption1;
        this.leoOption2 = leoOption2;
        this.virgoOption1 = virgoOption1;
        this.virgoOption2 = virgoOption2;
        this.libraOption1 = libraOption1;
        this.libraOption2 = libraOption2;
        this.scorpioOption1 = scorpioOption1;
        this.scorpioOption2 = scorpioOption2;
        this.sagittariusOption1 = sagittariusOption1;
        this.sagittariusOption2 = sagittariusOption2;
        this.capricornOption1 = capricornOption1;
        this.capricornOption2 = capricornOption2;
        this.aquariusOption1 = aquariusOption1;
        this.aquariusOption2 = aquariusOption2;
        this.piscesOption1 = piscesOption1;
        this.piscesOption2 = piscesOption2;
    }

    public int totalOption1Votes() {
        // With aries at 3, leo at 2 and every other option 1 count at 0, the total is 5.
        return ariesOption1 + taurusOption1 + geminiOption1 + cancerOption1 + leoOption1 + virgoOption1
                + libraOption1 + scorpioOption1 + sagittariusOption1 + capricornOption1 + aquariusOption1 + piscesOption1;
    }

    public int totalOption2Votes() {
        // Added to totalOption1Votes, this gives the question's total vote count.
        return ariesOption2 + taurusOption2 + geminiOption2 + cancerOption2 + leoOption2 + virgoOption2
                + libraOption2 + scorpioOption2 + sagittariusOption2 + capricornOption2 + aquariusOption2 + piscesOption2;
    }

    /**
     * Both options' votes of one sign.
     */
    public int votesFor(ZodiacSign sign) {
        // A null sign throws NullPointerException at the switch.
        switch (sign) {
            case ARIES: return ariesOption1 + ariesOption2;
            case TAURUS: return taurusOption1 + taurusOption2;
            case GEMINI: return geminiOption1 + geminiOption2;
            case CANCER: return cancerOption1 + cancerOption2;
            case LEO: return leoOption1 + leoOption2;
            case VIRGO: return virgoOption1 + virgoOption2;
            case LIBRA: return libraOption1 + libraOption2;
            case SCORPIO: return scorpioOption1 + scorpioOption2;
            case SAGITTARIUS: return sagittariusOption1 + sagittariusOption2;
            case CAPRICORN: return capricornOption1 + capricornOption2;
            case AQUARIUS: return aquariusOption1 + aquariusOption2;
            // Pisces is reached through default, so a sign added to ZodiacSign without its own
            // case here would return Pisces' votes.
            default: return piscesOption1 + piscesOption2;
        }
    }

    @Override
    public boolean equals(Object o) {
        // questionId must not be null; counts and texts are ignored, so two loads of one question
        // with different votes are equal.
        return o instanceof ZodiacQuestion && questionId.equals(((ZodiacQuestion) o).questionId);
    }

    @Override
    public int hashCode() {
        // Matches equals; changing questionId while the object is in a hash set or map breaks its
        // lookup.
        return questionId.hashCode();
    }
}
