/*
 * A serializable KPI record that captures the event type, member id, carrier name, active network
 * type name and creation time when it is built. The enable and online flags start as true. Those
 * two flags and the timestamp are the only fields that setters can change afterward.
 */
package jp.co.ixrorio.sdk.secure;

import android.content.Context;

import java.io.Serializable;

import jp.co.ixrorio.sdk.kpi.InterfaceKpi;
import jp.co.ixrorio.sdk.util.DeviceInfo;

/**
 * KPI保存用データクラス
 */
public class DataKpiLog implements InterfaceKpi, Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -6207621541886833885L;
	
	private String memberId;
	private String typed;
	private boolean enable;

	private String operator;
	private long dateMilles;

	private boolean flagOnline;
	private String activeConnectionName;

	/**
	 * コンストラクタ(kpi用データ作成)
	 */
	public DataKpiLog (Context context, String typed, String memberId) {
		this.typed = typed;
		this.enable = true;
		this.operator = DeviceInfo.getWanCarrierName(context);
		this.flagOnline = true;
		this.activeConnectionName = DeviceInfo.getActiveNetworkTypeName(context);
		this.memberId = memberId;
		// Wall-clock time at construction; setDateMilles can overwrite it.
		this.dateMilles = System.currentTimeMillis();
	}
	
	public String getTyped() {
		return typed;
	}

	public String getOperator() {
		return operator;
	}

	public long getDateMilles() {
		return dateMilles;
	}
	public void setDateMilles(long dateMilles) {
		this.dateMilles = dateMilles;
	}

	
	public void setFlagOnline(boolean flagOnline) {
		this.flagOnline = flagOnline;
	}
	public boolean isFlagOnline() {
		return flagOnline;
	}

	
	public String getActiveConnectionName() {
		return activeConnectionName;
	}
	
	public String getMemberId() {
		return memberId;
	}
	
	/**
	 * ログインしているのか
	 * @return ログインしているかどうか
	 */
	public boolean isLogined() {
		// A null or empty member id counts as not logged in, e.g. "" gives false and "m1" gives
		// true.
		if (memberId == null) { return false; }
		if (memberId.length() == 0) { return false; }
		return true;
	}


	public boolean isEnable() {
		return enable;
	}
	
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
}
