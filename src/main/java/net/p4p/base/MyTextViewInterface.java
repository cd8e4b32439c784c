package net.p4p.base;

/**
 * Receives each new pixel text size while MyTextView shrinks, once per step.
 */
public interface MyTextViewInterface {

	/** will be called if the size of the text changes
	 * @param newSize the new text size
	 */
	public void changedSize(float newSize);
}
