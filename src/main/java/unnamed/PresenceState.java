package unnamed;

/**
 * Settings tab codes for PreferenceManager.beginSession.
 */
public final class PresenceState
{
	/** The second settings tab (the per-service status list), opened by the settings command. */
	public static final byte invisibleCode = 1;

	private PresenceState()
	{
	}
}
