/*
 * Runs the title screen: it logs in through the Ixrorio SDK, starts the game for a logged-in,
 * debug or guest user, and picks where game data lives before launching VegefruActivity. Pressing
 * Start while logged in asks the SDK to start the game. Without login, debug builds show a list of
 * debug users and other builds go through the guest flow. After the game starts, the SDK's
 * callback sends a token request, and the reply to that request fetches the viewer, parses the
 * server answer and calls StartVegefru. The static SDK instance, login flag and token timer are
 * shared with the static Shop and UpdateToken calls.
 */
package jp.co.drabenix.vegefru;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.net.URLEncoder;
import java.util.Iterator;

import jp.co.ixrorio.hssdk.api.IxrorioActivity;
import jp.co.ixrorio.hssdk.hsinterface.IxrorioApi;
import jp.co.ixrorio.hssdk.hsinterface.IxrorioSdkCallback;
import jp.co.ixrorio.hssdk.opensocial.Response;
import jp.co.ixrorio.hssdk.opensocial.models.Person;
import jp.co.ixrorio.hssdk.opensocial.services.PeopleService;

import org.json.JSONObject;

public class TopActivity extends IxrorioActivity implements AdapterView.OnItemClickListener, View.OnClickListener, IxrorioSdkCallback.Login, IxrorioSdkCallback.Game {
	
	/**
	 * Free space in bytes (80,000,000) that a location must exceed before data is installed there;
	 * the low-space message divides it by 1,000,000 and shows 80.
	 */
	private static final long INSTALL_DATA_SIZE = 80 * 1000 * 1000;
	
	// デバッグ用ログインユーザー（表示名, ビューアーID）
	private static final Object[] debugUsers = {
		"STAFF_01", 4,
		"STAFF_02", 36,
		"STAFF_03", 34,
		"STAFF_04", 42,
		"STAFF_05", 43,
		"STAFF_06", 38,
		"STAFF_07", 39,
		"STAFF_08", 40,
		"STAFF_09", 41,
		"デバッグ00", 20,
		"デバッグ01", 21,
		"デバッグ02", 22,
		"デバッグ03", 23,
		"デバッグ04", 24,
		"デバッグ05", 25,
		"デバッグ06", 26,
		"デバッグ07", 27,
		"デバッグ08", 28,
		"デバッグ09", 29,
		"STAFF_10", 31,
		"STAFF_11", 37,
		"STAFF_12", 44,
		"STAFF_13", 45,
		"TEST_USR", 46,
		"STAFF_14", 47,
		"STAFF_15", 48,
		"STAFF_16", 49,
		"STAFF_17", 50,
		"STAFF_18", 53,
		"STAFF_19", 54,
		"STAFF_20", 55,
		"STAFF_21", 59,
		"STAFF_22", 60,
		"STAFF_23", 61,
		"STAFF_24", 62,
		"STAFF_25", 63,
		"STAFF_15_2", 64,
		"STAFF_15_3", 65,
	};

	/**
	 * onClick compares the clicked view with these fields by identity to route each press.
	 */
	private Button btnStart,btnHelp,btnPolicy;
	/**
	 * Overlay holding the debug user list; it is added to the frame on Start in debug builds and
	 * removed on the first item tap.
	 */
	private LinearLayout debugLayout;
	/**
	 * Set by Start so that a later successful auto-login starts the game at once; cleared when the
	 * game-start result arrives.
	 */
	private boolean didStart = false;		// スタートボタン押下済み
	/**
	 * Static so the static UpdateToken can check it; set by either login callback on success, and
	 * cleared by logout and by onCreate.
	 */
	private static boolean didLogin = false; // ハンゲームログイン済み
	/**
	 * True while a game launch is under way; onMakeRequestResult ignores replies while it is set,
	 * and it is cleared when the game activity returns or storage space is short.
	 */
	private boolean isStart = false; // ベゲフル開始中
	/**
	 * Spinner shown while the SDK starts the game; onMakeRequestResult hides it.
	 */
	private ProgressDialog loadDlg = null;

