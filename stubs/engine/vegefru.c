/*
 * A stand-in for the game engine library "vegefru" (the native game and its renderer),
 * which is not rebuilt here. It implements every native of jp.co.drabenix.vegefru.NativeManager
 * over plain state, plus the natives of standin.Engine through which a run plays the engine's part.
 *
 * Game URLs: the base URL (a setting, default "http://127.0.0.1:8080", set by standin.Engine.reset)
 * plus these fixed paths:
 *   GetGadgetUrl     -> base + "/vegefru/gadget"
 *   GetGuestUrl      -> base + "/vegefru/guest"
 *   GetPermissionUrl -> base + "/vegefru/permission"
 *   GetPolicyUrl     -> base + "/vegefru/policy"
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_BASE_URL "http://127.0.0.1:8080"

/* NativeManager's class, from Initialize: the engine calls back through it. */
static jclass managerClass = NULL;

static char *baseUrl = NULL;
static char *basePath = NULL;

/* What the engine was told */
static char *loginUserId = NULL;
static char *loginUserName = NULL;
static int loginGuest = 0;
static int surfaceWidth = 0, surfaceHeight = 0;
static int touchCount = 0;
static char lastTouch[64] = "";
static int releaseCount = 0;
static char *textResult = NULL;
static int textCancel = 0;
static char *boughtItems = NULL;
static int finishPaymentCount = 0;

/* What the engine asks for */
static int errorFlag = 0;
static char *errorMessage = NULL;
static int loading = 0;
static int progress = 0, progressValue = 0, progressMax = 0;
static int textOpen = 0;
static char *textMessage = NULL;
static int textMaxLength = 0;
static char *clipboard = NULL;
static int function = 0;
static char *paymentId = NULL;
static char *paymentArg = NULL;
static int paymentNum = 0;
static int developVersion = 0;
static int kuronekoPayment = 1;

static char *copy(const char *s)
{
	if (s == NULL) return NULL;
	char *d = malloc(strlen(s) + 1);
	strcpy(d, s);
	return d;
}

static void set(char **field, const char *s)
{
	free(*field);
	*field = copy(s);
}

