/*
 * Hosts the game's GL view and drives it with a 33 ms timer. Each tick hops to the main thread
 * through a shared Handler and polls NativeManager for errors, loading and download progress, shop
 * or payment requests, URLs to open, text-input requests and clipboard text, then requests a
 * render. Touch and back-key events go to NativeManager, or end the activity with an "error"
 * extra. Purchases take one of two paths, chosen once in onCreate by
 * NativeManager.EnableKuronekoPayment(): the KuronekoPayment instance or the static IabHelper.
 * Each exit of StartPayment, and each purchase callback, calls NativeManager.FinishPayment().
 */
package jp.co.drabenix.vegefru;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ixrorio.kuronekopayment.BillingGameInfo;
import com.ixrorio.kuronekopayment.BillingSecurity;
import com.ixrorio.kuronekopayment.KuronekoPayment;
import com.ixrorio.kuronekopayment.PaymentResult;
import com.ixrorio.kuronekopayment.Product;
import com.ixrorio.kuronekopayment.PurchaseListener;
import com.ixrorio.kuronekopayment.ServerManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.drabenix.vegefru.util.IabHelper;
import jp.co.drabenix.vegefru.util.IabResult;
import jp.co.drabenix.vegefru.util.Inventory;
import jp.co.drabenix.vegefru.util.Purchase;

public class VegefruActivity extends Activity {
	
	/**
	 * Static so that VegefruRenderer.onSurfaceCreated can read it at login; set from the launching
	 * intent in onCreate, together with userName and isGuest.
	 */
	public static String userId;
	public static String userName;
	public static boolean isGuest;
	/**
	 * Set once the activity ends itself (error or back key), so timer ticks already queued do
	 * nothing.
	 */
	private boolean finish = false;
	/**
	 * True from onPause until onResume; timer ticks are skipped meanwhile.
	 */
	private boolean pause = false;
	private VegefruGLSurfaceView mGLView;
	private ProgressDialog loadDlg = null;
	private ProgressDialog progDlg = null;
	private Timer timer;
	/**
	 * Created when the class is initialised, so it posts to the looper of the thread that first
	 * loads the class; timer ticks and CheckInventory both post through it.
	 */
	private static Handler handler = new Handler();
	/**
	 * Stops a second EditTextActivity from being launched while NativeManager still reports an
	 * open text view; cleared in onActivityResult.
	 */
	private boolean openTextView = false;
	private KuronekoPayment paymentInstance;
	/**
	 * The verify callback checks purchase data against a public key built from the IAB_LICENSE_KEY
	 * string resource.
	 */
	private BillingGameInfo gameInfo
		= new BillingGameInfo("O_PWZ","2","AS-1.0.16",new BillingGameInfo.Security() {
			@Override
			public boolean verify(String signedData, String signature) {
				return GameSecurity.verify(
					GameSecurity.generatePublicKey(getString(R.string.IAB_LICENSE_KEY)),signedData,signature);
			}
		});
	/**
	 * Stays null when the KuronekoPayment path is used or when setup failed; StartPayment and
	 * CheckInventory test for null before using it.
	 */
	private static IabHelper iabHelper = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
		Intent intent = getIntent();		
		// Missing extras give null strings and a false guest flag.
		userId = intent.getStringExtra("userId");
		userName = intent.getStringExtra("userName");
		isGuest = intent.getBooleanExtra("guest", false);
		
		//GLサーフェスビューの生成
		mGLView = new VegefruGLSurfaceView(this);
		setContentView(mGLView);
		
		//デバッグの初期化
		debug.EnableTrace(this);
		
		//ダイアログの初期化
		loadDlg = new ProgressDialog(this);
		loadDlg.setMessage("読み込み中...");
		loadDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDlg = new ProgressDialog(this);
		progDlg.setMessage("追加データをダウンロードしています...");
		progDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progDlg.setMax(100);
		
		//終了フラグ
		finish = false;
		pause = false;
		
		//テキストビュー
		openTextView = false;
		
