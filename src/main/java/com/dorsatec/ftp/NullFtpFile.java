/*
 * Stands for a named path with no backing file. It reports that nothing exists yet but that the
 * path is writable and removable. Written bytes are thrown away, reads return an empty stream, and
 * delete, move, mkdir and setLastModified all return false.
 */
package com.dorsatec.ftp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.input.NullInputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.ftpserver.ftplet.FtpFile;

public class NullFtpFile implements FtpFile {

    private String name;

    public NullFtpFile(String name) {
        this.name = name;
    }

    public String getAbsolutePath() {
        // No backing file, so there is no path to report.
        return null;
    }

    public String getName() {
        return name;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isDirectory() {
        return false;
    }

    public boolean isFile() {
        return true;
    }

    public boolean doesExist() {
        return false;
    }

    public boolean isReadable() {
        return false;
    }

    public boolean isWritable() {
        // Reported as writable so the FTP server lets a client write to the name, even though
        // doesExist is false.
        return true;
    }

    public boolean isRemovable() {
        return true;
    }

    public String getOwnerName() {
        return null;
    }

    public String getGroupName() {
        return null;
    }

    public int getLinkCount() {
        return 0;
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

    public boolean move(FtpFile ftpFile) {
        return false;
    }

    public List<FtpFile> listFiles() {
        return Collections.emptyList();
    }

    public OutputStream createOutputStream(long offset) throws IOException {
        // Accepts any write and discards the bytes.
        return new NullOutputStream();
    }

    public InputStream createInputStream(long offset) throws IOException {
        // A stream of length 0, so the first read ends the input.
        return new NullInputStream(0);
    }

    @Override
    public String toString() {
        return "NullFtpFile{" +
            "name='" + name + '\'' +
            '}';
    }
}
