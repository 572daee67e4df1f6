package com.dorsatec.monitoring;

import java.util.Date;

public interface MonitoringService {

    /** The total of the event over the last period, e.g. "5M". */
    long getForPeriod(String event, String period);

    long getSince(String event, Date since);
}
