package com.dorsatec;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsatec.kernel.TxCallbackReturn;
import com.dorsatec.kernel.TxTemplate;
import com.dorsatec.utils.Utils;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Starts the program once for the whole test run, as the README starts it (Startup.main from the repository's root),
 * on a database of its own (reseeded), free ports, content under target/it, and a local SMTP server standing in for
 * the relay. A setting given with -D on the command line wins.
 */
public final class RunningServer {
	public static int httpPort;
	public static int ftpPort;
	public static GreenMail mail;
	private static boolean started;

	private RunningServer() {
	}

	public static synchronized void start() {
		if (started)
			return;
		File work = new File(System.getProperty("build.dir", "target"), "it");
		set("db.database", "dorsatec_test");
		set("reseed.db", "true");
		set("data.dir", new File(work, "data").getAbsolutePath());
		set("index.dir", new File(work, "index").getAbsolutePath());
		httpPort = Integer.parseInt(set("http.port", "" + freePort()));
		ftpPort = Integer.parseInt(set("ftp.port", "" + freePort()));
		set("ftp.enable", "true");
		// the hourly clean-up would purge everything old under the machine's shared temp folder
		set("temp.dir.purge.age", "0");
		int smtp = Integer.parseInt(set("smtp.port", "" + freePort()));
		set("smtp.host", "127.0.0.1");
		mail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		Startup.main(new String[0]);
		started = true;
	}

	private static String set(String key, String value) {
		if (System.getProperty(key) == null)
			System.setProperty(key, value);
		return System.getProperty(key);
	}

	public static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Another start of the program, as a process of its own in dir (deploy/ linked there, plugins/ made, its output
	 * appended to out.log), on the database given, on the HTTP port given.
	 */
	public static Process startAnother(File dir, String database, boolean reseed, int port) throws IOException {
		Files.createDirectories(new File(dir, "plugins").toPath());
		File deploy = new File(dir, "deploy");
		if (!Files.isSymbolicLink(deploy.toPath()))
			Files.createSymbolicLink(deploy.toPath(), new File("deploy").getAbsoluteFile().toPath());
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Ddb.database=" + database, "-Dreseed.db=" + reseed, "-Dhttp.port=" + port,
				"-Ddata.dir=" + new File(dir, "data").getAbsolutePath(), "-Dindex.dir=" + new File(dir, "index").getAbsolutePath(),
				"-Dtemp.dir.purge.age=0", "com.dorsatec.Startup").directory(dir).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "out.log"))).start();
	}

	/** Logs the administrator in to another start at base (http://127.0.0.1:port), waiting up to 60 s for it to listen. */
	public static void loginTo(Http http, String base) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 60000;; Thread.sleep(500)) {
			try {
				if (http.post(base + "/party/login", "{\"login\":\"Administrator\",\"password\":\"\"}").statusCode() == 200)
					return;
			} catch (IllegalStateException e) {
				// not listening yet
			}
			assertTrue(System.currentTimeMillis() < end, base + " started");
		}
	}

	/** Waits up to 20 s for the condition. */
	public static void poll(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * The first column of the first row, or null. On a thread of its own: the test thread may hold the transaction the
	 * program's start began.
	 */
	public static Object one(String sql, Object... params) {
		List<Map> rows = TxTemplate.executeInNestedTx((TxCallbackReturn<List<Map>>) db -> db.querySql(sql, params));
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	public static void sql(String sql, Object... params) {
		TxTemplate.executeInNestedTx((TxCallbackReturn<Integer>) db -> db.executeSQL(sql, params));
	}

	/** A war of the given entries (name to text) put at once into webapps/ of the working directory, for the program to deploy; its path. */
	public static Path dropWar(String name, Map<String, String> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue().getBytes());
			}
		}
		Path dir = Files.createDirectories(Path.of(Utils.workingDir(), "webapps"));
		return Files.move(Files.write(dir.resolve("." + name), bytes.toByteArray()), dir.resolve(name + ".war"), StandardCopyOption.ATOMIC_MOVE);
	}
}
