/*
 * Reads the summed cpu line of /proc/stat and turns two such readings into a busy percentage. The
 * caller keeps the earlier line and passes both lines to calculateCpuUsage.
 */
package com.valvorio.easybackup;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU load from two samples of the "cpu" line of /proc/stat.
 */
public class CpuUsage {

	/**
	 * Returns the aggregate "cpu ..." line of /proc/stat.
	 */
	public String readProcStat() throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("cpu ")) {
					return line;
				}
			}
			throw new IOException("no cpu line in /proc/stat");
		} finally {
			reader.close();
		}
	}

	/**
	 * Busy share of the time between the two samples, in percent (0 to 100). The idle time is
	 * the idle and iowait columns; every other column counts as busy.
	 */
	public float calculateCpuUsage(String previousStat, String currentStat) {
		long[] prev = parse(previousStat);
		long[] cur = parse(currentStat);
		// The columns are running totals, so the differences cover the interval between samples.
		// For example, prev total 1000 and idle 800 with cur total 1200 and idle 900 give 100 busy
		// out of 200, which is 50.
		long total = cur[0] - prev[0];
		long idle = cur[1] - prev[1];
		// Two identical samples give a total of zero, and returning 0 avoids dividing by it.
		if (total <= 0) {
			return 0f;
		}
		return Math.max(0f, Math.min(100f, (total - idle) * 100f / total));
	}

	// {total, idle} of one "cpu user nice system idle iowait irq softirq steal ..." line.
	private static long[] parse(String stat) {
		String[] fields = stat.trim().split("\\s+");
		long total = 0;
		long idle = 0;
		// guest and guest_nice (fields 9 and 10) are already counted in user and nice.
		for (int i = 1; i < fields.length && i <= 8; i++) {
			long value = Long.parseLong(fields[i]);
			total += value;
			if (i == 4 || i == 5) {
				idle += value;
			}
		}
		return new long[] { total, idle };
	}
}
