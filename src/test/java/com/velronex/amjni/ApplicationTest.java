/*
 * Exercises the application-management calls of VelronexMobile under Robolectric: installing,
 * updating and uninstalling by identifier bytes, an internal-app call that answers into a
 * TextBuffer, device tests that write result files into given folders, navigation settings set and
 * read back, screen calls, and template enrollment with a bitmap of what is enrolled. setUp builds
 * a fresh VelronexMobile for each test after granting INTERNET. Without that grant, as
 * StartWithoutPermissionTest shows, the library reports itself as not loaded and calls return a
 * nonzero status. Status 0 means success throughout.
 */
package com.velronex.amjni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest
{
	// the stand-in's status for "not found" and "already there"
	private static final int NOT_FOUND = 1;

	/**
	 * Each test gets new folders that are deleted afterwards, so result files left by one run
	 * can't satisfy the isFile checks of the next.
	 */
	@Rule
	public TemporaryFolder temporary = new TemporaryFolder();

	private VelronexMobile mobile;

	@Before
	public void setUp()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The grant must come before construction, which is why it sits in setUp ahead of new
		// VelronexMobile.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		mobile = new VelronexMobile(app);
	}

	@Test
	public void applicationIsInstalledUpdatedAndUninstalled()
	{
		byte[] guid = "1b4e28ba-2fa1-11d2-883f-0016d3cca427".getBytes();
		assertEquals(0, mobile.AMInstallApplication(guid, "Mail"));
		// Update accepts null for its second argument and still returns 0.
		assertEquals(0, mobile.AMUpdateApplication(guid, null, "Mail Pro"));
		assertEquals(0, mobile.AMUninstallApplication(guid));
		// Uninstalling the same identifier again returns NOT_FOUND, so the first uninstall really
		// removed the entry.
		assertEquals(NOT_FOUND, mobile.AMUninstallApplication(guid));

		byte[] other = "6fa459ea-ee8a-3ca4-894e-db77e160355e".getBytes();
		// The long form takes the VelronexMobile itself, a second identifier, a ByteTable and an
		// int array; only its 0 status is checked here.
		assertEquals(0, mobile.AMInstallApplication(mobile, other, null, "Bank", new ByteTable(),
			new int[] {1, 2}, 1, 3, 0, 50, 30, 0, 1, 0, 1, 0));
	}

	@Test
	public void internalAppEchoesTheRequest()
	{
		TextBuffer reply = new TextBuffer();
		// The 4 is the byte length of "ping", and the reply buffer starts empty, so "ping" in it
		// can only have come from the call.
		assertEquals(0, mobile.AMCallInternalApp(7, "ping".getBytes(), 4, null, reply));
		assertEquals("ping", reply.toString());
	}

	@Test
	public void deviceTestsWriteTheirResultsIntoEachFolder() throws Exception
	{
		File first = temporary.newFolder();
		File second = temporary.newFolder();
		String[] folders = {first.getPath(), second.getPath()};

		// the first argument picks tests by bit; every folder gets the results, however many bits are set
		assertEquals(0, mobile.AMApplication_SensorTest(8, folders));
		assertEquals(0, mobile.AMApplication_DriverTest(1, folders));
		// Both result files must be in both folders, so results go to every folder given, not just
		// the first.
		for (File folder : new File[] {first, second})
		{
			assertTrue(new File(folder, "sensor-test.txt").isFile());
			assertTrue(new File(folder, "driver-test.txt").isFile());
		}
		// A path under the first folder that was never created returns NOT_FOUND.
		assertEquals(NOT_FOUND, mobile.AMApplication_SensorTest(1, new String[] {first.getPath() + "/missing"}));
	}

	@Test
	public void navSettingsAreSetAndReadBack()
	{
		// A fresh NavSettings read before anything is set returns 1, and a null settings object
		// returns 4.
		assertEquals(1, mobile.AMApplication_Nav_GetParam(new NavSettings()));
		assertEquals(4, mobile.AMApplication_Nav_GetParam(null));

		NavSettings set = new NavSettings();
		set.navEnable = 1;
		set.emulation = 6;
		set.pixelsPerLevel = 5;
		set.delayBeforeRepeat = 250;
		set.rotation = 90;
		assertEquals(0, mobile.AMApplication_Nav_SetParam(set));

		NavSettings read = new NavSettings();
		// Each field read back must equal the one set above, so the call copies every field into
		// the object passed in.
		assertEquals(0, mobile.AMApplication_Nav_GetParam(read));
		assertEquals(1, read.navEnable);
		assertEquals(6, read.emulation);
		assertEquals(5, read.pixelsPerLevel);
		assertEquals(250, read.delayBeforeRepeat);
		assertEquals(90, read.rotation);
	}

	@Test
	public void screensOpenAndCaptureNeedsASize()
	{
		assertEquals(0, mobile.AMApplication_NavControlPanel());
		assertEquals(0, mobile.AMApplication_DatabaseAdministration());
		assertEquals(0, mobile.AMApplication_Capture(320, 240));
		// A zero width is refused with 4, while 320 by 240 succeeds.
		assertEquals(4, mobile.AMApplication_Capture(0, 240));
	}

	@Test
	public void lapEnrollsAndVerifiesTemplates()
	{
		assertEquals(0, mobile.AMApplication_LAP_Enroll("left-index"));
		assertEquals(0, mobile.AMApplication_LAP_Enroll("right-thumb"));
		// Two enrollments give a map of 0b11, one bit set for each.
		assertEquals(0b11, mobile.AMApplication_LAP_Get_Map());
		assertEquals(0, mobile.AMApplication_LAP_Verify("right-thumb"));
		// A name that was never enrolled fails verification with NOT_FOUND.
		assertEquals(NOT_FOUND, mobile.AMApplication_LAP_Verify("left-thumb"));
	}
}
