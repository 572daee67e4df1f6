/*
 * Each Job re-arms itself on the single timer thread after every firing and hands its task to the
 * cached worker pool. A numeric spec is a fixed delay in seconds; any other spec must parse as a
 * five-field Cron, whose next matching minute sets the delay. The running flag allows one active
 * run per job, and stop shuts both executors so nothing is re-armed.
 */
package com.dorsatec.kernel.schedule;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.TxCallback;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.kernel.service.Service;
import com.dorsatec.kernel.service.Stop;
import com.dorsatec.utils.Utils;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.BitSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One timer thread fires the jobs, which run on worker threads, each run in a transaction when
 * there is a database; a job still running when it is due again skips that turn.
 */
@Service
public class DefaultScheduler implements Scheduler {
	private static final Logger log = LoggerFactory.getLogger(DefaultScheduler.class);

	private final AtomicInteger threads = new AtomicInteger();

	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(this::thread);

	private final ExecutorService workers = Executors.newCachedThreadPool(this::thread);

	private Thread thread(Runnable r) {
		Thread t = new Thread(r, "scheduler-" + threads.incrementAndGet());
		t.setDaemon(true);
		return t;
	}

	@Override
	public ScheduledJob schedule(Runnable job, Object cronOrSeconds) {
		// The value first passes through Utils.interpolate; a spec of "0" then leaves seconds at 0
		// and no cron, which disables the job, yet the Job is still returned so stop can be called
		// on it.
		String spec = Utils.interpolate(String.valueOf(cronOrSeconds)).trim();
		Job scheduled = new Job(job, spec);
		if (scheduled.seconds == 0 && scheduled.cron == null) {
			log.debug("Not scheduling {}: disabled", job);
		} else {
			scheduled.next();
		}
		return scheduled;
	}

