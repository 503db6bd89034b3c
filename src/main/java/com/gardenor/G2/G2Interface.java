/*
 * Picks and loads the native G2 library once when the class is first used, then declares the Java
 * entry points that the library implements. The static initializer runs cat on /proc/cpuinfo and
 * scans the output for a Features line that mentions neon. If one is found it loads G2LibNEON,
 * otherwise G2Lib. If that load throws, it tries G2Lib again. Most native methods take an int
 * ContextPtr; the Activity in this document gets that value from its view's GetAppPtr.
 */
package com.gardenor.G2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

/* The class containing the native calls to the G2 library */
public class G2Interface {

	//
	//
	// Static constructor for loading native code
	//
	//
	static {
		// Stays false if reading cpuinfo, the scan or the first loadLibrary throws, and that sends
		// control into the fallback below.
		boolean SOLoaded = false;

		// Trying to load G2Lib* library
		try {
			// If the process cannot start, ReadCPUinfo returns whatever it read, possibly nothing,
			// so the scan finds no neon and plain G2Lib is chosen.
			String CPUInfoS = ReadCPUinfo();
			if (CPUNeonPresent(CPUInfoS)) {
				// Loading into my class the library G2LibNEON
				System.loadLibrary("G2LibNEON");
				// Set only after loadLibrary returns, so an UnsatisfiedLinkError from the NEON
				// build leaves it false and the block below retries with G2Lib.
				SOLoaded = true;
			}
			else 
			{
				// Loading into my class the library G2Lib
				System.loadLibrary("G2Lib");
				SOLoaded = true;
			}
		}	catch(UnsatisfiedLinkError e) { }
			catch(Exception e) { }
		
		// Trying to load G2Lib library - if still not loaded
		if (SOLoaded == false) {
			// Errors are swallowed here too; if this load also fails, the JVM raises
			// UnsatisfiedLinkError on the first native call instead.
			try {
				// Loading into my class the library G2Lib
				System.loadLibrary("G2Lib");
			}	catch(UnsatisfiedLinkError e1) { }
				catch(Exception e1) { }
		}
	  }
	
	//
	//
	// Reads /proc/cpuinfo, called only from static constructor
	//
	//
	private static String ReadCPUinfo() {
		// Declared outside the try so the finally block can destroy the process even when reading
		// fails.
		Process Proc = null;
		String Result = "";
		try {
			String[] args = {
			         "/system/bin/cat",
			         "/proc/cpuinfo"
			};
	        ProcessBuilder Cmd = new ProcessBuilder(args);
	        Proc = Cmd.start();
	        InputStream in = Proc.getInputStream();
	        byte[] buffer = new byte[1024];
	        int bytesRead;
	        // Each chunk of up to 1024 bytes is decoded with the default charset and appended
	        // until read returns -1 at end of output.
	        while ((bytesRead = in.read(buffer)) != -1) { Result = Result + new String(buffer, 0, bytesRead); }
	        in.close();
	    } catch (IOException ex) { ex.printStackTrace(); }
		finally { if (Proc != null) { Proc.destroy(); } } // closes its streams
		// After an IOException this holds only the text read before the failure.
		return Result;
	}
	/**
	 * Returns true at the first line that contains both "Features" and "neon", compared
	 * case-sensitively; for example "Features : swp half thumb vfp edsp neon vfpv3" matches. A
	 * neon mention on any other line is ignored.
	 */
	private static boolean CPUNeonPresent(String CPUInfo) {
		boolean NEONPresent = false;
		try {
			BufferedReader Rdr = new BufferedReader(new StringReader(CPUInfo));
			String Line;
			Line = Rdr.readLine();
			while (Line != null) {
				if (Line.contains("Features")) {
					if (Line.contains("neon")) {
						NEONPresent = true;
						break;
					}
				}
				Line = Rdr.readLine();
			}
		}
		catch (IOException e) { }
		return NEONPresent;
	}
	
	
	
	
	//
	//
	// EXPORTED FUNCTIONS FROM S.O.!
	//
	//
	