		//おアイテム購入システムの初期化
		if( NativeManager.EnableKuronekoPayment() != 0 ){
			this.paymentInstance = KuronekoPayment.getInstance(this,gameInfo);
		}else{
			iabHelper = new IabHelper(this,getString(R.string.IAB_LICENSE_KEY));
			// Setup completes asynchronously; on failure the helper is dropped, so a later
			// purchase shows an alert instead of using a helper that is not set up.
			iabHelper.startSetup( new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if( !result.isSuccess() ){
						iabHelper = null;
					}
				}
			});
		}
		
		//タイマーの準備
		timer = new Timer(false);
		// Timer callbacks run on the timer's own thread, so the work is posted to handler, which
		// runs it on the handler's thread where dialogs and views are touched; no initial delay,
		// then one tick every 33 ms (about 30 per second).
		timer.schedule( new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// Ticks keep coming while paused or after finishing, until onDestroy
						// cancels the timer; these flags skip them.
						if( finish || pause ) return;
						
						//更新
						TopActivity.UpdateToken(false);
						if( NativeManager.IsError() ){
							//エラー終了のとき
							String error = NativeManager.GetErrorMessage();
							// On error the native side is released and the message returns to the
							// caller in the "error" extra, still with RESULT_OK.
							NativeManager.Release();
							Intent intent = new Intent();
							intent.putExtra("error",error);
							VegefruActivity.this.setResult(RESULT_OK,intent);
							VegefruActivity.this.finish();
							// finish() does not stop the timer, so this flag makes every later
							// tick return at once until onDestroy cancels it.
							finish = true;
							return;
						}else{
							//ローディング
							if( NativeManager.IsLoading() )
								loadDlg.show();
							else loadDlg.hide();
							
							//ダウンロードのプログレス
							if( NativeManager.IsProgress() ){
								progDlg.show();
								progDlg.setProgress(NativeManager.GetProgress());
								progDlg.setMax(NativeManager.GetProgressMax());
							}else{
								progDlg.hide();
							}
							//ハイブリッド機能の呼び出し
							int function = NativeManager.GetHSFunction();
							// Only one requested function is handled per tick, and the request is
							// reset to FUNC_NONE afterwards so the next tick does not run it
							// again.
							if( function != NativeManager.FUNC_NONE ){
								switch( function ){
								case NativeManager.FUNC_SHOP:
									//ゲームショップ起動
									TopActivity.Shop();
									break;
								case NativeManager.FUNC_PAYMENT:
									//アイテム購入
									StartPayment(NativeManager.GetPaymentId());
									break;
								}
								NativeManager.CallHSFunction(NativeManager.FUNC_NONE);
							}
							
							//ネイティブでWebが開きたいとき
							String url = NativeManager.GetOpenUrl();
							// A null or empty URL means nothing to open; clearing it after opening
							// makes each request open one page.
							if( url != null && url.length() != 0 ){
								OpenUrl(url,NativeManager.GetOpenUrlPost());
								NativeManager.OpenUrl(null,null);
							}
							
							//テキストビュー
							if( NativeManager.IsOpenTextView() && openTextView == false ){
								Intent intent = new Intent(VegefruActivity.this, EditTextActivity.class);
								intent.putExtra("message",NativeManager.GetTextViewMessage());
								intent.putExtra("maxLength",NativeManager.GetTextMaxLength());
								// Request code 0; the text comes back through onActivityResult,
								// which clears openTextView.
								startActivityForResult(intent,0);
								openTextView = true;
							}
							
							//クリップボード
							if( NativeManager.GetClipboard().length() > 0 ) {
								ClipboardManager clipBoard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
								clipBoard.setText(NativeManager.GetClipboard().toString());
								// Clearing the native clipboard text makes each copy happen once
								// rather than on every tick.
								NativeManager.SetClipboard("");
							}
						}
						
						//レンダリング
						mGLView.requestRender();
					}
				});
			}
		}, 0, 33);
		
		debug.TRACE("onCreate");
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pauses the GL thread as well as the timer work.
    	mGLView.onPause();
    	pause = true;
    	
		debug.TRACE("onPause");
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	mGLView.onResume();
    	pause = false;
    	
		debug.TRACE("onResume");
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Stops the ticks before the payment resources and native state are released.
    	timer.cancel();
    	if( this.paymentInstance != null ){
    		this.paymentInstance.releaseResource();
    	}
    	NativeManager.onDestroy();
    	
    	debug.TRACE("onDestroy");
    }
    
    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	
    	debug.TRACE("onLowMemory");
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    // Number of pointers, used only for ACTION_MOVE.
	    int pc = event.getPointerCount();
	    // Pointer index packed into the action bits, e.g. second finger down gives action 0x105
	    // (ACTION_POINTER_2_DOWN) and fi = 1.
	    int fi = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
	    
    	// Switches on the full action including the index bits, so a pointer-down at index 1 or 2
    	// matches the POINTER_2 and POINTER_3 cases rather than ACTION_POINTER_DOWN.
    	switch(event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		// ACTION_DOWN carries index 0, so fi is 0 here.
    		NativeManager.TouchBegin((int)event.getX(fi), (int)event.getY(fi));
    		break;
    	case MotionEvent.ACTION_POINTER_DOWN:
            NativeManager.TouchBegin((int)event.getX(fi), (int)event.getY(fi));
    		break;
		case MotionEvent.ACTION_POINTER_2_DOWN:
	    case MotionEvent.ACTION_POINTER_3_DOWN:
	    	NativeManager.TouchBegin((int)event.getX(fi), (int)event.getY(fi));
	    	break;
    	case MotionEvent.ACTION_UP:
            NativeManager.TouchEnd((int)event.getX(fi), (int)event.getY(fi));
    		break;
    	case MotionEvent.ACTION_POINTER_UP:
            NativeManager.TouchEnd((int)event.getX(fi), (int)event.getY(fi));
    		break;
		case MotionEvent.ACTION_POINTER_2_UP:
	    case MotionEvent.ACTION_POINTER_3_UP:
	    	NativeManager.TouchEnd((int)event.getX(fi), (int)event.getY(fi));
	    	break;
    	case MotionEvent.ACTION_MOVE:
    		// Each move reports every pointer's position in index order; no pointer id is passed.
    		for(int i = 0; i < pc; ++i) {
                NativeManager.TouchMove((int)event.getX(i), (int)event.getY(i));
    		}
    		break;
    	}
    	
    	return super.onTouchEvent(event);
	}
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch( event.getKeyCode() ){
        case KeyEvent.KEYCODE_BACK:
	        // Only the key-down ends the activity, with an empty "error" extra so the caller sees
	        // a normal exit; other back-key actions are consumed by returning true.
	        if( event.getAction() == KeyEvent.ACTION_DOWN ){
                NativeManager.Release();
				Intent intent = new Intent();
				intent.putExtra("error","");
				VegefruActivity.this.setResult(RESULT_OK,intent);
				VegefruActivity.this.finish();
				finish = true;
				return false;
       		}
            return true;
        }
    	
    	return super.dispatchKeyEvent(event);
    }
    
    /**
     * Starts WebActivity with the URL and optional POST body; no result is expected.
     */
    private void OpenUrl(String url,String post) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url",url);
		intent.putExtra("post",post);
 		this.startActivity(intent);
    }
    
    /**
     * Request code given to launchPurchaseFlow, so that handleActivityResult can recognise the
     * purchase result.
     */
    private static final int ProductReqCode = 10001;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results not tagged "EditText" are offered to iabHelper first; if it handles them, the
		// method returns before the text-view handling.
		if( data != null ){
			String strName = data.getStringExtra("activityname");
			if( strName == null || strName == "" || !strName.equals("EditText") ){
				//おアイテム
				if (iabHelper != null && (iabHelper.handleActivityResult(requestCode, resultCode, data)))
				    return;
			}
		}

		// Any other result is treated as the text view closing: RESULT_OK passes the typed
		// message, anything else sends an empty string with the cancel flag set.
		if( resultCode == RESULT_OK ){
			//EditView
			NativeManager.EndTextView(data.getStringExtra("message"),false);
		}else{
			NativeManager.EndTextView("",true);
		}
		openTextView = false;
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void StartPayment(final String strId){
		// Asks the native side for the request argument for one unit of the item; an empty
		// argument stops the purchase with an alert.
		String arg = NativeManager.GetPaymentRequestArg(strId, 1);
		if( arg.length() <= 0 ){
			Alert("アイテム購入エラー","アイテム情報がありません。");
			NativeManager.FinishPayment();
			return;
		}
		
		if( NativeManager.EnableKuronekoPayment() != 0 ){
			// Only the master version uses release mode. An inspect build still goes to the ALPHA domain.
			if( NativeManager.GetDevelopVersion() == NativeManager.MASTER_VERSION ){
				if( !NativeManager.IsInspectVersion() )
					this.paymentInstance.setServerDomain(ServerManager.Domain.REAL);
				else
					this.paymentInstance.setServerDomain(ServerManager.Domain.ALPHA);
				this.paymentInstance.setPaymentMode(KuronekoPayment.PaymentMode.RELEASE);
			}else{
				this.paymentInstance.setServerDomain(ServerManager.Domain.ALPHA);
				this.paymentInstance.setPaymentMode(KuronekoPayment.PaymentMode.DEVELOP);
			}
			// The native argument travels with the product to the game server; the payload is
			// empty.
			Product product = new Product.Builder( strId ).payload("").reqDecriptionToGameServer(arg).build();
			// requestPurchase returning false means the request was not started, so the alert and
			// FinishPayment run here instead of in the listener.
			if( !paymentInstance.requestPurchase(product,userId,new PurchaseListener() {
					@Override
					public void onPurchase(String productId, PaymentResult paymentResult) {
						PaymentResult.Level level = paymentResult.getLevel();
						// Defaults to the library's error text, or empty; each case below replaces
						// it.
						String message = paymentResult.getErrorMessage() != null ? paymentResult.getErrorMessage().getErrorMessage() : "";
						BillingSecurity.VerifiedPurchase vPurchase;
						switch (level) {
						// Only the PURCHASED state hands the game server's response to the native
						// side; every state clears the message, so no alert appears.
						case RESULT_OK:
							// 購入成功なのでサーバー側でのアイテム付与状態の確認
							vPurchase = paymentResult.getVerifiedPurchase();
							// サーバー側でのアイテム付与状態の確認
							if (vPurchase.purchaseState == BillingSecurity.PurchaseState.PURCHASED) {
								NativeManager.SetPaymentRequestResult( paymentResult.getGameServerResponseContent() );
								message = "";
							} else if (vPurchase.purchaseState == BillingSecurity.PurchaseState.REFUNDED) {
								message = "";
							} else if (vPurchase.purchaseState == BillingSecurity.PurchaseState.CANCELED) {
								message = "";
							} else {
								message = "";
							}
							break;
						case BILLING_UNSUPPORTED:
							// おアイテム決済のアプリ内課金をサポートしていない場合のエラー
							message = "ご利用の端末は、アプリ内課金に対応しておりません。\nPlayストア(旧マーケット)を更新してください。";
							break;
						case RESULT_SERVICE_UNAVAILABLE:
							// ネットワーク接続時にBillingServiceとの通信がうまくいかなかった場合のエラー
							message = "購入リクエストに失敗しました。\n通信環境の良い場所で再度購入してください。";
							break;
						case RESULT_BILLING_UNAVAILABLE:
							// 購入リクエストの通信に失敗した場合のエラー
							message = "API_VERSIONが認識されませんでした。";
							break;
						case RESULT_ITEM_UNAVAILABLE:
							// GooglePlayのapplicationIdやproductIdに登録がない場合のエラー
							message = "この商品を購入することは出来ません。";
							break;
						case RESULT_DEVELOPER_ERROR:
							// 購入リクエストが不正
							message = "リクエストが不正です。";
							break;
						case RESULT_ERROR:
							message = "予期せぬエラーが発生しました。";
							break;
						case REMOTE_EXCEPTION:
							message = "リクエスト例外が発生しました。";
							break;
						case GET_TRANSACTION_ID_ERROR:
							message = "トランザクションエラーが発生しました。";
							break;
						case SIGNATURE_VERIFICATION_ERROR:
							message = "署名検証に失敗しました。";
							break;
						case DELIVER_ITEM_ERROR:
							//アイテムの配信に失敗
							paymentInstance.sendSupportMailToIxrorioCS("O_PWZ", userId, productId);
							message = "";
							break;
						default:
							message = "";
							break;
						}
						
						// An empty message means no alert; FinishPayment runs after every result.
						if( message.length() > 0 ){
							Alert("アイテム購入エラー",message);
						}
						NativeManager.FinishPayment();
					}
			}) ){
				Alert("アイテム購入エラー","入力パラメータが不正です。");
				NativeManager.FinishPayment();
			}
		}else{
			// Null here means setup failed or the helper was never created.
			if( iabHelper == null ){
				Alert("アイテム購入エラー","アイテム情報がありません");
				NativeManager.FinishPayment();
				return;
			}
			
			try{
				iabHelper.launchPurchaseFlow(this, strId, ProductReqCode,
					new IabHelper.OnIabPurchaseFinishedListener() {
						@Override
						public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
							//購入処理完了
							NativeManager.FinishPayment();
							if (result.isFailure()) {
								// Response -1005 ends quietly; any other failure alerts and then
								// rescans owned purchases through CheckInventory.
								if( result.getResponse() != -1005 ){
									Alert("アイテム購入エラー","アイテムを購入出来ませんでした");
									CheckInventory();
								}
								return;
							}
							//アイテム付与
							int ret = NativeManager.BuyPaymentItem(   purchase.getSku(),1
									, purchase.getOriginalJson(), purchase.getSignature() );
							// The purchase is consumed only when the native grant returns 1;
							// otherwise it stays owned, so a later CheckInventory finds it and
							// tries the grant again.
							if( ret == 1 ){
								iabHelper.consumeAsync(purchase, null);
							}else{
								Alert("アイテム購入エラー","アイテム購入に失敗しました");
							}
						}
					}, "");
			}catch( IllegalStateException e ){
				Alert("アイテム購入エラー","アイテムを購入出来ませんでした");
				NativeManager.FinishPayment();
			}
		}
	}

	/**
	 * Non-cancelable dialog whose only button, OK, just dismisses it.
	 */
	private void Alert(String title,String message){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setPositiveButton("OK", null);
	    alert.setCancelable(false);
		alert.create().show();
    }
	
	/**
	 * Grants every purchase the helper still reports as owned and consumes those the native side
	 * accepts (return 1); does nothing without a helper.
	 */
	public static void CheckInventory(){
		if( iabHelper == null )return;
		
		handler.post(new Runnable(){
			@Override
			public void run() {
				try{
					iabHelper.queryInventoryAsync( new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							// Checked again because the static field can change between posting
							// and the callback.
							if( iabHelper == null ) return;
							if (result.isFailure()) {
								return;
							}
							//アイテムを付与
							List<Purchase> purchaseList = inv.getAllPurchases();
				            // An empty inventory grants nothing.
				            for( int i = 0 ; i < purchaseList.size() ; ++ i ){
				                Purchase pi = purchaseList.get(i);
				                int ret = NativeManager.BuyPaymentItem(   pi.getSku(),1
				                						, pi.getOriginalJson(), pi.getSignature() );
				                if( ret == 1 ){
				                	iabHelper.consumeAsync(pi, null);
				                }
				            }
						}
					});
				}catch( IllegalStateException e ){
				}
			}
		});
	}
}
