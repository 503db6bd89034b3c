/*
 * Robolectric tests that drive Application_Android and its view through start, surface, pause,
 * back, sensors, input, soft keyboard, platform queries and the social calls, and check what each
 * passes on. Engine calls appear in the log under the tag G2Lib, so engine() lists those made
 * since the last ShadowLog.clear. Most tests clear the log just before the step they check. The GL
 * thread never runs, so surfaceUp calls the renderer methods directly to get an engine context.
 * waitFor idles the main looper while work posted later by the activity arrives.
 */
package pl.gardenor.ironsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.gardenor.G2.WindowViewObjectAndroid_Android;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Runs the activity as Robolectric starts it, over the engine and social stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class Application_AndroidTest {

	/**
	 * Robolectric's files directory for the package; Init gets it as the app directory.
	 */
	static final String FILES = "/data/data/pl.gardenor.ironsky/files";

	//--- Helpers

	// What reached the engine stand-in since the last clear
	static List<String> engine() { return ShadowLog.getLogsForTag("G2Lib").stream().map(l -> l.msg).collect(Collectors.toList()); }

	/**
	 * Used to add sensors before create and to check the activity's listener registration.
	 */
	static ShadowSensorManager sensors(Context context) { return shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)); }

	// Plays the GL thread's part: the surface comes up at 800x480; returns the engine context
	static int surfaceUp(Application_Android activity) {
		// onSurfaceCreated comes first as on a device; with mAppPtr still 0 it does nothing, and
		// onSurfaceChanged then runs Init.
		activity.mView.onSurfaceCreated(null, null);
		activity.mView.onSurfaceChanged(null, 800, 480);
		// Drops Init and the hardware setup, so the caller sees only what follows.
		ShadowLog.clear();
		return activity.mView.GetAppPtr();
	}

	// Lets the activity's timers run on the UI thread until done
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of a 50 ms sleep and a looper run, about five seconds, before the
		// assertion fails.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); }
		assertTrue(done.getAsBoolean());
	}

	static MotionEvent touch(long downTime, long time, int action, float... xy) {
		// Coordinates come in x,y pairs; pointer i gets id i, so two pairs make pointers 0 and 1.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// No meta state or buttons, precision 1, device 0, no edge flags, source touch screen.
		return MotionEvent.obtain(downTime, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	//--- Start
	@Test public void startSetsUpTheEngineAndShowsTheView() {
		ActivityController<Application_Android> controller = Robolectric.buildActivity(Application_Android.class);
		Application_Android activity = controller.get();
		// Sensors and the account must exist before create, which reads them.
		sensors(activity).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		sensors(activity).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@example.com", "com.google"));
		controller.create();
		assertEquals(List.of("MarketLicenceMask 255 0", "SetupHardwareFeatures 1 0 1",
				"SetupEnviro " + Build.MODEL + " ann 3 " + Application_Android.class.getName()), engine());
		controller.start();
		// After start the view is the content's first child.
		assertSame(activity.mView, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
	}

	//--- Engine run
	@Test public void surfaceInitialisesStepsResizesAndRecreatesTheEngine() throws Exception {
		Application_Android activity = Robolectric.setupActivity(Application_Android.class);
		String apk = activity.getPackageManager().getApplicationInfo("pl.gardenor.ironsky", 0).sourceDir;
		WindowViewObjectAndroid_Android view = activity.mView;
		ShadowLog.clear();
		// Before Init this creation logs nothing, so Init is the first entry.
		view.onSurfaceCreated(null, null);
		view.onSurfaceChanged(null, 800, 480);
		int ctx = view.GetAppPtr();
		assertTrue(ctx > 0);
		view.onDrawFrame(null);
		// A new size only resizes; the second creation finds the engine initialised and rebuilds
		// its GL objects.
		view.onSurfaceChanged(null, 1024, 600);
		view.onSurfaceCreated(null, null);
		List<String> calls = engine();
		// APK path, files directory, 800x480, scale 1, the 0, the API level under test, then the
		// returned context.
		assertEquals("Init " + apk + " " + FILES + " 800 480 1 0 35 -> " + ctx, calls.get(0));
		// Entry 1 is the SetupInputHardware call that follows Init, so the comparison starts at 2.
		assertEquals(List.of("Step " + ctx, "Resize " + ctx + " 1024 600", "IsInitialized " + ctx, "ContextRecreate " + ctx, "AppContextRecreate " + ctx),
				calls.subList(2, calls.size()));
	}

	//--- Pause and resume
	@Test public void pauseAndResumeReachTheEngineSensorsAndTimer() {
		ActivityController<Application_Android> controller = Robolectric.buildActivity(Application_Android.class);
		Application_Android activity = controller.get();
		sensors(activity).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller.setup();
		int ctx = surfaceUp(activity);
		// The activity is the sensor listener while resumed and drops it on pause, along with
		// mFBAPIUpdater.
		assertTrue(sensors(activity).hasListener(activity));
		assertNotNull(activity.mFBAPIUpdater);
		controller.pause();
		assertFalse(sensors(activity).hasListener(activity));
		assertNull(activity.mFBAPIUpdater);
		controller.resume();
		assertTrue(sensors(activity).hasListener(activity));
		// A plain pause sends Pause and both context-lost calls; resume sends only Resume.
		assertEquals(List.of("Pause " + ctx, "ContextLost " + ctx, "AppContextLost " + ctx, "Resume " + ctx), engine());
	}

	//--- Back button
	@Test public void backIsTheEnginesChoice() {
		ActivityController<Application_Android> controller = Robolectric.buildActivity(Application_Android.class).setup();
		Application_Android activity = controller.get();
		activity.onBackPressed(); // before Init the engine refuses
		assertFalse(activity.isFinishing());
		int ctx = surfaceUp(activity);
		activity.onBackPressed();
		// The pause that follows calls Deinit, so finishing through back must also set the view's
		// pause finalization.
		assertTrue(activity.isFinishing());
		controller.pause();
		assertEquals(List.of("BackButton " + ctx, "Deinit " + ctx), engine());
		// Deinit leaves the context at 0.
		assertEquals(0, activity.mView.GetAppPtr());
	}

	//--- Sensors
	@Test public void sensorValuesAreTurnedToTheDisplay() {
		Application_Android activity = Robolectric.setupActivity(Application_Android.class);
		WindowManager windows = (WindowManager) activity.getApplication().getSystemService(Context.WINDOW_SERVICE);
		// With the display turned 90 degrees, x and y swap and the new x changes sign: (1, 2, 3)
		// arrives as (-2, 1, 3).
		shadowOf(windows.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		ShadowLog.clear();
		float[] values = {1, 2, 3};
		activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), values).setTimestamp(100).build());
		activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE), values).setTimestamp(200).build());
		activity.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION), values).setTimestamp(300).build());
		// The compass passes only the first value, 1, with its timestamp.
		assertEquals(List.of("Acc -2 1 3 100 0", "Gyro -2 1 3 200 0", "Compass 1 300 0"), engine());
	}

	//--- Low memory
	@Test public void lowMemoryReachesTheEngine() {
		Application_Android activity = Robolectric.setupActivity(Application_Android.class);
		ShadowLog.clear();
		activity.onLowMemory();
		assertEquals(List.of("OnLowMemory"), engine());
	}

	//--- Touch
	@Test public void touchesAndGesturesReachTheEngine() {
		Application_Android activity = Robolectric.setupActivity(Application_Android.class);
		WindowViewObjectAndroid_Android view = activity.mView;
		int ctx = surfaceUp(activity);
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 200));
		view.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 100, 200));
		// The single tap is confirmed only once the double-tap timeout passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
		// Actions 0 and 1 are down and up, each for pointer 0 at index 0.
		assertEquals(List.of("Touch " + t + " 0 0 0 0 " + ctx, "Touch " + (t + 50) + " 1 0 0 0 " + ctx, "GestureTap " + ctx + " 100 200 1"), engine());
		// A fast move to the right is a swipe right
		t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 200));
		// About 200 px in 20 ms to the right: the x velocity dominates and is positive, so
		// direction 1.
		view.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_MOVE, 200, 205));
		view.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_UP, 300, 210));
		// Current point (200,205) first, then the start (100,200).
		assertTrue(engine().contains("GestureDrag " + ctx + " 200 205 100 200 1"));
		assertTrue(engine().contains("GestureSwipe " + ctx + " 1 1"));
		// Two fingers move apart while turning by 90 degrees
		t = SystemClock.uptimeMillis();
		ShadowLog.clear();
		view.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 100));
		// Pointer index 1 shifted into the action: masked action 5, index 1, id 1.
		view.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 400, 100));
		view.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 100, 500));
		view.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_MOVE, 100, 100, 100, 700));
		List<String> calls = engine();
		assertTrue(calls.contains("Touch " + (t + 10) + " 5 0 1 1 " + ctx));
		// From fingers side by side, 0 degrees, to one above the other, 90.
		assertTrue(calls.contains("GestureRotation " + ctx + " 90 0 2"));
		// The span grows from 400 to 600 between the two moves.
		assertTrue(calls.contains("GestureZoom " + ctx + " 600 400 2"));
	}

	//--- Keys and gamepad
	@Test public void keysAndGamepadReachTheEngine() {
		Application_Android activity = Robolectric.setupActivity(Application_Android.class);
		// Must be set before onSurfaceChanged reads the features.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_GAMEPAD, true);
		// Calling onSurfaceChanged alone is enough to run Init.
		activity.mView.onSurfaceChanged(null, 800, 480);
		int ctx = activity.mView.GetAppPtr();
		// Touch screen, no hardware keys, gamepad, no multi-touch.
		assertEquals("SetupInputHardware " + ctx + " 1 1 1 0", engine().get(engine().size() - 1));
		ShadowLog.clear();
		// Going through the activity, events reach the focused view first.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
		// The view declines back and the activity handles it; only the down sends BackButton.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		coords[0].setAxisValue(MotionEvent.AXIS_X, 0.5f);
		coords[0].setAxisValue(MotionEvent.AXIS_Y, -0.25f);
		coords[0].setAxisValue(MotionEvent.AXIS_Z, 1);
		coords[0].setAxisValue(MotionEvent.AXIS_RZ, -1);
		activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
		// KEYCODE_A is 29 with character 97 and scan code 0; KEYCODE_BUTTON_A is 96.
		assertEquals(List.of("Key " + ctx + " 29 1 97 0", "Key " + ctx + " 29 0 97 0", "PadButton " + ctx + " 96 1", "BackButton " + ctx,
				"PadThumbs " + ctx + " 0.5 -0.25 1", "PadThumbs " + ctx + " 1 -1 0"), engine());
	}

	//--- Soft keyboard
	@Test public void softKeyboardGivesTheTextOrACancel() throws Exception {
		Application_Android activity = Robolectric.setupActivity(Application_Android.class);
		activity.SoftKeyboardShow("Name", "Ann");
		// The dialog appears only once posted work runs, so the test waits.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Name", shadowOf(dialog).getTitle().toString());
		EditText edit = (EditText) shadowOf(dialog).getView();
		assertEquals("Ann", edit.getText().toString());
		activity.SoftKeyboardShow("Other", ""); // one is open: only logs
		activity.SoftKeyboardReset(); // it is open: only logs
		// 0 while the dialog is open.
		assertEquals(0, activity.SoftKeyboardIsDone());
		edit.setText("Bob");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// 1 after OK, with the edited text.
		assertEquals(1, activity.SoftKeyboardIsDone());
		assertEquals("Bob", activity.SoftKeyboardQueryText());
		// The second show opened no dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		activity.SoftKeyboardReset();
		activity.SoftKeyboardShow("Name", "");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// -1 after Cancel, with empty text.
		assertEquals(-1, activity.SoftKeyboardIsDone());
		assertEquals("", activity.SoftKeyboardQueryText());
		activity.SoftKeyboardReset();
		activity.SoftKeyboardShow("Name", "");
		AlertDialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		// The new dialog appears later, so this waits for one other than the latest just after the
		// call.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != cancelled);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed(); // back key: a cancel too
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, activity.SoftKeyboardIsDone());
	}

	//--- Platform queries
	@Test public void platformQueriesAnswerFromTheDevice() {
		Application_Android activity = Robolectric.setupActivity(Application_Android.class);
		assertNull(activity.getUsername());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("carl@example.com", "com.example"));
		// Only a com.google account gives a user name, the part before the at sign.
		assertNull(activity.getUsername());
		shadowOf(AccountManager.get(activity)).addAccount(new Account("bob@example.com", "com.google"));
		assertEquals("bob", activity.getUsername());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// Read-only media counts as mounted but not writable.
		assertEquals(1, activity.isExternalStorageMounted());
		assertEquals(0, activity.isExternalStorageWritable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		assertEquals(0, activity.isExternalStorageMounted());
		assertEquals("pl.gardenor.ironsky", activity.getApplicationDirectoryName());
	}

	//--- Link, vibration, finalization
	@Test public void linkVibrationAndFinalizationReachThePlatform() {
		Application_Android activity = Robolectric.setupActivity(Application_Android.class);
		activity.openLink("http://localhost/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse("http://localhost/news"), intent.getData());
		// The link opens in a new task.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		activity.ENVVibrate(30);
		assertEquals(30, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		activity.CallFinalization();
		assertTrue(activity.isFinishing());
	}

	//--- Social alert
	@Test public void socialAlertIsShownByTheTimer() throws Exception {
		Application_Android activity = Robolectric.setupActivity(Application_Android.class);
		activity.FBAPISendSimpleAlert("Body", "Title");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Title", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals("Body", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	//--- Social post
	@Test public void socialPostReachesTheGraphAndTheFeedDialog() throws Exception {
		Session.setActiveSession(null);
		Application_Android activity = Robolectric.setupActivity(Application_Android.class);
		activity.FBAPIAddMessageElement("link", "dropped"); // no message begun
		activity.FBAPISendSimpleRequest("Hello", "Title");
		waitFor(() -> !ShadowLog.getLogsForTag("Request").isEmpty());
		// With no active session a session was opened with read and then publish permissions
		// before the post; parameters are sorted by key.
		assertEquals("POST me/feed caption=Title message=Hello", ShadowLog.getLogsForTag("Request").get(0).msg);
		assertEquals(List.of("user_likes", "publish_stream"), Session.getActiveSession().getPermissions());
		activity.FBAPIBeginMessage();
		activity.FBAPIAddMessageElement("name", "Story");
		activity.FBAPIPublish("@FeedDialog");
		// @FeedDialog publishes through the feed dialog, whose message view lists the fields.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
		assertEquals("name: Story", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}
}
