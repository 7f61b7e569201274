/*
 * Copies credentials from a launch intent into the "default" SharedPreferences store, where
 * IxrorioActivity.loadToken later reads them. Intents in the launcher category return at once.
 * Browsable intents read a member id and credential from the URI query. Any intent that has not
 * returned is then checked for the launcher app's extras. Stored credentials always get APIKEY set
 * to the pending placeholder. Any exception is logged and swallowed, so a bad intent leaves
 * storage unchanged from that point.
 */
package jp.co.ixrorio.hssdk.api;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import jp.co.ixrorio.hssdk.Constants;
import jp.co.ixrorio.hssdk.SdkResource;
import jp.co.ixrorio.hssdk.util.StringUtils;
import jp.co.ixrorio.hssdk.util.Utils;

public class IxrorioFirstCall implements Constants{

    /**
     * Constructing the object only runs execute on the given activity.
     */
    public IxrorioFirstCall(Activity activity) {
        execute(activity);
    }

    public static void execute(Activity activity) {
        try {
            Intent intent = activity.getIntent();
            // A launcher-category intent returns here, so its extras are never checked.
            if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_LAUNCHER)) {
                Log.d(SdkResource.logName, "onCreate:intent from launcher");
                return;
            } else if (intent.getCategories() != null && intent.getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
                Log.d(SdkResource.logName, "onCreate:intent from browser.");
                Uri uri = intent.getData();
                HashMap<String, String> params = new HashMap<String, String>();
                Utils.setUriParams(uri, params);
                
                // With a member id missing or empty, the method returns and the extras check below
                // is skipped as well.
                if (params.size() > 0) {
                	String memberId = params.get(KEY_BROWSER_MEMBERID);
                	String credential = params.get(KEY_BROWSER_CREDENTIAL);
                	// The log shows only whether a credential is present, masked as asterisks.
                	Log.d(SdkResource.logName, "credential:" + (StringUtils.isNotEmpty(credential) ? "****" : ""));
                	
                	if(memberId == null || memberId.length() == 0) return;
                	
                	if (credential != null && credential.length() > 0) {
                		// get from browser
                		setUserInfo(activity, memberId, credential);
                	}
                }
            }
            
            // from launcher
            Bundle extras = intent.getExtras();
            // This runs after the browser branch, so when both sources supply credentials, these
            // extras are written last and win.
            if (extras != null && LAUNCHER_GID.equals(extras.getString(LAUNCHER_GAMEID))) {
                Log.d(SdkResource.logName, "onCreate:intent from ixrorioApp.");
                String memberId = extras.getString(LAUNCHER_MEMBERID);
                String credential = extras.getString(LAUNCHER_CREDENTIAL);
                
                if (StringUtils.isNotEmpty(memberId) && StringUtils.isNotEmpty(credential)) {
                    setUserInfo(activity, memberId, credential);
                }
            }

        } catch (Exception e) {
            // The exception is not rethrown; the caller sees no failure.
            Log.w(SdkResource.logName, "IxrorioFirstCall:getInfoFromIntent() can't get.");
        }

    }
    
    /**
     * Overwrites all three token entries. APIKEY gets the pending placeholder instead of a real
     * key, and commit writes synchronously.
     */
    private static void setUserInfo(Activity activity, String memberId, String credential) {
        SharedPreferences storage = activity.getSharedPreferences("default", Activity.MODE_PRIVATE);
        Editor editor = storage.edit();
        editor.putString(LOGINKEY, credential);
        editor.putString(APIKEY, LAUNCHER_APIKEY_PENDING);
        editor.putString(USERID, memberId);
        editor.commit();
    }
}
