package com.dorsatec.utils.file;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each run lists the folder (descending into the sub-folders that the dirs filter accepts) and tells the listeners
 * of every accepted file not seen before or modified since it was seen. Run it on a schedule.
 */
public class FolderPoller implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(FolderPoller.class);

    private final File dir;
    private final IOFileFilter files;
    private final IOFileFilter dirs;
    private final List<FolderListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<File, Long> processed = new ConcurrentHashMap<>();

    public FolderPoller(File dir, IOFileFilter files, IOFileFilter dirs) {
        this.dir = dir;
        this.files = files;
        this.dirs = dirs;
    }

    public void addListener(FolderListener listener) {
        listeners.add(listener);
    }

    /**
     * Forgets a file, so it is reported again if it shows up again.
     */
    public void clearProcessed(File file) {
        processed.remove(file);
    }

    @Override
    public void run() {
        if (!dir.isDirectory()) return;
        processed.keySet().removeIf(f -> !f.exists());
        for (File file : org.apache.commons.io.FileUtils.listFiles(dir, files, dirs)) {
            long modified = file.lastModified();
            Long seen = processed.put(file, modified);
            if (seen != null && seen == modified) continue;
            for (FolderListener listener : listeners) {
                try {
                    listener.newFile(file);
                } catch (Exception e) {
                    log.error("Failed to process " + file, e);
                }
            }
        }
    }
}
