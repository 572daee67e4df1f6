/*
 * Registration point for the checks whose results form the health report.
 */
package com.dorsatec.kernel.monitoring;

public interface HealthService {

    void addHealthCheck(HealthCheck check);
}
