package jp.co.drabenix.vegefru.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import jp.co.drabenix.vegefru.GameSecurity;

import org.json.JSONException;

/**
 * In-app billing of one-time items through the store's billing service (interface version 3).
 * Listeners of the asynchronous requests are called on the main thread.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String STORE_PACKAGE = "com.android.vending";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE = "inapp";
	
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String BUY_INTENT = "BUY_INTENT";
	private static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	
	public interface OnIabPurchaseFinishedListener {
		/** purchase is null unless the result is a success. */
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}
	
	public interface QueryInventoryFinishedListener {
		/** inv is null unless the result is a success. */
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	private final Context context;
	/** The licence key (Base64 X.509). It is decoded only when a signature is checked. */
	private final String licenseKey;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Set once the service has answered that it supports billing. */
	private volatile IInAppBillingService service;
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;
	
	public IabHelper(Context context, String licenseKey) {
		this.context = context;
		this.licenseKey = licenseKey;
	}
	
	/**
	 * Binds the store's billing service and asks whether it supports items. A device where no
	 * such service answers gets a failure.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(STORE_PACKAGE);
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if( services == null || services.isEmpty() ){
			Log.w(TAG, "No billing service on this device.");
			listener.onIabSetupFinished(new IabResult(IabResult.SERVICE_MISSING));
			return;
		}
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				IInAppBillingService bound = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				if( bound == null ){
					result = new IabResult(IabResult.SERVICE_MISSING);
				}else{
					try{
						result = new IabResult(bound.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE));
					}catch( RemoteException e ){
						result = new IabResult(IabResult.REMOTE_ERROR);
					}
				}
				if( result.isSuccess() ){
					service = bound;
				}else{
					Log.w(TAG, "Billing set-up failed: " + result);
					context.unbindService(this);
				}
				listener.onIabSetupFinished(result);
			}
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};
		if( !context.bindService(intent, connection, Context.BIND_AUTO_CREATE) ){
			listener.onIabSetupFinished(new IabResult(IabResult.SERVICE_MISSING));
		}
	}
	
	/**
	 * Asks the store to buy sku and opens its purchase screen; handleActivityResult takes its
	 * answer. A refusal by the store reaches the listener at once. Throws IllegalStateException
	 * before set-up has succeeded.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		IInAppBillingService s = service;
		if( s == null ){
			throw new IllegalStateException("Billing is not set up.");
		}
		int response;
		try{
			Bundle buy = s.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, payload);
			response = responseOf(buy);
			if( response == IabResult.OK ){
				PendingIntent buyIntent = buy.getParcelable(BUY_INTENT);
				if( buyIntent == null ){
					response = IabResult.BAD_RESPONSE;
				}else{
					purchaseRequestCode = requestCode;
					purchaseListener = listener;
					act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					return;
				}
			}
		}catch( RemoteException e ){
			response = IabResult.REMOTE_ERROR;
		}catch( IntentSender.SendIntentException e ){
			purchaseListener = null;
			response = IabResult.SEND_INTENT_FAILED;
		}
		listener.onIabPurchaseFinished(new IabResult(response), null);
	}
	
	/**
	 * Takes the store purchase screen's result. Returns false when the result is not for the
	 * purchase this helper started.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if( purchaseListener == null || requestCode != purchaseRequestCode ){
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		
		int response;
		Purchase purchase = null;
		if( resultCode == Activity.RESULT_CANCELED ){
			response = IabResult.USER_CANCELLED;
		}else if( resultCode != Activity.RESULT_OK || data == null ){
			response = IabResult.BAD_RESPONSE;
		}else{
			response = responseOf(data.getExtras());
			if( response == IabResult.OK ){
				String json = data.getStringExtra(PURCHASE_DATA);
				String signature = data.getStringExtra(DATA_SIGNATURE);
				try{
					if( json == null || signature == null ){
						response = IabResult.BAD_RESPONSE;
					}else{
						purchase = new Purchase(json, signature);
						if( !verify(json, signature) ){
							response = IabResult.VERIFICATION_FAILED;
							purchase = null;
						}
					}
				}catch( JSONException e ){
					response = IabResult.BAD_RESPONSE;
				}
			}
		}
		listener.onIabPurchaseFinished(new IabResult(response), purchase);
		return true;
	}
	
	/**
	 * Asks the store to consume the purchase, so it can be bought again. Its callers pass no listener.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService s = service;
		new Thread(new Runnable() {
			public void run() {
				int response;
				if( s == null ){
					response = IabResult.SERVICE_MISSING;
				}else if( TextUtils.isEmpty(purchase.getToken()) ){
					response = IabResult.BAD_RESPONSE;
				}else{
					try{
						response = s.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					}catch( RemoteException e ){
						response = IabResult.REMOTE_ERROR;
					}
				}
				final IabResult result = new IabResult(response);
				if( result.isFailure() ){
					Log.w(TAG, "Consume of " + purchase.getSku() + " failed: " + result);
				}
			}
		}).start();
	}
	
	/**
	 * Asks the store for the items owned and not yet consumed. Purchases whose signature does not
	 * match the licence key are left out. Throws IllegalStateException before set-up has succeeded.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final IInAppBillingService s = service;
		if( s == null ){
			throw new IllegalStateException("Billing is not set up.");
		}
		new Thread(new Runnable() {
			public void run() {
				Inventory inventory = new Inventory();
				int response = IabResult.OK;
				try{
					String continuation = null;
					do{
						Bundle owned = s.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, continuation);
						response = responseOf(owned);
						if( response != IabResult.OK ) break;
						ArrayList<String> dataList = owned.getStringArrayList(PURCHASE_DATA_LIST);
						ArrayList<String> signatureList = owned.getStringArrayList(SIGNATURE_LIST);
						if( dataList == null || signatureList == null || dataList.size() != signatureList.size() ){
							response = IabResult.BAD_RESPONSE;
							break;
						}
						for( int i = 0 ; i < dataList.size() ; ++ i ){
							Purchase purchase = new Purchase(dataList.get(i), signatureList.get(i));
							if( verify(purchase.getOriginalJson(), purchase.getSignature()) ){
								inventory.addPurchase(purchase);
							}else{
								Log.w(TAG, "An owned purchase with a bad signature is left out.");
							}
						}
						continuation = owned.getString(CONTINUATION_TOKEN);
					}while( !TextUtils.isEmpty(continuation) );
				}catch( RemoteException e ){
					response = IabResult.REMOTE_ERROR;
				}catch( JSONException e ){
					response = IabResult.BAD_RESPONSE;
				}
				final IabResult result = new IabResult(response);
				final Inventory inv = result.isSuccess() ? inventory : null;
				mainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}
	
	/** The store's response code in an answer; BAD_RESPONSE when it holds none. */
	private static int responseOf(Bundle answer) {
		Object code = (answer == null) ? null : answer.get(RESPONSE_CODE);
		if( code instanceof Integer || code instanceof Long ){
			return ((Number) code).intValue();
		}
		return IabResult.BAD_RESPONSE;
	}
	
	/**
	 * True only when signature is the licence key's SHA1withRSA signature of signedData. A key
	 * that is not a public key refuses every purchase.
	 */
	private boolean verify(String signedData, String signature) {
		if( TextUtils.isEmpty(licenseKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) ){
			return false;
		}
		try{
			return GameSecurity.verify(GameSecurity.generatePublicKey(licenseKey), signedData, signature);
		}catch( IllegalArgumentException e ){
			Log.e(TAG, "The licence key is not a public key; the purchase is refused.");
			return false;
		}
	}
}
