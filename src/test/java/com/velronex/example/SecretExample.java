/*
 * Shows the steps an app takes to keep a secret. It builds VelronexMobile from its context once
 * INTERNET is granted, then sets the screen and dialog text that go along with the next call. It
 * fills a TextBuffer's data and length, then stores and reads the secret under the same label.
 */
package com.velronex.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.velronex.amjni.TextBuffer;
import com.velronex.amjni.VelronexMobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// An app's use of the library: run with `mvn -B test -Dtest=SecretExample`.
@RunWith(RobolectricTestRunner.class)
public class SecretExample
{
	@Test
	public void storeAndReadASecret()
	{
		// the app's part: its context, and INTERNET declared in its manifest
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

		VelronexMobile mobile = new VelronexMobile(app);
		mobile.setScreen("Example");
		mobile.setDialog("Swipe to store your secret");

		TextBuffer secret = new TextBuffer();
		byte[] bytes = "open sesame".getBytes();
		System.arraycopy(bytes, 0, secret.data, 0, bytes.length);
		secret.length = bytes.length;
		// Statuses are printed rather than asserted, so the example finishes even when a call
		// returns nonzero.
		System.out.println("StoreSecret: " + mobile.StoreSecret("example".getBytes(), secret));

		TextBuffer read = new TextBuffer();
		System.out.println("GetSecret: " + mobile.GetSecret("example".getBytes(), read));
		System.out.println("The secret is: " + read);
	}
}
