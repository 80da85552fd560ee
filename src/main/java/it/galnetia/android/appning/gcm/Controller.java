/*
 * Holds at most one partial wake lock, which keeps the CPU running while the screen may be off.
 * Acquiring first releases any held lock, and releaseWakeLock can be called repeatedly.
 */
package it.galnetia.android.appning.gcm;

import android.content.Context;
import android.os.PowerManager;

public class Controller {
	
	private PowerManager.WakeLock wakeLock;
	
	public void acquireWakeLock(Context context) {
		// Un eventuale lock precedente viene rilasciato prima di prenderne uno nuovo
		releaseWakeLock();
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Appning:WakeLock");
		wakeLock.acquire();
	}
	
	public void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld())
			wakeLock.release();
		wakeLock = null;
	}

}
