/*
 * Creates the game's GL surface with a VegefruRenderer, drawing a frame only when requestRender is
 * called, as the activity's timer does.
 */
package jp.co.drabenix.vegefru;

import android.content.Context;
import android.opengl.GLSurfaceView;

//GLサーフェスビュー
class VegefruGLSurfaceView extends GLSurfaceView {
	private VegefruRenderer mRenderer;

	public VegefruGLSurfaceView(Context context) {
		super(context);

		// Turns on GL error checks and GL call logging.
		setDebugFlags(DEBUG_CHECK_GL_ERROR | DEBUG_LOG_GL_CALLS);

		mRenderer = new VegefruRenderer();
		setRenderer(mRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}
}
