/*
 * A launch screen that shows the SDK splash view, runs its first-call hook, and after one second
 * opens TopActivity and closes itself.
 */
package jp.co.drabenix.vegefru;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import jp.co.ixrorio.hssdk.api.IxrorioFirstCall;
import jp.co.ixrorio.hssdk.api.HgSplashKitView;

public class SplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HgSplashKitView spView = new HgSplashKitView(this);
        setContentView(spView);

        IxrorioFirstCall.execute(this);
        // The Handler is created on the main thread, so the delayed task runs there too.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // If the user has left during the delay, TopActivity is not started.
                if (isFinishing()) {
                    return;
                }
                Intent mainActivity = new Intent(SplashActivity.this, TopActivity.class);
                startActivity(mainActivity);
                // Finishing removes the splash from the back stack, so Back from TopActivity does
                // not return to it.
                finish();
            }
        }, 1000);
    }
}
