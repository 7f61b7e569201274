package jp.co.drabenix.vegefru.util;

/**
 * The outcome of an in-app billing request. A response of 0 or above is the store's own code
 * (0 is success); a negative one is IabHelper's.
 */
public class IabResult {
	/** The store's code for success. */
	static final int OK = 0;
	/** The store's code for a user who cancelled. IabHelper reports it as USER_CANCELLED. */
	static final int STORE_USER_CANCELED = 1;
	
	/** No billing service answers on this device. */
	static final int SERVICE_MISSING = -1001;
	/** The billing service failed while called. */
	static final int REMOTE_ERROR = -1002;
	/** The store's answer lacks a value it must hold, or its purchase JSON can't be read. */
	static final int BAD_RESPONSE = -1003;
	/** The purchase's signature does not match the licence key. */
	static final int VERIFICATION_FAILED = -1004;
	/** The user cancelled the purchase (VegefruActivity skips its alert for this one). */
	static final int USER_CANCELLED = -1005;
	/** The store's purchase screen could not be started. */
	static final int SEND_INTENT_FAILED = -1006;
	
	private final int response;
	
	IabResult(int response) {
		this.response = (response == STORE_USER_CANCELED) ? USER_CANCELLED : response;
	}
	
	public int getResponse() {
		return response;
	}
	
	public boolean isSuccess() {
		return response == OK;
	}
	
	public boolean isFailure() {
		return !isSuccess();
	}
	
	@Override
	public String toString() {
		return "IabResult " + response;
	}
}
