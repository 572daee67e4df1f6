package com.dorsatec.kernel.monitoring;

import com.dorsatec.utils.Utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

/**
 * Logback appender counting the log lines per level over the windows the logging health check
 * reads (warn.log.minutes, error.log.minutes, info.log.minutes).
 */
public class Log4jMonitor extends AppenderBase<ILoggingEvent> {

    public static WindowCounter warn = new WindowCounter(Utils.prop(120, "warn.log.minutes"));
    public static WindowCounter error = new WindowCounter(Utils.prop(480, "error.log.minutes"));
    public static WindowCounter info = new WindowCounter(Utils.prop(60, "info.log.minutes"));

    @Override
    protected void append(ILoggingEvent event) {
        Level level = event.getLevel();
        if (level == Level.ERROR) error.increase();
        else if (level == Level.WARN) warn.increase();
        else if (level == Level.INFO) info.increase();
    }
}
