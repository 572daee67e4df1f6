package com.dorsatec.utils.file;

import java.io.File;

/**
 * Told of each file a FolderPoller finds new or changed.
 */
public interface FolderListener {

    void newFile(File file);
}
