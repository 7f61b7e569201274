/*
 * Forwards each GL surface callback to NativeManager on the GL thread. Surface creation also logs
 * in with the user fields the activity stored statically.
 */
package jp.co.drabenix.vegefru;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

//レンダラ
class VegefruRenderer implements GLSurfaceView.Renderer {
	
	// Surface生成
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs again whenever the surface is recreated, so login is repeated each time.
		NativeManager.onSurfaceCreated();
		//ログイン
		NativeManager.Login(VegefruActivity.userId, VegefruActivity.userName, VegefruActivity.isGuest);
	}

	// Surfaceサイズ変更
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		NativeManager.onSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		NativeManager.onDrawFrame();
	}
}
