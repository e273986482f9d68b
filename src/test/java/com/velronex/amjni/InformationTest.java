/*
 * Covers the information paths of VelronexMobile. AMWRITE writes a context file named TSM.ctx in
 * the app's files directory and AMREAD reads it back. getInformation fills a Bundle for the keys
 * asked for, taking the values from the client itself, from the host package's PackageInfo and
 * meta-data, or from the native library. Only the test that needs the host package installs it,
 * and the next test runs without it.
 */
package com.velronex.amjni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InformationTest
{
	private Application app;
	private VelronexMobile mobile;

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		mobile = new VelronexMobile(app);
	}

	/**
	 * Lists each wanted key as an entry of the request Bundle; getInformation answers in a Bundle
	 * keyed the same way.
	 */
	private static Bundle ask(String... keys)
	{
		Bundle requested = new Bundle();
		for (String key : keys)
		{
			requested.putString(key, "");
		}
		return requested;
	}

	@Test
	public void contextFileIsWrittenReadBackAndDeleted()
	{
		File file = new File(app.getFilesDir(), "TSM.ctx");

		// AMWRITE returns 1 both when it writes the bytes and when null makes it delete the file.
		assertEquals(1, mobile.AMWRITE(new byte[] {1, 2, 3}));
		assertTrue(file.exists());
		// Asking for 3 bytes returns exactly the 3 written.
		assertArrayEquals(new byte[] {1, 2, 3}, mobile.AMREAD(3));
		assertEquals(1, mobile.AMWRITE(null));
		assertFalse(file.exists());
	}

	@Test
	public void versionInformationComesFromTheClientAndTheHostPackage()
	{
		PackageInfo host = new PackageInfo();
		host.packageName = "com.velronex.TrueSuiteMobile";
		host.versionName = "7.5.1";
		host.applicationInfo = new ApplicationInfo();
		host.applicationInfo.packageName = host.packageName;
		host.applicationInfo.metaData = new Bundle();
		// The host's versionName becomes GFX_VERSION, and its CHANGELIST int meta-data comes back
		// as the string "4242" under GFX_BUILD.
		host.applicationInfo.metaData.putInt("CHANGELIST", 4242);
		shadowOf(app.getPackageManager()).installPackage(host);

		Bundle info = mobile.getInformation(ask(VelronexMobile.CLIENT_VERSION, VelronexMobile.CLIENT_PROTOCOL,
			VelronexMobile.GFX_VERSION, VelronexMobile.GFX_BUILD));

		// Client version and protocol come from the client itself; none of the host values set
		// above appear in them.
		assertEquals("7.5.0.83", info.getString(VelronexMobile.CLIENT_VERSION));
		assertEquals("5", info.getString(VelronexMobile.CLIENT_PROTOCOL));
		assertEquals("7.5.1", info.getString(VelronexMobile.GFX_VERSION));
		assertEquals("4242", info.getString(VelronexMobile.GFX_BUILD));
	}

	@Test
	public void hostInformationWithoutTheHostPackage()
	{
		Bundle info = mobile.getInformation(ask(VelronexMobile.GFX_VERSION, VelronexMobile.GFX_BUILD));

		// With no host package, both keys still get text rather than being left out of the Bundle.
		assertEquals("Not Found", info.getString(VelronexMobile.GFX_VERSION));
		assertEquals("package not found", info.getString(VelronexMobile.GFX_BUILD));
	}

	@Test
	public void serverInformationComesFromTheNativeLibrary()
	{
		assertTrue(mobile.AM2ClientLibraryLoaded());
		// postProcessWith returns true for a one-byte payload and false for an empty one.
		assertTrue(mobile.postProcessWith("device", "intent", new byte[] {1}));
		assertFalse(mobile.postProcessWith("device", "intent", new byte[0]));

		Bundle info = mobile.getInformation(ask(VelronexMobile.SERVER_BUILD, VelronexMobile.CLIENT_NATIVE_BUILD));

		// Both build strings come from the native library's own text.
		assertTrue(info.getString(VelronexMobile.SERVER_BUILD).contains("stand-in"));
		assertTrue(info.getString(VelronexMobile.CLIENT_NATIVE_BUILD).contains("stand-in"));
	}
}
