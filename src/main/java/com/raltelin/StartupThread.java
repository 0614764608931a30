/*
 * Creates preference and login managers on its own thread, stores both on the given controller,
 * initialises the contact list, then reports phase one complete.
 */
package com.raltelin;

final class StartupThread extends Thread
{
    private final UiController controller;

	StartupThread(final UiController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		UiController.setStatusManager(controller, new PreferenceManager());
		UiController.setContactList(controller, new LoginManager());
		UiController.getContactList(controller).initialise();
		UiController.instance.onPhaseComplete(UiController.getPhaseOne(controller));
	}
}
