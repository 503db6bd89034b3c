/*
 * Stand-in for the native G2 engine (libG2Lib.so): not the engine. It defines every native
 * method of com.gardenor.G2.G2Interface and logs each call's name and arguments through
 * android.util.Log.i with the tag G2Lib, e.g. "Acc -2 1 3 100 1". Init hands out a new context
 * number, Deinit ends it; Step and BackButton answer 1 for a live context, 0 otherwise.
 * No rendering, no game.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

#define G2_FN(name) Java_com_gardenor_G2_G2Interface_##name
#define MAX_CONTEXTS 4096

static int NextContext = 0;
static char LiveContext[MAX_CONTEXTS];

//-------------------------------------------------------------------------------
static void G2Log(JNIEnv *env, const char *format, ...)
{
	char Text[2048];
	va_list args;
	va_start(args, format);
	vsnprintf(Text, sizeof(Text), format, args);
	va_end(args);
	jclass Log = (*env)->FindClass(env, "android/util/Log");
	jmethodID LogI = (*env)->GetStaticMethodID(env, Log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, Log, LogI, (*env)->NewStringUTF(env, "G2Lib"), (*env)->NewStringUTF(env, Text));
}

// Copies a Java string into Buffer, "null" for null
static const char *G2Str(JNIEnv *env, jstring S, char *Buffer, int Size)
{
	if (S == NULL) { return "null"; }
	const char *Chars = (*env)->GetStringUTFChars(env, S, NULL);
	snprintf(Buffer, Size, "%s", Chars);
	(*env)->ReleaseStringUTFChars(env, S, Chars);
	return Buffer;
}

static int IsLive(jint ContextPtr) { return ContextPtr > 0 && ContextPtr < MAX_CONTEXTS && LiveContext[ContextPtr]; }

//-------------------------------------------------------------------------------
// Engine life
JNIEXPORT jint JNICALL G2_FN(Init)(JNIEnv *env, jclass cls, jstring APKFile, jstring APPDir, jint TSizeX, jint TSizeY, jint Scale, jint Market, jint AndroidVer)
{
	char A[1024], B[1024];
	if (NextContext + 1 < MAX_CONTEXTS) { NextContext++; }
	LiveContext[NextContext] = 1;
	G2Log(env, "Init %s %s %d %d %d %d %d -> %d", G2Str(env, APKFile, A, sizeof(A)), G2Str(env, APPDir, B, sizeof(B)), TSizeX, TSizeY, Scale, Market, AndroidVer, NextContext);
	return NextContext;
}
JNIEXPORT void JNICALL G2_FN(Deinit)(JNIEnv *env, jclass cls, jint ContextPtr)
{
	if (IsLive(ContextPtr)) { LiveContext[ContextPtr] = 0; }
	G2Log(env, "Deinit %d", ContextPtr);
}
JNIEXPORT jint JNICALL G2_FN(Step)(JNIEnv *env, jclass cls, jint ContextPtr) { G2Log(env, "Step %d", ContextPtr); return IsLive(ContextPtr); }
JNIEXPORT void JNICALL G2_FN(Pause)(JNIEnv *env, jclass cls, jint ContextPtr) { G2Log(env, "Pause %d", ContextPtr); }
JNIEXPORT void JNICALL G2_FN(Resume)(JNIEnv *env, jclass cls, jint ContextPtr) { G2Log(env, "Resume %d", ContextPtr); }
JNIEXPORT void JNICALL G2_FN(Resize)(JNIEnv *env, jclass cls, jint ContextPtr, jint NewSizeX, jint NewSizeY) { G2Log(env, "Resize %d %d %d", ContextPtr, NewSizeX, NewSizeY); }
JNIEXPORT jint JNICALL G2_FN(IsInitialized)(JNIEnv *env, jclass cls, jint ContextPtr) { G2Log(env, "IsInitialized %d", ContextPtr); return IsLive(ContextPtr); }
JNIEXPORT jint JNICALL G2_FN(BackButton)(JNIEnv *env, jclass cls, jint ContextPtr) { G2Log(env, "BackButton %d", ContextPtr); return IsLive(ContextPtr); }

//-------------------------------------------------------------------------------
// Contexts
JNIEXPORT void JNICALL G2_FN(ContextLost)(JNIEnv *env, jclass cls, jint ContextPtr) { G2Log(env, "ContextLost %d", ContextPtr); }
JNIEXPORT void JNICALL G2_FN(ContextRecreate)(JNIEnv *env, jclass cls, jint ContextPtr) { G2Log(env, "ContextRecreate %d", ContextPtr); }
JNIEXPORT void JNICALL G2_FN(AppContextLost)(JNIEnv *env, jclass cls, jint ContextPtr) { G2Log(env, "AppContextLost %d", ContextPtr); }
JNIEXPORT void JNICALL G2_FN(AppContextRecreate)(JNIEnv *env, jclass cls, jint ContextPtr) { G2Log(env, "AppContextRecreate %d", ContextPtr); }

//-------------------------------------------------------------------------------
// Input
JNIEXPORT void JNICALL G2_FN(Key)(JNIEnv *env, jclass cls, jint ContextPtr, jint KeyCode, jint KeyIsDown, jint KeyChar, jint ScanCode) { G2Log(env, "Key %d %d %d %d %d", ContextPtr, KeyCode, KeyIsDown, KeyChar, ScanCode); }
JNIEXPORT void JNICALL G2_FN(Acc)(JNIEnv *env, jclass cls, jfloat ValueX, jfloat ValueY, jfloat ValueZ, jlong TimeStamp, jint ContextPtr) { G2Log(env, "Acc %g %g %g %lld %d", ValueX, ValueY, ValueZ, (long long)TimeStamp, ContextPtr); }
JNIEXPORT void JNICALL G2_FN(Compass)(JNIEnv *env, jclass cls, jfloat ValueX, jlong TimeStamp, jint ContextPtr) { G2Log(env, "Compass %g %lld %d", ValueX, (long long)TimeStamp, ContextPtr); }
JNIEXPORT void JNICALL G2_FN(Gyro)(JNIEnv *env, jclass cls, jfloat ValueX, jfloat ValueY, jfloat ValueZ, jlong TimeStamp, jint ContextPtr) { G2Log(env, "Gyro %g %g %g %lld %d", ValueX, ValueY, ValueZ, (long long)TimeStamp, ContextPtr); }
JNIEXPORT void JNICALL G2_FN(Touch)(JNIEnv *env, jclass cls, jlong SentTimePoint, jint Action, jint MainPointerID, jint PointerIndex, jlong PointerID, jint ContextPtr) { G2Log(env, "Touch %lld %d %d %d %lld %d", (long long)SentTimePoint, Action, MainPointerID, PointerIndex, (long long)PointerID, ContextPtr); }
JNIEXPORT void JNICALL G2_FN(GestureTap)(JNIEnv *env, jclass cls, jint ContextPtr, jfloat X, jfloat Y, jint TapCount) { G2Log(env, "GestureTap %d %g %g %d", ContextPtr, X, Y, TapCount); }
JNIEXPORT void JNICALL G2_FN(GestureLongPress)(JNIEnv *env, jclass cls, jint ContextPtr, jfloat X, jfloat Y, jint Direction) { G2Log(env, "GestureLongPress %d %g %g %d", ContextPtr, X, Y, Direction); }
JNIEXPORT void JNICALL G2_FN(GestureSwipe)(JNIEnv *env, jclass cls, jint ContextPtr, jint Direction, jint FingerCount) { G2Log(env, "GestureSwipe %d %d %d", ContextPtr, Direction, FingerCount); }
JNIEXPORT void JNICALL G2_FN(GestureDrag)(JNIEnv *env, jclass cls, jint ContextPtr, jfloat X, jfloat Y, jfloat InitX, jfloat InitY, jint FingerCount) { G2Log(env, "GestureDrag %d %g %g %g %g %d", ContextPtr, X, Y, InitX, InitY, FingerCount); }
JNIEXPORT void JNICALL G2_FN(GestureZoom)(JNIEnv *env, jclass cls, jint ContextPtr, jfloat CurrentScale, jfloat PrevScale, jint FingerCount) { G2Log(env, "GestureZoom %d %g %g %d", ContextPtr, CurrentScale, PrevScale, FingerCount); }
JNIEXPORT void JNICALL G2_FN(GestureRotation)(JNIEnv *env, jclass cls, jint ContextPtr, jfloat CurrentAngle, jfloat PrevAngle, jint FingerCount) { G2Log(env, "GestureRotation %d %g %g %d", ContextPtr, CurrentAngle, PrevAngle, FingerCount); }
JNIEXPORT void JNICALL G2_FN(GestureDoubleTap)(JNIEnv *env, jclass cls, jint ContextPtr, jfloat CX, jfloat CY, jint FingerCount) { G2Log(env, "GestureDoubleTap %d %g %g %d", ContextPtr, CX, CY, FingerCount); }
JNIEXPORT void JNICALL G2_FN(SetupInputHardware)(JNIEnv *env, jclass cls, jint ContextPtr, jint HIVirtTouch, jint HIVirtKeyboard, jint HIGamepad, jint HIMultiTouch) { G2Log(env, "SetupInputHardware %d %d %d %d %d", ContextPtr, HIVirtTouch, HIVirtKeyboard, HIGamepad, HIMultiTouch); }
JNIEXPORT void JNICALL G2_FN(PadButton)(JNIEnv *env, jclass cls, jint ContextPtr, jint KeyCode, jint KeyIsDown) { G2Log(env, "PadButton %d %d %d", ContextPtr, KeyCode, KeyIsDown); }
JNIEXPORT void JNICALL G2_FN(PadThumbs)(JNIEnv *env, jclass cls, jint ContextPtr, jfloat ValueX, jfloat ValueY, jint IsLeft) { G2Log(env, "PadThumbs %d %g %g %d", ContextPtr, ValueX, ValueY, IsLeft); }

//-------------------------------------------------------------------------------
// Environment
JNIEXPORT void JNICALL G2_FN(MarketLicenceMask)(JNIEnv *env, jclass cls, jint Mask, jint Enabled) { G2Log(env, "MarketLicenceMask %d %d", Mask, Enabled); }
JNIEXPORT void JNICALL G2_FN(SetupHardwareFeatures)(JNIEnv *env, jclass cls, jint HFAcc, jint HFGyro, jint HFCompass) { G2Log(env, "SetupHardwareFeatures %d %d %d", HFAcc, HFGyro, HFCompass); }
JNIEXPORT void JNICALL G2_FN(OnLowMemory)(JNIEnv *env, jclass cls) { G2Log(env, "OnLowMemory"); }
JNIEXPORT void JNICALL G2_FN(SetupEnviro)(JNIEnv *env, jclass cls, jstring DeviceModel, jstring Username, jint Market, jobject SpecObject)
{
	char A[1024], B[1024], C[1024];
	// The platform side is named by its class
	jstring ClassName = NULL;
	if (SpecObject != NULL) {
		jclass Class = (*env)->FindClass(env, "java/lang/Class");
		jmethodID GetName = (*env)->GetMethodID(env, Class, "getName", "()Ljava/lang/String;");
		ClassName = (jstring)(*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, SpecObject), GetName);
	}
	G2Log(env, "SetupEnviro %s %s %d %s", G2Str(env, DeviceModel, A, sizeof(A)), G2Str(env, Username, B, sizeof(B)), Market, G2Str(env, ClassName, C, sizeof(C)));
}
