/*
 * Hosts the G2 native engine in an Activity and feeds it platform input. onCreate reports sensor
 * availability and device details to the native side. onStart builds a single
 * WindowViewObjectAndroid_Android from the APK path and the files directory, and the pause, resume
 * and back events are forwarded to that view or to the native code. Sensor readings are remapped
 * to the display rotation before they are passed on. Public methods run a text-entry dialog and
 * queue Facebook posts and alerts. These are state machines on atomic values, advanced by Timer
 * ticks that hop to the UI thread, and callers poll or block-wait instead of getting callbacks.
 */
package pl.gardenor.ironsky;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.text.method.SingleLineTransformationMethod;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.gardenor.G2.G2Interface;
import com.gardenor.G2.WindowViewObjectAndroid_Android;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class Application_Android extends Activity implements SensorEventListener {
    
	/**
	 * Set once in onStart, so the view is created only on the first start of this instance.
	 */
	boolean mWasInOnStart = false;
	/**
	 * Set in onPause and cleared in onResume and onStop. It stays true only while the Activity is
	 * paused but not stopped.
	 */
	boolean mWasInOnPause = false;

    
	
	// Gets the local part of the first Google account name
	public String getUsername() {
		// Only accounts of type com.google are read, and only the first one is used.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		List<String> possibleEmails = new LinkedList<String>();
		for (Account account : accounts) { possibleEmails.add(account.name); }
		String username = null;
		if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
		    // Returns the text before the first @; a name without @ comes back whole. Returns null
		    // when there are no such accounts.
		    String[] parts = possibleEmails.get(0).split("@");
		    if (parts.length>0 && parts[0]!=null) { username = parts[0]; }
		}
		return username;
	}
	
	// Open a link
	public void openLink(String url) {
	    Uri uriUrl = Uri.parse(url);
	    Intent intent = new Intent(Intent.ACTION_VIEW, uriUrl);
	    // Launches the viewer in its own task.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);
	}
	
	// Vibrate
	public void ENVVibrate(int milliseconds) {
		Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
		v.vibrate(milliseconds);
	}

	// SoftKeyboard
	AtomicInteger mSoftKeyboardState;
	Timer mSoftKeyboardTimer;
	String mSoftKeyboardResS;
	public int SoftKeyboardIsDone() {
		// States 2 and 3 both report 0, so a caller cannot tell a pending request from the idle
		// state.
		if (mSoftKeyboardState.get() == 1) {return 1;}
		else if (mSoftKeyboardState.get() == -1) {return -1;}
		return 0;
	}
	public String SoftKeyboardQueryText() {
		// The text is only meaningful in state 1; every other state gives an empty string.
		if (mSoftKeyboardState.get() == 1) {return mSoftKeyboardResS;}
		return "";
	}
	public void SoftKeyboardReset() {
		// Only a finished dialog can be reset. Calling this in state 0 logs the same error as
		// calling it while busy.
		if ((mSoftKeyboardState.get() == 1) || (mSoftKeyboardState.get() == -1)) {
			mSoftKeyboardState.set(0);
			// The timer keeps firing every 100 ms until this call, so a finished dialog needs a
			// reset before a new one can be shown.
			mSoftKeyboardTimer.cancel();
			mSoftKeyboardTimer = null;
			mSoftKeyboardResS = "";
		} else { Log.e(Application_Android.class.getName(), "*** SoftKeyboard is processing - cannot reset ! ***"); }
	}
    public void SoftKeyboardShow(String Caption, String InitialText) {
    	// A call in any state other than 0 is rejected with a log line. State 2 is set before
    	// scheduling, so a second call made before the dialog appears is also refused.
    	if (mSoftKeyboardState.get() != 0) { Log.e(Application_Android.class.getName(), "*** Another instance of SoftKeyboard is already triggered ! ***"); }
    	else {
    		mSoftKeyboardState.set(2);
    		mSoftKeyboardTimer = new Timer();
    		mSoftKeyboardResS = "";
    		// Final copies so the anonymous TimerTask and Runnable can capture them.
    		final String TmpCaption = Caption;
    		final String TmpInitStr = InitialText;
    		
    		// Fires at once and then every 100 ms, each time posting to the UI thread. Dialog
    		// widgets must be built there.
    		mSoftKeyboardTimer.schedule(new TimerTask() { // Trigger the main thread of UI
	  		    	@Override
	  		    	public void run() {
	  		    		runOnUiThread(new Runnable() {
	  		    			@Override
	  		    			public void run() {
	  		    				// Only the first tick that sees state 2 builds the dialog and
	  		    				// moves to 3; later ticks find another state and do nothing.
	  		    				if (mSoftKeyboardState.get() == 2) {
	  		    					mSoftKeyboardState.set(3);
	  		    					final EditText BaseEdit = new EditText(Application_Android.this);
	  		    			    	BaseEdit.setText(TmpInitStr, TextView.BufferType.NORMAL);
	  		    			    	BaseEdit.setLines(1);
	  		    			    	BaseEdit.setTransformationMethod(new SingleLineTransformationMethod());
	  		    			    	BaseEdit.setSingleLine(true);
	  		    			    	AlertDialog.Builder AB = new AlertDialog.Builder(Application_Android.this);
	  		    					AB.setTitle(TmpCaption);
	  		    					AB.setView(BaseEdit);
	  		    					AB.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	  		    				        public void onClick(DialogInterface dialog, int id) {
	  		    				        	// The text is stored before the state becomes 1, so a
	  		    				        	// poller that sees 1 reads the entered value.
	  		    				        	mSoftKeyboardResS = BaseEdit.getText().toString();
	  		    				        	dialog.cancel();
	  		    				        	mSoftKeyboardState.set(1);
	  		    				        }
	  		    				    });
	  		    			    	AB.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	  		    					        public void onClick(DialogInterface dialog, int id) {
	  		    					        	dialog.cancel();
	  		    					        	mSoftKeyboardState.set(-1);
	  		    					        }
	  		    					    });
	  		    			    	// Back key or a touch outside cancels too; Ok and Cancel have already left state 3
	  		    			    	AB.setOnCancelListener(new DialogInterface.OnCancelListener() {
	  		    			    		public void onCancel(DialogInterface dialog) { mSoftKeyboardState.compareAndSet(3, -1); }
	  		    			    	});
	  		    			    		AlertDialog AD = AB.create();
	  		    			    		AD.show();
	  		    				}
	  		    		}});
	  		    	}
    		}, 0, 100);
    	}
    }
    
    // Shows message boxes accordingly
	private void ShowMessageBox(String message){ Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
	private void ShowMessageBoxF(String format, Object ... args){ Toast.makeText(this, String.format(format, args), Toast.LENGTH_SHORT).show(); }
	
	//-------------------------------------------------------------------------------
	boolean mSharedToastShown;
	//-------------------------------------------------------------------------------
	public int isExternalStorageMounted() {
		final String State = Environment.getExternalStorageState();
		if (Environment.MEDIA_SHARED.equals(State) && !mSharedToastShown) {
			mSharedToastShown = true;
		}
		// MEDIA_MOUNTED and MEDIA_MOUNTED_READ_ONLY give 1; every other state, including
		// MEDIA_SHARED, gives 0.
		return Environment.MEDIA_MOUNTED.equals(State) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(State) ? 1 : 0;
	}

	//-------------------------------------------------------------------------------
	public int isExternalStorageWritable() {
		final String State = Environment.getExternalStorageState();
		// A read-only mount gives 0 here even though isExternalStorageMounted reports 1 for it.
		if (Environment.MEDIA_MOUNTED.equals(State)) {
			return 1;
		}
		return 0;
	}
	//-------------------------------------------------------------------------------
	public String getRootDirectory() {
		return Environment.getRootDirectory().getAbsolutePath();
	}
	//-------------------------------------------------------------------------------
	public String getExternalStorageDirectory()	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	//-------------------------------------------------------------------------------
	public String getApplicationDirectoryName() {
		// Returns the package name, not a directory path.
		return getPackageName();
	}



    
    
    
	// G2 Engine
	public void onLowMemory()
	{
		G2Interface.OnLowMemory();
		super.onLowMemory();
	}
   	WindowViewObjectAndroid_Android mView;
   	Handler mHandler;
   	boolean mRunFinalizersOnDestroy; // Flag for the System.exit(0) call after finalizers are run in onDestroy()
   	
    
   	
    
    
    
    
    //=========================================================================
    // Application creation
    //=========================================================================
    //-------------------------------------------------------------------------
    @SuppressLint("FloatMath")
	@Override protected void onCreate(Bundle icicle)
    {
    	// Fields are reset before super.onCreate so nothing reads leftover values during creation.
    	mView = null;
    	mHandler = null;
    	mRunFinalizersOnDestroy = false;
    	mSoftKeyboardTimer = null;
    	mSoftKeyboardState = new AtomicInteger(0);
    	mSoftKeyboardResS = "";
    	
        super.onCreate(icicle);
        mHandler = new Handler();
        Window MyActWin = getWindow();
        // Keeps the display on while this window is visible.
        MyActWin.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Keep the screen turned on
		G2Interface.MarketLicenceMask(255, 0);
		// Sensor manager
        boolean HasAcc = false;
        boolean HasGyro = false;
        boolean HasCompass = false;
        // Each lookup is guarded on its own. getDefaultSensor returns null for a missing sensor,
        // which leaves that flag false and the other sensors still usable.
        try { mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE); }
        catch (Exception e) { }
        if (mSensorManager != null) {
	        try { mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER); if (mAccelerometer != null) { HasAcc = true; } }
	        catch (Exception e) { }
	        try { mOrientation = mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION); if (mOrientation != null) { HasCompass = true; } }
	        catch (Exception e) { }
	        try { mGyro = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE); if (mGyro != null) { HasGyro = true; } }
	        catch (Exception e) { }
        }
		G2Interface.SetupHardwareFeatures(HasAcc ? 1 : 0, HasGyro ? 1 : 0, HasCompass ? 1 : 0);
		// Enviro
		float ScreenDPIX = getResources().getDisplayMetrics().xdpi;
		float ScreenDPIY = getResources().getDisplayMetrics().ydpi;
		float HeightPIX = getResources().getDisplayMetrics().heightPixels;
		float WidthPIX = getResources().getDisplayMetrics().widthPixels;
		// Gives the squared diagonal in inches, as pixels over dpi on each axis. For example, 1280
		// by 800 pixels at 320 dpi gives 4 and 2.5 inches, 16 + 6.25 = 22.25, and the square root
		// on the next line is about 4.72.
		float Diagonal = ((HeightPIX / ScreenDPIY) * (HeightPIX / ScreenDPIY)) + ((WidthPIX / ScreenDPIX) * (WidthPIX / ScreenDPIX));
		Diagonal = FloatMath.sqrt(Diagonal);
		int tmpOESVer = 3;

		// tmpOESVer goes in the Market position and the Activity itself is the SpecObject; the
		// username may be null.
		G2Interface.SetupEnviro(android.os.Build.MODEL, getUsername(), tmpOESVer, this);
		
		// Facebook API setup
		mFBAPISession = null;
		mFBAPIUpdater = null;
		mFBAPICurrentMessage = null;
		mFBAPICurrentWhere = "";
		mFBAPIPost = new AtomicBoolean(false);
		// -1 means no post requested yet, 0 means a session is wanted, 1 opening, 2 opened or
		// failed, 3 asking for publish permission, 4 ready to send.
		mFBAPISessionOpen = new AtomicInteger(-1);
		mFBAPIAlertTitle = "";
		mFBAPIAlertBody = "";
		mFBAPIAlertPost = new AtomicBoolean(false);
    }
    

    //-------------------------------------------------------------------------
    @Override	public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); } 
    //-------------------------------------------------------------------------
    @Override protected void onStart()
    {
    	super.onStart();	

    	if (!mWasInOnStart)	{
    		// If a pause was recorded before this instance ever started, the Activity closes
    		// instead of building the view.
    		if (mWasInOnPause) { finish(); } 
    		else {
    			mWasInOnStart = true;
				mRunFinalizersOnDestroy = false;
				
				// Constructs path to APK
				String APKFile = null;
				PackageManager packMgmr=getPackageManager();
				try{		
					// sourceDir is the installed APK path. If the package lookup fails, APKFile
					// stays null and is passed on as null.
					ApplicationInfo ApkInf = packMgmr.getApplicationInfo(Application_Android.class.getPackage().getName(), 0);
					APKFile = ApkInf.sourceDir;
				} catch (PackageManager.NameNotFoundException e) {} 
				
  		    	// For this package the last argument becomes /data/data/pl.gardenor.ironsky/files.
  		    	mView = new WindowViewObjectAndroid_Android(this, mHandler, getApplication(), false, 16, 0, APKFile, "/data/data" + "/" + Application_Android.class.getPackage().getName() + "/files");
    	        setContentView(mView);
    		}    		
    	}
    }
    
    // Accelerometer / Compass processing
    Sensor mAccelerometer, mOrientation, mGyro;
    SensorManager mSensorManager;
    //-------------------------------------------------------------------------
    @Override protected void onResume()
    {
    	mWasInOnPause = false;
    	// Relies on onStart having already built mView.
    	mView.onResume();
    	super.onResume();
       	try { 
       		if (mSensorManager != null) {
       			// All three sensors use the game-rate delay; the whole block is guarded, so a
       			// failure simply leaves input off.
       			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
       			mSensorManager.registerListener(this, mOrientation, SensorManager.SENSOR_DELAY_GAME);
       			mSensorManager.registerListener(this, mGyro, SensorManager.SENSOR_DELAY_GAME);
       		}
       	} catch (Exception e) { }
       	// Launches Facebook API timer
       	FBAPIInitPeriodicTimer();
    }
    //-------------------------------------------------------------------------
    @Override protected void onPause()
    {
    	// Halts FaceBook services
   	    FBAPIStopPeriodicTimer();
    	
    	mWasInOnPause = true;
    	mView.onPause();
    	super.onPause();
        // A single unregisterListener(this) removes all three sensor registrations.
        try { if (mSensorManager != null) { mSensorManager.unregisterListener(this); } } catch (Exception e) { }
    }
    //-------------------------------------------------------------------------
    @Override protected void onStop()
    {
    	super.onStop();
    	mWasInOnPause = false;
    }
    //-------------------------------------------------------------------------
    @Override protected void onRestart()
    {
    	super.onRestart();
    }
    //-------------------------------------------------------------------------
    @Override protected void onDestroy()
    {
    	super.onDestroy(); 
    	// Set only after the native side accepts a back press. The process then exits, so a later
    	// launch loads the native library and its static state afresh.
    	if (mRunFinalizersOnDestroy) { System.runFinalizersOnExit(true); System.exit(0); }
    }
    
	@Override	public void onBackPressed() {
		// super.onBackPressed is never called, so the native side alone decides. A positive result
		// closes the Activity; zero or less keeps it open.
		int ReactToKeyDown = G2Interface.BackButton(mView.GetAppPtr()); 
		// Both flags are set before finish() so they are already in place for the onPause and
		// onDestroy that finish() triggers.
		if (ReactToKeyDown > 0) { mView.setOnPauseFinalization(true); mRunFinalizersOnDestroy = true; finish(); }
	}

    /**
     * Unlike onBackPressed, this leaves mRunFinalizersOnDestroy false, so the process is not
     * exited.
     */
    public void CallFinalization() { finish(); }
	
    //-------------------------------------------------------------------------
    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    //-------------------------------------------------------------------------
    @Override public void onSensorChanged(SensorEvent event) {
    	// Remaps sensor axes to the current display rotation
		Display display = ((WindowManager)getApplication().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// With ROTATION_90, raw values (1, 2, 9.8) become (-2, 1, 9.8). Z never changes.
		float rotatedValueX, rotatedValueY, rotatedValueZ;
		if( display.getRotation() == Surface.ROTATION_270 ) // landscape, 270 (!)
		{
			rotatedValueX = event.values[1];
			rotatedValueY = -event.values[0];
			rotatedValueZ = event.values[2];
		}
		else if( display.getRotation() == Surface.ROTATION_90 ) // landscape, 90 (!)
		{
			rotatedValueX = -event.values[1];
			rotatedValueY = event.values[0];
			rotatedValueZ = event.values[2];
		}
		else if( display.getRotation() == Surface.ROTATION_180 ) // portrait, upside-down
		{
			rotatedValueX = -event.values[0];
			rotatedValueY = -event.values[1];
			rotatedValueZ = event.values[2];
		}
		else // portrait
		{
			rotatedValueX = event.values[0];
			rotatedValueY = event.values[1];
			rotatedValueZ = event.values[2];
		}
		
        // Dispatches on the sensor type. The accelerometer and gyroscope get the remapped axes;
        // the orientation sensor sends only its raw first value.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { G2Interface.Acc(rotatedValueX, rotatedValueY, rotatedValueZ, event.timestamp, mView.GetAppPtr()); }
        else if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) { G2Interface.Compass(event.values[0], event.timestamp, mView.GetAppPtr()); }
        else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) { G2Interface.Gyro(rotatedValueX, rotatedValueY, rotatedValueZ, event.timestamp, mView.GetAppPtr()); }
    }
    
	
    
    
    
    
    
    //================================================== FACEBOOK INTERFACE
    //================================================================================
    //================================================================================
	static final String FB_APPLICATION_ID = "YOUR_FACEBOOK_APP_ID";
    Session mFBAPISession;
	Timer mFBAPIUpdater;
	Bundle mFBAPICurrentMessage; String mFBAPICurrentWhere; AtomicBoolean mFBAPIPost; AtomicInteger mFBAPISessionOpen;
	String mFBAPIAlertTitle; String mFBAPIAlertBody; AtomicBoolean mFBAPIAlertPost;
	/**
	 * Forwards login and permission results to the session; they are dropped when no session
	 * exists yet.
	 */
	@Override public void onActivityResult (int requestCode, int resultCode, Intent data) { if (mFBAPISession != null) {mFBAPISession.onActivityResult(this, requestCode, resultCode, data);} }
	private void FBAPICreateSession() {
		mFBAPISession = Session.getActiveSession();
		// An existing active session is reused unless it is null or closed. Only a newly built one
		// is opened for read with user_likes and given the callback.
		if (mFBAPISession == null || mFBAPISession.getState().isClosed()) {
			mFBAPISession = new Session.Builder(this).setApplicationId(FB_APPLICATION_ID).build();
			Session.setActiveSession(mFBAPISession);
			Session.StatusCallback SCallback = new Session.StatusCallback() {
				// Any status change, including one that carries an error, moves the state to 2;
				// the error text is shown as a toast.
				@Override public void call(Session session, SessionState state, Exception exception) { if (exception != null) {Toast.makeText(Application_Android.this, "Facebook: " + exception.getMessage(), Toast.LENGTH_LONG).show();} mFBAPISessionOpen.set(2); }
			};
	        List<String> ORPerms = new ArrayList<String>();
	        ORPerms.add("user_likes");
	        Session.OpenRequest ORequest = new Session.OpenRequest(this).setCallback(SCallback);
	        ORequest.setPermissions(ORPerms);
			mFBAPISession.openForRead(ORequest);
		}
	}
	
	// WARNING: CALLED FROM UI THREAD !
	private void FBAPIInitPeriodicTimer() {
		// Ticks every 500 ms on the UI thread, handling pending alerts before the publish step.
		// The null check prevents a second timer.
		if (mFBAPIUpdater == null) {
			mFBAPIUpdater = new Timer();
			mFBAPIUpdater.schedule(new TimerTask() {
				@Override public void run() {runOnUiThread(new Runnable() {@Override public void run() {FBAPIPeriodicAlertRun(); FBAPIPeriodicTimerRun();}});}
			}, 0, 500);
		}
	}
	private void FBAPIStopPeriodicTimer() {
		if (mFBAPIUpdater != null) {mFBAPIUpdater.cancel(); mFBAPIUpdater = null;}
		// A pending post is dropped only in states 0 or 4; in states 1 to 3 it survives to the
		// next resume. Alerts are always cleared.
		if ((mFBAPISessionOpen.get() == 0) || (mFBAPISessionOpen.get() == 4)) {mFBAPICurrentMessage = null; mFBAPICurrentWhere = ""; mFBAPIPost.set(false);}
		// Cleans the alert box
		mFBAPIAlertTitle = ""; mFBAPIAlertBody = ""; mFBAPIAlertPost.set(false);
	}

	// WARNING: CALLED FROM UI THREAD !
	private void FBAPIPeriodicTimerRun() {
		// Main step
		//
		if (mFBAPISessionOpen.get() == 0) { mFBAPISessionOpen.set(1); FBAPICreateSession(); }
		else if ((mFBAPISessionOpen.get() >= 2) && (mFBAPIPost.get() == true)) {
			// The same tick moves on to state 4 and sends when the session is not open or already
			// has publish_stream. A not-open session ends in the closed-session toast.
			if (mFBAPISessionOpen.get() == 2) { // Waits for the session to be set
				if (mFBAPISession != null && mFBAPISession.getState().isOpened()) {
					if (mFBAPISession.getPermissions().contains("publish_stream") == false) {
						List<String> WPerms = new ArrayList<String>();
						WPerms.add("publish_stream");
						Session.NewPermissionsRequest WRequest = new Session.NewPermissionsRequest(this, WPerms);
				    	Session.StatusCallback SCallback = new Session.StatusCallback() {
							@Override public void call(Session session, SessionState state, Exception exception) { if (exception != null) {Toast.makeText(Application_Android.this, "Facebook: " + exception.getMessage(), Toast.LENGTH_LONG).show();} mFBAPISessionOpen.set(4); }
				    	};
						// State 3 blocks further processing until the permission callback sets 4;
						// the early return waits for a later tick.
						mFBAPISessionOpen.set(3);
						WRequest.setCallback(SCallback);
						mFBAPISession.requestNewPublishPermissions(WRequest);
						return; // Waits for another run
					}
					mFBAPISessionOpen.set(4);
				} else { mFBAPISessionOpen.set(4); }
			}
			if (mFBAPISessionOpen.get() == 4) { // Session ready
				FBAPISendRequests(mFBAPICurrentMessage, mFBAPICurrentWhere);
				// Clearing mFBAPIPost releases any caller blocked in FBAPIBeginMessage. The state
				// stays 4, so later posts are sent on the next tick.
				mFBAPICurrentMessage = null; mFBAPICurrentWhere = ""; mFBAPIPost.set(false);
			}
		}
	}
	// WARNING: CALLED FROM UI THREAD !
	private void FBAPIPeriodicAlertRun() {
		if (mFBAPIAlertPost.get() == true) {
			// Cleared before the dialog is built, so each queued alert is shown once and a waiting
			// FBAPISendSimpleAlert can proceed.
			mFBAPIAlertPost.set(false);
			new AlertDialog.Builder(this).setTitle(mFBAPIAlertTitle).setMessage(mFBAPIAlertBody).setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	mFBAPIAlertTitle = "";
	            	mFBAPIAlertBody = "";
	            	mFBAPIAlertPost.set(false);
	            }
	        }).show();
		}
	}
	private void FBAPISendRequests(Bundle FBPost, String Where) {
		if (mFBAPISession != null && mFBAPISession.getState().isOpened()) {
			// The target "@FeedDialog" opens the web feed dialog with the bundle. Any other value
			// is used as a Graph path for a POST, for example "me/feed".
			if (Where.equals("@FeedDialog")) {
				WebDialog.FeedDialogBuilder DlgBuilder = new WebDialog.FeedDialogBuilder(this, mFBAPISession, FBPost);
				DlgBuilder.build().show();
			}
			else {
				// Runs asynchronously; only errors are reported, as a toast.
				Request FBReq = new Request(mFBAPISession, Where, FBPost, HttpMethod.POST, new Request.Callback() { @Override public void onCompleted(Response response) { FacebookRequestError error = response.getError(); if (error != null) { Toast.makeText(Application_Android.this, "Facebook: " + error.getErrorMessage(), Toast.LENGTH_LONG).show(); } } });
				FBReq.executeAsync();
			}
		}
		else { Toast.makeText(this, "Facebook: The session is closed !", Toast.LENGTH_LONG).show(); }
	}
	
	// Facebook API native interface
	public void FBAPISendSimpleAlert(String Body, String Title) {
		// Blocks the calling thread, polling every 250 ms, until the previous alert is taken. Only
		// UI-thread ticks or onPause clear the flag, so a UI-thread caller with an alert pending
		// would never return.
		while (mFBAPIAlertPost.get() == true) { try{Thread.sleep(250);} catch (InterruptedException e) {} }
		mFBAPIAlertTitle = Title; mFBAPIAlertBody = Body; mFBAPIAlertPost.set(true);
	}
	public void FBAPISendSimpleRequest(String Body, String Title) {
		// Posts Body as "message" and Title as "caption" to me/feed, using the same waiting rule
		// as FBAPIBeginMessage.
		FBAPIBeginMessage(); FBAPIAddMessageElement("message", Body); FBAPIAddMessageElement("caption", Title); FBAPIPublish("me/feed");
	}
	/**
	 * Waits until the previous post is sent or dropped, then starts an empty bundle; the same
	 * UI-thread rule as FBAPISendSimpleAlert applies.
	 */
	public void FBAPIBeginMessage() { while (mFBAPIPost.get() == true) { try{Thread.sleep(250);} catch (InterruptedException e) {} } mFBAPICurrentMessage = new Bundle(); }
	/**
	 * Ignored until FBAPIBeginMessage has created a bundle.
	 */
	public void FBAPIAddMessageElement(String Key, String Value) { if (mFBAPICurrentMessage != null) { mFBAPICurrentMessage.putString(Key, Value); } }
	public void FBAPIPublish(String Where) {
		if (mFBAPICurrentMessage != null) {
			// Only the first publish moves -1 to 0, which makes the next tick create a session.
			// Later publishes keep the state reached before.
			if (mFBAPISessionOpen.get() == -1) { mFBAPISessionOpen.set(0); }
			mFBAPICurrentWhere = Where;
			// Set last, after the bundle and the target are in place, so a tick that sees true has
			// both.
			mFBAPIPost.set(true);
		}
	}
	
	
    
    
    
    
    
    
    
    
    
    
}
