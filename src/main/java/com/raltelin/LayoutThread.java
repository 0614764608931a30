package com.raltelin;

import unnamed.ChatConfig;
import unnamed.LayoutMetrics;

final class LayoutThread extends Thread
{
    private final UiController controller;

	LayoutThread(final UiController controller)
	{
		this.controller = controller;
	}

	/**
	 * Metrics are initialised before the splash image is loaded for the canvas width.
	 */
	public final void run()
	{
		LayoutMetrics.init();
		ChatConfig.loadSplashImage(UiController.mainCanvas.getWidth());
		UiController.instance.updatePresence(UiController.getZeroPhase(controller));
	}
}
