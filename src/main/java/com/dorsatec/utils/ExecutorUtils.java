package com.dorsatec.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;

/**
 * Background execution on a shared pool of daemon threads, and external commands.
 */
public class ExecutorUtils {

	private static final ExecutorService POOL = Executors.newCachedThreadPool(new UncaughtExceptionHandler());
	private static final ScheduledExecutorService DELAYED = Executors.newSingleThreadScheduledExecutor(new UncaughtExceptionHandler());

	/** Runs the task on the shared background pool; its exceptions are logged. */
	public static void execute(Runnable task) {
		POOL.execute(task);
	}

	/** Runs the task on the background pool after ms milliseconds. */
	public static void executeDelayed(Runnable task, long ms) {
		DELAYED.schedule(() -> execute(task), ms, TimeUnit.MILLISECONDS);
	}

	/**
	 * Runs the command and returns its output (stdout and stderr). Throws when it does not end within timeoutMs (it
	 * is then killed) or exits with a non-zero code.
	 */
	public static String execute(String[] command, int timeoutMs) {
		File out = null;
		try {
			out = File.createTempFile("exec", ".out");
			Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
			if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
				process.destroyForcibly();
				throw new RuntimeException("Timed out after " + timeoutMs + "ms: " + StringUtils.join(command, " "));
			}
			String output = new String(Files.readAllBytes(out.toPath()), Charset.defaultCharset());
			if (process.exitValue() != 0)
				throw new RuntimeException("Exit code " + process.exitValue() + ": " + StringUtils.join(command, " ") + "\n" + output);
			return output;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		} finally {
			if (out != null) out.delete();
		}
	}

	/**
	 * A ThreadFactory of daemon threads that report their uncaught exceptions through ExceptionHandler.
	 */
	public static class UncaughtExceptionHandler implements ThreadFactory {

		private static final AtomicInteger COUNT = new AtomicInteger();

		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "worker-" + COUNT.incrementAndGet());
			thread.setDaemon(true);
			thread.setUncaughtExceptionHandler((t, e) -> ExceptionHandler.handle(e, "Uncaught exception in " + t.getName(), ExecutorUtils.class));
			return thread;
		}
	}
}
