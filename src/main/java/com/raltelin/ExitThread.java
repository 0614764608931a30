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
	 * Reloads strings after the canvas begin/end cycle, then reports phase two.
	 */
	public final void run()
	{
		UiController.mainCanvas.begin();
		UiController.mainCanvas.end();
		Strings.loadStrings();
		UiController.instance.updatePresence(UiController.getPhaseTwo(controller));
	}
}
