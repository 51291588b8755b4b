package com.beltator.famousstories.globals;

/*
 * @Extension of Java.Lang.Runnable
 * @With 'on'/'off' switch functionality provided by the function setRunFlag
 */

public interface ZCRunnable extends Runnable {
	
	/*
	 * @Turn the 'run' of the Runnable 'on' or 'off'
	 */
	public void setRunFlag(Boolean flag);

}
