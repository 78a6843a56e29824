/*
 * Passes every write straight through to a wrapped stream while counting the bytes. Each time the
 * count reaches the next multiple of the reporting interval, it calls onProgress with the running
 * total; counter holds the index of that next threshold.
 */
package de.bradavio.launcher.common.network;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

public class ProgressOutputStream extends OutputStream {

    private final OutputStream os;
    private final Consumer<Long> onProgress;
    private final long reportEveryNumberOfBytes;

    private long writtenBytes = 0;
    private long counter = 1;

    public ProgressOutputStream(OutputStream os, Long reportEveryNumberOfBytes, Consumer<Long> onProgress) {
        this.os = os;
        this.onProgress = onProgress;
        this.reportEveryNumberOfBytes = reportEveryNumberOfBytes;
    }

    @Override
    public void write(int b) throws IOException {
        this.os.write(b);
        this.writtenBytes++;
        // With an interval of 1048576 and counter 1, the callback fires once the total reaches
        // 1048576, then at 2097152, and so on. A single large write that passes several thresholds
        // fires only once and advances counter by one, so later writes catch up one threshold at a
        // time.
        if (this.writtenBytes >= this.reportEveryNumberOfBytes * this.counter) {
            this.counter++;
            this.onProgress.accept(this.writtenBytes);
        }
    }

    @Override
    public void write(@NotNull byte[] b) throws IOException {
        this.os.write(b);
        this.writtenBytes += b.length;
        if (this.writtenBytes >= this.reportEveryNumberOfBytes * counter) {
            this.counter++;
            this.onProgress.accept(this.writtenBytes);
        }
    }

    @Override
    public void write(@NotNull byte[] b, int off, int len) throws IOException {
        this.os.write(b, off, len);
        this.writtenBytes += len;
        if (this.writtenBytes >= this.reportEveryNumberOfBytes * counter) {
            this.counter++;
            this.onProgress.accept(this.writtenBytes);
        }
    }

    @Override
    public void flush() throws IOException {
        this.os.flush();
    }

    @Override
    public void close() throws IOException {
        this.os.close();
    }
}
