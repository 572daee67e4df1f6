package com.dorsatec.kernel.monitoring;

import com.dorsatec.utils.FileUtils;

import java.io.File;

/**
 * Free space on the partition holding a path; degraded below the threshold in MB, bad when the
 * path cannot be read.
 */
public class DiskspaceHealthCheck extends HealthCheck {

    private final String name;
    private final String path;
    private long degradedMb;

    public DiskspaceHealthCheck(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public HealthCheck degradedThreshold(int mb) {
        this.degradedMb = mb;
        return this;
    }

    @Override
    public Health check() {
        File dir = new File(path);
        if (!dir.exists()) {
            return Health.bad(name, path + " does not exist");
        }
        long free = dir.getUsableSpace();
        String description = FileUtils.formatBytes(free) + " free of " + FileUtils.formatBytes(dir.getTotalSpace()) + " on " + path;
        if (free / 1024 / 1024 < degradedMb) {
            return Health.degraded(name, description);
        }
        return Health.good(name, description);
    }
}
