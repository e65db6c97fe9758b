/*
 * Reports the heap in use as allocated minus free memory, from Runtime.
 */
package com.talvetra.utils;

import android.util.Log;

public class MemoryManager {

	/**
	 * Heap in use, in bytes; also logged.
	 */
	public static long getUsedMemory() {
		Runtime runtime = Runtime.getRuntime();
		long used = runtime.totalMemory() - runtime.freeMemory();
		// Integer division, so 1536 bytes logs as 1 KB.
		Log.d("talveTra", "used memory: " + used / 1024 + " KB");
		return used;
	}
}
