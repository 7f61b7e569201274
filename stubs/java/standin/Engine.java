/*
 * Stand-in: the engine's side of a run. The game engine (libvegefru, see stubs/engine/vegefru.c)
 * is played by the stand-in library; through this class a run puts the requests the real engine
 * would make, and reads back what the app told the engine.
 */
package standin;

/**
 * Game URLs are the base URL given to {@link #reset} plus fixed paths:
 * GetGadgetUrl "/vegefru/gadget", GetGuestUrl "/vegefru/guest",
 * GetPermissionUrl "/vegefru/permission", GetPolicyUrl "/vegefru/policy".
 */
public final class Engine {

	private Engine() {
	}

	/** Loads the engine as the app does (NativeManager's static block), then clears it to its defaults. */
	public static void reset(String baseUrl) {
		try {
			Class.forName("jp.co.drabenix.vegefru.NativeManager", true, Engine.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		resetState(baseUrl);
	}

	private static native void resetState(String baseUrl);

	// What the engine asks for
	/** The game stops with this error (IsError, GetErrorMessage) until Release. */
	public static native void setError(String message);
	public static native void setLoading(boolean on);
	public static native void setProgress(boolean on, int value, int max);
	/** Asks for text entry (IsOpenTextView) with this text and MS932 byte limit. */
	public static native void openTextEntry(String message, int maxLength);
	public static native void setClipboard(String text);
	/** 0 none, 1 shop, 2 payment (NativeManager.FUNC_*). */
	public static native void setFunction(int function);
	/** The item to buy (GetPaymentId, GetPaymentNum) and the game server request text for it. */
	public static native void setPayment(String itemId, String requestArg, int num);
	/** Default 0 (NativeManager.DEBUG_VERSION). */
	public static native void setDevelopVersion(int version);
	/** The payment SDK (EnableKuronekoPayment), default on. */
	public static native void setPaymentSdk(boolean on);
	/** The engine opens a page through NativeManager.OpenUrl. */
	public static native void openUrl(String url, String post);

	// What the engine was told
	public static native String basePath();
	public static native String loginUserId();
	public static native String loginUserName();
	public static native boolean loginGuest();
	/** "widthxheight" from onSurfaceChanged. */
	public static native String surfaceSize();
	public static native int touchCount();
	/** "begin|move|end x y" of the last touch. */
	public static native String lastTouch();
	/** The text EndTextView handed back, null until then. */
	public static native String textResult();
	public static native boolean textCancelled();
	/** One "itemId xcount" line per BuyPaymentItem. */
	public static native String boughtItems();
	public static native int finishPaymentCount();
	public static native int releaseCount();
}
