package com.dorsatec.utils;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CPU and memory figures from the vmstat command.
 */
public class Vmstat {
	private static final Logger log = LoggerFactory.getLogger(Vmstat.class);
	/** Returned by read() when vmstat is unavailable. */
	public static final Vmstat NULL = new Vmstat(0, 0);

	private final int cpu;
	private final long availableMem;

	private Vmstat(int cpu, long availableMem) {
		this.cpu = cpu;
		this.availableMem = availableMem;
	}

	/** Samples vmstat over one second; NULL when it cannot be run or read. */
	public static Vmstat read() {
		try {
			String[] lines = ExecutorUtils.execute(new String[]{"vmstat", "1", "2"}, 10000).trim().split("\n");
			List<String> header = Arrays.asList(lines[1].trim().split("\\s+"));
			String[] row = lines[lines.length - 1].trim().split("\\s+");
			long kb = Long.parseLong(row[header.indexOf("free")]) + Long.parseLong(row[header.indexOf("buff")])
					+ Long.parseLong(row[header.indexOf("cache")]);
			return new Vmstat(100 - Integer.parseInt(row[header.indexOf("id")]), kb * 1024);
		} catch (Exception e) {
			log.debug("Cannot read vmstat", e);
			return NULL;
		}
	}

	/** The heap in use and the maximum heap, e.g. "312 MB / 2 GB". */
	public static String getHeap() {
		Runtime rt = Runtime.getRuntime();
		return FileUtils.formatBytes(rt.totalMemory() - rt.freeMemory()) + " / " + FileUtils.formatBytes(rt.maxMemory());
	}

	/** CPU busy, in percent. */
	public int getCpu() {
		return cpu;
	}

	/** Free memory plus buffers and cache, in bytes. */
	public long getAvailableMem() {
		return availableMem;
	}

	@Override
	public String toString() {
		return this == NULL ? "vmstat unavailable" : "cpu=" + cpu + "%, available=" + FileUtils.formatBytes(availableMem);
	}
}
