package com.dorsatec.kernel.monitoring;

import java.util.function.Supplier;

/**
 * Reports a fixed value, such as the version, as a good check.
 */
public class StaticCheck {

    public static HealthCheck check(String name, Supplier<?> value) {
        return new HealthCheck() {
            @Override
            public Health check() {
                return Health.good(name, String.valueOf(value.get()));
            }
        };
    }
}
