package com.dorsatec.monitoring;

import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.Vmstat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports host health from vmstat: unknown when it cannot be read, degraded on high CPU or low
 * memory, otherwise good.
 */
public class VmstatHealthCheck extends HealthCheck {

    private static final Logger log = LoggerFactory.getLogger(VmstatHealthCheck.class);

    @Override
    public Health check() {

        Vmstat vmstat = Vmstat.read();
        try {

            // If unable to get vmstat, service unknown
            if (vmstat == Vmstat.NULL) {
                // Vmstat.read signals failure with the NULL sentinel instead of throwing.
                return Health.unknown("Vmstat");
            }

            // If CPU usage is above the threshold, service degraded
            if (vmstat.getCpu() > Utils.prop(80, "vmstat.cpu.threshold")) {
                return Health.degraded("Vmstat", vmstat.toString());
            }

            // If available memory is below the threshold, service degraded
            if (vmstat.getAvailableMem() < Utils.prop(205520896, "vmstat.mem.threshold")) {
                return Health.degraded("Vmstat", vmstat.toString());
            }
            return Health.good("Vmstat", vmstat.toString());

        } catch (Exception e) {
            log.debug("Failed to get VmStat", e);
            // Unable to get vmstat, service unknown
            return Health.unknown("Vmstat", e.getMessage());

        }
    }
}
