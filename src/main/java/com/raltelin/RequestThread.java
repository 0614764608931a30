/*
 * Signs in on its own thread by looking up the service for the stored key and passing it the
 * target, message and flag.
 */
package com.raltelin;

final class RequestThread extends Thread
{
    private final Object serviceKey;
	private final ImServiceController controller;
	private final String target;
	private final String message;
	private final boolean flag;

	RequestThread(final ImServiceController controller, final Object serviceKey, final String target, final String message,
			final boolean flag)
	{
		this.controller = controller;
		this.serviceKey = serviceKey;
		this.target = target;
		this.message = message;
		this.flag = flag;
	}

	public final void run()
	{
		try
		{
			// Any exception is only printed, so a failed sign-in gives the caller no signal.
			controller.getService(serviceKey).signIn(target, message, flag);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
