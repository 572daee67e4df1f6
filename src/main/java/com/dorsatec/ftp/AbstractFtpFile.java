package com.dorsatec.ftp;

import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.ftplet.FtpFile;

/**
 * Base of the repository's FTP files: a readable, writable file that exists, with no size or date
 * of its own; subclasses give the path, the name, the streams and whatever they support beyond.
 */
public abstract class AbstractFtpFile implements FtpFile {

    public boolean isHidden() {
        return false;
    }

    public boolean isDirectory() {
        return false;
    }

    public boolean isFile() {
        return !isDirectory();
    }

    public boolean doesExist() {
        return true;
    }

    public boolean isReadable() {
        return true;
    }

    public boolean isWritable() {
        return true;
    }

    public boolean isRemovable() {
        return true;
    }

    public String getOwnerName() {
        return "user";
    }

    public String getGroupName() {
        return "group";
    }

    public int getLinkCount() {
        return isDirectory() ? 3 : 1;
    }

    public long getLastModified() {
        return 0;
    }

    public boolean setLastModified(long time) {
        return false;
    }

    public long getSize() {
        return 0;
    }

    public boolean mkdir() {
        return false;
    }

    public boolean delete() {
        return false;
    }

    public boolean move(FtpFile destination) {
        return false;
    }

    public List<FtpFile> listFiles() {
        return Collections.emptyList();
    }
}
