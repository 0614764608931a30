package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Icons and images, by ImageBank index, and the other-party prefix of a chat. ChatConfig loads
 * and unloads the status and menu icons; the others load with this class.
 */
public final class Icons
{
	/** Status icons per protocol, loaded by ChatConfig.loadStatusIcons. */
	static Image jabberOfflineIcon, jabberAwayIcon, jabberBusyIcon, yahooOfflineIcon, yahooAwayIcon,
		yahooBusyIcon, msnOfflineIcon, msnAwayIcon, msnBusyIcon, aimOfflineIcon, aimAwayIcon, aimBusyIcon,
		icqOfflineIcon, icqAwayIcon, icqBusyIcon, gtalkOnlineIcon, gtalkOfflineIcon, gtalkAwayIcon, gtalkBusyIcon;
	/** The online icons follow each protocol's offline icon in the archive; they also stand for the protocol. */
	static Image jabberOnlineIcon = ImageBank.loadImage(30), yahooOnlineIcon = ImageBank.loadImage(34),
		msnOnlineIcon = ImageBank.loadImage(26), aimOnlineIcon = ImageBank.loadImage(14),
		icqOnlineIcon = ImageBank.loadImage(22), gtalkProtocolIcon = ImageBank.loadImage(18);
	static Image smallOnlineIcon, smallOfflineIcon;
	/** The six frames of the image strip (index 35), cut by ChatConfig.loadImageStrip. */
	static Image[] stripImages;
	/** Loaded by ChatConfig.loadAllIcons. */
	static Image menuIcon, logoIcon, messageIcon, newMessageIcon, fileIcon, headerIcon, cameraIcon, arrowUpIcon,
		arrowDownIcon, arrowLeftIcon, arrowRightIcon;
	static byte iconSet;

	/** The logo of the licence and about screens, shown before loadAllIcons runs. */
	public static Image logoImage = ImageBank.loadImage(3);
	static Image separatorImage = ImageBank.loadImage(42);
	static Image folderImage = ImageBank.loadImage(39), fileImage = ImageBank.loadImage(41);

	/** Contact tree: the open-chat marker, an empty spacer of the same size, group and favourites icons. */
	static final Image ICON_MARKER = ImageBank.loadImage(10);
	static final Image SPACER_ICON = Image.createRGBImage(new int[100], 10, 10, true);
	static final Image ICON_FOLDER = folderImage, ICON_FAVORITES = ImageBank.loadImage(40);
	static final Image DEFAULT_ICON = ImageBank.loadImage(37);
	static final Image BAR_BACK = ImageBank.loadImage(37), BAR_SELECT = ImageBank.loadImage(10),
		BAR_OPTIONS = ImageBank.loadImage(5);
	/** Put before the other party's lines in a chat. */
	static final String defaultAltPrefix = "";

	/** Icon of the account form and of a chat window without a user. */
	static final Image DEFAULT_STYLE = ImageBank.loadImage(4), defaultIcon = ImageBank.loadImage(10);

	private Icons()
	{
	}
}
