/*
 * Java side of a JNI bridge to a native client library. It loads the shared library from a fixed
 * list of paths and starts a companion service. Each private native call is wrapped by a public
 * method that checks the library, logs entry and exit, and returns the native status, or 14 when
 * the library cannot be loaded. Credential and application calls share a per-instance SessionData,
 * which buildExtrasBlock flattens into a length-prefixed extras block whenever the caller passes
 * no extras. TextBuffer arguments carry sizes and positions in and out through small int arrays
 * that the natives update. AMREAD and AMWRITE keep a context blob in the app's files directory,
 * and getInformation reports version data on request.
 */
package com.velronex.amjni;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Whenever a caller's Marker argument is null, the wrappers pass this instance in its place.
 */
public class VelronexMobile implements Marker
{
	// keys supported by getInformation()
	public static final String CLIENT_NATIVE_BUILD = "CLIENT_NATIVE_BUILD";
	public static final String CLIENT_PROTOCOL = "CLIENT_PROTOCOL";
	public static final String CLIENT_VERSION = "CLIENT_VERSION";
	public static final String GFX_BUILD = "GFX_BUILD";
	public static final String GFX_VERSION = "GFX_VERSION";
	public static final String SERVER_BUILD = "SERVER_BUILD";

	/**
	 * Binds the context and attempts the library load through setContext, leaving the extras
	 * empty.
	 */
	public VelronexMobile(Context context)
	{
		this.setContext(context);
	}
	
	/**
	 * The context must be set first, because useApiKey reads the package name from mContext and
	 * does nothing when it is null.
	 */
	public VelronexMobile(Context context, String apiKey)
	{
		this.setContext(context);
		this.useApiKey(apiKey);
	}
	
	// writes a big-endian int at position i and returns the next position
	private static int writeInt(int i, byte[] ba, int value)
	{
		// Each byte is shifted down and then masked, so 0x01020304 goes out as 01 02 03 04. The
		// caller must leave four bytes of room from i.
		ba[i++] = (byte)(0xFF & (value>>24));
		ba[i++] = (byte)(0xFF & (value>>16));
		ba[i++] = (byte)(0xFF & (value>>8));
		ba[i++] = (byte)(0xFF & (value));
		
		return i;
	}
	
	/**
	 * Writes one tagged entry: a 4-byte code, a 4-byte length that counts the trailing NUL, the
	 * characters, a NUL, and then padding up to the next multiple of four. Null or empty values
	 * write nothing and return i unchanged. Only the low byte of each char is stored, so the
	 * length is value.length() plus one. For "ab" at i=0, the code and length 3 are followed by
	 * 'a', 'b', 0, which ends at 11; that is rounded up to 12.
	 */
	private static int writeString(int i, byte[] ba, int code, String value)
	{
		if (value != null && value.length() != 0)
		{
			i = writeInt(i, ba, code);
			i = writeInt(i, ba, (value.length()+1));
			int n=0;
			while (n < value.length())
				ba[i++] = (byte)value.charAt(n++);
			
			ba[i++] = 0;
			
			// pad it out to the end of the DWORD boundary
			i = i + 3;
			i = i / 4;
			i = i * 4;
		}
		
		return i;
	}
	
	/**
	 * Stores the context, tries to load the native library, and then fixes the path of the context
	 * file used by AMREAD and AMWRITE. A failed load is only logged, so construction still
	 * succeeds. With no context or no files directory the path stays null, and both file methods
	 * then refuse to work.
	 */
	private void setContext(Context context)
	{
		mContext = context;

		// mContext must already be assigned here, because the load check uses it to start the
		// service and to check permissions.
		if (!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "error: the True Suite Mobile system is not properly installed!");			
		}
		
