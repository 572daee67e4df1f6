/*
 * Checks the running kernel, which RunningServer starts once for the class. It covers the order
 * and set of services the kernel started, lookups of unknown classes, property changes reaching
 * beans and the UI properties endpoint, the message bus in its synchronous, pooled and persistent
 * modes, and @Schedule methods on objects added and removed at run time. All tests share one
 * program, so each test undoes its property and system property changes in finally blocks. Effects
 * that happen later are polled with await.
 */
package com.dorsatec.kernel;

import static org.junit.jupiter.api.Assertions.*;

import com.dorsatec.Http;
import com.dorsatec.RunningServer;
import com.dorsatec.dao.MetaModels;
import com.dorsatec.data.node.MetaModelField;
import com.dorsatec.data.node.IndexType;
import com.dorsatec.data.party.Group;
import com.dorsatec.kernel.di.PropertyMappingService;
import com.dorsatec.kernel.messaging.MessageBus;
import com.dorsatec.kernel.messaging.MessageQueue;
import com.dorsatec.kernel.schedule.Schedule;
import com.dorsatec.notification.SmsNotifier;
import com.dorsatec.utils.ValidationException;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The kernel as the program started it: its services, injection, settings, the bus and schedules. */
class KernelTest {
	@BeforeAll
	static void start() {
		RunningServer.start();
	}

