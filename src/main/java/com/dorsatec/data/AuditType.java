package com.dorsatec.data;

import org.slf4j.Logger;

/**
 * The action recorded in a system audit; any name may be used.
 */
public class AuditType {

    public static final AuditType CREATE = new AuditType("CREATE");
    public static final AuditType UPDATE = new AuditType("UPDATE");
    public static final AuditType DELETE = new AuditType("DELETE");

    private final String name;

    public AuditType(String name) {
        this.name = name;
    }

    /**
     * Deletions are logged as warnings, everything else as info.
     */
    public boolean isEnabled(Logger log) {
        return this == DELETE ? log.isWarnEnabled() : log.isInfoEnabled();
    }

    public void log(Logger log, String format, Object... args) {
        if (this == DELETE) {
            log.warn(format, args);
        } else {
            log.info(format, args);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
