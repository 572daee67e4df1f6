/*
 * Tracks background jobs as tasks and exposes them as a JSON REST resource at "tasks". Callers get
 * a TaskImpl from beginTask and report progress through it, while HTTP calls change the task's
 * state string by id. Worker code passes through status() on every update, so a pause or cancel
 * set by a request takes effect at the worker's next update. Started tasks stay in a bounded
 * buffer that feeds the listing endpoint and, when a HealthService is present, a health check.
 * Finished tasks are sent to an optional reporter URL.
 */
package com.dorsatec.jobs;

import com.dorsatec.kernel.Task;
import com.dorsatec.kernel.TaskManager;
import com.dorsatec.kernel.db.dao.ListWrapper;
import com.dorsatec.kernel.di.In;
import com.dorsatec.kernel.di.Property;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.monitoring.Health;
import com.dorsatec.kernel.monitoring.HealthCheck;
import com.dorsatec.kernel.monitoring.HealthService;
import com.dorsatec.kernel.service.AutoStart;
import com.dorsatec.kernel.service.Singleton;
import com.dorsatec.kernel.service.Start;
import com.dorsatec.utils.DateUtils;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.collections.SynchronizedBuffer;
import com.dorsatec.utils.http.HttpRequest;
import com.dorsatec.utils.http.HttpUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.commons.collections.Buffer;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@AutoStart(priority = -1, role = "core")
@Path("tasks")
@Produces("application/json")
public class DefaultTaskManager implements TaskManager {

	private static final Logger log = LoggerFactory.getLogger(DefaultTaskManager.class);
	/**
	 * Shared between the threads that begin tasks and the REST handlers that read and change them;
	 * capacity comes from task.list.size, default 50.
	 */
	private Buffer tasks = new SynchronizedBuffer(Utils.prop(50, "task.list.size"));

	/**
	 * Optional: when no HealthService is injected, start registers no check.
	 */
	@In (nullable = true)
	private HealthService health;

	/**
	 * When blank, report sends nothing.
	 */
	@Property ("task.reporter.url")
	private String url;

	@Start
	public void start() {
		if (health != null)
			health.addHealthCheck(new HealthCheck() {
				@Override
				public Health check() {
					// Copies the buffer so counting works on a fixed snapshot while other threads
					// keep adding tasks.
					List<Task> list = new ArrayList<Task>(tasks);
					int failed = 0;
					// The window reaches 24*60*60*1000 = 86,400,000 ms back from now; a failed
					// task with no end time also counts.
					for (Task task : list) {

						// only count tasks that fail, and ended in the last 24hrs
						if (task.isFailed() && (task.getEnd() == null ||
				                task.getEnd().after(new Date(DateUtils.epoch() - 1 * 24 * 60 * 60 * 1000)))) {
							failed++;
						}
					}

					// Only a run with more than one task where all of them failed gives a warning,
					// e.g. 3 of 3; 1 of 1 failed or 2 of 5 failed both fall through to a good
					// result that still carries the failure count.
					if (failed > 1 && failed == list.size()) {
						return Health.warning("Tasks", failed + " of " + list.size() + " failed");
					}

					if (failed > 0) {
						return Health.good("Tasks", failed + " of " + list.size() + " failed");
					}
					// An empty buffer has nothing to judge, so health is unknown.
					if (list.size() == 0) {
						return Health.unknown("Tasks");
					}
					return Health.good("Tasks", list.size() + " completed successfully");
				}
			});
	}

	@GET
	@Inline(false)
	public ListWrapper<Task> getTasks() {
		// Returns a copy, so the set of listed tasks stays fixed if the buffer changes during
		// serialization.
		return new ListWrapper(new ArrayList(tasks));
	}

	@Override
	public Task beginTask(String name) {
		// A new task starts Running, with a fresh id and the current time as its start.
		Task task = new TaskImpl(name);
		tasks.add(task);
		return task;
	}

	@POST
	@Path ("cancel/{id}")
	public void cancelTask(@PathParam("id") String id) {
		// Only sets the state; the worker sees it at its next status() call, which then throws.
		find(id).cancel();
	}