	/**
	 * Polls done every 100 ms and fails the test once 20 seconds pass without it holding. An
	 * interrupt is rethrown unchecked, so callers need not declare InterruptedException.
	 */
	static void await(BooleanSupplier done) {
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); ) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	@Test
	void autoStartByPriorityEveryRoleWhenUnset() throws Exception {
		// Reads the kernel's private started list by reflection. Only each element's simple class
		// name is compared.
		Field f = Kernel.class.getDeclaredField("started");
		f.setAccessible(true);
		List<String> names = ((List<?>) f.get(Kernel.instance())).stream().map(o -> o.getClass().getSimpleName())
				.collect(Collectors.toList());
		String[] order = { "AutoUpdater", "DbManagerImpl", "PropertyService", "DefaultTaskManager", "LicenseServiceImpl",
				"JettyWebServer", "Ping" };
		// Each adjacent pair must both be present and in order, so seven names give six checks. A
		// missing earlier name has indexOf -1 and fails the first clause.
		for (int i = 1; i < order.length; i++)
			assertTrue(names.indexOf(order[i - 1]) >= 0 && names.indexOf(order[i - 1]) < names.indexOf(order[i]),
					order[i - 1] + " before " + order[i] + " in " + names);
		// startup.roles unset: the @AutoStart services of every role run
		for (String s : new String[] { "FontManager", "MonitoringServiceImpl", "ReportServiceImpl", "SmsHttpNotifierImpl",
				"ReplicationService" })
			assertTrue(names.contains(s), s);
		// For a class the kernel does not know, get throws IllegalStateException and safeGet
		// returns null.
		assertThrows(IllegalStateException.class, () -> Kernel.get(KernelTest.class));
		assertNull(Kernel.safeGet(KernelTest.class));
	}

	@Test
	void propertyChangeReachesFieldsAndPropertyChanged() {
		Http http = new Http();
		String before = http.get("/uiProperties").body();
		assertTrue(before.contains("\"signupEnabled\":\"false\""), before);
		PropertyMappingService props = Kernel.get(PropertyMappingService.class);
		// Changes are undone in finally because the program and its system properties outlive this
		// test. The check after the block shows that passing null brings back the earlier value.
		try {
			props.propertyChanged("signup.enabled", "true");
			props.propertyChanged("date.format", "yyyy-MM-dd");
			String body = http.get("/uiProperties").body();
			assertTrue(body.contains("\"signupEnabled\":\"true\""), body);
			// A date.format of yyyy-MM-dd is expected to be published to the UI as Y-m-d.
			assertEquals("Y-m-d", System.getProperty("ui.dateFormat"));
		} finally {
			props.propertyChanged("signup.enabled", null);
			props.propertyChanged("date.format", null);
			System.clearProperty("ui.dateFormat");
		}
		assertTrue(http.get("/uiProperties").body().contains("\"signupEnabled\":\"false\""));
	}

	@Test
	void busReachesSyncAsyncAndPersistentObservers() throws Exception {
		MessageBus bus = Kernel.get(MessageBus.class);
		// sync: EveryoneGroupHandler's exception reaches the sender
		Group everyone = TxTemplate.execute((TxCallbackReturn<Group>) d -> d.resolve(Group.class, "Everyone"));
		// The update of Everyone is refused during send itself, so the ValidationException reaches
		// this thread.
		assertThrows(ValidationException.class, () -> bus.send("Group.update", everyone));
		// async: MetaModels (made on first lookup) learns the field in a pool thread
		MetaModels models = Kernel.get(MetaModels.class);
		MetaModelField field = new MetaModelField();
		// The nanoTime suffix makes the name new to MetaModels, so contains can only turn true
		// through this send.
		field.setName("kt" + System.nanoTime());
		field.setIndexType(IndexType.TEXT);
		bus.send("MetaModelField.create", field);
		await(() -> models.contains(field.getName()));
		// persistent: SmsHttpNotifierImpl's queue tries the failed send again
		AtomicInteger calls = new AtomicInteger();
		HttpServer sms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sms.createContext("/", x -> {
			// The first request gets 500 and every later one 200, so the message must fail once
			// and then succeed on a retry.
			x.sendResponseHeaders(calls.incrementAndGet() == 1 ? 500 : 200, -1);
			x.close();
		});
		sms.start();
		PropertyMappingService props = Kernel.get(PropertyMappingService.class);
		// A one-second retry interval keeps the retry well inside await's 20 seconds.
		System.setProperty("messaging.retry.interval", "1");
		try {
			props.propertyChanged("sms.url", "http://127.0.0.1:" + sms.getAddress().getPort() + "/send?to=${to}");
			// the queue is the program's: other classes may have used it before, so its counts are compared
			MessageQueue q = bus.getQueue("SmsHttpNotifierImpl.sendSms");
			long processed = count(q, "processed"), failed = count(q, "failed");
			Kernel.get(SmsNotifier.class).notify("821234567", "hello");
			// Waits for the second call and exactly one more processed message. An unchanged
			// failed count then shows the first failure was retried rather than dropped.
			await(() -> calls.get() >= 2 && count(q, "processed") == processed + 1);
			assertEquals(failed, count(q, "failed"));
			assertEquals(2, calls.get());
		} finally {
			System.clearProperty("messaging.retry.interval");
			props.propertyChanged("sms.url", null);
			sms.stop(0);
		}
	}

	static long count(MessageQueue q, String what) {
		// Pulls a counter out of the queue's toString by keeping only the digits after what=. For
		// example, text holding processed=4 gives 4 for processed. If the counter is absent, the
		// whole string stays and parseLong throws.
		return Long.parseLong(q.toString().replaceAll(".*" + what + "=(\\d+).*", "$1"));
	}

	public static class Ticker {
		final AtomicInteger ticks = new AtomicInteger();

		@Schedule("${kernel.test.tick?1}")
		public void tick() {
			ticks.incrementAndGet();
		}
	}

	@Test
	void scheduleIntervalFires() {
		Ticker t = new Ticker();
		// extend makes the object's @Schedule method run. destroy in finally stops it even when
		// the wait times out.
		Kernel.extend(t);
		try {
			await(() -> t.ticks.get() >= 2);
		} finally {
			Kernel.destroy(t);
		}
		int n = t.ticks.get();
		try {
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		// After 1.5 seconds, at most one more tick is allowed, for a run already under way when
		// destroy returned.
		assertTrue(t.ticks.get() <= n + 1, "stopped after destroy");
	}
}