/* Stores a Java string (null stays null). */
static void store(JNIEnv *env, char **field, jstring s)
{
	if (s == NULL) {
		set(field, NULL);
		return;
	}
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	set(field, c);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static jstring str(JNIEnv *env, const char *s)
{
	return s == NULL ? NULL : (*env)->NewStringUTF(env, s);
}

static jstring url(JNIEnv *env, const char *path)
{
	const char *base = baseUrl != NULL ? baseUrl : DEFAULT_BASE_URL;
	char *u = malloc(strlen(base) + strlen(path) + 1);
	strcpy(u, base);
	strcat(u, path);
	jstring s = (*env)->NewStringUTF(env, u);
	free(u);
	return s;
}

/* The game's requests end with the game: the next start begins with none. */
static void clearRequests(void)
{
	errorFlag = 0;
	set(&errorMessage, "");
	loading = 0;
	progress = progressValue = progressMax = 0;
	textOpen = 0;
	set(&textMessage, "");
	textMaxLength = 0;
	set(&clipboard, "");
	function = 0;
}

static void touch(const char *kind, int x, int y)
{
	touchCount++;
	snprintf(lastTouch, sizeof lastTouch, "%s %d %d", kind, x, y);
}

/* ---- jp.co.drabenix.vegefru.NativeManager ---- */

#define NM(name) Java_jp_co_drabenix_vegefru_NativeManager_##name

JNIEXPORT void JNICALL NM(Initialize)(JNIEnv *env, jclass cls, jobject obj)
{
	if (managerClass == NULL) managerClass = (*env)->NewGlobalRef(env, cls);
	clearRequests();
}

JNIEXPORT void JNICALL NM(SetBasePath)(JNIEnv *env, jclass cls, jstring path) { store(env, &basePath, path); }

JNIEXPORT void JNICALL NM(Login)(JNIEnv *env, jclass cls, jstring userId, jstring userName, jboolean guest)
{
	store(env, &loginUserId, userId);
	store(env, &loginUserName, userName);
	loginGuest = guest;
}

JNIEXPORT void JNICALL NM(onSurfaceCreated)(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL NM(onSurfaceChanged)(JNIEnv *env, jclass cls, jint w, jint h)
{
	surfaceWidth = w;
	surfaceHeight = h;
}

JNIEXPORT void JNICALL NM(onDrawFrame)(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL NM(TouchBegin)(JNIEnv *env, jclass cls, jint x, jint y) { touch("begin", x, y); }
JNIEXPORT void JNICALL NM(TouchMove)(JNIEnv *env, jclass cls, jint x, jint y) { touch("move", x, y); }
JNIEXPORT void JNICALL NM(TouchEnd)(JNIEnv *env, jclass cls, jint x, jint y) { touch("end", x, y); }

JNIEXPORT void JNICALL NM(Release)(JNIEnv *env, jclass cls)
{
	releaseCount++;
	clearRequests();
}

JNIEXPORT void JNICALL NM(onDestroy)(JNIEnv *env, jclass cls) {}

JNIEXPORT jboolean JNICALL NM(IsError)(JNIEnv *env, jclass cls) { return errorFlag != 0; }
JNIEXPORT jstring JNICALL NM(GetErrorMessage)(JNIEnv *env, jclass cls) { return str(env, errorMessage); }
JNIEXPORT jboolean JNICALL NM(IsLoading)(JNIEnv *env, jclass cls) { return loading != 0; }
JNIEXPORT jboolean JNICALL NM(IsProgress)(JNIEnv *env, jclass cls) { return progress != 0; }
JNIEXPORT jint JNICALL NM(GetProgress)(JNIEnv *env, jclass cls) { return progressValue; }
JNIEXPORT jint JNICALL NM(GetProgressMax)(JNIEnv *env, jclass cls) { return progressMax; }

JNIEXPORT jboolean JNICALL NM(IsOpenTextView)(JNIEnv *env, jclass cls) { return textOpen != 0; }
JNIEXPORT jstring JNICALL NM(GetTextViewMessage)(JNIEnv *env, jclass cls) { return str(env, textMessage); }
JNIEXPORT jint JNICALL NM(GetTextMaxLength)(JNIEnv *env, jclass cls) { return textMaxLength; }

JNIEXPORT void JNICALL NM(EndTextView)(JNIEnv *env, jclass cls, jstring message, jboolean cancel)
{
	store(env, &textResult, message);
	textCancel = cancel;
	textOpen = 0;
}

JNIEXPORT jstring JNICALL NM(GetClipboard)(JNIEnv *env, jclass cls) { return str(env, clipboard); }
JNIEXPORT void JNICALL NM(SetClipboard)(JNIEnv *env, jclass cls, jstring text) { store(env, &clipboard, text); }

JNIEXPORT jint JNICALL NM(GetHSFunction)(JNIEnv *env, jclass cls) { return function; }
JNIEXPORT void JNICALL NM(CallHSFunction)(JNIEnv *env, jclass cls, jint f) { function = f; }

JNIEXPORT jstring JNICALL NM(GetPaymentId)(JNIEnv *env, jclass cls) { return str(env, paymentId); }
JNIEXPORT jint JNICALL NM(GetPaymentNum)(JNIEnv *env, jclass cls) { return paymentNum; }

/* The engine knows the game server's request text only for the item it asked to buy. */
JNIEXPORT jstring JNICALL NM(GetPaymentRequestArg)(JNIEnv *env, jclass cls, jstring value, jint num)
{
	const char *id = value == NULL ? NULL : (*env)->GetStringUTFChars(env, value, NULL);
	int known = id != NULL && paymentId != NULL && strcmp(id, paymentId) == 0;
	if (id != NULL) (*env)->ReleaseStringUTFChars(env, value, id);
	return str(env, known && paymentArg != NULL ? paymentArg : "");
}

JNIEXPORT void JNICALL NM(SetPaymentRequestResult)(JNIEnv *env, jclass cls, jstring message) {}

JNIEXPORT jint JNICALL NM(BuyPaymentItem)(JNIEnv *env, jclass cls, jstring itemId, jint count, jstring value, jstring packingCd)
{
	const char *id = itemId == NULL ? "" : (*env)->GetStringUTFChars(env, itemId, NULL);
	size_t old = boughtItems == NULL ? 0 : strlen(boughtItems);
	char *items = malloc(old + strlen(id) + 32);
	sprintf(items, "%s%s%s x%d", old ? boughtItems : "", old ? "\n" : "", id, (int)count);
	free(boughtItems);
	boughtItems = items;
	if (itemId != NULL) (*env)->ReleaseStringUTFChars(env, itemId, id);
	return 1;	/* granted */
}

JNIEXPORT void JNICALL NM(FinishPayment)(JNIEnv *env, jclass cls) { finishPaymentCount++; }

JNIEXPORT jint JNICALL NM(GetDevelopVersion)(JNIEnv *env, jclass cls) { return developVersion; }
JNIEXPORT jint JNICALL NM(EnableKuronekoPayment)(JNIEnv *env, jclass cls) { return kuronekoPayment; }
JNIEXPORT jboolean JNICALL NM(IsInspectVersion)(JNIEnv *env, jclass cls) { return JNI_FALSE; }

JNIEXPORT jstring JNICALL NM(GetGadgetUrl)(JNIEnv *env, jclass cls) { return url(env, "/vegefru/gadget"); }
JNIEXPORT jstring JNICALL NM(GetGuestUrl)(JNIEnv *env, jclass cls) { return url(env, "/vegefru/guest"); }
JNIEXPORT jstring JNICALL NM(GetPermissionUrl)(JNIEnv *env, jclass cls) { return url(env, "/vegefru/permission"); }
JNIEXPORT jstring JNICALL NM(GetPolicyUrl)(JNIEnv *env, jclass cls) { return url(env, "/vegefru/policy"); }

/* ---- standin.Engine: the run plays the engine's part ---- */

#define EN(name) Java_standin_Engine_##name

JNIEXPORT void JNICALL EN(resetState)(JNIEnv *env, jclass cls, jstring base)
{
	store(env, &baseUrl, base);
	set(&basePath, NULL);
	set(&loginUserId, NULL);
	set(&loginUserName, NULL);
	loginGuest = 0;
	surfaceWidth = surfaceHeight = 0;
	touchCount = 0;
	lastTouch[0] = '\0';
	releaseCount = 0;
	set(&textResult, NULL);
	textCancel = 0;
	set(&boughtItems, NULL);
	finishPaymentCount = 0;
	clearRequests();
	set(&paymentId, "");
	set(&paymentArg, "");
	paymentNum = 0;
	developVersion = 0;
	kuronekoPayment = 1;
}

JNIEXPORT void JNICALL EN(setError)(JNIEnv *env, jclass cls, jstring message)
{
	store(env, &errorMessage, message);
	errorFlag = 1;
}

JNIEXPORT void JNICALL EN(setLoading)(JNIEnv *env, jclass cls, jboolean on) { loading = on; }

JNIEXPORT void JNICALL EN(setProgress)(JNIEnv *env, jclass cls, jboolean on, jint value, jint max)
{
	progress = on;
	progressValue = value;
	progressMax = max;
}

JNIEXPORT void JNICALL EN(openTextEntry)(JNIEnv *env, jclass cls, jstring message, jint maxLength)
{
	store(env, &textMessage, message);
	textMaxLength = maxLength;
	set(&textResult, NULL);
	textCancel = 0;
	textOpen = 1;
}

JNIEXPORT void JNICALL EN(setClipboard)(JNIEnv *env, jclass cls, jstring text) { store(env, &clipboard, text); }
JNIEXPORT void JNICALL EN(setFunction)(JNIEnv *env, jclass cls, jint f) { function = f; }

JNIEXPORT void JNICALL EN(setPayment)(JNIEnv *env, jclass cls, jstring itemId, jstring requestArg, jint num)
{
	store(env, &paymentId, itemId);
	store(env, &paymentArg, requestArg);
	paymentNum = num;
}

JNIEXPORT void JNICALL EN(setDevelopVersion)(JNIEnv *env, jclass cls, jint version) { developVersion = version; }
JNIEXPORT void JNICALL EN(setPaymentSdk)(JNIEnv *env, jclass cls, jboolean on) { kuronekoPayment = on ? 1 : 0; }

/* The engine opens a page: it hands the URL and post body to NativeManager.OpenUrl. */
JNIEXPORT void JNICALL EN(openUrl)(JNIEnv *env, jclass cls, jstring openUrl, jstring post)
{
	jmethodID m = (*env)->GetStaticMethodID(env, managerClass, "OpenUrl", "(Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, managerClass, m, openUrl, post);
}

JNIEXPORT jstring JNICALL EN(basePath)(JNIEnv *env, jclass cls) { return str(env, basePath); }
JNIEXPORT jstring JNICALL EN(loginUserId)(JNIEnv *env, jclass cls) { return str(env, loginUserId); }
JNIEXPORT jstring JNICALL EN(loginUserName)(JNIEnv *env, jclass cls) { return str(env, loginUserName); }
JNIEXPORT jboolean JNICALL EN(loginGuest)(JNIEnv *env, jclass cls) { return loginGuest != 0; }

JNIEXPORT jstring JNICALL EN(surfaceSize)(JNIEnv *env, jclass cls)
{
	char s[32];
	snprintf(s, sizeof s, "%dx%d", surfaceWidth, surfaceHeight);
	return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jint JNICALL EN(touchCount)(JNIEnv *env, jclass cls) { return touchCount; }
JNIEXPORT jstring JNICALL EN(lastTouch)(JNIEnv *env, jclass cls) { return str(env, lastTouch); }
JNIEXPORT jstring JNICALL EN(textResult)(JNIEnv *env, jclass cls) { return str(env, textResult); }
JNIEXPORT jboolean JNICALL EN(textCancelled)(JNIEnv *env, jclass cls) { return textCancel != 0; }
JNIEXPORT jstring JNICALL EN(boughtItems)(JNIEnv *env, jclass cls) { return str(env, boughtItems == NULL ? "" : boughtItems); }
JNIEXPORT jint JNICALL EN(finishPaymentCount)(JNIEnv *env, jclass cls) { return finishPaymentCount; }
JNIEXPORT jint JNICALL EN(releaseCount)(JNIEnv *env, jclass cls) { return releaseCount; }
