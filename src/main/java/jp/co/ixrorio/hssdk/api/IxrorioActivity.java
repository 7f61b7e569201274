/*
 * Abstract base activity that a game activity extends to get one shared IxrorioApi. The API
 * instance and provider are static fields, so all instances share them; createIxrorioInstance must
 * run before onPause, onResume or onSaveInstanceState, which call the API directly. The auth token
 * is read from and written to the "default" SharedPreferences under LOGINKEY, APIKEY and USERID,
 * the same entries IxrorioFirstCall fills from a launch intent. getClient combines the provider
 * with that token to build a Client.
 */
package jp.co.ixrorio.hssdk.api;

import static jp.co.ixrorio.hssdk.SdkResource.logName;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.util.Log;

import jp.co.ixrorio.hssdk.Constants;
import jp.co.ixrorio.hssdk.hsinterface.IxrorioApi;
import jp.co.ixrorio.hssdk.opensocial.Client;
import jp.co.ixrorio.hssdk.opensocial.auth.IxrorioSecurityTokenScheme;
import jp.co.ixrorio.hssdk.opensocial.auth.IxrorioSecurityTokenScheme.Token;
import jp.co.ixrorio.hssdk.opensocial.providers.IxrorioProvider;
import jp.co.ixrorio.hssdk.util.DomainDetector;
import jp.co.ixrorio.hssdk.util.Utils;

/**
 * SPI at Android
 * 
 */
public abstract class IxrorioActivity extends Activity implements Constants{

	/**
	 * getClient returns this when it is set. While it is null, getClient builds a new Client on
	 * each call and does not store it here.
	 */
	private Client                       client;
	/**
	 * Cached token: loadToken fills it once, persistAccessToken replaces it, and
	 * clearSavedAuthentication blanks its fields in place.
	 */
	private Token                        token;
	/**
	 * Static, so it is shared by every activity instance. Only addProvider assigns it, and only
	 * when the gid is non-null.
	 */
	private static IxrorioProvider       provider;
	/**
	 * These flags are restored from the saved state and replayed through the API in
	 * onRestoreInstanceState.
	 */
	static boolean bLogin;
	static boolean bIxrorioBar;
	
