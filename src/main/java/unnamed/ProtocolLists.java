package unnamed;

/**
 * The status entries each protocol offers, rebuilt from Strings at every start-up
 * (UiController event 4) and read by ChatConfig.getProtocolItems.
 */
public final class ProtocolLists
{
	public static String[] jabberItems, yahooItems, msnItems, aimItems, icqItems, gtalkItems;

	private ProtocolLists()
	{
	}
}
