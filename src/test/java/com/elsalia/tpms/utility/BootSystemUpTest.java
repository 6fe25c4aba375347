/*
 * Sends the boot-completed broadcast to the application and checks that the next service it starts
 * is ServiceScan.
 */
package com.elsalia.tpms.utility;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.elsalia.tpms.app.ServiceScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootSystemUpTest {

	@Test
	public void theBootBroadcastStartsTheScanningService() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is only delivered once the main looper runs, so nothing is started before
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ServiceScan.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
