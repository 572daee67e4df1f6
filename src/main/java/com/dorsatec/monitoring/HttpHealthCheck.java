/*
 * Reports HTTP health from the web server's session count and the "http-req" timer; it returns
 * only unknown, warning or good, never BAD.
 */
package com.dorsatec.monitoring;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.kernel.monitoring.Monitoring;
import com.dorsatec.kernel.web.WebServer;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.apm.LongTimer;

public class HttpHealthCheck extends HealthCheck{

    private WebServer server;

    @Override
    public Health check() {
        // The server lookup is cached once found and retried while it is still missing.
        if(server==null) server = Kernel.safeGet(WebServer.class);
        LongTimer timer = Monitoring.getMetric(LongTimer.class, "http-req");
        if(server==null || timer==null) return Health.unknown("HTTP");
        long response = timer.get95thPercentile();
        String description = "sessions="+server.getSessionCount()+", "+timer;
        // Warns when the 95th percentile exceeds http.response.threshold, 5000 by default.
        if(response > Utils.prop(5000, "http.response.threshold")) return Health.warning("HTTP", description);
        else return Health.good("HTTP", description);
    }
}
