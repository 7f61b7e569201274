package com.ixrorio.kuronekopayment;

/**
 * The game and user a purchase is made for, sent to the payment server with each transaction.
 */
public class BillingGameInfo {

	/**
	 * The game's own check of the store's signature on purchase data.
	 */
	public static abstract class Security extends BillingSecurity {
	}

	private final String gameId;
	private final String platformCode;
	private final String platformVersion;
	private final Security security;
	private String memberId;

	public BillingGameInfo(String gameId, String platformCode, String platformVersion, Security security) {
		this.gameId = gameId;
		this.platformCode = platformCode;
		this.platformVersion = platformVersion;
		this.security = security;
	}

	public String getGameId() {
		return gameId;
	}

	public String getPlatformCode() {
		return platformCode;
	}

	public String getPlatformVersion() {
		return platformVersion;
	}

	public Security getSecurity() {
		return security;
	}

	public String getMemberId() {
		return memberId;
	}

	/**
	 * Set by each purchase request.
	 */
	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}
}