	private static IxrorioApi 			ixrorio;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        Log.d(logName, "IxrorioActivity.onCreate::start");
        super.onCreate(savedInstanceState);
        Log.d(logName, "IxrorioActivity.onCreate::ixrorio:" + ixrorio);
        Log.d(logName, "IxrorioActivity.onCreate::end");

    }






    /**
     * 本SDKが提供するHangameApiの実体を作成、他の機能より先に使用できる 本番サーバを対象にする
     * 
     * @param context
     * @param gid
     * @param gameKey
     * @return
     */
    public IxrorioApi createIxrorioInstance(Activity context, String gid,
            String gameKey) {
        return createIxrorioInstance(context, gid, gameKey, CURRENT_SERVER.REAL);
    }

    /**
     * 本SDKが提供するHangameApiの実体を作成、他の機能より先に使用できる
     * 
     * @param context
     * @param gid
     * @param gameKey
     * @return
     */
    public IxrorioApi createIxrorioInstance(Activity context, String gid,
            String gameKey, CURRENT_SERVER currentServer) {
        // REF_ALCON resolves to REAL or ALPHA, depending on what DomainDetector detects for this
        // activity; other values are used as given. The context argument is not read here.
        if (currentServer.equals(CURRENT_SERVER.REF_ALCON)) {
    		DomainDetector domainDetector = DomainDetector.getInstance();
    		domainDetector.detect(this);
    		if(domainDetector.isReal()) {
    			currentServer = CURRENT_SERVER.REAL;
    		} else {
    			currentServer = CURRENT_SERVER.ALPHA;
    		}
        }
        // With a null gid, the previous provider, or null, stays in place.
        addProvider(currentServer, gid);
        // Each call replaces the shared instance that the lifecycle callbacks use.
        ixrorio = new IxrorioApiImpl(this, gameKey);
        return ixrorio;
    }
    

    public IxrorioApi getIxrorioInstance() {
    	return ixrorio;
    }
    
  
    protected void addProvider(CURRENT_SERVER current, String gid) {
        if (gid != null) {
            provider = new IxrorioProvider(current, gid);
        }
    }

    protected void addProvider(String gid) {
 		addProvider(CURRENT_SERVER.REAL, gid);
    }
    
    public IxrorioProvider getProvider() {
    	return provider;
    }

	public Client getClient() {
		// ソーシャルAPIサーバと接続
		Log.d(logName, "client:" + client);
		if (client != null) {
			return client;
		} else {
			// トークンの生成
			Token requestToken = (provider == null) ? null : loadToken();
			Log.d(logName, "IxrorioActivity.getClient::requestToken:" + requestToken);

			// loadToken never returns null, so this returns null only when no provider is set.
			if (requestToken == null || provider == null) {
				return null;
			}
			IxrorioSecurityTokenScheme scheme = new IxrorioSecurityTokenScheme();
			scheme.setRequestToken(requestToken);
			

			// The Client is built fresh from the shared provider and the cached token.
			return new Client(provider, scheme);
		}
	
	}


	/**
	 * 保存済みの認証情報からトークンを読み込む。
	 * 読み込み済みの場合はそのトークンを返す。
	 * @return
	 */
	protected Token loadToken() {
		Log.d(logName, "IxrorioActivity.loadToken:start:" + token);

		if (token == null) {
			// Missing entries read as empty strings, so a token is built even before any login,
			// with blank fields.
			SharedPreferences storage = getSharedPreferences("default", MODE_PRIVATE);
			String login= storage.getString(LOGINKEY, "");
			String apiKey = storage.getString(APIKEY, "");
			String userId = storage.getString(USERID, "");
			// The game id is taken from the provider at the time of the first load. A later
			// provider change does not update the cached token.
			token = new Token( login, apiKey, getProvider().getGameId(), userId);
			token.terminalId = Utils.getDeviceID(getApplicationContext());
		}
		Log.d(logName, "IxrorioActivity.loadToken::end:" + token);
		return token;
	}



	/**
	 * token must already be set by loadToken or persistAccessToken; otherwise this throws
	 * NullPointerException. Because the cached object is blanked in place, a later loadToken
	 * returns it as is rather than re-reading storage.
	 */
	protected Token clearSavedAuthentication() {
		Log.d(logName, "IxrorioActivity.clearSavedAuthentication::token:"
						+ token);
		token.loginKey = "";
		token.userId = "";
		token.apiKey = "";
		SharedPreferences storage = getSharedPreferences("default", MODE_PRIVATE);
		Editor editor = storage.edit();
		editor.remove(LOGINKEY);
		editor.remove(APIKEY);
		editor.remove(USERID);
		// commit writes synchronously, so the entries are gone before this returns.
		editor.commit();
		return token;

	}

	/**
	 * terminalId is not stored; loadToken derives it from the device each time it builds a token.
	 */
	protected void persistAccessToken(Token token) {
		SharedPreferences storage = getSharedPreferences("default", MODE_PRIVATE);
		
		Editor editor = storage.edit();
		editor.putString(LOGINKEY, token.loginKey);
		editor.putString(APIKEY, token.apiKey);
		editor.putString(USERID, token.userId);
		editor.commit();

		this.token = token;
	}


    @Override
    protected void onSaveInstanceState(Bundle outState) {

        Log.d(logName, "IxrorioActivity.onSaveInstanceState:start");
        super.onSaveInstanceState(outState);
        // Reads live state from the shared API instance, so createIxrorioInstance must have run
        // before the activity saves state.
        outState.putBoolean("bLogin", ixrorio.isLogin());
        outState.putBoolean("bIxrorioBar", ixrorio.isShowIxrorioBar());
        Log.d(logName, "IxrorioActivity.onRestoreInstanceState::end:" + bLogin + ":" + bIxrorioBar);

    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(logName, "IxrorioActivity.onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);
        // The values go into the static fields, and login and the bar are then replayed through
        // the shared instance.
        bLogin = savedInstanceState.getBoolean("bLogin");
        bIxrorioBar = savedInstanceState.getBoolean("bIxrorioBar");
        Log.d(logName, "IxrorioActivity.onRestoreInstanceState:" + bLogin + ":" + bIxrorioBar);

        if(bLogin){
            ixrorio.autoLogin();
        }
        
        if (bIxrorioBar) {
			ixrorio.showIxrorioBar();
		}

    }






    /** ポーズ時にHangameアプリの動作を停止する */
    @Override
    protected void onPause() {
        super.onPause();
        // ixrorio must be set before the first pause or resume, for example in the subclass's
        // onCreate.
        ixrorio.onEventPause();
    }

    /** レジューム時にHangameアプリの動作を復帰する */
    @Override
    protected void onResume() {
        super.onResume();
        ixrorio.onEventResume();
    }
    
    


}
