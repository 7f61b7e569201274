/*
 * Sends KPI events through IxrorioKpiSingleton, tagged with the user id stored under USERID in the
 * "default" preferences, or an empty string if none is stored. pause does nothing. resume and
 * singlePlay skip sending while getInstance returns null.
 */
package jp.co.ixrorio.hssdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.ixrorio.hssdk.Constants;
import jp.co.ixrorio.sdk.kpi.IxrorioKpiSingleton;

public class IxrorioIndicator implements Constants{
	public static void pause(Context context) {
    }
	
	public static void resume(Context context) {
        if(IxrorioKpiSingleton.getInstance() != null) {
            IxrorioKpiSingleton.sendRun(getUserId(context.getApplicationContext()));
        }
	}
	
	public static void singlePlay(Context context) {
        if(IxrorioKpiSingleton.getInstance() != null) {
            IxrorioKpiSingleton.sendSinglePlay(getUserId(context.getApplicationContext()));
        }
	}

    /**
     * Callers pass the application context, so this reads the same "default" file as the activity
     * classes.
     */
    private static String getUserId(Context context){
        SharedPreferences pref =context.getSharedPreferences("default", Context.MODE_PRIVATE);
        return pref.getString(USERID, "");
    }
}
