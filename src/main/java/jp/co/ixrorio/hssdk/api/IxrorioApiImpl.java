/*
 * Wraps a host Activity as the SDK's API: the constructor reads the provider, fills gameInfo with
 * the request parameters, loads the saved token and takes credentials handed in by a browser link
 * or a launcher intent. Public calls post their work onto a main-looper Handler, where
 * ConnectServer, ConnectProxyServer or IxrorioUI run it. Results come back through onResult,
 * onResultSecurityToken, onResultMakeRequest and onWebResult. These update bLogin, token and
 * gameInfo, then forward the outcome to whichever callback interfaces the Activity implements.
 * gameInfo is shared state: it holds the security token with its container, gadget and refresh
 * time "when", which isValidToken reads and SecurityTokenScheduler is started with. The Activity
 * passed in must be an IxrorioActivity, because the constructor casts it.
 */
package jp.co.ixrorio.hssdk.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import jp.co.ixrorio.hssdk.Constants.CURRENT_SERVER;
import jp.co.ixrorio.hssdk.Constants.ROLE;
import jp.co.ixrorio.hssdk.R;
import jp.co.ixrorio.hssdk.hsinterface.IxrorioApi;
import jp.co.ixrorio.hssdk.hsinterface.IxrorioSdkCallback;
import jp.co.ixrorio.hssdk.internal.ConnectProxyServer;
import jp.co.ixrorio.hssdk.internal.ConnectServer;
import jp.co.ixrorio.hssdk.internal.SecurityTokenScheduler;
import jp.co.ixrorio.hssdk.opensocial.auth.IxrorioSecurityTokenScheme;
import jp.co.ixrorio.hssdk.opensocial.models.Message;
import jp.co.ixrorio.hssdk.opensocial.providers.IxrorioProvider;
import jp.co.ixrorio.hssdk.ui.IxrorioUI;
import jp.co.ixrorio.hssdk.ui.ImacolleUI;
import jp.co.ixrorio.hssdk.util.HttpCaller;
import jp.co.ixrorio.hssdk.util.StringUtils;
import jp.co.ixrorio.hssdk.util.URLMaker;
import jp.co.ixrorio.hssdk.util.Utils;
import jp.co.ixrorio.sdk.kpi.IxrorioKpiSingleton;

import org.json.JSONObject;

/** 実処理は原則ここで担う */
public class IxrorioApiImpl implements IxrorioApi {
    /**
     * Host Activity, used for dialogs, intents, finishing and as the source of the callback
     * interfaces.
     */
    private Activity activity;
    /**
     * Bound to the main looper in the constructor; nearly all UI and connection work is posted
     * through it, so calls made on other threads still reach the UI on the main thread.
     */
    private Handler mHandler = null;
    /**
     * Set true only when AUTOLOGIN returns R_OK in onResult or LOGIN returns R_OK in onWebResult;
     * the LOGOUT case of onResult clears it.
     */
    private boolean bLogin = false;
    private boolean launcherFlag = false; // ハンゲームランチャー起動用のフラグ

    /**
     * Same object as activity after the cast; supplies the provider and loads, persists and clears
     * the saved token.
     */
    IxrorioActivity hgActivity;
    /**
     * Created lazily on the first showImacolle call.
     */
    private ImacolleUI imacolleUI = null;

    /**
     * Keys gid, gameKey, tid, v and server are set in the constructor; token, container, gadget,
     * expires and when are added by onResultSecurityToken, and token is removed by
     * clearSecurityToken.
     */
    HashMap<String, String> gameInfo;

    /**
     * Replaced by clearSavedAuthentication on logout or on a rejected auto-login; updateUser
     * writes into this object in place.
     */
    IxrorioSecurityTokenScheme.Token token;

    {
        // An instance initializer runs before the constructor body, so gameInfo already exists
        // when the constructor fills it.
        gameInfo = new HashMap<String, String>();
    }

    /** 本番とテストの切り替え */
    private CURRENT_SERVER currentServer = CURRENT_SERVER.REAL;

    // イベント処理用
    private IxrorioSdkCallback.Login cbLogin;
    /**
     * Each callback field is set in the constructor only if the Activity implements that interface
     * and stays null otherwise, so dispatches check for null first.
     */
    private IxrorioSdkCallback.Game cbGame;
    private IxrorioSdkCallback.AnotherGame cbAnotherGame;
    private IxrorioSdkCallback.WebViewClient cbWeb;
    private IxrorioUI hgUI;

    // seq:2 セキュリティトークン関連
    /** タスク管理 */
    private SecurityTokenScheduler stScheduler;

