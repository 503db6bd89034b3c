/*
 * Runs the G2 engine inside an OpenGL ES 2 surface view that is its own renderer, and passes
 * lifecycle, touch, gesture, key and gamepad input to G2Interface. The engine context in mAppPtr
 * is created lazily by the first onSurfaceChanged on the GL thread. Until then, lifecycle and
 * frame calls skip the engine, while input calls still pass it 0. A pause either ends the engine
 * or tells it the GL context is lost, and the next onSurfaceCreated asks it to rebuild. Touch
 * events feed the raw pointer data and two gesture detectors, whose callbacks become tap, drag,
 * swipe, zoom and rotation calls.
 */
package com.gardenor.G2;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The G2 view: a GL surface that is its own renderer. The renderer callbacks, on the GL thread,
 * initialise, resize and step the engine; the UI thread hands it the lifecycle and the input.
 */
public class WindowViewObjectAndroid_Android extends GLSurfaceView implements GLSurfaceView.Renderer {

	String mAPKFile;
	String mAPPDir;
	volatile int mAppPtr; // Engine context, 0 until Init
	/**
	 * Chooses what onPause does: when true the engine is deinitialised and mAppPtr set back to 0,
	 * so the next surface change runs Init again.
	 */
	volatile boolean mOnPauseFinalization;
	GestureDetector mGestureDetector;
	ScaleGestureDetector mScaleDetector;
	/**
	 * Pointer count of the latest touch event, kept because onScale gets only the detector.
	 */
	int mFingerCount;
	/**
	 * Angle in degrees of the first two pointers at the previous multi-touch event; pointers at
	 * (100,100) and (400,100) store 0.
	 */
	float mPrevAngle;

