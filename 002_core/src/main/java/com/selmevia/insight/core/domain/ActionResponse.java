package com.selmevia.insight.core.domain;

/**
 * The outcome of a user action (add to group, delete, ...) that a controller hands to its view.
 */
public interface ActionResponse {

	/**
	 * Whether the action worked; the code is what {@link ActionResponse#getStatusCode()} returns.
	 */
	public enum Status {
		/**
		 * Views read these numbers through getStatusCode, so FAILED must stay 0 and SUCCESS 1.
		 */
		FAILED(0),
		SUCCESS(1);

		private final int code;

		private Status(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * @return the code of the current status: 1 for SUCCESS, 0 for FAILED.
	 */
	public int getStatusCode();
}
