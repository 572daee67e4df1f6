package com.dorsatec.kernel.monitoring;

/**
 * One entry of the health report; a null result leaves the check out.
 */
public abstract class HealthCheck {

    public abstract Health check();
}