    /**
     * Order matters: KPI statistics are held pending from construction until init finishes, and
     * checkExcuteFromLauncher needs token and mHandler, so it runs after both. updateUser, which
     * it may call, posts a runnable that uses hgUI; when constructed on the main thread, that
     * runnable runs only after this constructor returns and hgUI has been assigned.
     */
    public IxrorioApiImpl(Activity activity, String gameKey) {
        Log.d("HSSDK", "IxrorioIxrorioApiImpl.create:init");
        this.activity = activity;
        // The singleton must be created before getInstance on the next line can return it.
        IxrorioKpiSingleton.createInstance(activity);

        IxrorioKpiSingleton kpi = IxrorioKpiSingleton.getInstance();
        kpi.setPendingStatisticsData(true);

        // Throws ClassCastException if the Activity is not an IxrorioActivity.
        hgActivity = (IxrorioActivity) activity;
        IxrorioProvider provider = hgActivity.getProvider();

        currentServer = provider.getServer();
        gameInfo.put("gid", provider.getGameId());
        gameInfo.put("gameKey", gameKey);
        gameInfo.put("tid", Utils.getDeviceID(activity));
        // Version string sent as the "v" parameter.
        gameInfo.put("v", "AS-1.0.16");
        // Uses the ordinal of the server enum set just above from the provider, e.g. "0" for the
        // first constant.
        gameInfo.put("server", String.valueOf(getConnectServer().ordinal()));
        // 保存済みのTOKENを取得
        token = hgActivity.loadToken();
        // The Handler is created before checkExcuteFromLauncher, which may post through
        // updateUser.
        mHandler = new Handler(activity.getMainLooper());

        checkExcuteFromLauncher();

        Log.d("HSSDK", "IxrorioIxrorioApiImpl.create::token:" + token);
        // The login key is masked so it never reaches the log, only whether it is present.
        Log.d("HSSDK", "IxrorioIxrorioApiImpl.create::loginKey:" + (StringUtils.isNotEmpty(token.loginKey) ? "****" : ""));
        Log.d("HSSDK", "IxrorioIxrorioApiImpl.create::userId:" + token.userId);

        // イベント処理用に利用
        if (activity instanceof IxrorioSdkCallback.Login) {
            cbLogin = (IxrorioSdkCallback.Login) activity;
        }
        if (activity instanceof IxrorioSdkCallback.Game) {
            cbGame = (IxrorioSdkCallback.Game) activity;
        }
        if (activity instanceof IxrorioSdkCallback.AnotherGame) {
            cbAnotherGame = (IxrorioSdkCallback.AnotherGame) activity;
        }
        if (activity instanceof IxrorioSdkCallback.WebViewClient) {
            cbWeb = (IxrorioSdkCallback.WebViewClient) activity;
        }

        // Built after checkExcuteFromLauncher; see the constructor note on why the posted
        // showLoginMode still finds it.
        hgUI = new IxrorioUI(activity, this);
        /** タスク管理の初期化 */
        stScheduler = new SecurityTokenScheduler(this);

        // The KPI endpoint depends on the server; logStart is called only for non-REAL servers.
        if (provider.getServer().equals(CURRENT_SERVER.REAL)) {
            kpi.init(provider.getGameId(), "http://stats.example/kpi/activity.nhn");
        } else {
            kpi.init(provider.getGameId(), "http://stats-test.example/kpi/activity.nhn");
            kpi.logStart();
        }

        kpi.setPendingStatisticsData(false);
    }

    public Activity getActivity() {
        return activity;
    }

    public CURRENT_SERVER getConnectServer() {
        return currentServer;
    }

    public HashMap<String, String> getGameInfo() {
        return gameInfo;
    }

    public boolean isLogin() {
        return bLogin;
    }

    public IxrorioSecurityTokenScheme.Token getToken() {
        return token;
    }

