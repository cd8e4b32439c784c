// Stand-in for Amazon's in-app purchasing SDK (Offset): where a purchase updates request starts.
package com.amazon.inapp.purchasing;

public class Offset {

	public static final Offset BEGINNING = new Offset("BEGINNING");

	private final String value;

	private Offset(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
