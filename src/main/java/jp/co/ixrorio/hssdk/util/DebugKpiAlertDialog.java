/*
 * Shows a debug dialog with three labels that report whether the launch, welcome and single-play
 * KPIs have been sent. The constructor inflates the layout and keeps the three TextViews. Each
 * setter then writes "sent" or "unsent" into its label through getStringBoolean, so the setters
 * depend on the views bound during construction.
 */
package jp.co.ixrorio.hssdk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.ixrorio.hssdk.R;

public class DebugKpiAlertDialog extends AlertDialog implements DialogInterface {
	private TextView tvRun; 		/* 起動時KPI送信済みか否かの確認Label */
	private TextView tvWelcome; 	/* ようこそ付KPI送信済みか否かの確認Label */
	private TextView tvSinglePLay; 	/* 1プレイKPI送信済みか否かの確認Label */

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public DebugKpiAlertDialog(Context context) {
		super(context);
        // レイアウトの設定
        View layout = LayoutInflater.from(context.getApplicationContext()).inflate(R.layout.debug_kpi_dialog, null);
        // タイトル
		this.setTitle("KPI [KPI-A-1.4]");
        // レイアウトの展開
		this.setView(layout);
        // 各Labelの初期化
		this.tvRun = (TextView) layout.findViewById(R.id.dkpid_run_time);
		this.tvWelcome = (TextView) layout.findViewById(R.id.dkpid_welcome_time);
		this.tvSinglePLay = (TextView) layout.findViewById(R.id.dkpid_single_time);
	}

	/**
	 * 起動時KPI送信済みか否かの確認を設定する
	 * 
	 * @param b true:送信済み/false:未送信
	 */
	public void setRun(Boolean b) {
		this.tvRun.setText(this.getStringBoolean(b));
	}

	/**
	 * ようこそ付KPI送信済みか否かの確認を設定する
	 * 
	 * @param b true:送信済み/false:未送信
	 */
	public void setWelcome(Boolean b) {
		this.tvWelcome.setText(this.getStringBoolean(b));
	}

	/**
	 * 1プレイKPI送信済みか否かの確認を設定する
	 * 
	 * @param b true:送信済み/false:未送信
	 */
	public void setSinglePlay(Boolean b) {
		this.tvSinglePLay.setText(this.getStringBoolean(b));
	}

	/**
	 * Boolean値から文字情報を取得する
	 * 
	 * @param b Boolean値
	 * @return 文字情報
	 */
	private String getStringBoolean(Boolean b) {
		// b is unboxed here, so a null Boolean throws NullPointerException instead of showing
		// either text.
		if (b) {
			return "sent";
		} else {
			return "unsent";
		}
	}
}