	// Init
	public static native int Init(String APKFile, String APPDir, int TSizeX, int TSizeY, int Scale, int Market, int AndroidVer);
	// Deinit
	public static native void Deinit(int ContextPtr);
	// Step
	public static native int Step(int ContextPtr);
	// Pause
	public static native void Pause(int ContextPtr);
	// Resume
	public static native void Resume(int ContextPtr);
	// Resize
	public static native void Resize(int ContextPtr, int NewSizeX, int NewSizeY);
	// Is initialized
	public static native int IsInitialized(int ContextPtr);
	// BackButton
	public static native int BackButton(int ContextPtr);
	

	
	// Context lost
	public static native void ContextLost(int ContextPtr);
	// Context recreate
	public static native void ContextRecreate(int ContextPtr);
	// Keyboard
	public static native void Key(int ContextPtr, int KeyCode, int KeyIsDown, int KeyChar, int ScanCode);

	
	// Accelerometer / Compass processing
	public static native void Acc(float ValueX, float ValueY, float ValueZ, long TimeStamp, int ContextPtr);
	/**
	 * Takes one value. The Activity passes the orientation sensor's values[0] here without
	 * remapping it for screen rotation.
	 */
	public static native void Compass(float ValueX, long TimeStamp, int ContextPtr);
	/**
	 * Gets the axes after the Activity has remapped them to the display rotation, the same as Acc.
	 */
	public static native void Gyro(float ValueX, float ValueY, float ValueZ, long TimeStamp, int ContextPtr);

	
	// Touch processing
	public static native void Touch(long SentTimePoint, int Action, int MainPointerID, int PointerIndex, long PointerID, int ContextPtr);
	/**
	 * Carries no coordinates; the other touch data is expected through the gesture calls below.
	 */
	public static native void GestureTap(int ContextPtr, float X, float Y, int TapCount);
	public static native void GestureLongPress(int ContextPtr, float X, float Y, int Direction);
	public static native void GestureSwipe(int ContextPtr, int Direction, int FingerCount);
	public static native void GestureDrag(int ContextPtr, float X, float Y, float InitX, float InitY, int FingerCount);
	public static native void GestureZoom(int ContextPtr, float CurrentScale, float PrevScale, int FingerCount);
	public static native void GestureRotation(int ContextPtr, float CurrentAngle, float PrevAngle, int FingerCount);
	public static native void GestureDoubleTap(int ContextPtr, float CX, float CY, int FingerCount);


	// Game context
	public static native void AppContextLost(int ContextPtr);
	public static native void AppContextRecreate(int ContextPtr);
	
	
	
	
	// Environment
	public static native void MarketLicenceMask(int Mask, int Enabled);
	/**
	 * Each flag is 1 when the matching sensor exists and 0 otherwise, as computed in the
	 * Activity's onCreate.
	 */
	public static native void SetupHardwareFeatures(int HFAcc, int HFGyro, int HFCompass);
	/**
	 * The Activity passes itself as SpecObject.
	 */
	public static native void SetupEnviro(String DeviceModel, String Username, int Market, Object SpecObject);
	/**
	 * Takes no ContextPtr, so it can be called before any context exists; the Activity calls it
	 * before super.onLowMemory.
	 */
	public static native void OnLowMemory();
	// Input hardware
	public static native void SetupInputHardware(int ContextPtr, int HIVirtTouch, int HIVirtKeyboard, int HIGamepad, int HIMultiTouch);
	// Gamepad processing
	public static native void PadButton(int ContextPtr, int KeyCode, int KeyIsDown);
	/**
	 * IsLeft is an int flag rather than a boolean, like the other yes/no arguments in this
	 * interface.
	 */
	public static native void PadThumbs(int ContextPtr, float ValueX, float ValueY, int IsLeft);

	
	
	
}
