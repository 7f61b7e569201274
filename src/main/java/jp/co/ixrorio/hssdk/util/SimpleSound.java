/*
 * Plays one sound resource at a time through a single MediaPlayer. play stops and releases any
 * current player, creates one for the given resource id and starts it. The completion callback
 * releases the player and clears it again, so a new load can succeed afterwards.
 */
package jp.co.ixrorio.hssdk.util;

import android.content.Context;
import android.media.MediaPlayer;

import jp.co.ixrorio.hssdk.R;

public class SimpleSound implements MediaPlayer.OnCompletionListener {
	private MediaPlayer smp = null;
	private Context context = null;

	/** 再生対象が無い場合の定数 */
	public static final int SSOUND_NOSOUND = -1;
	/** SEの上限値の定数 */
	public static final int SSOUND_SE_MAX = 2;

	/** カードをいまこれに追加のSE */
	public static final int SSOUND_SE_IMAKORE_CARD = R.raw.tc_memento_icon;
	/** カードをいまこれに追加(フォルダからの)のSE */
	public static final int SSOUND_SE_IMAKORE_FOLDER = R.raw.tc_folder_complete;

	/** コンストラクタ */
	public SimpleSound(Context context) {
		this.context = context;
		smp = null;
	}

	/** 対象をロード */
	public boolean load(int id) {
		if (smp != null) {
			// SSOUNDクラスは再生対象は1つだけとする
			return false;
		}
		// MediaPlayer.create returns null when the resource cannot be prepared, and in that case
		// the next line throws NullPointerException.
		smp = MediaPlayer.create(this.context, id);
		smp.setOnCompletionListener(this);
		return true;
	}

	/** 再生中の対象を閉じてからロードして再生する */
	public void play(int id) {
		stop();
		if (load(id)) {
			smp.seekTo(0);
			smp.start();
		}

	}

	/** ロードされていたら閉じる */
	public void stop() {
		if (smp != null) {
			smp.stop();
			smp.release();
			smp = null;
		}
	}

	/** 再生し終わったら閉じる */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Clearing smp lets the next load proceed, and a later stop call then finds nothing to
		// release.
		smp.release();
		smp = null;
	}

}
