/*
 * Builds VelronexMobile with no INTERNET grant. Construction still starts the graphics service by
 * explicit component, while the native library stays unloaded and a credential read returns status
 * 14 instead of reaching it.
 */
package com.velronex.amjni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// No test here grants INTERNET, so this JVM never loads libam2app.so.
@RunWith(RobolectricTestRunner.class)
public class StartWithoutPermissionTest
{
	@Test
	public void startsTheGraphicsServiceAndRefusesWithoutInternet()
	{
		Application app = RuntimeEnvironment.getApplication();
		VelronexMobile mobile = new VelronexMobile(app);

		// getNextStartedService gives the intent the constructor passed to startService.
		assertEquals(new ComponentName("com.velronex.TrueSuiteMobile", "com.velronex.GfxEngine.Control.GfxService"),
			shadowOf(app).getNextStartedService().getComponent());
		assertFalse(mobile.AM2ClientLibraryLoaded());
		assertEquals(14, mobile.AMGetCredential("label".getBytes(), new TextBuffer()));
	}
}
