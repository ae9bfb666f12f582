/*
 * Moves log writing onto a background executor and lets callers flush the file writer from any
 * thread. enqueue submits a task that first records any dropped-entry count and then writes the
 * entry. flush works directly when the caller is already the thread held in writeThread; otherwise
 * it queues a flush task and waits briefly for it. droppedCount is shared with whatever counts
 * discarded entries, and it is reset each time it is reported. Failures inside queued writes are
 * reported through AilyLog rather than thrown.
 */
package app.filelog;

import cn.evvevia.logging.AilyLog;
import cn.evvevia.logging.AilyLogLevel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public final class AilyLogWriter {
    public final FileLogWriter fileWriter;
    public final ThreadPoolExecutor executor;
    public final AtomicReference writeThread;
    public final AtomicLong droppedCount;

    public AilyLogWriter(FileLogWriter fileWriter, ThreadPoolExecutor executor, AtomicReference writeThread,
            AtomicLong droppedCount) {
        this.fileWriter = fileWriter;
        this.executor = executor;
        this.writeThread = writeThread;
        this.droppedCount = droppedCount;
    }

    public void flush() {
        try {
            final FileLogWriter writer = fileWriter;
            if (writer == null) {
                return;
            }
            // On the writer thread, queuing a task and then waiting would block the very thread
            // that must run it, so the flush is done in place.
            if (Thread.currentThread() == writeThread.get()) {
                reportDroppedCount(writer);
                synchronized (writer) {
                    final BufferedWriter bufferedWriter = writer.getWriter();
                    if (bufferedWriter == null) {
                        return;
                    }
                    bufferedWriter.flush();
                }

                return;
            }

            // The latch lets the caller wait until the queued flush has run. It is counted down in
            // finally, so the wait ends even when flushing throws.
            final CountDownLatch latch = new CountDownLatch(1);

            try {
                executor.execute(() -> {
                    try {
                        try {
                            reportDroppedCount(writer);
                            synchronized (writer) {
                                final BufferedWriter bufferedWriter = writer.getWriter();
                                if (bufferedWriter == null) {
                                    return;
                                }
                                bufferedWriter.flush();
                            }
                        } finally {
                            latch.countDown();
                        }
                    } catch (IOException | ParseException error) {
                        throw sneakyThrow(error);
                    }
                });
                // 最多等待 2 秒，让已排队的刷新完成
                latch.await(2L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RejectedExecutionException e) {
                // If the executor refuses the task, the writer is flushed on the calling thread
                // instead.
                writer.flush();
            }
        } catch (IOException | ParseException error) {
            throw sneakyThrow(error);
        }
    }

    public void enqueue(final PreparedLogEntry entry, final String threadName) {
        final FileLogWriter writer = fileWriter;
        if (writer == null) {
            return;
        }

        try {
            // The task captures threadName from the caller, so the log line names the thread that
            // logged rather than the executor's thread.
            executor.execute(() -> {
                try {
                    reportDroppedCount(writer);
                    writer.writeLog(
                            entry.getLevel().getLabel(),
                            entry.getTag(),
                            entry.getMessage(),
                            entry.getThrowable(),
                            threadName
                    );
                } catch (Throwable error) {
                    AilyLog.reportInternalFailure("写入运行日志失败", error);
                }
            });
        } catch (RejectedExecutionException error) {
            AilyLog.reportInternalFailure("运行日志队列不可用", error);
        }
    }

    public void reportDroppedCount(FileLogWriter writer) throws IOException, ParseException {
        // getAndSet takes the whole count and clears it in one atomic step, so drops counted at
        // the same time are reported on a later call instead of being lost. For example, a count
        // of 3 produces one warning naming 3 and leaves 0.
        final long dropped = droppedCount.getAndSet(0L);
        if (dropped <= 0L) {
            return;
        }

        writer.writeLog(
                AilyLogLevel.WARN.getLabel(),
                "AilyLog",
                "日志队列已丢弃 " + dropped + " 条记录",
                null,
                "AilyLogWriter"
        );
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
