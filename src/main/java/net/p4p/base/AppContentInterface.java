/*
 * Contract with one method, setAppContent, taking no arguments and returning nothing.
 */
package net.p4p.base;

public interface AppContentInterface
{
	public void setAppContent();
}
