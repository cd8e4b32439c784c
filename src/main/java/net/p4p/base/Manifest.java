/*
 * Derives a permission name by appending a fixed suffix to the application ID.
 */
package net.p4p.base;

public final class Manifest {
	public static final class permission {
		/**
		 * With the current BuildConfig this is "net.p4p.chest.permission.C2D_MESSAGE".
		 */
		public static final String C2D_MESSAGE = BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE";
	}
}
