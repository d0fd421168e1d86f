package fr.brinelia.tapmath.model;

/**
 * The store the build is made for, set in BuildConfig.platform. rawValue is the name analytics
 * report as "system".
 */
public enum Platform {
    google("google"),
    amazon("amazon");

    private final String rawValue;

    Platform(String rawValue) {
        this.rawValue = rawValue;
    }

    public String rawValue() {
        return rawValue;
    }
}
