/*
 * A serializable holder for a list of DataKpiLog records; the list is kept as passed in, and
 * getLogs returns it, or null if null was given.
 */
package jp.co.ixrorio.sdk.secure;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * KPI保存用データクラス
 */
public class DataKpiLogs implements Serializable {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -6148292322412501042L;
	/**
	 * 構造体保持
	 */
	public ArrayList<DataKpiLog> logs;
	
	public DataKpiLogs(ArrayList<DataKpiLog> logs) {
		this.logs = logs;
	}
	
	public ArrayList<DataKpiLog> getLogs() {
		if( logs == null )
		{
			return null;
		}
		return logs;
	}
	
}