	@Override
	public boolean validateInterval(String cronOrSeconds) {
		try {
			new Job(null, Utils.interpolate(cronOrSeconds).trim());
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	@Stop
	public void stop() {
		timer.shutdownNow();
		workers.shutdownNow();
	}

	private class Job implements ScheduledJob, Runnable {
		private final Runnable task;
		private final long seconds;
		private final Cron cron;
		private final AtomicBoolean running = new AtomicBoolean();
		private volatile boolean stopped;
		private volatile ScheduledFuture<?> future;

		private Job(Runnable task, String spec) {
			this.task = task;
			// Only plain digits are an interval; anything else, including a negative number, goes
			// to Cron and fails there unless it has five valid fields.
			if (spec.matches("\\d+")) {
				seconds = Long.parseLong(spec);
				cron = null;
			} else {
				seconds = -1;
				cron = new Cron(spec);
			}
		}

		private void next() {
			if (stopped || timer.isShutdown())
				return;
			// Interval jobs wait seconds * 1000 from this firing, however long the task takes;
			// cron jobs wait until the next matching minute. Math.max keeps a time already passed
			// from giving a negative delay.
			long delay = cron == null ? seconds * 1000 : cron.next(ZonedDateTime.now()) - System.currentTimeMillis();
			future = timer.schedule(this, Math.max(delay, 0), TimeUnit.MILLISECONDS);
		}

		@Override
		public void run() {
			// compareAndSet lets only one run be active: if the previous run is still going, this
			// firing only re-arms.
			if (!stopped && running.compareAndSet(false, true)) {
				workers.execute(() -> {
					try {
						DbManager db = Kernel.safeGet(DbManager.class);
						if (db == null)
							task.run();
						else
							TxTemplate.execute((TxCallback) tx -> task.run());
					} catch (Throwable e) {
						// Every failure, Errors included, is logged and swallowed so the job keeps
						// its schedule.
						log.error("Scheduled job " + task + " failed", e);
					} finally {
						running.set(false);
					}
				});
			}
			// Re-armed on every firing, even a skipped one, so the schedule keeps going.
			next();
		}

		@Override
		public void stop() {
			stopped = true;
			// cancel(false) drops the pending firing but lets a run already on a worker finish.
			if (future != null)
				future.cancel(false);
		}
	}

	/**
	 * A 5-field cron expression: minute hour day-of-month month day-of-week, each "*", a number or
	 * name, a range "a-b", a list "a,b" and a step "/n"; Sunday is 0 or 7.
	 */
	static class Cron {
		private static final String[] MONTHS = { "", "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep",
				"oct", "nov", "dec" };
		private static final String[] DAYS = { "sun", "mon", "tue", "wed", "thu", "fri", "sat" };

		private final BitSet minutes, hours, days, months, weekdays;
		private final boolean anyDay, anyWeekday;

		Cron(String spec) {
			String[] f = spec.split("\\s+");
			if (f.length != 5)
				throw new IllegalArgumentException("Not a cron expression: " + spec);
			minutes = parse(f[0], 0, 59, null);
			hours = parse(f[1], 0, 23, null);
			days = parse(f[2], 1, 31, null);
			months = parse(f[3], 1, 12, MONTHS);
			weekdays = parse(f[4], 0, 7, DAYS);
			// DayOfWeek values modulo 7 give 0 for Sunday, so a 7 in the field is mirrored to 0 to
			// match.
			if (weekdays.get(7))
				weekdays.set(0);
			anyDay = f[2].startsWith("*");
			anyWeekday = f[4].startsWith("*");
		}

		private static BitSet parse(String field, int min, int max, String[] names) {
			BitSet bits = new BitSet();
			for (String part : field.split(",")) {
				String[] range = part.split("/", 2);
				int step = range.length > 1 ? Integer.parseInt(range[1]) : 1;
				int from = min, to = max;
				if (!range[0].equals("*")) {
					String[] ends = range[0].split("-", 2);
					from = value(ends[0], names);
					// A single value is both ends; with a step it runs to the maximum: "5/20" on
					// minutes sets 5, 25, 45, and "1-10/3" sets 1, 4, 7, 10.
					to = ends.length > 1 ? value(ends[1], names) : range.length > 1 ? max : from;
				}
				if (from < min || to > max || from > to || step < 1)
					throw new IllegalArgumentException("Invalid cron field: " + field);
				for (int i = from; i <= to; i += step)
					bits.set(i);
			}
			return bits;
		}

		private static int value(String s, String[] names) {
			for (int i = 0; names != null && i < names.length; i++) {
				// Names match case-insensitively and map to their index, so jan is 1 and sun is 0;
				// the empty first month entry never matches.
				if (!names[i].isEmpty() && names[i].equalsIgnoreCase(s))
					return i;
			}
			return Integer.parseInt(s);
		}

		private boolean dayMatches(ZonedDateTime t) {
			boolean day = days.get(t.getDayOfMonth()), weekday = weekdays.get(t.getDayOfWeek().getValue() % 7);
			// When either day field starts with "*" both must match; otherwise either is enough,
			// so "0 0 1 * mon" fires on the 1st and on every Monday.
			return anyDay || anyWeekday ? day && weekday : day || weekday;
		}

		/**
		 * The first matching minute after from, in epoch milliseconds.
		 */
		long next(ZonedDateTime from) {
			// Seconds are dropped and one minute added, so the result is strictly after from:
			// 10:30:45 searches from 10:31.
			ZonedDateTime t = from.truncatedTo(ChronoUnit.MINUTES).plusMinutes(1);
			ZonedDateTime limit = t.plusYears(5);
			while (t.isBefore(limit)) {
				if (!months.get(t.getMonthValue()))
					t = t.withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS).plusMonths(1);
				else if (!dayMatches(t))
					t = t.truncatedTo(ChronoUnit.DAYS).plusDays(1);
				else if (!hours.get(t.getHour()))
					t = t.truncatedTo(ChronoUnit.HOURS).plusHours(1);
				else if (!minutes.get(t.getMinute()))
					t = t.plusMinutes(1);
				else
					return t.toInstant().toEpochMilli();
			}
			// "0 0 30 2 *" needs a 30 February and ends here after searching five years.
			throw new IllegalArgumentException("Cron expression never matches");
		}
	}
}
