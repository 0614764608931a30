/*
 * Loads image bank data, then a splash image fitted to the main canvas width, on its own thread,
 * then reports phase zero complete.
 */
package com.raltelin;

import unnamed.ChatConfig;
import unnamed.ImageBank;

final class LayoutThread extends Thread
{
    private final UiController controller;

	LayoutThread(final UiController controller)
	{
		this.controller = controller;
	}

	public final void run()
	{
		ImageBank.loadData();
		ChatConfig.loadSplashImage(UiController.mainCanvas.getWidth());
		UiController.instance.onPhaseComplete(UiController.getZeroPhase(controller));
	}
}
