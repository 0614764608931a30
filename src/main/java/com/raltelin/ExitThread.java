package com.raltelin;

import unnamed.Strings;

final class ExitThread extends Thread
{
    private final UiController controller;

	ExitThread(final UiController controller)
	{
		this.controller = controller;
	}

	/**
	 * Reloads strings after the canvas loadStrings/initialize cycle, then reports phase two.
	 */
	public final void run()
	{
		UiController.mainCanvas.loadStrings();
		UiController.mainCanvas.initialize();
		Strings.loadStrings();
		UiController.instance.onPhaseComplete(UiController.getPhaseTwo(controller));
	}
}
