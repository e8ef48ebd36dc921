/*
 * Reports the free share of disk space under the configured root folder and of selected JVM memory
 * pools as percent strings. Each test method compares its percentage with a Policy threshold,
 * clears the shared TransferBoolean when the value falls below it, and returns "unknown" instead
 * of throwing when a measurement fails. The memory pool names are chosen by whether the runtime
 * name starts with OpenJDK.
 */
package dk.p2e.blanket.form.server;

import dk.p2e.blanket.form.Policy;
import dk.lanlarex.util.TransferBoolean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Iterator;

public class RessourceMonitor {

	/* Storage */
	public static String testStorage(final TransferBoolean everythingOk) {
		try {
			final int p = getUnusedStoragePercent();
			if (p < Policy.warnFilestorageLeft) {
				everythingOk.setFalse();
			}
			return p + "%";
		} catch (final Exception e) {
			return "unknown";
		}
	}

	public static int getUnusedStoragePercent() throws Exception {
		final File test = new File(Policy.folderRoot);
		final long u = test.getFreeSpace();
		final long t = test.getTotalSpace();
		// File reports a total of 0 when the path names no partition; this case also keeps the
		// division below from dividing by zero.
		if (t == 0) {
			throw new Exception("Failed to measure storage");
		}
		// Long division truncates before the rounding, e.g. 379 free of 1000 total gives 37900 /
		// 1000 = 37.
		return Math.round(100 * u / t);
	}

	/* Memory */
	static private boolean isJavaSun = !System.getProperty("java.runtime.name").startsWith("OpenJDK");

	/* Perm gen */
	private static String getMemoryNamePermGen() {
		return isJavaSun ? "PS Perm Gen" : "Perm Gen";
	}

	private static String getMemoryNameApplication() {
		return isJavaSun ? "PS Old Gen" : "Tenured Gen";
	}

	/* Perm gen */
	public static String testMemoryPermGen(final TransferBoolean everythingOk) {
		return testMemory(everythingOk, getMemoryNamePermGen(), Policy.warnMemoryPermgenLeft);
	}

	public static String testMemoryEdenSpace(final TransferBoolean everythingOk) {
		return testMemory(everythingOk, getMemoryNameApplication(), Policy.warnMemoryApplicationLeft);
	}

	private static String testMemory(final TransferBoolean everythingOk, final String memoryName, final int lesserThanPercentage) {
		try {
			final int percent = getUnusedMemoryPercent(memoryName);
			// The flag is only ever cleared here, so a caller that starts it true learns whether
			// any of several tests fell short.
			if (percent < lesserThanPercentage) {
				everythingOk.setFalse();
			}
			return percent + "%";
		} catch (final Exception e) {
			return "unknown";
		}
	}

	public static int getMemoryPermGenLeft() throws Exception {
		return getUnusedMemoryPercent(getMemoryNamePermGen());
	}

	public static int getMemoryApplicationLeft() throws Exception {
		return getUnusedMemoryPercent(getMemoryNameApplication());
	}

	private static int getUnusedMemoryPercent(final String memoryName) throws Exception {
		final Iterator<MemoryPoolMXBean> iter = ManagementFactory.getMemoryPoolMXBeans().iterator();
		while (iter.hasNext()) {
			final MemoryPoolMXBean item = iter.next();
			if (item.getName().equals(memoryName)) {
				final MemoryUsage usage = item.getUsage();
				// E.g. 300 MB used of a 1000 MB maximum gives 100 - 30 = 70 percent free.
				return 100 - Math.round(100 * usage.getUsed() / usage.getMax());
			}
		}
		// A missing pool name raises here, which testMemory turns into "unknown".
		throw new Exception("Found no memory named: " + memoryName);
	}

	public static void main(final String[] args) {
		// Prints the runtime name that the pool-name choice is based on.
		final String sysinfo = System.getProperty("java.runtime.name");
		System.out.println(sysinfo);
	}
}