	@POST
	@Path ("pause/{id}")
	public void pauseTask(@PathParam("id") String id) {
		// The worker blocks inside its next status() call until the task is resumed or cancelled.
		find(id).pause();
	}

	@POST
	@Path ("resume/{id}")
	public void resumeTask(@PathParam("id") String id) {
		find(id).resume();
	}

	@POST
	@Path ("pauseAll")
	public void pauseAll() {
		// Each running task in the buffer is set to Paused here.
		for (Object task : tasks) {
			if ("Running".equals(((TaskImpl) task).getState())) {
				((TaskImpl) task).pause();
			}
		}
	}

	@POST
	@Path ("resumeAll")
	public void resumeAll() {
		// Each paused task in the buffer is set back to Running here.
		for (Object task : tasks) {
			if (((TaskImpl) task).isPaused()) {
				((TaskImpl) task).resume();
			}
		}
	}

	/**
	 * Linear search through the buffer by id; returns null when no task matches.
	 */
	private TaskImpl find(String id) {
		for (Object task : tasks) {
			if (((Task) task).getId().equals(id)) {
				return (TaskImpl) task;
			}
		}
		return null;
	}

	public class TaskImpl implements Task {

		private String id = Utils.uuid();

		private String name;

		private Date start = DateUtils.now();

		private Date end;

		private int percentage;

		private String status;

		private String duration;

		/**
		 * One of "Running", "Paused", "Cancelled", "Completed" or "Failed", kept as plain strings
		 * compared with equals.
		 */
		private String state = "Running";

		public TaskImpl(String name) {
			this.name = name;
		}

		@Override
		public void status(int percentage, String status) {
			// Progress updates are where cancel and pause take effect: a cancelled task throws
			// here so the worker's job unwinds, and a paused one polls every 500 ms, still
			// throwing if it is cancelled meanwhile.
			if (isCancelled()) {
				throw new RuntimeException("Task cancelled by user");
			}
			while (isPaused()) {
				Utils.sleep(500);
				if (isCancelled()) {
					throw new RuntimeException("Task cancelled by user");
				}
			}

			if (end != null)
				end = DateUtils.now();

			this.percentage = percentage;
			this.status = status;
		}

		@Override
		public void success(String status) {
			log.debug(name + "completed in " + getDuration() + ":" + status);
			// status runs before the state changes, so a cancelled task throws and never becomes
			// Completed, and a paused one waits here.
			status(100, status);
			end = DateUtils.now();
			state = "Completed";

			// Runs after end and state are set, so the reporter gets the final end time and state.
			report();
		}

		@Override
		public void failure(String status) {
			status(100, status);
			state = "Failed";
			end = DateUtils.now();
			report();
		}

		/**
		 * Sends the task summary as URL-encoded query parameters of a GET to the reporter URL and
		 * closes the response.
		 */
		public void report() {
			if (!Utils.isEmpty(url))
				HttpRequest.get(url + "?" + HttpUtils.encode(Utils.toMap(
				        "host", Utils.hostname(),
				        "start", DateUtils.getISO(start),
				        "end", DateUtils.getISO(end),
				        "duration", getDuration(),
				        "state", state,
				        "status", status,
				        "name", name)))
				        .execute()
				        .maybeThrowError()
				        .close();
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Date getStart() {
			return start;
		}

		public Date getEnd() {
			return end;
		}

		public String getDuration() {
			// While the task runs, end is null and the time up to now is used; e.g. 90,500 ms
			// formats as 00:01:30.500.
			long time = ((end == null ? DateUtils.epoch() : end.getTime()) - start.getTime());
			return DurationFormatUtils.formatDurationHMS(time);
		}

		public int getPercentage() {
			return percentage;
		}

		public String getStatus() {
			return status;
		}

		public String getState() {
			return state;
		}

		public String getId() {
			return id;
		}

		public boolean isFailed() {
			return state.equals("Failed");
		}

		public void cancel() {
			state = "Cancelled";
		}

		public void pause() {
			state = "Paused";
		}

		public boolean isCancelled() {
			return state.equals("Cancelled");
		}

		public boolean isPaused() {
			return state.equals("Paused");
		}

		public void resume() {
			state = "Running";
		}
	}
}
