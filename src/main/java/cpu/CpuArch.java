/*
 * Provides a static lock pair for the command buffer and an ABI check for ARMv7-or-newer CPUs.
 */
package cpu;

import android.os.Build;

import java.util.concurrent.locks.ReentrantLock;

public class CpuArch {

	/** Guards the game's command buffer, which the UI thread fills and the game loop drains. */
	private static final ReentrantLock lock = new ReentrantLock();

	public static void lockCommands() {
		lock.lock();
	}

	public static void unlockCommands() {
		lock.unlock();
	}

	/**
	 * 检测是否是armv7及以上的cpu
	 */
	public static boolean isArmV7() {
		String abi = Build.CPU_ABI;
		if (abi.startsWith("arm")) {
			int ix = abi.indexOf('-');
			if (ix > 0) {
				// Looks for 'v' after the dash: with "armeabi-v7a", the dash is at 7 and 'v' is at
				// 8, leaving "7a".
				ix = abi.indexOf('v', ix);
				if (ix > 0) {
					String ver = abi.substring(ix + 1);
					for (int i = 0; i < ver.length(); i++) {
						char c = ver.charAt(i);
						if (c < '0' || c > '9') {
							// Cuts off at the first non-digit, which also ends the loop.
							ver = ver.substring(0, i);
						}
					}

					int num = 0;
					try{
						// An empty or unparsable version leaves num at 0, so the check returns
						// false.
						num = Integer.parseInt(ver) ;
					}catch(NumberFormatException e){
					}

					if (num >= 7) {
						return true;
					}
				}
			}
		}
		return false;
	}
}