		if(mContext != null)
		{
			if(mContext.getFilesDir() != null)
			{
				mAppContextPath = context.getFilesDir().toString() + "/TSM.ctx";
			}
			else
			{
				mAppContextPath = null;
			}
		}
		else
		{
			mAppContextPath = null;
		}
	}
	
	
	// builds a single block for the extra parameters
	private byte[] buildExtrasBlock()
	{
		// iSize counts only the entries; the 8-byte header is added when the array is allocated.
		int iSize = 0;
		int iCount = 0;
		
		// flatten the extras down
		if (extraParams == null)
		{
			return null;
		}
		
		// Each known string costs 8 bytes for code and length, plus its characters and NUL rounded
		// up to four. A 5-character dialog takes 8 + 8 = 16 bytes.
		if (extraParams.msDialog != null)
		{
			// this item needs a code, size and value
			iSize += 8 + (4 * ((extraParams.msDialog.length() + 1 + 3) / 4));
			iCount++;
		}
		if (extraParams.msScreen != null)
		{
			// this item needs a code, size and value
			iSize += 8 + (4 * ((extraParams.msScreen.length() + 1 + 3) / 4));
			iCount++;
		}
		
		if (extraParams.msClientName != null)
		{
			// this item needs a code, size and value
			iSize += 8 + (4 * ((extraParams.msClientName.length() + 1 + 3) / 4));
			iCount++;
		}
		
		if(extraParams.msAPIKey != null)
		{
			// this item needs a code, size and value
			iSize += 8 + (4 * ((extraParams.msAPIKey.length() + 1 + 3) / 4));
			iCount++;
		}
		
		if(extraParams.msPERMKey != null)
		{
			// this item needs a code, size and value
			iSize += 8 + (4 * ((extraParams.msPERMKey.length() + 1 + 3) / 4));
			iCount++;
		}
		
		// Generic entries were already encoded and padded by AddGenericString, so their bytes and
		// their count are added as they stand.
		if (extraParams.mbaGeneric != null)
		{
			// this item is written out as read, and it will be enumerated	
			iSize += extraParams.mbaGeneric.length;
			iCount += extraParams.miGenericCount;
		}
		
		// do we need a block?
		if (iSize == 0)
		{
			return null;
		}
		
		// Worked case: a dialog of "ab" alone gives iSize 12 and count 1. The block is then 20
		// bytes: a header of 20 and 1, followed by the entry.
		byte[] reply = new byte[iSize + 8];
		int idx = 0;
		
		// total size and item count at the beginning
		idx = writeInt(idx, reply, 8 + iSize);
		idx = writeInt(idx, reply, iCount);
		
		// now the strings that we know
		idx = writeString(idx, reply, 12, extraParams.msDialog);
		idx = writeString(idx, reply, 13, extraParams.msScreen);
		idx = writeString(idx, reply, 14, extraParams.msClientName);
		idx = writeString(idx, reply, 15, extraParams.msAPIKey);
		idx = writeString(idx, reply, 16, extraParams.msPERMKey);
		
		if (extraParams.mbaGeneric != null)
		{
			for (int i = 0 ; i < extraParams.mbaGeneric.length ; i++)
			{
				reply[idx++] = extraParams.mbaGeneric[i];
			}
		}
		
		// destroy the old data
		extraParams.msScreen = null;
		extraParams.msDialog = null;
		extraParams.mbaGeneric = null;
		extraParams.miGenericCount = 0;
		
		// return it
		return reply;
	}
	
	
	// private variables used by helper functions
	// Represents the Context that we are running on (from Android)
	private Context mContext;
	
	// Represents the Application Context Path to be used for amRead and AMWrite
	private String  mAppContextPath;
	
	/**
	 * Candidate locations for the native library, tried in order. The first slot is cleared before
	 * each search and so is never used.
	 */
	private static final String[] libraryPaths =
	{
		null,
		"/data/data/com.velronex.TrueSuiteMobile/lib/libam2app.so",
		"/system/lib/fp/libam2app.so",
		"/system/lib/libam2app.so"
	};
	
	/**
	 * Static, so once any instance loads the library, every instance skips the search. Nothing
	 * sets it back to false.
	 */
	private static boolean libraryLoaded = false;
	
	/**
	 * Returns whether the native library is usable, loading it on the first success. Every call
	 * with a context also sends a start request to the companion graphics service, even when the
	 * library is already loaded. Without a context it logs and returns false. Without the INTERNET
	 * permission it returns false before any load attempt.
	 */
	public boolean AM2ClientLibraryLoaded()
	{		
		if( mContext != null )
		{
			Intent serviceIntent = new Intent();
			Context ctx = (mContext.getApplicationContext() != null) ? mContext.getApplicationContext() : mContext ;
			serviceIntent.setComponent( new ComponentName("com.velronex.TrueSuiteMobile", "com.velronex.GfxEngine.Control.GfxService") );
			serviceIntent.setAction("android.intent.action.MAIN");
			
			// start the graphics system from Android's service where possible
			ctx.startService(serviceIntent);
			
			if (libraryLoaded)
			{
				// already loaded
				return true;
			}
			
			if ( mContext.checkCallingOrSelfPermission(android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED )
			{
				AMLog.log("e", "am2app", "INTERNET permission is required; cannot use TrueSuite Mobile without it.");
				return false;
			}
			
			libraryPaths[0] = null;

			// Stops at the first path that both exists and loads. A path whose load throws
			// UnsatisfiedLinkError is logged and the next one is tried. If none works the method
			// returns false, and the search runs again on the next call.
			for (int i=0; i<libraryPaths.length; i++)
			{
				if (libraryPaths[i] != null)
				{
					File file = new File(libraryPaths[i]);

					if (file.exists())
					{
						try
						{
							System.load(libraryPaths[i]);
							libraryLoaded = true;
							break;
						}
						catch(UnsatisfiedLinkError e)
						{
							AMLog.log("e", "am2app", "Failed to load library: " + libraryPaths[i]);
						}							
					}
				}
			}
		}
		else
		{
			AMLog.log("d", "am2app", "Context is null, we cannot continue.");
			return false;
		}
		
		return libraryLoaded;
	}
	
	// Application Private variables used by Application Functions
	private SessionData extraParams = null;
	
	// holder for screen, dialog and key strings; buildExtrasBlock flattens it into the extras block
	private class SessionData
	{
		public String msScreen;
		public String msDialog;
		public String msClientName;
		public String msAPIKey;
		public String msPERMKey;
		
		/**
		 * Already-encoded generic entries from AddGenericString, and how many entries they hold.
		 * The count is added to the block's item count.
		 */
		public byte[] mbaGeneric;
		public int miGenericCount;
		
		private SessionData()
		{
			msScreen = null;
			msDialog = null;
			msClientName = null;
			msAPIKey = null;
			msPERMKey = null;
			
			mbaGeneric = null;
			miGenericCount = 0;
		}
				
		/**
		 * Clears the same one-shot fields that buildExtrasBlock clears; the client name and both
		 * keys are kept.
		 */
		public void Reset()
		{
			msScreen = null;
			msDialog = null;
			mbaGeneric = null;
			miGenericCount = 0;
		}
	}

	// Version number of the protocol between client and server, reported as CLIENT_PROTOCOL
	public static final int VERSION = 5;

	// TrueSuite Mobile Functions currently implemented
	// Note that in general, only the largest number of arguments are implemented in JNI
	// The other functions call down to a private native method where all required parameters are
	// passed.

	private native String amApplication_NavControlPanel_GetParam();
	private native int amApplication_NavControlPanel_SetParam(String aNavConfigXmlString);
	/**
	 * The size arrays are in/out. Element 0 of the request array holds the request size. In the
	 * longer form, the wrapper reads the reply array back as length and read position.
	 */
	private native int amCallInternalApp(int aFunctionVal, byte[] aRequestData, int[] aRequestSize, byte[] aReplyData);
	private native int amCallInternalApp(int aFunctionVal, byte[] aRequestData, int[] aRequestSize, byte[] aReplyData, byte[] aReplyBuffer, int[] aReplySize);
	/**
	 * aCredSize goes in holding capacity and read position, and AMGetCredential reads it back as
	 * length and read position.
	 */
	private native int amGetCredential(Marker stam, byte[] aLabel, byte[] aExtras, byte[] aCredBlob, int[] aCredSize, int aAccessFlags);
	private native int amInstallApplication(Marker stam, byte[] Guid, byte[] Template, String Name, byte[] nonce);
	private native int amInstallApplicationEx(Marker stam, byte[] Guid, byte[] Template, String Name, byte[] nonce, byte[] modes, int minTries,int maxTries,int qualityType,int qualityLevel,int timeoutValue,int timeoutltg,int timeoutunits,int timeoutlevel,int modeRequired,int deadModes);
	/**
	 * aCredID is a one-element out array; AMStoreCredential copies its value into the buffer's
	 * readPos.
	 */
	private native int amStoreCredential(Marker stam, byte[] aLabel, byte[] aExtras, byte[] aCredBlob, int aCredSize, String aName, byte[] nonce, int aAccess, int[] aCredID);
	private native int amDeleteCredential(Marker stam, byte[] aExtras, byte[] aCredID, int aReadSize);
	private native int amReplaceCredential(Marker stam, byte[] aLabel, byte[] aExtras, int aCredentialID, byte[] aData, int aSize, String aName, byte[] aNonce);
	private native int amUninstallApplication(Marker stam, byte[] guid, byte[] aExtras);
	private native int amUpdateApplication(Marker stam, byte[] guid, byte[] aExtras, String Name, byte[] nonce);
	private native int amApplication_NavControlPanel();
	private native int amApplication_DatabaseAdministration();
	private native int amApplication_Capture(int iWidth, int iHeight);
	private native int amApplication_Database_FactoryReset( String pDBFileName );
	private native int amApplication_LAP_Get_Map();
	private native int amApplication_LAP_Enroll( String pEnrollmentFileName );
	private native int amApplication_LAP_Verify( String pIdentifyFileName );


	public native boolean postProcessWith( String deviceId, String intent, byte[] data );


	/**
	 * The short forms pass this instance as the marker and no extras, so the shared extras block
	 * is used if one is set. They also create an empty ByteTable as the nonce source.
	 */
	public int AMInstallApplication(byte[] Guid, String Name)
	{
		return AMInstallApplication(this,Guid,null,Name,new ByteTable());
	}

	/**
	 * Uses access flags 0; GetSecret follows the same path with flag 2 set.
	 */
	public int AMGetCredential(byte[] aLabel, TextBuffer aCredential)
	{
		return AMGetCredential(this,aLabel,null,aCredential,0);
	}

	public int AMUpdateApplication(byte[] guid, byte[] aExtras, String Name)
	{
		return AMUpdateApplication(this, guid, aExtras, Name, new ByteTable());
	}

	/**
	 * Replaces the credential whose ID sits in aCredential.readPos, as AMStoreCredential leaves
	 * it.
	 */
	public int AMReplaceCredential(byte[] aLabel, TextBuffer aCredential)
	{
		return AMReplaceCredential(this, aLabel, null, aCredential, "", new ByteTable());
	}

	public int AMUninstallApplication(byte[] aLabel)
	{
		return AMUninstallApplication(this, aLabel, null);
	}

	/**
	 * The credential to delete is chosen through aCredential.readPos; no other field of the buffer
	 * is used.
	 */
	public int AMDeleteCredential(byte[] aLabel, TextBuffer aCredential)
	{
		return AMDeleteCredential(this,aLabel, null, aCredential);
	}

	public int AMInstallApplication(byte[] Guid, String Name, ByteTable Permissions)
	{
		return AMInstallApplication(this,Guid,null,Name,Permissions);
	}

	public int AMGetCredential(byte[] aLabel, TextBuffer aCredential, int aAccessFlags)
	{
		return AMGetCredential(this,aLabel,null,aCredential,aAccessFlags);
	}

	public int AMUpdateApplication(byte[] guid, byte[] aExtras, String Name, ByteTable Permissions)
	{
		return AMUpdateApplication(this, guid, aExtras, Name, Permissions);
	}

	public int AMReplaceCredential(byte[] aLabel, TextBuffer aCredential, String Description, ByteTable Permissions)
	{
		return AMReplaceCredential(this, aLabel, null, aCredential, Description, Permissions);
	}

	public int AMStoreCredential(byte[] aLabel, TextBuffer aCredential)
	{
		return AMStoreCredential(this, aLabel, null, aCredential, "", new ByteTable(), 0);
	}

	public int AMStoreCredential(byte[] aLabel, TextBuffer aCredential, String aDescription, ByteTable Permissions, int aAccessFlags)
	{
		return AMStoreCredential(this, aLabel, null, aCredential, aDescription, Permissions, aAccessFlags);
	}


	public int AMGetCredential(Marker stam, byte[] aLabel, TextBuffer aCredential)
	{
		return AMGetCredential(stam,aLabel,null,aCredential,0);
	}
	
	/**
	 * Stores aCredential.data up to aCredential.length. On return, the new credential ID is
	 * written into aCredential.readPos, so the same buffer can go straight to AMReplaceCredential
	 * or AMDeleteCredential. A null Permissions gives a null nonce, and a null marker becomes this
	 * instance.
	 */
	public int AMStoreCredential(Marker stam, byte[] aLabel, byte[] aExtras, TextBuffer aCredential, String aDescription, ByteTable Permissions, int aAccessFlags)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMStoreCredential(): libam2app.so is not loaded!");
			// 14 is the status every wrapper returns when the native library cannot be loaded.
			return 14;
		}

		int iResult;
		int[] iCredID = new int[1];
		byte[] nonce = null;

		if (Permissions!=null)
		{
			nonce = Permissions.getTable();
		}

		AMLog.log("d", "am2app", "AMStoreCredential start===== ===== ===== =====>");

		if (stam==null)
		{
			stam = this;
		}

		// The shared block is built only when the caller gives no extras. Building it also
		// consumes the one-shot screen, dialog and generic entries.
		if (aExtras==null && extraParams!=null)
		{
			aExtras = this.buildExtrasBlock();
		}

		iResult = this.amStoreCredential(stam,aLabel,aExtras,aCredential.data,aCredential.length,aDescription,nonce,aAccessFlags,iCredID);
		aCredential.readPos = iCredID[0];
		AMLog.log("d", "am2app", "AMStoreCredential end<===== ===== ===== ===== eStatus: " + iResult);
		return iResult;
	}

	/**
	 * Fills aCredential.data from the native side. params carries the buffer capacity and current
	 * read position in. It comes back as the byte count and the new read position, which replace
	 * length and readPos even when the status is an error.
	 */
	public int AMGetCredential(Marker stam, byte[] aLabel, byte[] aExtras, TextBuffer aCredential, int aAccessFlags)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMGetCredential(): libam2app.so is not loaded!");
			return 14;
		}

		int iResult;
		int[] params = new int[2];

		params[0] = aCredential.data.length;
		params[1] = aCredential.readPos;

		AMLog.log("d", "am2app", "AMGetCredential start===== ===== ===== =====>");
		Marker mystam = (stam==null) ? this : stam ;
		byte[] myextras = (aExtras==null && extraParams!=null) ? this.buildExtrasBlock() : aExtras ;
		iResult = this.amGetCredential(mystam,aLabel,myextras,aCredential.data,params,aAccessFlags);
		aCredential.length = params[0];
		aCredential.readPos = params[1];
		
		AMLog.log("d", "am2app", "AMGetCredential end<===== ===== ===== ===== eStatus: " + iResult);
		return iResult;
	}

	// Installs an application into the database.
	public int AMInstallApplication(Marker stam, byte[] Guid, byte[] aExtras, String Name, ByteTable Nonce)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMInstallApplication(): libam2app.so is not loaded!");
			return 14;
		}

		byte[] nonce = null;
		int result;

		if (Nonce!=null)
		{
			nonce = Nonce.getTable();
		}
		
		AMLog.log("d", "am2app", "AMInstallApplication start===== ===== ===== =====>");

		Marker mystam = (stam==null) ? this : stam ;
		byte[] tempextras = (aExtras==null && extraParams!=null) ? this.buildExtrasBlock() : aExtras ;
		result = this.amInstallApplication(mystam,Guid,tempextras,Name,nonce);
		AMLog.log("d", "am2app", "AMInstallApplication end<===== ===== ===== ===== eStatus: " + result);
		return result;
	}

	/**
	 * Each int in Params becomes two bytes: the high byte, then the low byte, of its lower 16
	 * bits. So 0x0102 gives 01 02, 0x12345 gives 23 45, and bits above 16 are dropped. Params must
	 * not be null. The other ints reach the native call unchanged, with TimeoutKillType in its
	 * timeoutltg slot.
	 */
	public int AMInstallApplication(Marker stam, byte[] Guid, byte[] aExtras, String Name, ByteTable Nonce, int[] Params, int MinTries, int MaxTries, int QualityType, int QualityLevel, int TimeoutValue, int TimeoutKillType, int TimeoutUnits, int TimeoutLevel, int RequiredMode, int ConditionMode)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMInstallApplication(): libam2app.so is not loaded!");
			return 14;
		}

		// Two bytes per mode; an empty Params gives an empty array.
		byte[] modes = new byte[Params.length*2];

		for (int x=0;x<Params.length;x++)
		{
			modes[x*2] = (byte)((Params[x] & 0xFF00) >> 8);
			modes[(x*2)+1] = (byte)((Params[x] & 0xFF));
		}

		byte[] nonce = null;

		if (Nonce!=null)
		{
			nonce = Nonce.getTable();
		}

		if (stam==null)
		{
			stam = this;
		}

		AMLog.log("d", "am2app", "AMInstallApplicationEx start===== ===== ===== =====>");
		byte[] myextras = (aExtras==null && extraParams!=null) ? this.buildExtrasBlock() : aExtras ;
		int result = this.amInstallApplicationEx(stam,Guid,myextras,Name,nonce,modes,MinTries,MaxTries,QualityType,QualityLevel,TimeoutValue,TimeoutKillType,TimeoutUnits,TimeoutLevel,RequiredMode,ConditionMode);
		AMLog.log("d", "am2app", "AMInstallApplicationEx end<===== ===== ===== ===== eStatus: " + result);
		return result;
	}
	
	// Library Uninstall
	public int AMUninstallApplication(Marker stam, byte[] guid, byte[] aExtras)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMUninstallApplication(): libam2app.so is not loaded!");
			return 14;
		}

		int result;

		AMLog.log("d", "am2app", "AMUninstallApplication start===== ===== ===== =====>");
		Marker mystam = (stam==null) ? this : stam ;
		byte[] myextras = (aExtras==null && extraParams!=null) ? this.buildExtrasBlock() : aExtras ;
		result = amUninstallApplication(mystam,guid,myextras);
		AMLog.log("d", "am2app", "AMUninstallApplication end<===== ===== ===== ===== eStatus: " + result);
		return result;
	}
	
	/**
	 * Same pattern as install, without the extended options. Extras given by the caller are passed
	 * through and leave the shared one-shot entries in place.
	 */
	public int AMUpdateApplication(Marker stam, byte[] guid, byte[] aExtras, String Name, ByteTable Nonce)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMUpdateApplication(): libam2app.so is not loaded!");
			return 14;
		}

		byte[] nonce=null;
		int result;

		if (Nonce!=null)
		{
			nonce = Nonce.getTable();
		}

		AMLog.log("d", "am2app", "AMUpdateApplication start===== ===== ===== =====>");
		Marker mystam = (stam==null) ? this : stam ;
		byte[] myextras = (aExtras==null && extraParams!=null) ? this.buildExtrasBlock() : aExtras ;
		result = amUpdateApplication(mystam,guid,myextras,Name,nonce);
		AMLog.log("d", "am2app", "AMUpdateApplication end<===== ===== ===== ===== eStatus: " + result);
		return result;
	}

	/**
	 * The credential ID comes from aCredential.readPos, and the new contents from data up to
	 * length.
	 */
	public int AMReplaceCredential(Marker stam, byte[] aLabel, byte[] aExtras, TextBuffer aCredential, String aDescription, ByteTable Permissions)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMReplaceCredential(): libam2app.so is not loaded!");
			return 14;
		}

		byte[] nonce = null;
		int result;

		if (Permissions!=null)
		{
			nonce = Permissions.getTable();
		}

		AMLog.log("d", "am2app", "AMReplaceCredential start===== ===== ===== =====>");	
		Marker mystam = (stam==null) ? this : stam ;
		byte[] myextras = (aExtras==null && extraParams!=null) ? this.buildExtrasBlock() : aExtras ;
		result = amReplaceCredential(mystam,aLabel,myextras,aCredential.readPos,aCredential.data,aCredential.length,aDescription,nonce);
		AMLog.log("d", "am2app", "AMReplaceCredential end<===== ===== ===== ===== eStatus: " + result);	
		return result;
	}

	public int AMDeleteCredential(Marker stam, byte[] aLabel, byte[] aExtras, TextBuffer aCredential)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMDeleteCredential(): libam2app.so is not loaded!");
			return 14;
		}

		int result;

		AMLog.log("d", "am2app", "AMDeleteCredential start===== ===== ===== =====>");
		Marker mystam = (stam==null) ? this : stam ;
		byte[] myextras = (aExtras==null && extraParams!=null) ? this.buildExtrasBlock() : aExtras ;
		result = amDeleteCredential(mystam,aLabel,myextras,aCredential.readPos);
		AMLog.log("d", "am2app", "AMDeleteCredential end<===== ===== ===== ===== eStatus: " + result);	
		return result;
	}

	// Messaging framework
	public void setDialog(String sDialog)
	{
		if (extraParams == null)
		{
			extraParams = new SessionData();
		}
		
		extraParams.msDialog = new String(sDialog);
	}
	
	/**
	 * Same one-shot rule as setDialog, sent under entry code 13 instead of 12.
	 */
	public void setScreen(String sScreen)
	{
		if (extraParams == null)
		{
			extraParams = new SessionData();
		}
		
		extraParams.msScreen = new String(sScreen);
	}

	// Appends a generic string to the extras blob.
	public void AddGenericString(int iCode, String sValue)
	{
		// Null or empty values are skipped, as in writeString, so the count and the buffer always
		// describe the same entries.
		if (sValue != null && sValue.length() != 0)
		{
			// size to read from the field is given by the next DWORD at iOffset after iCode
			// the strings are encoded with a trailing NULL, but no leading NULL
			int iLen = (9 + sValue.length()) + 3;
			// The entry size is 8 bytes for code and length, plus the characters and a NUL,
			// rounded up to four. "abc" gives (9+3+3)/4*4 = 12 bytes.
			iLen = iLen / 4;
			iLen = iLen * 4;
			
			// create the structure on demand
			if (extraParams == null)
			{
				extraParams = new SessionData();
			}
			
			// get the old buffer length
			int iOffset = 0;
			
			if (extraParams.mbaGeneric != null)
			{
				iOffset = extraParams.mbaGeneric.length;
			}
			
			// A missing buffer starts a fresh list and resets its count. Otherwise the array grows
			// by copying, so each call copies all earlier entries.
			if (iOffset == 0)
			{
				// no block before
				extraParams.mbaGeneric = new byte[iLen];
				extraParams.miGenericCount = 0;
			}
			else
			{
				// copy the old data into a buffer with room for the new string
				byte[] temp = new byte[iOffset + iLen];
				System.arraycopy(extraParams.mbaGeneric, 0, temp, 0, iOffset);
				extraParams.mbaGeneric = temp;
			}
			
			// write into it
			this.writeString(iOffset, extraParams.mbaGeneric, iCode, sValue);
			extraParams.miGenericCount++;
		}
		
		// else noop - no data or no length
	}
	
	// stores the client name and API key for the extras block
	public void useApiKey(String apiKey)
	{
		// Nothing is stored without a context or a key, and any earlier values are then left in
		// place.
		if (mContext != null && apiKey != null)
		{
			String clientName = mContext.getPackageName();
			
			if (clientName != null)
			{
				String permKey = null;

				// A key made of TSM- and eight dash-separated groups of eight hex digits is 75
				// characters long, and it is split in two. Index 39 is the dash after the fourth
				// group, so characters 0 to 38 stay as the API key. The last four groups, from
				// index 40, become the permission key behind a PERM- prefix. A key in any other
				// form is stored whole, with no permission key.
				if (apiKey.matches("TSM-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}-[0-9a-fA-F]{8}"))
				{
					permKey = "PERM-" + apiKey.substring(40);	// the last four groups form the permission key
					apiKey = apiKey.substring(0, 39);					// removes the permission key section from the generic API code
				}
			
				if (extraParams == null)
				{
					extraParams = new SessionData();
				}
		
				// The package name is sent as the client name in every later extras block.
				extraParams.msClientName = new String(clientName);
				extraParams.msAPIKey = new String(apiKey);
		
				if (permKey != null)
				{
					extraParams.msPERMKey = new String(permKey);
				}
			}
		}
	} // end useApiKey()

	
	// public access functions, these can be called by clients
	public int AMCallInternalApp(int aFunctionVal, byte[] aRequestData, int aRequestSize, byte[] aReplyData)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMCallInternalApp(): libam2app.so is not loaded!");
			return 14;
		}

		// The native takes sizes as arrays; only the request size is passed here, and nothing is
		// read back.
		int[] requestSizeArg = new int[1];

		requestSizeArg[0] = aRequestSize;
		return amCallInternalApp(aFunctionVal,aRequestData,requestSizeArg,aReplyData);
	}

	/**
	 * The reply capacity goes in as aReply.data.length with position 0. The two values the native
	 * leaves in replySizeArg become the reply's length and readPos.
	 */
	public int AMCallInternalApp(int aFunctionVal, byte[] aRequestData, int aRequestSize, byte[] aReplyData, TextBuffer aReply)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMCallInternalApp(): libam2app.so is not loaded!");
			return 14;
		}

		int[] requestSizeArg = new int[1];
		int[] replySizeArg = new int[2];

		requestSizeArg[0] = aRequestSize;
		replySizeArg[0] = aReply.data.length;
		replySizeArg[1] = 0;
		int iResult = amCallInternalApp(aFunctionVal,aRequestData,requestSizeArg,aReplyData,aReply.data,replySizeArg);
		aReply.length = replySizeArg[0];
		aReply.readPos = replySizeArg[1];
		return iResult;
	}

	public int AMReplaceCredential(Marker stam, byte[] aLabel, TextBuffer aCredential)
	{
		return this.AMReplaceCredential(stam,aLabel,null,aCredential,"",new ByteTable());
	}

	public int AMInstallApplication(Marker stam, byte[] Guid, String Name)
	{
		return AMInstallApplication(stam,Guid,null,Name,new ByteTable());
	}

	/**
	 * Reads up to aLen bytes of the context file written by AMWRITE into a new array of exactly
	 * aLen bytes. A missing file or a read error is caught and leaves the array zero-filled, and
	 * bytes the single read does not fill stay zero. Only a null path gives null.
	 */
	public byte[] AMREAD(int aLen)
	{
		if(mAppContextPath == null)
		{
			AMLog.log("e", "<amjni>", "Error: AMREAD has a null msAppContextPath" );
			return null;
		}
			
		byte[] reply = new byte[aLen];

		try
		{
			FileInputStream In = new FileInputStream(mAppContextPath);
			In.read(reply, 0, aLen);
			In.close();
		}
		catch (FileNotFoundException e)
		{
		}
		catch( IOException ioException )
		{
		}
		
		return reply;
	}
	
	/**
	 * Replaces the whole context file with aData and returns 1 on success. It returns 0 when there
	 * is no path or the write fails. A null aData deletes the file instead and returns 1 whether
	 * or not a file existed.
	 */
	public int AMWRITE(byte[] aData)
	{
		if(mAppContextPath == null)
		{
			AMLog.log("e", "<amjni>", "Error: AMWRITE has a null msAppContextPath" );
			return 0;
		}
		
		if (aData == null)
		{
			// this is a request to clear the context
			File context = new File(mAppContextPath);
			context.delete();
			return 1;					// safe and successful, but no actual input, so it was no work to do
		}
			
		try
		{
			// This opens (overwrite) or creates the file and writes.
			try (FileOutputStream Out = new FileOutputStream(mAppContextPath))
			{
				Out.write(aData);
			}
		}
		catch(FileNotFoundException e)
		{
			e.printStackTrace();
			return 0;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return 0;
		}
		
		return 1;
	}
	
	// GetSecret apis: secrets are read as credentials with access flag 2
	public int GetSecret(TextBuffer mResults)
	{
		return AMGetCredential(this, null, null, mResults, 2);
	}

	/**
	 * Flag 2 is OR-ed into the caller's flags, so flags 1 become 3 and flags that already hold 2
	 * stay the same.
	 */
	public int GetSecret(Marker aMarker, byte[] aLabelID, TextBuffer mResults, int aFlags)
	{
		return AMGetCredential(aMarker, aLabelID, null, mResults, aFlags | 2);
	}

	public int GetSecret(Marker aMarker, byte[] aLabelID, TextBuffer mResults)
	{
		return AMGetCredential(aMarker, aLabelID, null, mResults, 2);
	}
	
	public int GetSecret(byte[] aLabelID, TextBuffer mResults)
	{
		return AMGetCredential(this, aLabelID, null, mResults, 2);
	}
	// end GetSecret apis

	// StoreSecret apis: secrets are stored as credentials with access flag 2
	public int StoreSecret(TextBuffer SecretBuffer)
	{
		return AMStoreCredential(this, null, null, SecretBuffer, "", new ByteTable(), 2);
	}

	public int StoreSecret(byte[] aLabel, TextBuffer SecretBuffer)
	{
		return AMStoreCredential(this, aLabel, null, SecretBuffer, "", new ByteTable(), 2);
	}

	public int StoreSecret(Marker aMarker, byte[] aLabel, byte[] aExtras, TextBuffer SecretBuffer)
	{
		return AMStoreCredential(aMarker, aLabel, aExtras, SecretBuffer, "", new ByteTable(), 2);
	}

	/**
	 * As with GetSecret, bit 2 is forced on. The description is empty and the nonce table is new.
	 */
	public int StoreSecret(Marker aMarker, byte[] aLabel, byte[] aExtras, TextBuffer SecretBuffer, int aAccessFlags)
	{
		return AMStoreCredential(aMarker, aLabel, aExtras, SecretBuffer, "", new ByteTable(), aAccessFlags | 2);
	}
	// end StoreSecret apis


	// Nav Calls
	public int AMApplication_Nav_GetParam(NavSettings navParam)
	{
		// Asks the native side for the settings as XML and copies them into navParam. Only direct
		// children of the root named NavEnable, Emulation, PixelsPerLevel, DelayBeforeRepeat or
		// Rotation are read, each as an int from its value attribute. Fields with no element keep
		// their previous values. Returns 4 for a null navParam, 1 when the native returns no XML,
		// and 0 otherwise.
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMApplication_NavControlPanel(): libam2app.so is not loaded!");
			return 14;
		}

		if(navParam == null)
		{
			AMLog.log("e", "am2app", "AMApplication_NavControlPanel(): navParam cannot be null");
			return 4;
		}

		AMLog.log("d", "am2app", "AMApplication_NavControlPanel_GetParam start===== ===== ===== =====>");

		Document doc = null;
		int status = 1;
		String xml = this.amApplication_NavControlPanel_GetParam();

		if (xml != null)
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;

			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				doc = null;
			}

			try {
				// The string is turned back into bytes with the platform default charset before
				// parsing.
				doc = db.parse(new ByteArrayInputStream(xml.getBytes()));
			} catch (SAXException e) {
				e.printStackTrace();
				doc = null;
			} catch (IOException e) {
				e.printStackTrace();
				doc = null;
			}

			Element rootElement = doc.getDocumentElement();
			NodeList nodes = rootElement.getChildNodes();
			Node currentNode;
			Element currentElement;

			// Text and other non-element children are passed over because their node names never
			// match. A value attribute that is not a number throws NumberFormatException.
			for(int i = 0; i < nodes.getLength(); ++i) {
				currentNode = nodes.item(i);
				if (currentNode.getNodeName().equals("NavEnable")) {
					currentElement = (Element)currentNode;
					navParam.navEnable = Integer.parseInt(currentElement.getAttribute("value"));
                }
				if (currentNode.getNodeName().equals("Emulation")) {
					currentElement = (Element)currentNode;
					navParam.emulation = Integer.parseInt(currentElement.getAttribute("value"));
                }
				if (currentNode.getNodeName().equals("PixelsPerLevel")) {
					currentElement = (Element)currentNode;
					navParam.pixelsPerLevel = Integer.parseInt(currentElement.getAttribute("value"));
                }
				if (currentNode.getNodeName().equals("DelayBeforeRepeat")) {
					currentElement = (Element)currentNode;
					navParam.delayBeforeRepeat = Integer.parseInt(currentElement.getAttribute("value"));
                }
				if (currentNode.getNodeName().equals("Rotation")) {
					currentElement = (Element)currentNode;
					navParam.rotation = Integer.parseInt(currentElement.getAttribute("value"));
                }
			}

			status = 0;
		}

		AMLog.log("d", "am2app", "AMApplication_NavControlPanel_GetParam end<===== ===== ===== ===== eStatus: " + status);
		return status;
	}

	public int AMApplication_Nav_SetParam(NavSettings navParam)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMApplication_NavControlPanel(): libam2app.so is not loaded!");
			return 14;
		}
		AMLog.log("d", "am2app", "AMApplication_NavControlPanel_SetParam start===== ===== ===== =====>");
		// Sends navParam as serialized by its toXml. Unlike the getter, this method does not check
		// navParam for null.
		int iResult = this.amApplication_NavControlPanel_SetParam(navParam.toXml());
		AMLog.log("d", "am2app", "AMApplication_NavControlPanel_SetParam end<===== ===== ===== ===== eStatus: " + iResult);
		return iResult;
	}

	public int AMApplication_NavControlPanel()
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMApplication_NavControlPanel(): libam2app.so is not loaded!");
			return 14;
		}

		AMLog.log("d", "am2app", "AMApplication_NavControlPanel start===== ===== ===== =====>");

		int iResult = amApplication_NavControlPanel();

		AMLog.log("d", "am2app", "AMApplication_NavControlPanel end<===== ===== ===== ===== eStatus: " + iResult);

		return iResult;
	}
	// End Nav Calls
	
	public int AMApplication_DatabaseAdministration()
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMApplication_DatabaseAdministration(): libam2app.so is not loaded!");
			return 14;
		}

		AMLog.log("d", "am2app", "AMApplication_DatabaseAdministration start===== ===== ===== =====>");

		int iResult = amApplication_DatabaseAdministration();

		AMLog.log("d", "am2app", "AMApplication_DatabaseAdministration end<===== ===== ===== ===== eStatus: " + iResult);

		return iResult;
	}
	
	/**
	 * Packs a request for internal function 4: the test bitmask as a 4-byte big-endian int
	 * (ByteBuffer's default order), then each folder name's bytes in the default charset followed
	 * by a NUL. For folders "a" and "bc" the request is 4 + 2 + 3 = 9 bytes. No reply buffer is
	 * passed, so only the status comes back.
	 */
	public int AMApplication_DriverTest(int testBitmask, String[] resultFolder)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMApplication_DriverTest(): libam2app.so is not loaded!");
			return 14;
		}

		AMLog.log("d", "am2app", "AMApplication_DriverTest start===== ===== ===== =====>");

		int requestSize = 4;
		
		// The size is computed first with the same encoding used below, so the buffer is filled
		// exactly. A null array or element throws.
		for (int i=0; i<resultFolder.length; i++)
		{
			requestSize += resultFolder[i].getBytes().length;
			requestSize += 1;
		}
		int functionValue = 4;
		int[] requestSizeArg = new int[] {requestSize};
		
		ByteBuffer bb = ByteBuffer.allocate(requestSize);
		
		bb.putInt(testBitmask);
		
		for (int i=0; i<resultFolder.length; i++)
		{
			bb.put(resultFolder[i].getBytes());
			bb.put((byte)0);
		}
		
		int iResult = this.amCallInternalApp(functionValue, bb.array(), requestSizeArg, null);

		AMLog.log("d", "am2app", "AMApplication_DriverTest end<===== ===== ===== ===== eStatus: " + iResult);

		return iResult;
	}

	/**
	 * Same request layout as AMApplication_DriverTest, sent as internal function 3.
	 */
	public int AMApplication_SensorTest(int testBitmask, String[] resultFolder)
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMApplication_SensorTest(): libam2app.so is not loaded!");
			return 14;
		}

		AMLog.log("d", "am2app", "AMApplication_SensorTest start===== ===== ===== =====>");

		int requestSize = 4;
		
		for (int i=0; i<resultFolder.length; i++)
		{
			requestSize += resultFolder[i].getBytes().length;
			requestSize += 1;
		}
		int functionValue = 3;
		int[] requestSizeArg = new int[] {requestSize};
		
		ByteBuffer bb = ByteBuffer.allocate(requestSize);
		
		bb.putInt(testBitmask);
		
		for (int i=0; i<resultFolder.length; i++)
		{
			bb.put(resultFolder[i].getBytes());
			bb.put((byte)0);
		}
		
		int iResult = this.amCallInternalApp(functionValue, bb.array(), requestSizeArg, null);

		AMLog.log("d", "am2app", "AMApplication_SensorTest end<===== ===== ===== ===== eStatus: " + iResult);

		return iResult;
	}
	
	public int AMApplication_Database_FactoryReset()
	{
		return AMApplication_Database_FactoryReset("");
	}
	
	public int AMApplication_Database_FactoryReset( String pDBFileName )
	{
		if(!AM2ClientLibraryLoaded())
		{
			AMLog.log("e", "am2app", "AMApplication_Database_FactoryReset(): libam2app.so is not loaded!");
			return 14;
		}
		AMLog.log("d", "am2app", "AMApplication_Database_FactoryReset start===== ===== ===== =====>");
		int iResult = amApplication_Database_FactoryReset( pDBFileName );
		AMLog.log("d", "am2app", "AMApplication_Database_FactoryReset end<===== ===== ===== ===== eStatus: " + iResult);
		return iResult;
	}
	
	public int AMApplication_Capture( int iWidth, int iHeight)
	{
		if( !AM2ClientLibraryLoaded() )
		{
			AMLog.log("e", "am2app", "AMApplication_NavControlPanel(): libam2app.so is not loaded!");
			return 14;
		}
		AMLog.log("d", "am2app", "AMApplication_Capture start===== ===== ===== =====>"+"width="+iWidth+"height="+iHeight);
		int iResult = this.amApplication_Capture( iWidth, iHeight );
		AMLog.log("d", "am2app", "AMApplication_Capture end<===== ===== ===== ===== eStatus: " + iResult);
		return iResult;
	}
	
	/**
	 * Returns the native map value itself rather than a status. 14 comes back when the library is
	 * not loaded.
	 */
	public int AMApplication_LAP_Get_Map()
	{
		if( !AM2ClientLibraryLoaded() )
		{
			AMLog.log("e", "am2app", "AMApplication_LAP_Get_Map(): libam2app.so is not loaded!");
			return 14;
		}
		AMLog.log("d", "am2app", "AMApplication_LAP_Get_Map start===== ===== ===== =====>");
		int iMap = this.amApplication_LAP_Get_Map( );
		AMLog.log("d", "am2app", "AMApplication_LAP_Get_Map end<===== ===== ===== ===== iMap: " + iMap );
		return iMap;
	}
	
	/**
	 * The no-argument forms of enroll and verify pass an empty file name to the native call.
	 */
	public int AMApplication_LAP_Enroll()
	{
		return AMApplication_LAP_Enroll("");
	}
	
	public int AMApplication_LAP_Enroll( String pEnrollmentFileName )
	{
		if( !AM2ClientLibraryLoaded() )
		{
			AMLog.log("e", "am2app", "AMApplication_LAP_Enroll(): libam2app.so is not loaded!");
			return 14;
		}
		AMLog.log("d", "am2app", "AMApplication_LAP_Enroll start===== ===== ===== =====>");
		int iResult = this.amApplication_LAP_Enroll( pEnrollmentFileName );
		AMLog.log("d", "am2app", "AMApplication_LAP_Enroll end<===== ===== ===== ===== eStatus: " + iResult);
		return iResult;
	}
	
	public int AMApplication_LAP_Verify()
	{
		return AMApplication_LAP_Verify("");
	}
	
	public int AMApplication_LAP_Verify( String pIdentifyFileName )
	{
		if( !AM2ClientLibraryLoaded() )
		{
			AMLog.log("e", "am2app", "AMApplication_LAP_Verify(): libam2app.so is not loaded!");
			return 14;
		}
		AMLog.log("d", "am2app", "AMApplication_LAP_Verify start===== ===== ===== =====>");
		int iResult = this.amApplication_LAP_Verify( pIdentifyFileName );
		AMLog.log("d", "am2app", "AMApplication_LAP_Verify end<===== ===== ===== ===== eStatus: " + iResult);
		return iResult;
	}
	
	
	/**
	 * Builds a Bundle with one entry for each supported key found in requested; unknown keys add
	 * nothing. Package lookups report text such as "Not Found" instead of throwing. The two native
	 * lookups fall back to "<unavailable>" on UnsatisfiedLinkError, so this method works even if
	 * the library never loaded. A null requested throws.
	 */
	public Bundle getInformation(Bundle requested)
	{
		Bundle result = new Bundle();

		final String tsmPkgName = "com.velronex.TrueSuiteMobile";
		
		if (requested.containsKey(GFX_VERSION))
		{
			if(mContext != null)
			{
				try
				{
					PackageInfo PI = mContext.getPackageManager().getPackageInfo(tsmPkgName, 0);
					// Concatenating with the empty string turns a null versionName into the text
					// "null" rather than storing null.
					result.putString(GFX_VERSION, ""+PI.versionName);
				}
				catch(PackageManager.NameNotFoundException ex)
				{
					result.putString(GFX_VERSION, "Not Found");
				}
			}
			else
			{
				result.putString(GFX_VERSION, "Invalid context.");
			}
		}
		if (requested.containsKey(GFX_BUILD))
		{
			if(mContext != null)
			{
				try
				{
					ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(tsmPkgName, PackageManager.GET_META_DATA);
					if(appInfo.metaData != null)
					{
						// CHANGELIST may be stored as a string or an integer; both become a
						// string, and any other type is reported as invalid.
						Object value = appInfo.metaData.get("CHANGELIST");
						if(value instanceof String)
						{
							result.putString(GFX_BUILD, (String)value);
						}
						else if(value instanceof Integer)
						{
							result.putString(GFX_BUILD, ""+((Integer)value).intValue());
						}
						else
						{
							result.putString(GFX_BUILD, "<invalid meta-data>");
						}
					}
					else
					{
						result.putString(GFX_BUILD, "<unavailable>");
					}
				}
				catch(PackageManager.NameNotFoundException ex)
				{
					result.putString(GFX_BUILD, "package not found");
				}
			}
			else
			{
				result.putString(GFX_BUILD, "Invalid context.");
			}
		}
		if (requested.containsKey(SERVER_BUILD))
		{
			try
			{
				result.putString(SERVER_BUILD, this.getServerVersion());
			}
			catch(UnsatisfiedLinkError e)
			{
				result.putString(SERVER_BUILD, "<unavailable>");
			}
		}
		if (requested.containsKey(CLIENT_VERSION))
		{
			result.putString(CLIENT_VERSION, "7.5.0.83");
		}
		if (requested.containsKey(CLIENT_PROTOCOL))
		{
			result.putString(CLIENT_PROTOCOL, "" + VERSION);
		}
		if (requested.containsKey(CLIENT_NATIVE_BUILD))
		{
			try
			{
				result.putString(CLIENT_NATIVE_BUILD, this.getClientNativeBuild());
			}
			catch(UnsatisfiedLinkError e)
			{
				result.putString(CLIENT_NATIVE_BUILD, "<unavailable>");
			}
		}

		return result;
	}

	/**
	 * Both are called only from getInformation, inside UnsatisfiedLinkError handlers.
	 */
	private native String getClientNativeBuild();
	private native String getServerVersion();
}
