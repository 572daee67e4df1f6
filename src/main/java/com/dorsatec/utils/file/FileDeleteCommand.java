package com.dorsatec.utils.file;

import com.dorsatec.utils.FileUtils;

import java.io.File;

/**
 * Deletes a file when run, e.g. once a transaction has committed.
 */
public class FileDeleteCommand implements Runnable {

    private final File file;

    public FileDeleteCommand(File file) {
        this.file = file;
    }

    @Override
    public void run() {
        FileUtils.deleteQuietly(file);
    }
}
