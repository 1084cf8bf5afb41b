/*
 * Lists the twelve signs, each with a lowercase code, and maps a code back to its sign.
 */
package net.solralix.wouldyourather.zodiac_signs.model;

/**
 * The twelve signs. The code is stored under "zs" and sent as zodiac_sign.
 */
public enum ZodiacSign {
    ARIES("aries"),
    TAURUS("taurus"),
    GEMINI("gemini"),
    CANCER("cancer"),
    LEO("leo"),
    VIRGO("virgo"),
    LIBRA("libra"),
    SCORPIO("scorpio"),
    SAGITTARIUS("sagittarius"),
    CAPRICORN("capricorn"),
    AQUARIUS("aquarius"),
    PISCES("pisces");

    private final String code;

    ZodiacSign(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns null for an unknown code, "" included.
     */
    public static ZodiacSign fromCode(String code) {
        // A linear scan of the twelve values with case-sensitive equals, so "Aries" gives null,
        // and a null code also gives null because equals(null) is false.
        for (ZodiacSign sign : values()) {
            if (sign.code.equals(code)) {
                return sign;
            }
        }
        return null;
    }
}