	//-------------------------------------------------------------------------
	public WindowViewObjectAndroid_Android(Context context, Handler handler, Application app, boolean translucent, int depth, int stencil, String APKFile, String APPDir)
	{
		super(context);
		mAPKFile = APKFile;
		mAPPDir = APPDir;
		mAppPtr = 0;
		mOnPauseFinalization = false;
		// Must come before setRenderer, as must the config chooser below; GLSurfaceView throws if
		// they are set after the renderer.
		setEGLContextClientVersion(2);
		// Translucent surfaces need an alpha channel
		if (translucent) {
			setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}
		else { setEGLConfigChooser(5, 6, 5, 0, depth, stencil); }
		setRenderer(this);
		// Keys reach only the focused view
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
		mGestureDetector = new GestureDetector(context, new GestureListener());
		// Spans are distances between the pointers: fingers 400 apart that move to 600 apart give
		// current 600 and previous 400.
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override public boolean onScale(ScaleGestureDetector detector) { G2Interface.GestureZoom(mAppPtr, detector.getCurrentSpan(), detector.getPreviousSpan(), mFingerCount); return true; }
		});
	}

	/**
	 * 0 before the first surface change and after a finalizing pause.
	 */
	public int GetAppPtr() { return mAppPtr; }
	// When set, the next pause ends the engine
	public void setOnPauseFinalization(boolean OnPauseFinalization) { mOnPauseFinalization = OnPauseFinalization; }

	//=========================================================================
	// Lifecycle (UI thread)
	//=========================================================================
	@Override public void onPause()
	{
		super.onPause();
		// Nothing to tell before Init or after a finalizing pause.
		if (mAppPtr == 0) { return; }
		// Zeroing the context stops onDrawFrame and onResume from using it and makes
		// onSurfaceChanged run Init anew.
		if (mOnPauseFinalization) { G2Interface.Deinit(mAppPtr); mAppPtr = 0; }
		else {
			// GLSurfaceView may release the EGL context on pause, so the engine is told that its
			// GL objects are gone.
			G2Interface.Pause(mAppPtr);
			G2Interface.ContextLost(mAppPtr);
			G2Interface.AppContextLost(mAppPtr);
		}
	}
	//-------------------------------------------------------------------------
	@Override public void onResume()
	{
		// The engine is resumed before super.onResume restarts the GL thread and the next frame is
		// stepped.
		if (mAppPtr != 0) { G2Interface.Resume(mAppPtr); }
		super.onResume();
	}

	//=========================================================================
	// Renderer (GL thread)
	//=========================================================================
	@Override public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		// A re-created surface has lost the GL objects of the old one
		if (mAppPtr != 0 && G2Interface.IsInitialized(mAppPtr) > 0) {
			// The first creation comes before Init, with mAppPtr still 0, so only a later creation
			// rebuilds.
			G2Interface.ContextRecreate(mAppPtr);
			G2Interface.AppContextRecreate(mAppPtr);
		}
	}
	//-------------------------------------------------------------------------
	@Override public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		// Init needs the surface size, so it waits for the first size change; later changes only
		// resize.
		if (mAppPtr != 0) { G2Interface.Resize(mAppPtr, width, height); return; }
		// Whole density, at least 1: 1.5 truncates to 1 and 3.0 gives 3.
		int Scale = Math.max(1, (int)getResources().getDisplayMetrics().density);
		// The returned context is what every later call passes.
		mAppPtr = G2Interface.Init(mAPKFile, mAPPDir, width, height, Scale, 0, Build.VERSION.SDK_INT);
		// Input hardware
		Configuration Config = getResources().getConfiguration();
		PackageManager PM = getContext().getPackageManager();
		// Flags of 1 or 0: a touch screen, no hardware keys (1 when the configuration reports
		// none), gamepad, multi-touch.
		G2Interface.SetupInputHardware(mAppPtr,
				Config.touchscreen != Configuration.TOUCHSCREEN_NOTOUCH ? 1 : 0,
				Config.keyboard == Configuration.KEYBOARD_NOKEYS ? 1 : 0,
				PM.hasSystemFeature(PackageManager.FEATURE_GAMEPAD) ? 1 : 0,
				PM.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ? 1 : 0);
	}
	//-------------------------------------------------------------------------
	@Override public void onDrawFrame(GL10 gl)
	{
		if (mAppPtr != 0) { G2Interface.Step(mAppPtr); }
	}

	//=========================================================================
	// Input (UI thread)
	//=========================================================================
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		int Action = event.getActionMasked();
		int Index = event.getActionIndex();
		// The masked action, the id of pointer 0, the action index and that pointer's id; a second
		// finger going down gives action 5, index 1, id 1.
		G2Interface.Touch(event.getEventTime(), Action, event.getPointerId(0), Index, event.getPointerId(Index), mAppPtr);
		// Set before the detectors run, since the scale listener reads it during
		// mScaleDetector.onTouchEvent.
		mFingerCount = event.getPointerCount();
		mGestureDetector.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		// Two-finger rotation, by the angle of the line between the first two pointers
		if (mFingerCount >= 2) {
			// atan2 in degrees, from -180 to 180: pointers at (100,100) and (100,500) give 90.
			float Angle = (float)Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
			// Only moves report rotation; a pointer-down just sets the starting angle, so 0 then
			// 90 reports 90 from 0.
			if (Action == MotionEvent.ACTION_MOVE) { G2Interface.GestureRotation(mAppPtr, Angle, mPrevAngle, mFingerCount); }
			mPrevAngle = Angle;
		}
		return true;
	}
	//-------------------------------------------------------------------------
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override public boolean onDown(MotionEvent e) { return true; }
		/**
		 * Comes only after the double-tap timeout passes with no second tap, so a double tap is
		 * not also two taps.
		 */
		@Override public boolean onSingleTapConfirmed(MotionEvent e) { G2Interface.GestureTap(mAppPtr, e.getX(), e.getY(), 1); return true; }
		@Override public boolean onDoubleTap(MotionEvent e) { G2Interface.GestureDoubleTap(mAppPtr, e.getX(), e.getY(), e.getPointerCount()); return true; }
		@Override public void onLongPress(MotionEvent e) { G2Interface.GestureLongPress(mAppPtr, e.getX(), e.getY(), e.getPointerCount()); }
		@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// 0 left, 1 right, 2 up, 3 down, by the larger velocity
			int Direction;
			// Ties go to the vertical; a flick at 3000 px/s in x and 500 in y gives 1, to the
			// right.
			if (Math.abs(velocityX) > Math.abs(velocityY)) { Direction = velocityX < 0 ? 0 : 1; }
			else { Direction = velocityY < 0 ? 2 : 3; }
			G2Interface.GestureSwipe(mAppPtr, Direction, e2.getPointerCount());
			return true;
		}
		@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// With no start event there is no start point to report.
			if (e1 == null) { return false; }
			// Current point first, then the point where the drag began.
			G2Interface.GestureDrag(mAppPtr, e2.getX(), e2.getY(), e1.getX(), e1.getY(), e2.getPointerCount());
			return true;
		}
	}
	//-------------------------------------------------------------------------
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) { return OnKey(keyCode, event, 1) || super.onKeyDown(keyCode, event); }
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) { return OnKey(keyCode, event, 0) || super.onKeyUp(keyCode, event); }
	// The back key stays the activity's
	private boolean OnKey(int keyCode, KeyEvent event, int KeyIsDown)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) { return false; }
		// Gamepad buttons carry only code and state; other keys also pass the Unicode character,
		// 97 for KEYCODE_A, and the scan code.
		if (KeyEvent.isGamepadButton(keyCode)) { G2Interface.PadButton(mAppPtr, keyCode, KeyIsDown); }
		else { G2Interface.Key(mAppPtr, keyCode, KeyIsDown, event.getUnicodeChar(), event.getScanCode()); }
		return true;
	}
	//-------------------------------------------------------------------------
	@Override public boolean onGenericMotionEvent(MotionEvent event)
	{
		// All SOURCE_JOYSTICK bits must be set, and only moves are taken; other events go to
		// super.
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			// Left stick from X and Y, flagged 1; right stick from Z and RZ, flagged 0.
			G2Interface.PadThumbs(mAppPtr, event.getAxisValue(MotionEvent.AXIS_X), event.getAxisValue(MotionEvent.AXIS_Y), 1);
			G2Interface.PadThumbs(mAppPtr, event.getAxisValue(MotionEvent.AXIS_Z), event.getAxisValue(MotionEvent.AXIS_RZ), 0);
			return true;
		}
		return super.onGenericMotionEvent(event);
	}
}
