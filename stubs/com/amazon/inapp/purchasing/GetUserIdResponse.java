// Stand-in for Amazon's in-app purchasing SDK (GetUserIdResponse): the answer to a user id request.
package com.amazon.inapp.purchasing;

public class GetUserIdResponse {

	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	private final GetUserIdRequestStatus status;

	GetUserIdResponse(GetUserIdRequestStatus status) {
		this.status = status;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus() {
		return status;
	}

	/** No user is signed in to a store here. */
	public String getUserId() {
		// Null even when the status is SUCCESSFUL; Amazon's SDK returns the user's id then.
		return null;
	}
}
