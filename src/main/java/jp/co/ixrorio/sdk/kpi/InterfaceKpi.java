package jp.co.ixrorio.sdk.kpi;

/**
 * KPIの種別
 */
public interface InterfaceKpi {

	/** 起動 */
	public static final String TYPE_RUN = "run";

	/** ようこそ(ログイン) */
	public static final String TYPE_WELCOME = "welcome";

	/** 1プレイ */
	public static final String TYPE_SINGLE_PLAY = "singleplay";

}
