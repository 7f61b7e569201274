package com.ixrorio.kuronekopayment;

/**
 * The error of a {@link PaymentResult}: a message for the user and the exception behind it, if any.
 */
public class KuronekoErrorMessage {
	private String errorMessage;
	private Exception exception;

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}
