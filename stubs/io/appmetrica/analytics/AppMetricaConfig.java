/*
 * Builder collects the API key and a location flag, which is on by default, and build() copies
 * both into final fields.
 */
package io.appmetrica.analytics;

/** Stand-in for the AppMetrica SDK's config (see AppMetrica): the API key and location tracking. */
public final class AppMetricaConfig {
    public final String apiKey;
    public final boolean locationTracking;

    private AppMetricaConfig(Builder builder) {
        apiKey = builder.apiKey;
        locationTracking = builder.locationTracking;
    }

    public static Builder newConfigBuilder(String apiKey) {
        return new Builder(apiKey);
    }

    public static final class Builder {
        private final String apiKey;
        private boolean locationTracking = true;

        private Builder(String apiKey) {
            this.apiKey = apiKey;
        }

        public Builder withLocationTracking(boolean enabled) {
            locationTracking = enabled;
            return this;
        }

        public AppMetricaConfig build() {
            return new AppMetricaConfig(this);
        }
    }
}
