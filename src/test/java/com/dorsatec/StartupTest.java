package com.dorsatec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program's first start on a fresh database: schema, seed rows, this host registered, the web server up. */
class StartupTest {
	@BeforeAll
	static void start() {
		RunningServer.start();
	}

	@Test
	void firstStartCreatesTheDatabaseAndServes() {
		DbManager db = Kernel.get(DbManager.class);
		List<?> admins = db.querySql("SELECT name FROM users WHERE name = ?", "Administrator");
		assertEquals(1, admins.size());
		assertTrue(((Number) db.querySql("SELECT COUNT(*) AS n FROM server_node").get(0).get("n")).intValue() >= 1);
		assertEquals(200, new Http().get("/ping").statusCode());
	}
}
