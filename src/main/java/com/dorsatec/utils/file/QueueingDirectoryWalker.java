package com.dorsatec.utils.file;

import com.dorsatec.utils.Is;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Puts every file under a folder on a queue, waiting while the queue is full. Inclusion and exclusion are
 * comma-separated wildcards on names ("*.pdf,*.tif"), case-insensitive: files must match the inclusion (all do when
 * it is empty), and files and folders matching the exclusion are skipped.
 */
public class QueueingDirectoryWalker extends DirectoryWalker<File> {

    private final File dir;

    public QueueingDirectoryWalker(File dir, String inclusion, String exclusion) {
        super(FileFilterUtils.notFileFilter(wildcards(exclusion, false)),
                FileFilterUtils.and(wildcards(inclusion, true), FileFilterUtils.notFileFilter(wildcards(exclusion, false))), -1);
        this.dir = dir;
    }

    private static IOFileFilter wildcards(String patterns, boolean empty) {
        if (Is.empty(patterns)) return empty ? TrueFileFilter.INSTANCE : FileFilterUtils.falseFileFilter();
        return new WildcardFileFilter(patterns.trim().split("\\s*,\\s*"), IOCase.INSENSITIVE);
    }

    public void walk(BlockingQueue<File> queue) {
        try {
            walk(dir, queue);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected void handleFile(File file, int depth, Collection<File> results) throws IOException {
        try {
            ((BlockingQueue<File>) results).put(file);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while queueing " + file, e);
        }
    }
}
