/*
 * Schedules a one-shot refresh of the security token at a given Date. onStart ignores the call
 * while a timer is pending. When the timer fires, the work is posted to the Handler's thread,
 * which first clears the timer through onStop and then calls execSecurityToken, so the next token
 * can schedule a new run.
 */
package jp.co.ixrorio.hssdk.internal;

import android.os.Handler;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.ixrorio.hssdk.api.IxrorioApiImpl;

/**
 * Security_Token更新のタイマークラス
 */
public class SecurityTokenScheduler  {
	IxrorioApiImpl ixrorioAPI;

	private Timer stTimer;
	/**
	 * new Handler() binds to the Looper of the constructing thread, so the scheduler must be
	 * created on a thread that has one.
	 */
	private Handler handler = new Handler();
	public SecurityTokenScheduler(IxrorioApiImpl ixrorioAPI){
		this.ixrorioAPI = ixrorioAPI;
	}

	public void onStop(){
		if(stTimer != null){
			stTimer.cancel();
			stTimer.purge();
			stTimer = null;
			Log.d("HSSDK","SecurityTokenScheduler.onStop:Timer stop..");
			}else{
				Log.d("HSSDK","SecurityTokenScheduler.onStop:Timer is aleady stoped");
		}
	}

	public void onStart(Date date){
		Log.d("HSSDK","SecurityTokenScheduler onStart..:"+date.toString()+(stTimer == null ? "timerIsnull":stTimer.toString()));
		if(stTimer != null){
			return;
		}
		onExcute(date);
	}

	private void onExcute(Date date){
		Log.d("HSSDK","SecurityTokenScheduler.onExcute:Start..:"+date.toString());
		// A daemon Timer does not keep the process alive. Timer.schedule with a Date already in
		// the past runs the task immediately.
		stTimer = new Timer(true);
		stTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.post( new Runnable() {
					public void run() {
						// 一度きりのタイマーなので止めて、次のトークンで再度スケジュールできるようにする
						onStop();
						ixrorioAPI.execSecurityToken();
						Log.d("HSSDK","SecurityTokenScheduler.onExcute:Running..:");
			        }
				});
			}
		}, date);

	}
}