    /**
     * Derives apiKey from the login key, the device id "tid" and gameKey through Utils.getApiKey,
     * stores all three values in token, persists it, and then switches the UI to login mode on the
     * main thread.
     */
    private void updateUser(String userId, String loginKey) {

        token.apiKey = Utils.getApiKey(loginKey, gameInfo.get("tid"), gameInfo.get("gameKey"));
        token.loginKey = loginKey;
        token.userId = userId;
        hgActivity.persistAccessToken(token);
        Log.d("HSSDK", "IxrorioIxrorioApiImpl.upateUpser:userId:" + token.gameId);

        // Posted so the UI change runs on the main looper whatever thread updateUser is called on.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                hgUI.showLoginMode();
            }
        });
    }

    /**
     * Show and hide are posted to the main thread, while isShowIxrorioBar below reads the UI state
     * directly.
     */
    public void showIxrorioBar() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                hgUI.showIxrorioBar();
            }
        });
    }

    public void hideIxrorioBar() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                hgUI.hideIxrorioBar();
            }
        });
    }

    public boolean isShowIxrorioBar() {
        return hgUI.isShowIxrorioBar();
    }

    /**
     * Three paths: if already logged in, report R_OK at once; if saved credentials exist,
     * auto-login against the server; otherwise open the login web screen, whose outcome arrives in
     * onWebResult's LOGIN case.
     */
    public void login() {

        if (isLogin()) {
            // 既にLoginしている
            if (cbLogin != null) {
                cbLogin.onLoginResult(R_OK, token.userId, "already logined..");
            }
        } else if (token != null && StringUtils.isNotEmpty(token.loginKey)) {
            // Login情報は取得済みのため自動Login
            autoLogin();
        } else {
            // 直接画面アクセスでLogin情報が無い
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    hgUI.openWeb(ROLE.LOGIN);
                }
            });
        }
    }

    /**
     * True exactly when token.loginKey is non-empty; userId is not checked.
     */
    public boolean hasLoginInfo() {
        if ((StringUtils.isNotEmpty(token.loginKey))) {
            return true;
        }
        return false;
    }

    /**
     * Login info is checked inside the posted runnable, so the state at run time decides; without
     * a login key the callback gets R_NOLOGIN with null id and message.
     */
    public void autoLogin() {

        final IxrorioApiImpl thisClass = this;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (hasLoginInfo()) {
                    hgUI.showAutoLoginMode();
                    IxrorioKpiSingleton.sendWelcome(token.userId);
                    // Sends the AUTOLOGIN request; the AUTOLOGIN cases of onResult handle results
                    // for this role.
                    ConnectServer con = new ConnectServer();
                    con.exec(thisClass, ROLE.AUTOLOGIN);
                } else if (cbLogin != null) {
                    cbLogin.onAutoLoginResult(R_NOLOGIN, null, null);
                }
            }
        });
    }

    /**
     * Asks the user first; logoutNoDialog goes straight to the LOGOUT request.
     */
    public void logout() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                showLogoutDialog();
            }
        });
    }

    public void logoutNoDialog() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                setYesLogoutDialog();
            }
        });
    }

    /**
     * Yes leads to logoutExecutingAnim, while No and a cancel both call setNoLogoutDialog.
     */
    private void showLogoutDialog() {

        new AlertDialog.Builder(activity).setMessage(R.string.ask_logout)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logoutExecutingAnim();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setNoLogoutDialog();
                    }
                }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        setNoLogoutDialog();
                    }
                }).show();
    }

    private void setNoLogoutDialog() {

    }

    /**
     * Posts the LOGOUT request; onResult's LOGOUT case clears credentials and the security token.
     */
    private void setYesLogoutDialog() {
        final IxrorioApiImpl thisClass = this;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                ConnectServer con = new ConnectServer();
                con.exec(thisClass, ROLE.LOGOUT);
            }
        });
    }

    /**
     * Starts the logout request and shows a non-cancelable progress view that is dismissed after
     * 3000 ms, whatever the request result.
     */
    private void logoutExecutingAnim() {
        setYesLogoutDialog();

        AlertDialog progressDialog = new AlertDialog.Builder(activity)
                .setView(activity.getLayoutInflater().inflate(R.layout.ixrorio_logout, null)).setCancelable(false).show();

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                progressDialog.dismiss();
            }
        }, 3000);
    }

    /**
     * If not logged in, this only calls login and does not itself continue to game start.
     */
    public void gameStart() {

        if (!isLogin()) {
            // まず未ログインのためログインを呼び出す
            login();
        } else if (isValidToken()) {
            // 既にTokenを保持しているので情報を呼び出す
            if (cbGame != null) {
                cbGame.onGameStartResult(R_OK, gameInfo.get("token"), null);
            }
        } else {
            // ゲーム開始の通知
            final IxrorioApiImpl thisClass = this;
            // Otherwise a GAMESTART request is sent; onResult either opens the ENTRY screen for
            // R_NOENTRY or stores the returned security token.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    ConnectServer con = new ConnectServer();
                    con.exec(thisClass, ROLE.GAMESTART);
                }
            });
        }
    }

    /**
     * Opens the other-games list; a selection comes back through onWebResult's ANOTHERGAME case
     * into onResultGameList.
     */
    public void anotherGame() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                hgUI.openWeb(ROLE.ANOTHERGAME);
            }
        });
    }

    /**
     * If the security token is missing or past its refresh time, a new one is fetched
     * synchronously on the calling thread before the proxy request is posted, so the posted
     * request sees the refreshed gameInfo.
     */
    public void makeRequest(final String url, final String httpMethod, final String headers, final String postData,
            final String contentType, final String numEntries, final String getSummaries) {

        if (!this.isValidToken()) {
            this.execDirectSecurityToken();
        }

        final IxrorioApiImpl thisClass = this;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                ConnectProxyServer con = new ConnectProxyServer();
                con.exec(thisClass, url, httpMethod, headers, postData, contentType, numEntries, getSummaries);
            }
        });

    }

    public void onEventPause() {
    }

    /**
     * Reports a run event to KPI with the current user id each time the host resumes.
     */
    public void onEventResume() {
        IxrorioKpiSingleton.sendRun(token.userId);
    }

    /**
     * The message screen's result arrives in onWebResult's MESSAGE case, which forwards it to
     * onRequestSendMessageResult.
     */
    public void requestSendMessage(final Message message) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                hgUI.openWeb(ROLE.MESSAGE, message);
            }
        });
    }

    /**
     * The result arrives in onWebResult's INVITE case, which passes the first returned string, if
     * any, to the callback.
     */
    public void requestInviteFriends() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                hgUI.openWeb(ROLE.INVITE);
            }
        });
    }

    /**
     * The result arrives in onWebResult's HANCOINCHARGE case.
     */
    public void hancoinCharge() {

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                hgUI.openWeb(ROLE.HANCOINCHARGE);
            }
        });
    }

    // seq:2 セキュリティトークン関連

    /**
     * セキュリティトークン取得
     */
    public void execSecurityToken() {
        // Asynchronous counterpart of execDirectSecurityToken; onResult's SECURITY_TOKEN case
        // routes the response to onResultSecurityToken.
        final IxrorioApiImpl thisClass = this;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                ConnectServer con = new ConnectServer();
                con.exec(thisClass, ROLE.SECURITY_TOKEN);
            }
        });
    }

    /**
     * セキュリティトークンと関連情報のクリア
     */
    public void clearSecurityToken() {
        // Removing "token" is enough for isValidToken to report false; container, gadget, expires
        // and when stay in the map but are not read without a token.
        stScheduler.onStop();
        // セキュリティトークン関連情報のクリア
        gameInfo.remove("token");
    }

    /**
     * 直接GameSeverへ接続
     */
    private void execDirectSecurityToken() {
        // Initialised before the try so the catch block can fill it even when the call or parsing
        // fails early.
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            String url = URLMaker.getUrl(ROLE.SECURITY_TOKEN);
            String host = URLMaker.getHost(this, ROLE.SECURITY_TOKEN);

            // Blocking HTTP call on the calling thread, with parameters built from this object's
            // state.
            String responseJSON = HttpCaller.call(host, url, URLMaker.getParameter(this, ROLE.SECURITY_TOKEN));

            // An empty response is turned into an exception so it is reported through the same
            // error path as other failures.
            if (StringUtils.isEmpty(responseJSON)) {
                throw new Exception("Data is null");
            }

            JSONObject json = new JSONObject(responseJSON);
            map = (HashMap<String, Object>) Utils.jsonToMap(json, 0);
            onResultSecurityToken(map);
        } catch (Exception e) {
            // The failure is reported as R_ERROR with the exception text; onResultSecurityToken
            // then calls onGameErrorResult if cbGame is set.
            map.put("result", R_ERROR);
            map.put("errorMessage", e.toString());
            e.printStackTrace();
            onResultSecurityToken(map);
        }
    }

    /**
     * セキュリティトークンの有効チェック
     * 
     * @return 有効期限内のトークンを保持していればtrue
     */
    private boolean isValidToken() {

        Log.d("HSSDK", "IxrorioIxrorioApiImpl.isValidToken:" + gameInfo.get("token"));
        // Without a token, "when" is not parsed at all.
        if (StringUtils.isEmpty(gameInfo.get("token"))) {
            return false;
        }

        Calendar currentDate = Calendar.getInstance();
        long current = currentDate.getTimeInMillis();
        // "when" is written together with the token in onResultSecurityToken, as fetch time plus
        // half of expires.
        long when = Long.parseLong(gameInfo.get("when"));

        // Example: a token fetched at time t with expires 3600000 gets when = t + 1800000, so it
        // counts as valid up to and including that instant.
        if (current <= when) {
            // 有効
            return true;
        } else {
            // 無効
            return false;
        }
    }

    /**
     * Makerequestのコールバック
     * 
     * @param map
     *            result, errorMessage, data を含む通信結果
     */
    public void onResultMakeRequest(HashMap<String, Object> map) {
        // A missing result is treated as R_ERROR and a missing errorMessage as ""; data must be a
        // byte array when present.
        if (cbGame != null) {

            int resultCode = (map.get("result") == null) ? R_ERROR : (Integer) map.get("result");
            String errorMessage = (map.get("errorMessage") == null) ? "" : map.get("errorMessage").toString();
            byte[] data = (map.get("data") == null) ? null : (byte[]) map.get("data");
            cbGame.onMakeRequestResult(resultCode, data, errorMessage);
        }
    }

    /**
     * GoTo Market
     */
    private void goToMarket() {
        // Opens the store page for the launcher package and then finishes this Activity through
        // the overload below.
        goToMarket("market://details?id=jp.co.ixrorio.hangamelauncher");
    }

    /**
     * GoTo Market
     */
    private void goToMarket(String url) {
        // A failure to start the store is only logged; exitApplication still runs, so the Activity
        // finishes either way.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("HSSDK","IxrorioIxrorioApiImpl.goToMarket:Exception:" + e.getMessage());
        }
        exitApplication();
    }

    /**
     * callLauncher Ixrorio Launcherの起動
     */

    public void callLuncher() {
        // If the launcher is available, it is started in a new task with this game's data and this
        // Activity finishes; otherwise the user is asked on the main thread whether to open the
        // store.
        if (isExistLauncher()) {
            // jp.co.ixrorio.hangamelauncher　Launcherが存在する場合
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	intent.setClassName("jp.co.ixrorio.hangamelauncher",
			"jp.co.ixrorio.hangamelauncher.mainActivity");
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // The extra's name is the gameKey value itself and its value is the game id.
            intent.putExtra(gameInfo.get("gameKey"), gameInfo.get("gid"));
            // Only MEMBERID and P differ between branches: stored credentials when a user id
            // exists, empty strings otherwise; FINISHGAME_COUNT is 0 in both.
            if (StringUtils.isNotEmpty(token.userId)) {
                intent.putExtra("MEMBERID", token.userId);
                intent.putExtra("P", token.loginKey);
                intent.putExtra("FINISHGAME_COUNT", 0);
            } else {
                intent.putExtra("MEMBERID", "");
                intent.putExtra("P", "");
                intent.putExtra("FINISHGAME_COUNT", 0);
            }

            activity.startActivity(intent);
            exitApplication();
        } else {
            // Launcher未インストール,マーケットへ誘導
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    new AlertDialog.Builder(activity).setMessage(R.string.ask_market)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            goToMarket();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }).setCancelable(true).show();

                }
            });
        }
    }

    /**
     * 接続完了時のコールバック
     * 
     * @param role
     *            実行した処理の種別
     * @param map
     *            通信結果
     */
    public void onResult(final ROLE role, final HashMap<String, Object> map) {

        // The result is parsed from its string form, so both an Integer and a numeric String are
        // accepted.
        int resultCode = R_ERROR;
        if (map.get("result") == null) {
            resultCode = R_ERROR;
        } else {
            resultCode = Integer.parseInt(map.get("result").toString());
        }
        String errorMessage = (map.get("errorMessage") == null) ? "" : map.get("errorMessage").toString();
        String securityToken = (map.get("token") == null) ? "" : map.get("token").toString();
        String message = (map.get("message") == null) ? "" : map.get("message").toString();
        String error = (map.get("error") == null) ? "" : map.get("error").toString();

        Log.d("HSSDK", "IxrorioIxrorioApiImpl.onResult::resultCode:" + resultCode);
        Log.d("HSSDK", "IxrorioIxrorioApiImpl.onResult::errorMessage:" + errorMessage);

        final int resultCodeF = resultCode;

        // State changes are posted, but the callbacks below run synchronously on the calling
        // thread, so they can run before this runnable updates bLogin and token.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                switch (role) {
                    case AUTOLOGIN:
                        // R_OK logs in; any other non-error code clears saved credentials and the
                        // security token; R_ERROR keeps the saved credentials and only shows
                        // logout mode.
                        if (resultCodeF == R_OK) {
                            bLogin = true;
                            hgUI.showLoginMode();
                        } else if (resultCodeF != R_ERROR) {
                            token = hgActivity.clearSavedAuthentication();
                            clearSecurityToken();
                            hgUI.showLogoutMode();
                        } else {
                            hgUI.showLogoutMode();
                        }
                        break;
                    case LOGOUT:
                        // Logout state is cleared for every result code.
                        token = hgActivity.clearSavedAuthentication();
                        clearSecurityToken();
                        bLogin = false;
                        hgUI.showLogoutMode();
                        break;
                    case GAMESTART:
                        // R_NOENTRY opens the ENTRY screen, and onWebResult's ENTRY case calls
                        // gameStart again on R_OK.
                        if (resultCodeF == R_NOENTRY) {
                            // エントリー処理のためW1
                            hgUI.openWeb(ROLE.ENTRY);
                        } else {
                            onResultSecurityToken(map);
                        }
                        break;
                    case SECURITY_TOKEN:
                        onResultSecurityToken(map);
                        break;
                    default:
                        break;
                }
            }
        });

        if (cbLogin != null) {
            switch (role) {
                case AUTOLOGIN:
                    // R_MAINTE toasts the "error" text and R_OK toasts the "message" text;
                    // maintenanceAnnounce skips empty strings, so no toast appears if the field is
                    // absent.
                    if (resultCode == R_MAINTE) {
                        maintenanceAnnounce(error);
                    } else if (resultCode == R_OK) {
                        maintenanceAnnounce(message);
                    }

                    cbLogin.onAutoLoginResult(resultCode, token.userId, errorMessage);
                    break;
                case LOGOUT:
                    if (resultCode != R_OK) {
                        Log.d("HSSDK","Logout fail. Call Back success for user. ResultCode[" + resultCode + "] " + errorMessage);
                    }
                    // The callback receives R_OK even when the server call failed; a non-OK code
                    // is only logged.
                    cbLogin.onLogoutResult(R_OK, "");
                    break;
                default:
                    break;
            }
        }
        if (cbGame != null) {
            switch (role) {
                case GAMESTART:
                    // R_NOENTRY is not reported here because game start continues on the ENTRY
                    // screen, and onWebResult reports that screen's failure.
                    if (resultCode != R_NOENTRY) {
                        // エントリー処理のためW1以外は、終わったことを通知する
                        cbGame.onGameStartResult(resultCode, securityToken, errorMessage);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; the toast is posted to the main thread and uses the
     * application context.
     */
    private void maintenanceAnnounce(String mes) {
        Log.d("HSSDK", "TEST:: toast coming?");
        if (mes == null || mes.length() == 0) {
            return;
        }
        final String mesF = mes;
        mHandler.post(new Runnable() {

            @Override
            public void run() {

                Toast.makeText(hgActivity.getApplicationContext(), mesF, Toast.LENGTH_LONG).show();
            }
        });
    }

    // seq:2 ---------------------------------------------------

    /**
     * セキュリティトークン取得結果の処理
     * 
     * @param map
     *            result, errorMessage, token, container, gadget, expires を含む通信結果
     */
    public void onResultSecurityToken(HashMap<String, Object> map) {

        // Expects an Integer result, and on R_OK the keys token, container, gadget and an Integer
        // expires. A missing key or wrong type throws, and the catch block reports R_ERROR to
        // onGameErrorResult.
        try {
            int resultCode = R_ERROR;
            if (map.get("result") == null) {
                resultCode = R_ERROR;
            } else {
                resultCode = (Integer) map.get("result");
            }
            String errorMessage = (map.get("errorMessage") == null) ? "" : map.get("errorMessage").toString();

            if (resultCode == R_OK) {
                gameInfo.put("token", map.get("token").toString());

                gameInfo.put("container", map.get("container").toString());
                gameInfo.put("gadget", map.get("gadget").toString());
                // 有効期限の半分の時点を更新時刻とする
                long when = Calendar.getInstance().getTimeInMillis() + ((Integer) (map.get("expires"))) / 2;
                gameInfo.put("expires", String.valueOf(map.get("expires")));
                gameInfo.put("when", String.valueOf(when));
                // SecurityTokenに更新時刻を渡して定期的にリクエストする
                stScheduler.onStart(new Date(when));
            } else if (cbGame != null) {
                this.cbGame.onGameErrorResult(resultCode, errorMessage);
            }

        } catch (Exception e) {
            // The exception is not logged; its text goes to onGameErrorResult when cbGame is set.
            e.fillInStackTrace();
            if (cbGame != null) {
                this.cbGame.onGameErrorResult(R_ERROR, e.toString());
            }
        }
    }

    // seq:2 ---------------------------------------------------

    /**
     * UIイベント完了時のコールバック
     * 
     * @param role
     *            処理の種別（nullの場合は最後に開いた画面）
     * @param resultCode
     *            処理結果
     * @param strings
     *            画面から返された値
     */
    public void onWebResult(ROLE role, final int resultCode, final String... strings) {

        // A null role means the screen that IxrorioUI reports as last opened.
        if (role == null) {
            role = hgUI.getLastROLE();
        }

        final ROLE roleF = role;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                switch (roleF) {
                    // On success strings[0] is the user id and strings[1] the login key;
                    // updateUser derives and persists the api key before the KPI welcome is sent.
                    case LOGIN:
                        if (resultCode == R_OK) {
                            bLogin = true;
                            updateUser(strings[0], strings[1]);
                            IxrorioKpiSingleton.sendWelcome(token.userId);
                        }
                        break;
                    case ENTRY:
                        // 次に行くためW1の結果をチェック
                        hgUI.showLoginMode();
                        if (resultCode == R_OK) {
                            gameStart();
                        }
                        break;
                    case MESSAGE:
                    case INVITE:
                    case HANCOINCHARGE:
                        hgUI.showLoginMode();
                        break;
                    case ANOTHERGAME:
                        if (resultCode == R_OK) {
                            // strings[0] is the "::" separated game entry parsed by
                            // onResultGameList.
                            onResultGameList(strings[0]);
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        if (cbLogin != null) {
            if (roleF == ROLE.LOGIN) {
                // Runs synchronously, before the posted LOGIN handling; strings[1] is read only on
                // R_OK, and the id is null when nothing was returned.
                cbLogin.onLoginResult(resultCode, (strings.length > 0 ? strings[0] : null), (resultCode == R_OK ? strings[1] : null));
            }
        }
        if (cbGame != null) {
            switch (roleF) {
                case ENTRY:
                    if (resultCode != R_OK) {
                        // エントリー処理のためW1以外は、終わったことを通知する
                        cbGame.onGameStartResult(resultCode, null, (resultCode == R_USERCANCEL ? "拒否しました。" : "サーバエラーが発生しました。"));
                    }
                    break;

                case MESSAGE:
                    cbGame.onRequestSendMessageResult(resultCode);
                    break;
                case INVITE:
                    cbGame.onRequestInviteFriendsResult(resultCode, (strings != null && strings.length > 0) ? strings[0] : null);
                    break;
                case HANCOINCHARGE:
                    cbGame.onHancoinChargeResult(resultCode);
                    break;

                default:
                    break;
            }

        }

    }

    /** イマコレ */
    public void showImacolle(final HashMap<String, Object> imacolle) {

        // The UI object is created on the calling thread the first time, while showUI itself runs
        // on the main thread.
        if (imacolleUI == null) {
            imacolleUI = new ImacolleUI(activity);
        }

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                imacolleUI.showUI(imacolle);

            }
        });
    }

    public void startSinglePlay() {
        // Reports a single-play start to KPI for the current user id.
        IxrorioKpiSingleton.sendSinglePlay(token.userId);
    }

    public void startMultiPlay() {

    }

    /**
     * Changes the game id the KPI singleton reports with; gameInfo and token are unaffected.
     */
    public void setGameIdForReport(String gameId) {
        IxrorioKpiSingleton.getInstance().setGameId(gameId);
    }

    /**
     * 他ゲーム一覧で選択されたゲームを起動する
     * 
     * @param params
     *            "::" 区切りのゲーム情報（ゲームID, 種別, 起動先, マーケットURL）
     */
    public void onResultGameList(String params) {
        Log.d("HSSDK", "onResultGameList:url[" + params + "]");

        // At least five "::" parts are required and part 0 is not used. Example:
        // "x::G1::S::com.example.game/.Main::U" gives gameId G1, type S, target
        // "com.example.game/.Main" and store URL U.
        String[] param = params.split("::");
        if (param.length < 5) {
            Log.e("HSSDK", "game list param error. [" + params + "]");
            return;
        }

        String gameId = param[1];
        String gameType = param[2];
        String uri = param[3];
        String url = param[4];

        if (gameType.equals("S")) {
            // 他ゲーム起動
            int sep = uri.indexOf('/'); // 直接指定のときはスラッシュがあります
            String packageName;
            String activityName;

            // A slash at index 0 gives sep 0 and falls through to the dotted-name branch. With
            // "com.example.game/.Main", the package is "com.example.game" and the leading dot
            // expands the activity to "com.example.game.Main".
            if (sep > 0) {
                packageName = uri.substring(0, sep);
                activityName = uri.substring(sep + 1);
                if (activityName.charAt(0) == '.') {
                    activityName = packageName + activityName;
                }
            } else {
                // 最後の . で切るのが一番無難
                sep = uri.lastIndexOf('.');
                if (sep < 0) {
                    throw new IllegalArgumentException();
                }
                packageName = uri.substring(0, sep);
                activityName = uri;
            }

            // An installed package is launched directly; otherwise the store URL from part 4 is
            // opened.
            if (Utils.isExistPackage(getActivity(), packageName)) {
                AnotherGameStart(gameId, packageName, activityName);
            } else {
                AnotherGameMarket(url);
            }
        } else if (gameType.equals("B")) {
            // ブラウザでサイトオープン
            OpenUrlOnNormalBrowser(uri);
        } else {
            Log.e("HSSDK","onResultGameList: gameType failed");
        }

        // The callback fires for every type, including unknown ones, but not after the early
        // return above or a thrown exception.
        if (cbAnotherGame != null) {
            cbAnotherGame.onResultAnotherGame();
        }
    }

    /**
     * 他ゲームの起動保証
     */
    private void AnotherGameStart(String gameId, String packageName, String activityName) {
        // The launch is skipped when the selected game is the running game; a failure to start is
        // only logged.
        if (!token.gameId.equals(gameId)) { // URLのゲームIDと起動している現在のゲームIDが異なること

            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setClassName(packageName, activityName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("GAMEID", token.gameId); // 現在のゲームIDを付加する
                // Credentials are attached only when a user id exists; the current game id is
                // attached in every case.
                if (token.userId != null) {
                    intent.putExtra("MEMBERID", token.userId);
                    intent.putExtra("P", token.loginKey);
                }
                getActivity().startActivity(intent);

            } catch (Exception e) {
                Log.e("HSSDK","error: AnotherGameStart " + e.getMessage());
            }
        }

    }

    /** 他ゲームマーケット起動 */
    private void AnotherGameMarket(final String url) {

        // Posted so the store is opened on the main thread; goToMarket then finishes this
        // Activity.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                goToMarket(url);
            }
        });
    }

    /** 普通ブラウザを起動する */
    private void OpenUrlOnNormalBrowser(String url) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getActivity().startActivity(intent);
    }

    /**
     * Intentから情報を取得してtokenに格納
     */
    private void checkExcuteFromLauncher() {
        // A stored apiKey equal to the literal "pending" means credentials were saved without an
        // api key, so it is recomputed from the saved user id and login key and the intent is not
        // examined.
        Log.d("HSSDK", "checkExcuteFromLauncher()");

        if (token.apiKey.equals("pending")) {
            Log.d("HSSDK", "onCreate:StartActivity has recieved.");
            updateUser(token.userId, token.loginKey);
            return;
        }

        Intent in = activity.getIntent();
        Set<String> categories = in.getCategories();

        // A launcher-category intent carries no credentials, so nothing more is done.
        if (categories != null && categories.contains(Intent.CATEGORY_LAUNCHER)) {
            Log.d("HSSDK", "onCreate:intent from launcher");
            return;
        } else if (categories != null && categories.contains(Intent.CATEGORY_BROWSABLE)) {
            Log.d("HSSDK", "onCreate:intent from browser.");
            Uri uri = in.getData();
            HashMap<String, String> params = new HashMap<String, String>();
            Utils.setUriParams(uri, params);

            if (params.size() > 0) {
                String userId = params.get("mid");
                String loginKey = params.get("p");
                Log.d("HSSDK", "credential:" + (StringUtils.isNotEmpty(loginKey) ? "****" : ""));
                if (userId == null || userId.length() == 0) {
                    return;
                }
                if (loginKey != null && loginKey.length() > 0) {
                    // キックスタートによるApiKeyの設定
                    updateUser(userId, loginKey);
                }
            }
        }
        Bundle extra = in.getExtras();
        String gameId = (extra == null) ? null : extra.getString("GAMEID");
        // Only intents whose GAMEID extra equals the literal below are treated as coming from the
        // launcher app; anything else returns here.
        if (!"HANGAMELAUNCHER".equals(gameId)) {
            return;
        }
        Log.d("HSSDK", "onCreate:intent from ixrorioApp.");

        String userId = extra.getString("MEMBERID");
        String loginKey = extra.getString("P");

        // Credentials are applied only when both user id and login key are non-empty.
        if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(loginKey)) {
            // ApiKeyの設定
            updateUser(userId, loginKey);
        }
    }

    /**
     * Confirmation on the main thread; the positive button calls callLuncher, which either starts
     * the launcher or offers the store.
     */
    public void goLauncher() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(activity).setMessage(R.string.ask_launcher)
                .setPositiveButton(R.string.go_launcher, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callLuncher();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                }).setCancelable(true).show();

            }
        });
    }

    /**
     * launcherFlag short-circuits the check; otherwise the launcher package must be installed.
     */
    private boolean isExistLauncher() {
        if(launcherFlag){
            return true;
        }
        return Utils.isExistPackage(activity, "jp.co.ixrorio.hangamelauncher");
    }

    /**
     * 退出
     */
    public void exitGame() {
        // Three choices: go to the launcher, go to the home screen and finish, or stay in the
        // game.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                new AlertDialog.Builder(activity).setMessage(R.string.ask_exit)
                .setPositiveButton(R.string.go_launcher, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callLuncher();
                    }
                }).setNeutralButton(R.string.go_exit, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goToHome();
                        exitApplication();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                }).setCancelable(true).show();

            }
        });

    }

    /**
     * GoTo Homoe
     */
    private void goToHome() {
        // Starting the home screen can fail; the error is only logged and the caller still
        // finishes the Activity.
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("HSSDK","IxrorioApiImpl:goToHome::Exception:" + e.getMessage());
        }
    }

    /**
     * アプリの終了
     */
    public void exitApplication() {
        // Finishes only this Activity; the process itself is not stopped here.
        activity.finish();
    }

    /**
     * Posted to the main thread; if the Activity implements the WebViewClient callback it gets the
     * error and the UI view is hidden, otherwise IxrorioUI handles the error itself.
     */
    public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (cbWeb != null) {
                    cbWeb.onReceivedError(view, errorCode, description, failingUrl);
                    hgUI.hideViewByError();
                } else {
                    hgUI.onReceivedError(view, errorCode, description, failingUrl);
                }
            }
        });

    }

}