	/**
	 * Created during construction on the UI thread, so ShowErrorAlert can post dialogs from the
	 * worker thread in GetViewerInfo.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Static so Shop and UpdateToken can reach it without an activity; each onCreate replaces it.
	 */
	private static IxrorioApi hsMngr = null;
	/**
	 * Time in epoch milliseconds before which UpdateToken skips unforced requests; 0 lets the
	 * first call through.
	 */
	private static long updateTokenTime = 0;

	/**
	 * Choice in the install-location dialog: 0 means the device directory, any other value the
	 * external one.
	 */
	private int SelectIdx = 0;
	/**
	 * Kept in fields because the install dialog's OK handler runs after StartVegefru has returned
	 * and reads them from here.
	 */
	private String mUserId = "";
	private String mUserName = "";
	/**
	 * Data directory paths filled in StartVegefru; they stay empty when the directory is
	 * unavailable.
	 */
	private String mDevPath = "";
	private String mSdPath = "";
	private boolean isGuest = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.top);
		
		if(hsMngr != null)
			hsMngr = null;
		
		// The field is static, so every TopActivity shares this one instance.
		this.hsMngr = createIxrorioInstance(TopActivity.this, "YOUR_APP_ID", "YOUR_APP_SECRET");
		
		// The outcome arrives in onAutoLoginResult; if Start was pressed before that, the game
		// starts from there.
		hsMngr.autoLogin();
		hsMngr.showIxrorioBar();

		// スタートボタンを押下
		btnStart = (Button) findViewById(R.id.title_btn1);
		btnStart.setOnClickListener(this);
		// 遊び方ボタンを押下
		btnHelp = (Button) findViewById(R.id.title_btn2);
		btnHelp.setOnClickListener(this);
		// プライバシーポリシー
		btnPolicy = (Button) findViewById(R.id.title_btn3);
		btnPolicy.setOnClickListener(this);

		// A recreated activity needs a fresh login result before Start takes the SDK path.
		didLogin = false;
		didStart = false;
		isStart = false;
		
		// Built once and reused by both Start and the auto-login callback.
		loadDlg = new ProgressDialog(this);
		loadDlg.setMessage("読み込み中...");
		loadDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	
	/**
	 * Does nothing until onCreate has created the SDK instance; the charge result goes to
	 * onHancoinChargeResult, which ignores it.
	 */
	public static void Shop(){
		if(hsMngr == null) return;
		
		hsMngr.hancoinCharge();
	}
	
	/**
	 * Posts to the gadget URL through the SDK at most once every 20 minutes unless forced. After a
	 * call at time T, unforced calls before T + 1,200,000 ms return early. The forced first call
	 * from onGameStartResult gets the reply that drives login; later replies arrive while isStart
	 * is true and are ignored.
	 */
	public static void UpdateToken(boolean force){
		if(hsMngr == null || didLogin == false) return;
		if(force == false && updateTokenTime >= System.currentTimeMillis()) return;
		
		hsMngr.makeRequest(NativeManager.GetGadgetUrl(),"POST", null, "", null, null, null);
		updateTokenTime = System.currentTimeMillis() + 20 * 60 * 1000;
	}
	
	/**
	 * Started for a result so onActivityResult can show the game's error text and clear isStart;
	 * the guest flag comes from the field set in StartVegefru.
	 */
	public void StartVegefruActivity(String uid,String uname)
	{
		Intent intent = new Intent(TopActivity.this, VegefruActivity.class);
		intent.putExtra("userId", uid);
		intent.putExtra("userName",uname);
		intent.putExtra("guest", isGuest);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * Existing data wins: a non-empty private directory comes first, then a non-empty external
	 * one. With no data, a location needs more than INSTALL_DATA_SIZE free. If both qualify, the
	 * user picks; if one does, it is used; otherwise a warning is shown. Example: 50 MB free on
	 * the device and 2 GB on the card selects the card without asking.
	 */
	public void StartVegefru(String uid,String uname,boolean guest)
	{
    	mUserId = uid;
    	mUserName = uname;
    	isGuest = guest;
    	
	    long devSpace = 0;
  	    long sdSpace = 0;
	    String resPath = "";
	    
	    File saveDir = getDir("data", MODE_PRIVATE);
	    if(saveDir != null)
	    {
	    	mDevPath = saveDir.getPath();
	    	// Any file present means data was installed here before.
	    	if(saveDir.listFiles().length > 0)
	    		resPath = mDevPath;
	    	StatFs stat = new StatFs(saveDir.getAbsolutePath());
	    	// The cast comes before the multiplication so large block counts do not overflow int.
	    	devSpace = (long)stat.getBlockSize() * stat.getAvailableBlocks();
	    }
	    
	    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	    {
	    	saveDir = getExternalFilesDir("data");
	    	if(saveDir != null)
	    	{
		    	mSdPath = saveDir.getPath();
		    	// External data is used only when the device directory held nothing.
		    	if(saveDir.listFiles().length > 0 && resPath.length() == 0)
		    		resPath = mSdPath;
	        	// Space is measured on the external storage root, not the app directory.
	        	StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
		    	sdSpace = (long)stat.getBlockSize() * stat.getAvailableBlocks();
	    	}
	    }
	    if(resPath.length() != 0)
	    {
	    	NativeManager.SetFilesDir(resPath);
	    	StartVegefruActivity(uid,uname);
	    	return;
	    }
	    
	    // The comparison is strict, so exactly 80,000,000 free bytes does not qualify.
	    if(INSTALL_DATA_SIZE < devSpace && INSTALL_DATA_SIZE < sdSpace)
	    {
	    	final String items[] = {"本体","外部ストレージ（SDカード）"};
	    	SelectIdx = 0;
	    	
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("インストール先設定");
		    // Initial selection 0 matches the SelectIdx reset, so OK without a tap picks the
		    // device.
		    builder.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SelectIdx = which;
				}
		    });
		    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(SelectIdx == 0)
						NativeManager.SetFilesDir(mDevPath);
					else
						NativeManager.SetFilesDir(mSdPath);	    		
					StartVegefruActivity(mUserId,mUserName);
				}
		    });
		    // Not cancelable, so the user must choose before the game can start.
		    builder.setCancelable(false);
		    builder.create().show();
	    	return;
	    }
	    if(INSTALL_DATA_SIZE < devSpace)
	    {
	    	NativeManager.SetFilesDir(mDevPath);
	    	StartVegefruActivity(uid,uname);
	    	return;
	    }
	    if(INSTALL_DATA_SIZE < sdSpace)
	    {
	    	NativeManager.SetFilesDir(mSdPath);
	    	StartVegefruActivity(uid,uname);
	    	return;
	    }
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("空き容量不足");
	    // %d receives 80,000,000 / 1,000,000 = 80.
	    builder.setMessage(String.format("空き容量が不足しています。\n追加データをダウンロードするには%dMBの空きが必要です。", INSTALL_DATA_SIZE / (1000*1000)));
	    builder.setPositiveButton("OK",null);
	    builder.setCancelable(false);
	    builder.create().show();
	    // Cleared so later SDK replies are processed again after this aborted start.
	    isStart = false;
	}

	/**
	 * Reached when the server answers res 5; opens the web view on the permission page for this
	 * uid with ctype=2.
	 */
	public void OpenPermission(String uid)
	{
		String url = NativeManager.GetPermissionUrl()+"?uid="+uid;
		url +=  "&ctype=2";
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("url", url);
		i.putExtra("post", "");
		startActivity(i);
	}

	/**
	 * Runs the viewer query on a worker thread and waits with join, so the fields are filled when
	 * this returns. On a null response or an exception, the id stays empty and an alert is posted;
	 * onMakeRequestResult then reports 330.
	 */
	public void GetViewerInfo()
	{
    	// Cleared first so a failed fetch shows up as an empty id.
    	mUserId = "";
    	mUserName = "";
    	Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					Response response = getClient().send(PeopleService.getViewer());
					if(response == null)
					{
						ShowErrorAlert(300);
						return;
					}
					Person viewer = (Person)response.getEntry();
					mUserId = viewer.getId();
					mUserName = viewer.getDisplayName();
				} catch (Exception e) {
					ShowErrorAlert(301);
				}
			}
		});
    	thread.start();
    	try {
			thread.join();
		} catch (Exception e) {
			ShowErrorAlert(302);
		}
	}
	
	/**
	 * Posts to the UI thread so the worker thread can call it. Codes 0, 2 and 3 show a
	 * communication-failure text, 4 shows a maintenance text, and any other code shows a generic
	 * text with the code appended. Callers pass 0 when an HTTP request returned null.
	 */
	public void ShowErrorAlert(final int code)
	{
		handler.post(new Runnable(){
			@Override
			public void run() {
				String str;
				if(code == 0 || code == 2 || code == 3)
					str = "サーバーとの通信に失敗しました。\n\n電波の状態が良くないか、\nサーバーが混み合っている可能性があります。\n状況を確認し、再度お試しください。";
				else if(code == 4)
					str = "只今メンテナンス中です。\n\nしばらくお待ちください。";
				else
					str = "予期せぬエラーが発生しました。\n\nエラーコード:"+code;
			    AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
			    builder.setMessage(str);
			    builder.setPositiveButton("OK",null);
			    builder.setCancelable(false);
			    builder.create().show();
			}
		});
	}

    /**
     * Choosing Yes asks the guest URL for a new guest id, keeps it in mGuestId, then asks for a
     * name; the id is written to vegefru.sav only after InputUserName succeeds.
     */
    public void ConfirmGuest()
    {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("ゲストログイン");
	    builder.setMessage("ハンゲームアカウントでログインされていない為、ゲストアカウントで開始しますか？\n※後からハンゲームアカウントにゲームデータを引き継ぐことも可能です。");
	    builder.setPositiveButton("はい",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String retStr = NativeManager.HttpRequestFromMain(NativeManager.GetGuestUrl(),"", 3);
				// Stays 0 if the request returned null, which ShowErrorAlert shows as a
				// communication failure.
				int code = 0;
				if(retStr != null)
					code = Integer.parseInt(NativeManager.GetResponse(retStr,"res"));
				if(code != 1)
				{
					ShowErrorAlert(code);
					return;
				}
				mGuestId = NativeManager.GetResponse(retStr,"guest_id");
				
				InputUserName();
			}
	    });
	    builder.setNegativeButton("いいえ",null);
	    builder.setCancelable(true);
	    builder.create().show();
    }
    /**
     * Shared by ConfirmGuest, StartGuest and InputUserName; static, so all instances see one
     * value.
     */
    private static String mGuestId = "";
    /**
     * Resumes a saved guest by posting the id from vegefru.sav. On res 1, new=1 asks for a name
     * and anything else starts the game with the returned uid and name. res -1 falls back to
     * creating a new guest, and other codes are shown as errors. A missing save file also leads to
     * ConfirmGuest.
     */
    public void StartGuest()
    {
	    // Sets NativeManager's file directory for this read and the write in InputUserName;
	    // StartVegefru sets the data directory again later.
	    NativeManager.SetFilesDir(getDir("", MODE_PRIVATE).getPath());
	    byte[] data = NativeManager.ReadFile("vegefru.sav");
	    
	    if(data == null)
	    {
	    	ConfirmGuest();
	    	return;
	    }

	    try {
	    	mGuestId = new String(data,"UTF-8");
		} catch (Exception e) {
			ShowErrorAlert(310);
			return;
		}
	    
	    String postStr = "guest_id="+mGuestId;
	    String retStr = NativeManager.HttpRequestFromMain(NativeManager.GetGadgetUrl(),postStr,3);
	    
	    int code = 0;
	    if(retStr != null)
	    	code = Integer.parseInt(NativeManager.GetResponse(retStr,"res"));
	    if(code != 1)
	    {
	    	if(code == -1)
	    		ConfirmGuest();
	    	else
	    		ShowErrorAlert(code);
	    	
	    	return;
	    }
	    
		if(Integer.parseInt(NativeManager.GetResponse(retStr,"new")) == 1)
			InputUserName();
		else
			StartVegefru(NativeManager.GetResponse(retStr,"uid"),NativeManager.GetResponse(retStr,"name"),true);
		
    }

	/**
	 * Kept so the input-error dialog can reopen the same name dialog with the typed text still in
	 * nameEditView.
	 */
	AlertDialog nameAlert;
	private EditText nameEditView;
	/**
	 * Posts the name with the guest id. -2 (bad length) and -3 (banned words) show an input error
	 * that reopens this dialog; other failures go to ShowErrorAlert. On success the id is saved so
	 * the next Start resumes this guest, and the game starts in guest mode.
	 */
	public void InputUserName()
	{
	    nameEditView = new EditText(this);

	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("ゲーム内で使用するプレイヤー名を入力してください。\n※半角英数3～12文字、全角2～6文字");
	    builder.setPositiveButton("決定",new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String name = nameEditView.getText().toString();
				try {
					// Encoded so spaces, & and non-ASCII characters survive in the form body; for
					// example, a space becomes +.
					name = URLEncoder.encode(name,"UTF-8");
				} catch (Exception e) {
					ShowErrorAlert(320);
					return;
				}
				
				String postStr = "guest_id="+mGuestId+"&guest_name="+name;
			    String retStr = NativeManager.HttpRequestFromMain(NativeManager.GetGadgetUrl(),postStr,3);
			    
			    int code = 0;
			    if(retStr != null)
			    	code = Integer.parseInt(NativeManager.GetResponse(retStr,"res"));
			    if(code != 1)
			    {
			    	if(code == -3 || code == -2)
			    	{
			    		String msg = "";
			    		if(code == -2)
			    			msg = "半角英数3～12文字、全角2～6文字で入力してください。";
			    		else if(code == -3)
			    			msg = "入力された内容に禁止されている表現があります。";
					    AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
					    builder.setTitle("入力エラー");
					    builder.setMessage(msg);
					    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 名前入力ダイアログを再表示
								nameAlert.show();
							}
					    });
					    builder.setCancelable(false);
					    builder.create().show();
			    	}
			    	else
			    		ShowErrorAlert(code);
			    	return;
			    }
			    
			    try {
					// Saved only after the server accepted the name, so a rejected guest is not
					// resumed.
					NativeManager.WriteFile("vegefru.sav",mGuestId.getBytes("UTF-8"));
				} catch (Exception e) {
					ShowErrorAlert(321);
					return;
				}
			    
				String userId = NativeManager.GetResponse(retStr,"uid");
				String userName = NativeManager.GetResponse(retStr,"name");
				StartVegefru(userId,userName,true);
    			
			}
	    });
	    builder.setCancelable(false);
	    builder.setView(nameEditView);
	    nameAlert = builder.create();
	    nameAlert.show();
	}
	
	/**
	 * The list has one row per debug user plus a guest row. With 38 users, positions 0 to 37 log
	 * in a debug user and position 38 starts the guest flow.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position,
				long id) {
		FrameLayout flayout = (FrameLayout) findViewById(R.id.frame);
		// Removed first so the list disappears whichever row was tapped.
		flayout.removeView(debugLayout);
		
		if(debugUsers.length / 2 <= position)
			StartGuest();
		else
		{
	    	// Each user takes two array slots; for example, position 2 reads debugUsers[5], viewer
	    	// id 34.
	    	String viewerId = String.valueOf(debugUsers[position * 2 + 1]);
			String url = NativeManager.GetGadgetUrl()+"?opensocial_viewer_id="+viewerId;
		    String retStr = NativeManager.HttpRequestFromMain(url,"",3);
		    
		    int code = 0;
		    if(retStr != null)
		    	code = Integer.parseInt(NativeManager.GetResponse(retStr,"res"));
		    
		    if(code != 1)
		    {
		    	if(code == 5)
		    		OpenPermission(viewerId);
		    	else
		    		ShowErrorAlert(code);
		    	return;
		    }
		    
			// Set before StartVegefru so SDK replies are ignored while the game launches.
			isStart = true;
			StartVegefru(NativeManager.GetResponse(retStr,"uid"),NativeManager.GetResponse(retStr,"name"),false);
		}
	}

	/**
	 * Start sets didStart in every case, so a later auto-login can still start the game. Logged
	 * in: shows the spinner and asks the SDK to start, continuing in onGameStartResult. Not logged
	 * in: debug builds show the user list and other builds go to the guest flow.
	 */
	@Override
	public void onClick(View v) {
		// スタートボタンを押下
		if (v == btnStart) {
			didStart = true;
			if (didLogin == false) {
			    if(NativeManager.GetDevelopVersion() == NativeManager.DEBUG_VERSION)
			    {
				    debugLayout = new LinearLayout(this);
				    debugLayout.setOrientation(LinearLayout.HORIZONTAL);
				    ListView listview = new ListView(this);
				    listview.setOnItemClickListener(this);
					
					debugLayout.addView(listview,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					
					// 76 array entries give 38 names plus a guest row, 39 rows in all, with the
					// guest at index 38 to match onItemClick's test.
					String[] list = new String[debugUsers.length / 2 + 1];
					for(int i = 0;i< debugUsers.length / 2;i++)
						list[i] = (String)debugUsers[i*2];
					list[debugUsers.length / 2] = "ゲスト";
				    listview.setAdapter(new ArrayAdapter(this,R.layout.rowdata,list));
				    
				    FrameLayout flayout = (FrameLayout) findViewById(R.id.frame);
				    flayout.addView(debugLayout);			    	
			    }
			    else
			    	StartGuest();
			}
			else {
				loadDlg.show();
				hsMngr.gameStart();
			}
			// 遊び方ボタンを押下
		} else if (v == btnHelp) {
			Intent intent = new Intent(TopActivity.this, HelpActivity.class);
			startActivity(intent);
			
		} else if (v == btnPolicy) {
			Intent i = new Intent(this, WebActivity.class);
			i.putExtra("url", NativeManager.GetPolicyUrl());
			i.putExtra("post", "");
			startActivity(i);
		}
	}
	
	/**
	 * Shows any non-empty error text the game returned with RESULT_OK, then clears isStart
	 * whatever the result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (resultCode == RESULT_OK) {
	    	String str = data.getStringExtra("error");
	    	if(str.length() != 0)
	    	{
	    	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	    builder.setMessage(str);
	    	    builder.setPositiveButton("OK",null);
	    	    builder.setCancelable(false);
	    	    builder.create().show();
	    	}
	    }
	    isStart = false;
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Login Callback
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onLoginResult(int result, String result_code, String message) {
		// ログイン結果を受け取る
		if (result != 1) {
			// Only result 1 counts as success; other results leave didLogin as it was.
			return;
		}
		// ログイン成功
		didLogin = true;
	}
	
	/**
	 * Unlike onLoginResult, this also starts the game when Start was pressed before the login
	 * finished.
	 */
	@Override
	public void onAutoLoginResult(int result, String result_code, String message) {
		// 自動ログイン結果を受け取る
		if (result != 1) {
			return;
		}
		// ログイン成功
		didLogin = true;
		if(didStart)
		{
			loadDlg.show();
			hsMngr.gameStart();
		}
	}
	
	/**
	 * Clears the flag, so the next Start takes the debug or guest path.
	 */
	@Override
	public void onLogoutResult(int result, String message) {
		// ログアウトの成功／失敗に関わらず呼び出されます
		didLogin = false;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Game Callback
	///////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onGameStartResult(int result, String result_code, String message) {
		// Runs whatever the result: clears didStart, forces a token request whose reply comes to
		// onMakeRequestResult, then asks the SDK to start multiplay.
		didStart = false;
		
		UpdateToken(true);
		
		hsMngr.startMultiPlay();
	}

	@Override
	public void onGameErrorResult(int result, String message) {
	}

	@Override
	public void onHancoinChargeResult(int result) {
	}

	/**
	 * Progress marker for the parse below: set before each step and logged in the catch, so the
	 * log shows which step threw. It is never shown to the user.
	 */
	private int error_code = 0;
	/**
	 * Turns the token-request reply into a game start, skipped while isStart is true. Hides the
	 * spinner and fetches the viewer (330 if the id is empty). Parses the JSON from the first
	 * brace, taking the first key's object and its body string. res 1 starts the game with that
	 * uid and name, res 5 opens the permission page, and other codes show an alert.
	 */
	@Override
	public void onMakeRequestResult(int result, byte[] body, String bodyString) {
		if(isStart) return;
		
		loadDlg.hide();
		
	    GetViewerInfo();
	    error_code = 3;
	    if(mUserId.length() <= 0)
	    {
	    	ShowErrorAlert(330);
	    	return;
	    }
	    
	    try {
	    	error_code = 1;
			String str = new String(body, "UTF-8");
			int idx = str.indexOf("{");
	    	error_code = 2;
			// Fails both with no brace (-1) and with a brace at index 0.
			if(idx <= 0)
			{
		    	error_code = 10;
				ShowErrorAlert(331);
				return;
			}
	    	error_code = 3;
			JSONObject obj = new JSONObject(str.substring(idx));
	    	error_code = 4;
            Iterator<String> it = obj.keys();
	    	error_code = 5;
			// Only the first key is read; with no keys, str stays the text from the brace onward
			// and res is read from it.
			if(it.hasNext())
			{
		    	error_code = 6;
				obj = obj.getJSONObject(it.next());
		    	error_code = 7;
				str = obj.getString("body");
		    	error_code = 8;
			}
	    	error_code = 9;
			int code = 0;
	    	error_code = 11;
			if(str != null)
			{
		    	error_code = 12;
				code = Integer.parseInt(NativeManager.GetResponse(str,"res"));
		    	error_code = 13;
			}
		    if(code != 1)
		    {
		    	error_code = 14;
		    	if(code == 5)
		    	{
			    	error_code = 15;
		    		OpenPermission(mUserId);
		    	}
		    	else
		    	{
			    	error_code = 16;
		    		ShowErrorAlert(code);
		    	}
		    	return;
		    }
	    	
	    	error_code = 17;
			mUserId = NativeManager.GetResponse(str,"uid");
	    	error_code = 18;
			mUserName = NativeManager.GetResponse(str,"name");
		} catch (Exception e) {
			Log.d("error:332:error_chk",String.valueOf(error_code));
			e.printStackTrace();
			ShowErrorAlert(332);
			return;
		}
	    
		// Set before the launch so further SDK replies are ignored until the game returns.
		isStart = true;
		StartVegefru(mUserId,mUserName,false);
	}

	@Override
	public void onRequestInviteFriendsResult(int result, String message) {
		
	}

	@Override
	public void onRequestSendMessageResult(int result) {
		
	}

}
