package com.ixrorio.kuronekopayment;

/**
 * A product to buy: its store id, the game's payload and the request text for the game server.
 */
public class Product {
	private final String id;
	private final String payload;
	private final String reqDecriptionToGameServer;
	private final boolean managed;

	private Product(Builder builder) {
		this.id = builder.id;
		this.payload = builder.payload;
		this.reqDecriptionToGameServer = builder.reqDecriptionToGameServer;
		this.managed = builder.managed;
	}

	public String getId() {
		return id;
	}

	public String getPayload() {
		return payload;
	}

	public String getReqDecriptionToGameServer() {
		return reqDecriptionToGameServer;
	}

	public boolean isManaged() {
		return managed;
	}

	/**
	 * The payload and the request text both go to the servers, so neither may be missing.
	 */
	public boolean check() {
		return payload != null && reqDecriptionToGameServer != null;
	}

	public static class Builder {
		private final String id;
		private String payload = "";
		private String reqDecriptionToGameServer = "";
		private boolean managed = false;

		public Builder(String id) {
			this.id = id;
		}

		public Builder payload(String payload) {
			this.payload = payload;
			return this;
		}

		public Builder reqDecriptionToGameServer(String reqDecriptionToGameServer) {
			this.reqDecriptionToGameServer = reqDecriptionToGameServer;
			return this;
		}

		public Builder isManaged(boolean managed) {
			this.managed = managed;
			return this;
		}

		public Product build() {
			return new Product(this);
		}
	}
}
