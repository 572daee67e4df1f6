package com.dorsatec.utils.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.output.TeeOutputStream;

/**
 * A print stream writing to two streams.
 */
public class TeePrintStream extends PrintStream {

    private TeePrintStream(OutputStream one, OutputStream two) {
        super(new TeeOutputStream(one, two), true);
    }

    /**
     * From now on, what goes to System.out is also appended to the file.
     */
    public static void mirrorSystemOut(File file) {
        try {
            if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
            System.setOut(new TeePrintStream(System.out, new FileOutputStream(file, true)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
