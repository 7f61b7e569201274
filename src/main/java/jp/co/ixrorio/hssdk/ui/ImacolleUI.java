/*
 * Plays a queue of banners inside the activity's imacolle view, showing every card entry first and
 * then every folder entry, and tells the activity through its Imacolle callback when both are used
 * up. showUI parses the result map into the two lists, resets the two position counters and calls
 * onStartUnit, which renders the next entry and starts a drop-in animation. From then on the cycle
 * runs on the main-thread handler: drop-in end, display wait, drop-out, hide wait, and back to
 * onStartUnit. hideUI stops the cycle by hiding the view and dropping every posted step.
 */
package jp.co.ixrorio.hssdk.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.ixrorio.hssdk.R;
import jp.co.ixrorio.hssdk.hsinterface.IxrorioSdkCallback;
import jp.co.ixrorio.hssdk.util.SimpleSound;

/**
 * アイマコルUI制御クラス
 *
 */
public class ImacolleUI {


	/**
	 * One banner takes 800 + 5000 + 800 + 500 = 7100 ms from the start of its drop-in to the next
	 * onStartUnit call.
	 */
	private final int durDownIn   = 800;	// ダウンインアニメ時間(ms)
	private final int durDispWait = 5000;	// 表示時間(ms)
	private final int durDownOut  = 800;	// ダウンアウトアニメ時間(ms)
	private final int durHideWait = 500;	// 次のカード表示までの待ち時間

	// *********************
	// 変数
	private SimpleSound simpleSound;

	// アニメ制御のために基本固定
	private View viewImakore;
	/**
	 * Inner view that carries the drop-in and drop-out animations, while the outer viewImakore is
	 * only switched between visible and gone.
	 */
	private View viewImakoreMove;

	/**
	 * Exactly one of these three pattern views is visible per banner: onStartUnit picks mono or
	 * few by the card entry's own cardnum, or the folder pattern for a folder entry.
	 */
	private View imgCardMono;	 // モノカード用アイマコルパターン
	private View imgCardFew;		// 複数カード用アイマコルパターン
	private View imgFolder;		// フォルダ用アイマコルパターン

	// アイマコル情報
	private int cntCard;
	/**
	 * Lists of HashMap entries built by showUI, null when the matching count is zero; onStartUnit
	 * walks them by list size, not by cntCard or cntFolder.
	 */
	private ArrayList cards;
	private int cntFolder;
	private ArrayList folders;

	// 発行したアイマコル数
	private int currentCard;
	/**
	 * Index of the next folder to show; like currentCard it is advanced after its entry is
	 * rendered and reset to 0 by showUI and hideUI.
	 */
	private int currentFolder;

	// システム要素
	private Handler handler;

	// 親オブジェクト参照
	private Activity activity;
	/**
	 * Stays null when the activity does not implement IxrorioSdkCallback.Imacolle, and then the
	 * end of the sequence is not reported.
	 */
	private IxrorioSdkCallback.Imacolle cbImacolle;

	/**
	 * アイマコル表示の準備を行います。
	 * 表示終了後にコールバック(Imacolle)を発行します。
	 *
	 */
	public ImacolleUI(Activity activity) {

		Log.d("HSSDK","ImacolleUI.create::start:"+ activity);
		// 親オブジェクトを参照
		this.activity = activity;

		//効果音ロード
		simpleSound = new SimpleSound(activity);


		// コールバック設定
		if(activity instanceof IxrorioSdkCallback.Imacolle ) {
			cbImacolle = (IxrorioSdkCallback.Imacolle) activity;
		}

		// メインスレッド用ハンドラ
		handler   = new Handler(activity.getMainLooper());

		// R.id.imacolle must already be in the activity's content view, or viewImakore is null and
		// the next lookup throws NullPointerException.
		viewImakore = activity.findViewById(R.id.imacolle);
		viewImakoreMove = viewImakore.findViewById(R.id.imakore_move);
		imgCardMono = viewImakore.findViewById(R.id.imakoreCardMonoImg);
		imgCardFew = viewImakore.findViewById(R.id.imakoreCardFewImg);
		imgFolder = viewImakore.findViewById(R.id.imakoreFoldImg);
		Log.d("HSSDK","ImacolleUI.create::end");
	}

	public View getImacolleView() {
		// Looks the view up again only when the cached one is null.
		return viewImakore != null ? viewImakore : activity.findViewById(R.id.imacolle); 
	}

