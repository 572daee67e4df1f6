/*
 * Forwards every write and flush to a wrapped stream. close() flushes that stream but leaves it
 * open and reports "close" to the handler, so whoever owns the stream decides when it really ends.
 */
package com.dorsatec.utils.io;

import com.dorsatec.utils.Handler;
import com.dorsatec.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes writes on to a stream but does not close it: close() flushes it and tells the handler "close".
 */
public class CloseShieldOutputStream extends OutputStream {

    private final OutputStream out;
    private final Handler<String> handler;

    public CloseShieldOutputStream(OutputStream out, Handler<String> handler) {
        this.out = out;
        this.handler = handler;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Flushing before the handler runs means every byte written has been passed on when it is
        // told; repeated close() calls notify the handler each time.
        out.flush();
        try {
            handler.handle("close");
        } catch (IOException | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw Utils.wrapIfNecessary(e);
        }
    }
}
