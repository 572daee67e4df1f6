package com.dorsatec.utils.io;

import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Temp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.IOUtils;

/**
 * Bytes written once and read any number of times. They are held in memory up to 1 MB and moved to a temporary
 * file beyond that; close() deletes the file.
 */
public class Buffer {

    private static final int MEMORY = 1 << 20;

    private ByteArrayOutputStream memory = new ByteArrayOutputStream();
    private File file;
    private OutputStream fileOut;
    private long length;
    private final OutputStream out;

    private Buffer(boolean buffered) {
        OutputStream store = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                synchronized (Buffer.this) {
                    if (file == null && memory.size() + len > MEMORY) {
                        file = Temp.file("buf");
                        fileOut = new FileOutputStream(file);
                        memory.writeTo(fileOut);
                        memory = null;
                    }
                    if (file == null) memory.write(b, off, len);
                    else fileOut.write(b, off, len);
                    length += len;
                }
            }

            @Override
            public void flush() throws IOException {
                synchronized (Buffer.this) {
                    if (fileOut != null) fileOut.flush();
                }
            }
        };
        out = buffered ? new BufferedOutputStream(store, 65536) : store;
    }

    /**
     * A buffer whose output stream collects small writes; flush() (or get()) makes them visible.
     */
    public static Buffer create() {
        return new Buffer(true);
    }

    /**
     * A buffer whose writes are visible at once.
     */
    public static Buffer createUnbuffered() {
        return new Buffer(false);
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void flush() {
        try {
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The number of bytes that have reached the buffer (call flush() first for a buffered one).
     */
    public synchronized long getLength() {
        return length;
    }

    /**
     * A new stream over everything written so far.
     */
    public InputStream get() {
        flush();
        synchronized (this) {
            if (file == null) return new ByteArrayInputStream(memory.toByteArray());
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Ends writing and returns the content; closing that stream closes the buffer.
     */
    public InputStream getThenClose() {
        flush();
        return new FilterInputStream(get()) {
            @Override
            public void close() throws IOException {
                super.close();
                Buffer.this.close();
            }
        };
    }

    public synchronized void close() {
        IOUtils.closeQuietly(fileOut);
        FileUtils.deleteQuietly(file);
    }
}