	/**
	 * アイマコルUIを強制終了
	 *
	 */
	public void hideUI() {
		// unitの終了処理はhideを行っているようなので、
		// 変数の初期化も行う。
		viewImakore.setVisibility(View.GONE);
		// The lists are kept, so a later onStartUnit call starts over from the first card.
		currentCard = currentFolder = 0;
		// 表示待ちの次の処理も止める
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * アイマコルの表示を開始する。対象がなければ何もしない
	 */
	public void showUI(HashMap<String,Object> hm) {
		// A null map is ignored and no callback is made.
		if(hm == null) return;

		Log.d("HSSDK","ImacolleUI:showUI::"+hm.get("cardnum"));

		// カード&アイテム抽出
		cntCard = Integer.parseInt(hm.get("cardnum").toString());
		// Both counts must be present and numeric: a missing key throws NullPointerException and a
		// non-numeric value throws NumberFormatException.
		cntFolder = Integer.parseInt(hm.get("foldernum").toString());
		Log.d("HSSDK","ImacolleUI:showUI::"+cntCard+":"+cntFolder);

		// A single entry can arrive as a bare object; wrapping it in a list lets onStartUnit index
		// both shapes the same way.
		if(cntFolder > 0) {
			if(hm.get("foldercord") instanceof ArrayList) {
				folders = (ArrayList)hm.get("foldercord");
			}
			else {
				folders = new ArrayList();
				folders.add(hm.get("foldercord"));
			}
		} else {
			folders = null;
		}
		if(cntCard > 0) {
			if(hm.get("cardcord") instanceof ArrayList) {
				cards = (ArrayList)hm.get("cardcord");
			}
			else {
				cards = new ArrayList();
				cards.add(hm.get("cardcord"));
			}
		} else {
			cards = null;
		}
		// With nothing to show this returns before the counters reset, so no banner appears and
		// onImacolleResult is not called.
		if((cntCard == 0) && (cntFolder == 0)) return;	// 結局なにもなってなかったのなら無視

		// パラメータ処理のみ行って準備完了を戻しておく
		viewImakore.setVisibility(View.GONE);
		currentCard = currentFolder = 0;
		
		onStartUnit();
	}

	/*
	  ダウンインアニメの開始から。実質これを制御することになる
	 */
	public void onStartUnit() {
		TextView textC1 ;
		TextView textC2 ;
		ImageView imgStar0 ;
		TextView textC3 ;

		TextView textF1 ;
		TextView textF2;
		HashMap  hm;
		Bitmap bmpBase;
		int widthBase;
		int sizeBase;
		
		Log.d("HSSDK","imakore:onStartUnit():cards("+currentCard+"),("+currentFolder+")");
		viewImakore.setVisibility(View.GONE);

		// 表示部品の取得
		textC1 = (TextView)viewImakore.findViewById(R.id.imakoreTextC1);
		textC2 = (TextView)viewImakore.findViewById(R.id.imakoreTextC2);
		imgStar0 = (ImageView) viewImakore.findViewById(R.id.imakoreRareStar);
		textC3 = (TextView)viewImakore.findViewById(R.id.imakoreTextC3);
		textF1 = (TextView)viewImakore.findViewById(R.id.imakoreTextF1);
		textF2 = (TextView)viewImakore.findViewById(R.id.imakoreTextF2);

		// The card fields are made visible again on every call because a folder banner hides them.
		textC1.setVisibility(View.VISIBLE);
		textC2.setVisibility(View.VISIBLE);
		imgStar0.setVisibility(View.VISIBLE);
		textC3.setVisibility(View.VISIBLE);

		textF1.setVisibility(View.GONE);
		textF2.setVisibility(View.GONE);

		// Each call renders at most one entry, taking a card while any remain and a folder only
		// after that.
		if((cards!=null)&&(cards.size()>currentCard)) {
			// カード抽出
			hm = (HashMap)cards.get(currentCard);

			imgFolder.setVisibility(View.GONE);
			// A cardnum above 1 selects the multi-card pattern, so 1 or 0 shows the single-card
			// one.
			if(Integer.parseInt(hm.get("cardnum").toString()) > 1) {
				// 複合カードアイマコル
				imgCardMono.setVisibility(View.GONE);
				imgCardFew.setVisibility(View.VISIBLE);
			}
			else {
				// 単一カードアイマコル
				imgCardMono.setVisibility(View.VISIBLE);
				imgCardFew.setVisibility(View.GONE);
			}

			// カード表示の各種処理
			textC1.setText(hm.get("cardname").toString());
			textC2.setText("レア度：");

			textC3.setText( Integer.parseInt(hm.get("cardnum").toString())+ "枚獲得しました" );

			// レア度について(画像を縦6分割し、レベルに応じた行を切り出す)
			bmpBase = BitmapFactory.decodeResource(activity.getResources(), R.drawable.rare_sp);
			widthBase = bmpBase.getWidth();
			sizeBase = bmpBase.getHeight()/6;
			bmpBase = Bitmap.createBitmap(bmpBase, 0,
					Integer.parseInt(hm.get("rarelevel").toString())*sizeBase, widthBase, sizeBase);
			imgStar0.setImageBitmap(bmpBase);
			
			// 再レイアウト要求
			activity.onContentChanged();

			// カード表示、効果音
			simpleSound.play(SimpleSound.SSOUND_SE_IMAKORE_CARD);

			// 次のカードへ
			currentCard ++;
			Log.d("HSSDK","Imacolle.onStartUnit::card:end");
		}
		else if((folders!=null)&&(folders.size()>currentFolder)) {
	Log.d("HSSDK","1");
			hm = (HashMap)folders.get(currentFolder);
	Log.d("HSSDK","10");
			textC1.setVisibility(View.GONE);
			textC2.setVisibility(View.GONE);
			imgStar0.setVisibility(View.GONE);
			textC3.setVisibility(View.GONE);

			textF1.setVisibility(View.VISIBLE);
			textF2.setVisibility(View.VISIBLE);

			imgCardMono.setVisibility(View.GONE);
			imgCardFew .setVisibility(View.GONE);
			imgFolder.setVisibility(View.VISIBLE);

			// フォルダ表示の各種処理
			textF1.setText(hm.get("foldername").toString());

			textF2.setText("コンプリート  ");

			// フォルダ表示、効果音
			simpleSound.play(SimpleSound.SSOUND_SE_IMAKORE_FOLDER);

			currentFolder ++;
		}
		else {
			// 全て表示済みなので非表示にして終了を通知
			viewImakore.setVisibility(View.GONE);
			// Reached once both lists are exhausted or null; this is the only place the end is
			// reported, and nothing more is scheduled.
			Log.d("HSSDK","ImacolleUI.imacolle End:"+ cbImacolle);
			if(cbImacolle != null) {
				Log.d("HSSDK","ImacolleUI.imacolle End");
				cbImacolle.onImacolleResult();
			}
			return;
		}

		// The end callback of this animation is the only link to the display timer and so to the
		// rest of the cycle.
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.down_in);
		Log.d("HSSDK","ImacolleUI.onStartUnit::loadAnimation:"+anim);
		anim.setDuration(durDownIn);
		viewImakore.setVisibility(View.VISIBLE);
		Log.d("HSSDK","ImacolleUI.onStartUnit::viewImakore:"+ viewImakore);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				onEndDownInAnim();
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {
				Log.d("HSSDK","ImacolleUI.onStartUnit::loadAnimation:onAnimationStart");
			}
		});
		viewImakoreMove.setVisibility(View.VISIBLE);
		viewImakoreMove.startAnimation(anim);
		Log.d("HSSDK","ImacolleUI.onStartUnit::loadAnimation:end");
	}

	/*
		ダウンイン終了。表示タイマー起動
	 */
	private void onEndDownInAnim() {
		Log.d("HSSDK","ImacolleUI.onEndDownInAnim::handler:" + handler);
		// The wait is posted on the handler so that hideUI's removeCallbacksAndMessages(null) can
		// cancel it before the drop-out starts.
		handler.postDelayed(new Runnable() { 
			public void run() {
				onEndVisibleTimer();
			}
		} ,durDispWait);
	}
		
	/*
		アイマコル表示タイマー終了。ダウンアウト開始
	 */
	private void onEndVisibleTimer() {
		Log.d("HSSDK","ImacolleUI.onEndVisibleTimer");
		Animation anim = AnimationUtils.loadAnimation(activity, R.anim.down_out);
		anim.setDuration(durDownOut);
		anim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				onEndDownOutAnim();
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationStart(Animation animation) {
			}
		});
		viewImakoreMove.startAnimation(anim);
		viewImakoreMove.setVisibility(View.GONE);
	}

	/*
		ダウンアウト完了。次があれば表示開始。
	 */
	private void onEndDownOutAnim() {
		Log.d("HSSDK","ImacolleUI.onEndDownOutAnim");
		// After the 500 ms gap onStartUnit shows the next card or folder, or reports the end if
		// none remain.
		handler.postDelayed(new Runnable() { 
			public void run() {
				onStartUnit();
			}
		} ,durHideWait);
	}

}
