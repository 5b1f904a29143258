package com.renralia.joshige.ouji.en.util;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by 
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
	int mResponse;
	String mMessage;
	
	/**
	 * A blank or whitespace-only message is not stored, so getMessage() returns null for it and
	 * toString() then prints "IabResult: null".
	 */
	public IabResult(int response, String message) {
		mResponse = response;
		// 空のメッセージはセットしません
		if(message == null || message.trim().length() == 0){
			return;
		}
		mMessage = message;
	}
	
	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	/**
	 * Only response code 0 counts as success; every other code, negative ones included, is a
	 * failure.
	 */
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + getMessage(); }
}
