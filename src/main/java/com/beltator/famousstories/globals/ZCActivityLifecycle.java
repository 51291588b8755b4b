package com.beltator.famousstories.globals;

/*
 * @Set of functions that all application activities must implement
 * @Including the basic activity life cycle functions and some more
 */

public interface ZCActivityLifecycle {
	
	/*
	 * Order of calling...
	 * storeContext()
	 * storeUIHandles()
	 * formatUI()
	 * assignUIListeners()
	 */
	
	/*
	 * @Holds the current activity/context as a member variable
	 * @Only use the context for necessary cases (where the Activity reference is strictly needed)
	 * @**Do not* set a static reference to this
	 */
	public abstract void storeContext();
	
	/*
	 * @Local handles to the UI elements you need to access from code
	 */
	public abstract void storeUIHandles();
	
	/*
	 * @Do all of your layout adjustments, potentially dynamic layout configurations
	 */
	public abstract void formatUI();
	
	/*
	 * @Attach your listeners to the UI objects
	 */
	public abstract void assignUIListeners();
	
}
