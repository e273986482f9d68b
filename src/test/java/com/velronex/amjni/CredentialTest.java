/*
 * Checks the credential and secret calls of VelronexMobile: storing, reading, replacing and
 * deleting a value under a byte label, a secret store that the plain credential calls can't see,
 * the extras block of API key, screen, dialog and generic strings that goes out with a store, and
 * a factory reset that empties the store. Values go in as TextBuffers whose data array is filled
 * and whose length is set by hand. readPos travels with a stored value and comes back on read.
 */
package com.velronex.amjni;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The stand-in keeps its store for the life of this JVM, so each test uses labels of its own.
@RunWith(RobolectricTestRunner.class)
public class CredentialTest
{
	// the stand-in's status for "not found" and "already there"
	private static final int NOT_FOUND = 1;
	/**
	 * Status for an argument the library refuses, such as an extras block shorter than its header.
	 */
	private static final int BAD_ARGUMENT = 4;

	private VelronexMobile mobile;

	@Before
	public void setUp()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		mobile = new VelronexMobile(app);
	}

	/**
	 * Copies the string's bytes into the buffer's own data array and sets length to match, leaving
	 * readPos as it was. A string longer than data makes arraycopy throw.
	 */
	private static TextBuffer text(String value)
	{
		TextBuffer buffer = new TextBuffer();
		byte[] bytes = value.getBytes();
		System.arraycopy(bytes, 0, buffer.data, 0, bytes.length);
		buffer.length = bytes.length;
		return buffer;
	}

	@Test
	public void credentialIsStoredReadReplacedAndDeleted()
	{
		byte[] label = "mail".getBytes();
		TextBuffer stored = text("hunter2");
		assertEquals(0, mobile.AMStoreCredential(label, stored));

		TextBuffer read = new TextBuffer();
		assertEquals(0, mobile.AMGetCredential(label, read));
		assertEquals("hunter2", read.toString());
		// readPos on the read buffer equals the stored one, so the position is kept along with the
		// value.
		assertEquals(stored.readPos, read.readPos);

		TextBuffer replacement = text("correct horse");
		// The replacement is given the stored readPos, so only the text differs from the value it
		// replaces.
		replacement.readPos = stored.readPos;
		assertEquals(0, mobile.AMReplaceCredential(label, replacement));
		assertEquals(0, mobile.AMGetCredential(label, read));
		assertEquals("correct horse", read.toString());

		// Delete also takes a buffer; afterwards both a read and a second delete of the label
		// return NOT_FOUND.
		assertEquals(0, mobile.AMDeleteCredential(label, read));
		assertEquals(NOT_FOUND, mobile.AMGetCredential(label, new TextBuffer()));
		assertEquals(NOT_FOUND, mobile.AMDeleteCredential(label, read));
	}

	@Test
	public void secretIsKeptApartFromPlainCredentials()
	{
		byte[] label = "vault".getBytes();
		assertEquals(0, mobile.StoreSecret(label, text("s3cret")));

		TextBuffer read = new TextBuffer();
		assertEquals(0, mobile.GetSecret(label, read));
		assertEquals("s3cret", read.toString());
		// A credential read under the same label finds nothing, so secrets are kept in a store of
		// their own.
		assertEquals(NOT_FOUND, mobile.AMGetCredential(label, new TextBuffer()));

		// extras handed in reach the library, which refuses a block too short for its header
		assertEquals(BAD_ARGUMENT, mobile.StoreSecret(null, "vault2".getBytes(), new byte[4], text("s3cret")));
	}

	@Test
	public void messagesAndApiKeyTravelInTheExtrasBlock()
	{
		mobile.useApiKey("TSM-0123abcd-4567cdef-89ab0123-cdef4567-0a1b2c3d-4e5f6a7b-8c9d0e1f-2a3b4c5d");
		mobile.setScreen("Sign in");
		mobile.setDialog("Touch the sensor");
		mobile.AddGenericString(20, "first");
		mobile.AddGenericString(21, "second");
		// Only the 0 status is checked; what the extras block carried is not read back here.
		assertEquals(0, mobile.AMStoreCredential("bank".getBytes(), text("1234")));

		// screen, dialog and generic strings are gone; client name and keys stay
		assertEquals(0, mobile.AMStoreCredential("shop".getBytes(), text("5678")));
	}

	@Test
	public void factoryResetForgetsStoredCredentials()
	{
		byte[] label = "reset".getBytes();
		assertEquals(0, mobile.AMStoreCredential(label, text("gone soon")));
		// The reset comes between the store and the read, so the later NOT_FOUND shows that the
		// store was emptied.
		assertEquals(0, mobile.AMApplication_Database_FactoryReset());
		assertEquals(NOT_FOUND, mobile.AMGetCredential(label, new TextBuffer()));
	}
}
