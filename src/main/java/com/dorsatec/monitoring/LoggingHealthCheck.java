/*
 * Turns the warn and error counts held by Log4jMonitor into a warning or good health state.
 * Thresholds are set once from properties and scaled by the current activity multiplier on each
 * check.
 */
package com.dorsatec.monitoring;

import com.dorsatec.Core;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.kernel.monitoring.Log4jMonitor;
import com.dorsatec.utils.Utils;

public class LoggingHealthCheck extends HealthCheck {

  private int warnThreshold;
  private int errorThreshold;

  public LoggingHealthCheck() {
    // Integer math multiplies before dividing, so the defaults give warn 20*120/60 = 40 and error
    // 3*480/60 = 24.
    warnThreshold = Utils.prop(20,"health.log.warn.level") * Utils.prop(120,"warn.log.minutes") / 60;
    errorThreshold = Utils.prop(3,"health.log.error.level") * Utils.prop(480,"error.log.minutes") / 60;
  }

  @Override
  public Health check() {
    long warn = Log4jMonitor.warn.getCurrent();
    long error = Log4jMonitor.error.getCurrent();
    long debug = Log4jMonitor.info.getCurrent();
    // Scaled on every call, so a multiplier of 2 doubles both limits.
    int _errorThreshold = errorThreshold*Core.getActivityMultiplier();
    int _warnThreshold = warnThreshold*Core.getActivityMultiplier();

    String description = "";
    if(error > 0) description += "err="+Log4jMonitor.error.toString();
    if(warn > 0) {
      if(description.length()>0) description+=", ";
      description += "warn="+ Log4jMonitor.warn.toString();
    }
    if(debug > 0) {
      if(description.length()>0) description+=", ";
      description += "info="+ Log4jMonitor.info.toString();
    }

    // Exceeding either limit gives a warning, never BAD; info counts only feed the description.
    if(warn > _warnThreshold || error > _errorThreshold) return Health.warning("Log", description);
    else return Health.good("Log", description);
  }
}
