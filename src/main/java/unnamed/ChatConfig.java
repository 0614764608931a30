/*
 * Holds the messenger's process-wide settings in static fields and translates between the
 * one-letter protocol codes "M", "Y", "H", "A", "I" and "G" and their names, labels, icons, menu
 * items and status values. Server getters return a built-in host when nothing was configured, and
 * the static initializer seeds the empty strings that make that fallback apply. The icon methods
 * fill and clear shared fields of Icons with images from ImageBank, and the unload methods clear
 * only what the matching load methods fill. setPlatform must run before getImei, getImagesPath or
 * isSonyEricsson, because platform is null until then and those methods call startsWith on it.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.raltelin.UiController;

public final class ChatConfig
{
	/**
	 * Returns the label stored by setLabels for the code. An unknown code gives "", and a code
	 * whose key was absent from the table given to setLabels gives null.
	 */
	public final static String getProtocolLabel(final Object protocol) {
		String label = "";
		if (protocol.equals("M")) {
			label = ChatConfig.jabberLabel;
		}
		else if (protocol.equals("Y")) {
			label = ChatConfig.yahooLabel;
		}
		else if (protocol.equals("H")) {
			label = ChatConfig.msnLabel;
		}
		else if (protocol.equals("A")) {
			label = ChatConfig.aimLabel;
		}
		else if (protocol.equals("I")) {
			label = ChatConfig.icqLabel;
		}
		else if (protocol.equals("G")) {
			label = ChatConfig.gtalkLabel;
		}
		return label;
	}
	/**
	 * Domain that formatAccountName appends to "M" names. It starts as "", so an unset domain
	 * yields a name ending in "@".
	 */
	private static String userDomain;
	/**
	 * Set only through setServer and read by isSecure; the static initializer starts it as true.
	 */
	private static boolean secure;
	public static boolean enabled;
	public static boolean soundEnabled;
	public static String platform;
	public static boolean historyEnabled;
	private static String token;
	private static String imei;
	public static String username;
	public static String password;
	public static byte imageSize;
	public static byte listStyle;
	public static byte fontSize;
	/**
	 * The PHONE_TYPE descriptor value. maxPollCount marks the device class that gets canvas-drawn
	 * soft keys, keeps full-screen mode and offers no "Hide".
	 */
	public static int pollCount;
	public static final int maxPollCount = 1;
	public static byte layoutMode;
	public static byte colorScheme;
	/**
	 * Read by getPortNumber, which parses it as a decimal int. It is separate from port, the
	 * string that setServer stores.
	 */
	public static String portSetting;
	private static boolean loggedIn;
	private static String msnServer;
	private static String aimServer;
	private static String jabberHost;
	private static String talkServer;
	/**
	 * Port string from setServer; getPort replaces an empty value with "5222" and keeps it.
	 */
	private static String port;
	private static String yahooServer;
	/**
	 * Left null by the static initializer, unlike the other host fields, so its getter tests for
	 * null instead of an empty string. The same holds for googleLoginHost and probeHosts.
	 */
	private static String addressServer;
	private static String googleLoginHost;
	private static String probeHosts;
	public static boolean standardXmpp;
	private static String aimLabel;
	private static String icqLabel;
	private static String yahooLabel;
	private static String jabberLabel;
	private static String gtalkLabel;
	private static String msnLabel;
	/**
	 * Built once by getColorSwatches and cached for later calls.
	 */
	private static Image[] colorSwatches;
    public static boolean trackingEnabled;
    public static boolean ready;
	public static Image splashImage;
    public static boolean phoneReady;
    public static boolean debugLog;
    private static String proxy;
    private static String serverAddress;
    public static String statusMessage;
    private static boolean showSplash;
    public static String avatarUrl = "";
    public static String statusUrl = "";
    public static String mediaUrl = "";
    public static String fileUrl = "";
    public static String loginToken = "";
    public static Vector accounts = new Vector();
    public static int selectedIndex;
    public static int pageNumber;
    public static boolean debug;
    public static boolean logging;
    public static byte sortOrder;
    public static String statusText;
    public static String languageId = "en";
	/**
	 * An empty value means unset, so both the static initializer and setTalkServer("") leave the
	 * built-in host in effect without storing it. The MSN, AIM and Yahoo getters follow the same
	 * rule.
	 */
	public static String getTalkServer() {
		if (ChatConfig.talkServer.length() > 0) {
			return ChatConfig.talkServer;
		}
		return "talk.google.com";
	}
	public static void setTalkServer(final String talkServer) {
		ChatConfig.talkServer = talkServer;
	}
	public static String getMsnServer() {
		if (ChatConfig.msnServer.length() > 0) {
			return ChatConfig.msnServer;
		}
		return "messenger.hotmail.com";
	}
	public static void setMsnServer(final String msnServer) {
		ChatConfig.msnServer = msnServer;
	}
	public static String getAimServer() {
		if (ChatConfig.aimServer.length() > 0) {
			return ChatConfig.aimServer;
		}
		return "login.oscar.aol.com";
	}
	public static void setAimServer(final String aimServer) {
		ChatConfig.aimServer = aimServer;
	}
	/**
	 * Sets host, port and TLS flag together. An empty host or port is later replaced by the
	 * defaults in getJabberHost and getPort.
	 */
	public static void setServer(final String host, final String port, final boolean secure) {
        
		ChatConfig.jabberHost = host;
		ChatConfig.port = port;
		ChatConfig.secure = secure;
	}
	/**
	 * Unlike the other host getters, this writes the default back into jabberHost, so after the
	 * first call with nothing set the field itself holds "jabber.org".
	 */
	public static String getJabberHost() {
		if (ChatConfig.jabberHost.equals("")) {
			ChatConfig.jabberHost = "jabber.org";
		}
		return ChatConfig.jabberHost;
	}
	public static String getPort() {

		// An empty port is replaced by "5222" in the field itself. A null port passed to setServer
		// makes this equals call throw.
		if (ChatConfig.port.equals("")) {
			ChatConfig.port = Integer.toString(5222);
		}
		return ChatConfig.port;
	}
	public static String getYahooServer() {
		if (ChatConfig.yahooServer.length() > 0) {
			return ChatConfig.yahooServer;
		}
		return "cs101.msg.sp1.yahoo.com";
	}
	public static void setYahooServer(final String yahooServer) {
		ChatConfig.yahooServer = yahooServer;
	}
	/**
	 * The Yahoo address book host, "host" or "host:port"; unset means the built-in host.
	 */
	public static String getAddressServer() {
		// Only null selects the built-in host, so setAddressServer("") makes this return "".
		if (ChatConfig.addressServer != null) {
			return ChatConfig.addressServer;
		}
		return "address.yahoo.com";
	}
	public static void setAddressServer(final String addressServer) {
		ChatConfig.addressServer = addressServer;
	}
	/**
	 * The Google sign-in host of the Google Talk login, "host" or "host:port" (always https);
	 * unset means the built-in host.
	 */
	public static String getGoogleLoginHost() {
		// Same null-only rule as getAddressServer: an empty string set here is returned as is.
		if (ChatConfig.googleLoginHost != null) {
			return ChatConfig.googleLoginHost;
		}
		return "www.google.com";
	}
	public static void setGoogleLoginHost(final String googleLoginHost) {
		ChatConfig.googleLoginHost = googleLoginHost;
	}
	/**
	 * The three hosts of the connectivity probe, "host" or "host:port", comma separated (plain
	 * http); unset means the built-in hosts.
	 */
	public static String getProbeHosts() {
		// With nothing set, the three built-in hosts come back as one comma-separated string.
		// setProbeHosts("") makes this return "", not the built-in list.
		if (ChatConfig.probeHosts != null) {
			return ChatConfig.probeHosts;
		}
		return "google.com,yahoo.com,aim.com";
	}
	public static void setProbeHosts(final String probeHosts) {
		ChatConfig.probeHosts = probeHosts;
	}
	/**
	 * Accepts 0, 1 or 2. Anything else, such as 3 or -1, stores 0 rather than failing.
	 */
	public static void setIconSet(final byte iconSet) {
		if (iconSet < 0 || iconSet > 2) {
			Icons.iconSet = 0;
			return;
		}
		Icons.iconSet = iconSet;
	}
	public static boolean isLoggedIn() {
		return ChatConfig.loggedIn;
	}
	public static void setLoggedIn(final boolean loggedIn) {
		ChatConfig.loggedIn = loggedIn;
	}
	public static void setStatusMessage(final String statusMessage) {
        
		ChatConfig.statusMessage = statusMessage;
	}
	public static String getAuthToken() {
		return null;
	}
	public static void setServerAddress(final String serverAddress) {
		ChatConfig.serverAddress = serverAddress;
	}
	public static String getServerAddress() {
		return ChatConfig.serverAddress;
	}
	public static void setToken(final String token) {
		ChatConfig.token = token;
	}
	public static String getToken() {
		return ChatConfig.token;
	}
	public static void setProxy(final String proxy) {
		ChatConfig.proxy = proxy;
	}
	public static String getProxy() {
		return ChatConfig.proxy;
	}
	public static String getCookie() {
		return null;
	}
	public static boolean isMcpBuild() {
		return false;
	}
	/**
	 * The device part of the licence request (DVCI).
	 */
	public static String getDeviceInfo() {
		return ChatConfig.platform;
	}
	/**
	 * Loads the splash resource and scales it to the main canvas size, treating a 176x144 canvas
	 * as 176x208, so on such a screen the image comes back 176 wide and 208 high. Scaling is
	 * skipped when both sides already match. Any failure, including a missing resource, prints the
	 * stack trace and returns null.
	 */
	public static Image createSplashImage() {
		try {
			Image loadImage = Image.createImage("/img/splash_mundu.png");
			int width = UiController.mainCanvas.getWidth();
			int height = UiController.mainCanvas.getHeight();
			if (width == 176 && height == 144) {
				height = 208;
			}
			if (loadImage.getHeight() != height || loadImage.getWidth() != width) {
				loadImage = FormCanvas.scaleImage(loadImage, width, height);
			}
			return loadImage;
		}
		catch (Exception ex) {
            ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Widths up to 128 get ImageBank image 2. All wider screens get image 1, since both remaining
	 * branches load the same image. If loading throws, the exception is swallowed and splashImage
	 * keeps its previous value.
	 */
	public static void loadSplashImage(final int width) {
		try {
            if(width<=128){
				splashImage = ImageBank.loadImage(2);
				return;
            }
			if (width <= 176) {
				splashImage = ImageBank.loadImage(1);
				return;
            }else{
				splashImage = ImageBank.loadImage(1);
				return;
            }
		}
		catch (Exception ex) {
            
		}
	}
	/**
	 * Loads both small icons on the first call only, testing just smallOnlineIcon; the result is
	 * always true.
	 */
	public static boolean loadStatusIconsSmall() {
		if (Icons.smallOnlineIcon == null) {
			Icons.smallOnlineIcon = ImageBank.loadImage(37);
			Icons.smallOfflineIcon = ImageBank.loadImage(36);
		}
		return true;
	}
	/**
	 * Loads one protocol's offline, away and busy icons once, using the offline icon as the marker
	 * that they are loaded; only "G" also loads its online icon here. Returns true for the six
	 * known codes, even when the icons were already loaded. Any other code loads nothing and
	 * returns false.
	 */
	public static boolean loadStatusIcons(final Object protocol) {
		if (protocol.equals("M")) {
			if (Icons.jabberOfflineIcon == null) {
				Icons.jabberOfflineIcon = ImageBank.loadImage(29);
				Icons.jabberAwayIcon = ImageBank.loadImage(28);
				Icons.jabberBusyIcon = ImageBank.loadImage(27);
			}
			return true;
		}
		if (protocol.equals("A")) {
			if (Icons.aimOfflineIcon == null) {
				Icons.aimOfflineIcon = ImageBank.loadImage(13);
				Icons.aimAwayIcon = ImageBank.loadImage(12);
				Icons.aimBusyIcon = ImageBank.loadImage(11);
			}
			return true;
		}
		if (protocol.equals("I")) {
			if (Icons.icqOfflineIcon == null) {
				Icons.icqOfflineIcon = ImageBank.loadImage(21);
				Icons.icqAwayIcon = ImageBank.loadImage(20);
				Icons.icqBusyIcon = ImageBank.loadImage(19);
			}
			return true;
		}
		if (protocol.equals("G")) {
			if (Icons.gtalkOfflineIcon == null) {
				Icons.gtalkOnlineIcon = ImageBank.loadImage(18);
				Icons.gtalkOfflineIcon = ImageBank.loadImage(17);
				Icons.gtalkAwayIcon = ImageBank.loadImage(16);
				Icons.gtalkBusyIcon = ImageBank.loadImage(15);
			}
			return true;
		}
		if (protocol.equals("Y")) {
			if (Icons.yahooOfflineIcon == null) {
				Icons.yahooOfflineIcon = ImageBank.loadImage(33);
				Icons.yahooAwayIcon = ImageBank.loadImage(32);
				Icons.yahooBusyIcon = ImageBank.loadImage(31);
			}
			return true;
		}
		if (protocol.equals("H")) {
			if (Icons.msnOfflineIcon == null) {
				Icons.msnOfflineIcon = ImageBank.loadImage(25);
				Icons.msnAwayIcon = ImageBank.loadImage(24);
				Icons.msnBusyIcon = ImageBank.loadImage(23);
			}
			return true;
		}
		return false;
	}
	/**
	 * Cuts one strip image into six square tiles whose side is the strip height, with a one-pixel
	 * gap after each, so tile i starts at x = i * (height + 1). For height 12, tile 2 starts at x
	 * 26 and the strip must be at least 77 pixels wide. The array is created before loading, so a
	 * failure leaves the remaining tiles null and later calls do not retry. Always returns true.
	 */
	public static boolean loadImageStrip() {
		if (Icons.stripImages == null) {
			try {
				Icons.stripImages = new Image[6];
				final Image loadImage = ImageBank.loadImage(35);
				final int height = loadImage.getHeight();
				for (int i = 0; i < 6; ++i) {
					final Image image = Image.createImage(loadImage, i * (height + 1), 0, height, height, 0);
					if (image != null) {
						Icons.stripImages[i] = image;
					}
				}
			}
			catch (Exception ex) {
                ex.printStackTrace();
			}
		}
		return true;
	}
	/**
	 * Loads eleven shared icons on every call, replacing any already held, and returns true.
	 */
	public static boolean loadAllIcons() {
		Icons.menuIcon = ImageBank.loadImage(5);
		Icons.logoIcon = ImageBank.loadImage(3);
		Icons.messageIcon = ImageBank.loadImage(10);
		Icons.newMessageIcon = ImageBank.loadImage(38);
		Icons.fileIcon = ImageBank.loadImage(41);
		Icons.headerIcon = ImageBank.loadImage(4);
		Icons.cameraIcon = ImageBank.loadImage(43);
		Icons.arrowUpIcon = ImageBank.loadImage(6);
		Icons.arrowDownIcon = ImageBank.loadImage(7);
		Icons.arrowLeftIcon = ImageBank.loadImage(8);
		Icons.arrowRightIcon = ImageBank.loadImage(9);
		return true;
	}
	/**
	 * Clears a protocol's offline, away and busy icons only while its online icon is null, so
	 * nothing is released while that online icon is held. Unknown codes are ignored.
	 */
	public static void unloadStatusIcons(final Object protocol) {
		if (protocol.equals("M")) {
			if (Icons.jabberOnlineIcon == null) {
				Icons.jabberOfflineIcon = null;
				Icons.jabberAwayIcon = null;
				Icons.jabberBusyIcon = null;
			}
		}
		else if (protocol.equals("A")) {
			if (Icons.aimOnlineIcon == null) {
				Icons.aimOfflineIcon = null;
				Icons.aimAwayIcon = null;
				Icons.aimBusyIcon = null;
			}
		}
		else if (protocol.equals("I")) {
			if (Icons.icqOnlineIcon == null) {
				Icons.icqOfflineIcon = null;
				Icons.icqAwayIcon = null;
				Icons.icqBusyIcon = null;
			}
		}
		else if (protocol.equals("G")) {
			if (Icons.gtalkOnlineIcon == null) {
				Icons.gtalkOnlineIcon = null;
				Icons.gtalkOfflineIcon = null;
				Icons.gtalkAwayIcon = null;
				Icons.gtalkBusyIcon = null;
			}
		}
		else if (protocol.equals("Y")) {
			if (Icons.yahooOnlineIcon == null) {
				Icons.yahooOfflineIcon = null;
				Icons.yahooAwayIcon = null;
				Icons.yahooBusyIcon = null;
			}
		}
		else if (protocol.equals("H") && Icons.msnOnlineIcon == null) {
			Icons.msnOfflineIcon = null;
			Icons.msnAwayIcon = null;
			Icons.msnBusyIcon = null;
		}
	}
	/**
	 * Clears eight of the icons set by loadAllIcons; logoIcon, headerIcon and newMessageIcon stay
	 * loaded.
	 */
	public static void unloadAllIcons() {
		try {
			Icons.menuIcon = null;
			Icons.messageIcon = null;
			Icons.fileIcon = null;
			Icons.cameraIcon = null;
			Icons.arrowUpIcon = null;
			Icons.arrowDownIcon = null;
			Icons.arrowLeftIcon = null;
			Icons.arrowRightIcon = null;
		}
		catch (Exception ex) {
		}
	}
	public static void setShowSplash(final boolean showSplash) {
		ChatConfig.showSplash = showSplash;
	}
	public static boolean isShowSplash() {
		return ChatConfig.showSplash;
	}
	public static String formatAccountName(final Object protocol, final String userName) {
		if (userName.indexOf("@") != -1) {
			return userName;
		}
		if (protocol.equals("M")) {
			return String.valueOf(String.valueOf(userName)).concat(String.valueOf("@")).concat(String.valueOf(ChatConfig.userDomain));
		}
		if (protocol.equals("A")) {
			return userName;
		}
		if (protocol.equals("I")) {
			return userName;
		}
		if (protocol.equals("G")) {
			return String.valueOf(String.valueOf(userName)).concat(String.valueOf("@")).concat(String.valueOf("gmail.com"));
		}
		if (protocol.equals("Y")) {
			return userName;
		}
		return userName;
	}
	/**
	 * True for every code other than "H", including unknown ones.
	 */
	public static boolean isNotMsn(final Object protocol) {
		return !protocol.equals("H");
	}
	public static boolean isYahoo(final Object protocol) {
		return protocol.equals("Y");
	}
	/**
	 * Reads the system property only while imei is null and the platform starts with "sony",
	 * keeping the text after the first space, so "a b c" becomes "b c". The result is cached in
	 * imei; on other platforms the method returns null.
	 */
	public static String getImei() {
		if (ChatConfig.imei == null && ChatConfig.platform.startsWith("sony")) {
			ChatConfig.imei = System.getProperty("com.sonyericsson.imei");
			if (ChatConfig.imei.indexOf(" ") != -1) {
				ChatConfig.imei = ChatConfig.imei.substring(ChatConfig.imei.indexOf(" ") + 1, ChatConfig.imei.length());
			}
		}
		return ChatConfig.imei;
	}
	/**
	 * Parses portSetting as a decimal int; a null or non-numeric setting throws
	 * NumberFormatException.
	 */
	public static int getPortNumber() {
		return Integer.parseInt(ChatConfig.portSetting);
	}
	public static boolean isSonyEricsson() {
		return ChatConfig.platform.startsWith("sony");
	}
	/**
	 * Lowercases the name first, so every prefix test on platform ignores the case passed in; for
	 * example, "SONY" is stored as "sony". It also refreshes imei, either reading it with the same
	 * after-first-space trimming as getImei or resetting it to null on other platforms.
	 */
	public static void setPlatform(final String s) {
		ChatConfig.platform = s.toLowerCase();
		if (ChatConfig.platform.startsWith("sony")) {
			ChatConfig.imei = System.getProperty("com.sonyericsson.imei");
			if (ChatConfig.imei.indexOf(" ") != -1) {
				ChatConfig.imei = ChatConfig.imei.substring(ChatConfig.imei.indexOf(" ") + 1, ChatConfig.imei.length());
			}
		}
		else {
			ChatConfig.imei = null;
		}
	}
	/**
	 * Returns a file URL directory for platforms starting with "nokia" or "sony" and null for all
	 * others.
	 */
	public static String getImagesPath() {
		if (ChatConfig.platform.startsWith("nokia")) {
			return "file:///C:/Nokia/Images/";
		}
		if (ChatConfig.platform.startsWith("sony")) {
			return "file:///C:/other/";
		}
		return null;
	}
	/**
	 * Status -1, and any value without its own case, fall back to the offline icon, while 0, 1 and
	 * 2 pick the online, away and busy icons. The explicit 4 cases for "Y", "A" and "I" give the
	 * same result as the fallback. Unknown codes return null, and an icon that has not been loaded
	 * also comes back null.
	 */
	public static Image getStatusIcon(final Object protocol, final byte b) {
		if (protocol.equals("M")) {
			if (b == -1) {
				return Icons.jabberOfflineIcon;
			}
			if (b == 0) {
				return Icons.jabberOnlineIcon;
			}
			if (b == 2) {
				return Icons.jabberBusyIcon;
			}
			if (b == 1) {
				return Icons.jabberAwayIcon;
			}
			return Icons.jabberOfflineIcon;
		}
		else if (protocol.equals("Y")) {
			if (b == -1) {
				return Icons.yahooOfflineIcon;
			}
			if (b == 0) {
				return Icons.yahooOnlineIcon;
			}
			if (b == 2) {
				return Icons.yahooBusyIcon;
			}
			if (b == 1) {
				return Icons.yahooAwayIcon;
			}
			if (b == 4) {
				return Icons.yahooOfflineIcon;
			}
			return Icons.yahooOfflineIcon;
		}
		else if (protocol.equals("H")) {
			if (b == -1) {
				return Icons.msnOfflineIcon;
			}
			if (b == 0) {
				return Icons.msnOnlineIcon;
			}
			if (b == 2) {
				return Icons.msnBusyIcon;
			}
			if (b == 1) {
				return Icons.msnAwayIcon;
			}
			return Icons.msnOfflineIcon;
		}
		else if (protocol.equals("A")) {
			if (b == -1) {
				return Icons.aimOfflineIcon;
			}
			if (b == 0) {
				return Icons.aimOnlineIcon;
			}
			if (b == 2) {
				return Icons.aimBusyIcon;
			}
			if (b == 1) {
				return Icons.aimAwayIcon;
			}
			if (b == 4) {
				return Icons.aimOfflineIcon;
			}
			return Icons.aimOfflineIcon;
		}
		else if (protocol.equals("I")) {
			if (b == -1) {
				return Icons.icqOfflineIcon;
			}
			if (b == 0) {
				return Icons.icqOnlineIcon;
			}
			if (b == 2) {
				return Icons.icqBusyIcon;
			}
			if (b == 1) {
				return Icons.icqAwayIcon;
			}
			if (b == 4) {
				return Icons.icqOfflineIcon;
			}
			return Icons.icqOfflineIcon;
		}
		else {
			if (protocol.equals("G")) {
				if (b == -1) {
					return Icons.gtalkOfflineIcon;
				}
				if (b == 0) {
					return Icons.gtalkOnlineIcon;
				}
				if (b == 2) {
					return Icons.gtalkBusyIcon;
				}
				if (b == 1) {
					return Icons.gtalkAwayIcon;
				}
				return Icons.gtalkOfflineIcon;
			}
			return null;
		}
	}
	/**
	 * Maps 0 to 4 to names from Strings, and any other value, including -1, gives "". Code 3 has a
	 * name here, but getStatusCode has no case that maps it back.
	 */
	public static String getStatusName(final byte b) {
		if (b == 0) {
			return Strings.statusOnline;
		}
		if (b == 1) {
			return Strings.statusAway;
		}
		if (b == 2) {
			return Strings.statusBusy;
		}
		if (b == 3) {
			return Strings.statusIdle;
		}
		if (b == 4) {
			return Strings.statusInvisible;
		}
		return "";
	}
	/**
	 * Returns the ProtocolLists array itself, so a change to its elements shows in every caller.
	 * Unknown codes give null.
	 */
	public static String[] getProtocolItems(final Object protocol) {
		if (protocol.equals("M")) {
			return ProtocolLists.jabberItems;
		}
		if (protocol.equals("Y")) {
			return ProtocolLists.yahooItems;
		}
		if (protocol.equals("H")) {
			return ProtocolLists.msnItems;
		}
		if (protocol.equals("A")) {
			return ProtocolLists.aimItems;
		}
		if (protocol.equals("I")) {
			return ProtocolLists.icqItems;
		}
		if (protocol.equals("G")) {
			return ProtocolLists.gtalkItems;
		}
		return null;
	}
	/**
	 * For "G" this returns gtalkProtocolIcon, a field separate from the G online status icon; the
	 * other codes reuse their online status icon.
	 */
	public static Image getProtocolIcon(final Object protocol) {
		if (protocol.equals("M")) {
			return Icons.jabberOnlineIcon;
		}
		if (protocol.equals("Y")) {
			return Icons.yahooOnlineIcon;
		}
		if (protocol.equals("H")) {
			return Icons.msnOnlineIcon;
		}
		if (protocol.equals("A")) {
			return Icons.aimOnlineIcon;
		}
		if (protocol.equals("I")) {
			return Icons.icqOnlineIcon;
		}
		if (protocol.equals("G")) {
			return Icons.gtalkProtocolIcon;
		}
		return null;
	}
	/**
	 * Reverses getStatusName for 0, 1, 2 and 4 by comparing with the same Strings values. The idle
	 * name and anything else give -1, the value getStatusIcon shows as offline.
	 */
	public static byte getStatusCode(final String s) {
		if (s.equals(Strings.statusOnline)) {
			return 0;
		}
		if (s.equals(Strings.statusAway)) {
			return 1;
		}
		if (s.equals(Strings.statusBusy)) {
			return 2;
		}
		if (s.equals(Strings.statusInvisible)) {
			return 4;
		}
		return -1;
	}
	/**
	 * Inverse of getProtocolName. Matching is exact and case-sensitive, so "aim" gives "".
	 */
	public static Object getProtocolCode(final String s) {
		if (s.equals("Jabber")) {
			return "M";
		}
		if (s.equals("Yahoo")) {
			return "Y";
		}
		if (s.equals("AIM")) {
			return "A";
		}
		if (s.equals("ICQ")) {
			return "I";
		}
		if (s.equals("MSN")) {
			return "H";
		}
		if (s.equals("GTalk")) {
			return "G";
		}
		return "";
	}
	public static String getProtocolName(final Object protocol) {
		if (protocol.equals("M")) {
			return "Jabber";
		}
		if (protocol.equals("G")) {
			return "GTalk";
		}
		if (protocol.equals("Y")) {
			return "Yahoo";
		}
		if (protocol.equals("H")) {
			return "MSN";
		}
		if (protocol.equals("A")) {
			return "AIM";
		}
		if (protocol.equals("I")) {
			return "ICQ";
		}
		return "";
	}
	public static String getUserDomain() {
		return ChatConfig.userDomain;
	}
	public static void setUserDomain(final String userDomain) {
		ChatConfig.userDomain = userDomain;
	}
	public static void setUsername(final String username) {
		ChatConfig.username = username;
	}
	public static void setPassword(final String password) {
		ChatConfig.password = password;
	}
	/**
	 * Copies the six labels out of the table keyed by protocol code. An absent key leaves that
	 * label null, and a value that is not a String throws ClassCastException.
	 */
	public static void setLabels(final Hashtable hashtable) {
		ChatConfig.jabberLabel = (String)hashtable.get("M");
		ChatConfig.yahooLabel = (String)hashtable.get("Y");
		ChatConfig.msnLabel = (String)hashtable.get("H");
		ChatConfig.aimLabel = (String)hashtable.get("A");
		ChatConfig.icqLabel = (String)hashtable.get("I");
		ChatConfig.gtalkLabel = (String)hashtable.get("G");
	}
	public static String stripDomain(final Object protocol, final String userName) {
		if (protocol.equals("M")) {
			return userName.substring(0, userName.indexOf("@"));
		}
		if (protocol.equals("G")) {
			return userName.substring(0, userName.indexOf("@"));
		}
		return userName;
	}
	/**
	 * True only for "G" and "A".
	 */
	public static boolean usesPasswordAuth(final Object protocol) {
		return protocol.equals("G") || protocol.equals("A");
	}
	/**
	 * Builds ten 10x10 mutable images once, each filled with one colour, and caches them. Each
	 * colour's position matches the index parseColorIndex returns for its hex string; for example,
	 * "0000FF" is index 2 in both.
	 */
	public static Image[] getColorSwatches() {
		if (ChatConfig.colorSwatches == null) {
			ChatConfig.colorSwatches = new Image[10];
			for (int i = 0; i < ChatConfig.colorSwatches.length; ++i) {
				ChatConfig.colorSwatches[i] = Image.createImage(10, 10);
				final Graphics graphics = ChatConfig.colorSwatches[i].getGraphics();
				if (i == 0) {
                    graphics.setColor(Integer.parseInt("000000",16));
				}
				else if (i == 1) {
                    graphics.setColor(Integer.parseInt("696969",16));
				}
				else if (i == 2) {
                    graphics.setColor(Integer.parseInt("0000FF",16));
				}
				else if (i == 3) {
                    graphics.setColor(Integer.parseInt("8B4513",16));
				}
				else if (i == 4) {
                    graphics.setColor(Integer.parseInt("00FF00",16));
				}
				else if (i == 5) {
                    graphics.setColor(Integer.parseInt("FF8C00",16));
				}
				else if (i == 6) {
                    graphics.setColor(Integer.parseInt("FF0000",16));
				}
				else if (i == 7) {
                    graphics.setColor(Integer.parseInt("C71585",16));
				}
				else if (i == 8) {
                    graphics.setColor(Integer.parseInt("FFFF00",16));
				}
				else if (i == 9) {
                    graphics.setColor(Integer.parseInt("FF00FF",16));
				}
				graphics.fillRect(0, 0, 10, 10);
			}
		}
		return ChatConfig.colorSwatches;
	}
	/**
	 * Matches the six-digit hex string exactly, so case matters and "0000ff" is not matched. Any
	 * unmatched string gives 0, the same index as "000000".
	 */
	public static byte parseColorIndex(final String s) {
		byte b = 0;
		if (s.equals("000000")) {
			b = 0;
		}
		else if (s.equals("696969")) {
			b = 1;
		}
		else if (s.equals("0000FF")) {
			b = 2;
		}
		else if (s.equals("8B4513")) {
			b = 3;
		}
		else if (s.equals("00FF00")) {
			b = 4;
		}
		else if (s.equals("FF8C00")) {
			b = 5;
		}
		else if (s.equals("FF0000")) {
			b = 6;
		}
		else if (s.equals("C71585")) {
			b = 7;
		}
		else if (s.equals("FFFF00")) {
			b = 8;
		}
		else if (s.equals("FF00FF")) {
			b = 9;
		}
		return b;
	}
	/**
	 * Codes 1 to 7 each have their own label; 8, 0 and any other value share stateDefault.
	 */
	public static String getStatusLabel(final byte b) {
		switch (b) {
			case 1: {
				return Strings.stateConnecting;
			}
			case 2: {
				return Strings.stateConnected;
			}
			case 3: {
				return Strings.stateAuthenticating;
			}
			case 4: {
				return Strings.stateLoadingContacts;
			}
			case 5: {
				return Strings.stateSignedIn;
			}
			case 6: {
				return Strings.stateDisconnected;
			}
			case 7: {
				return Strings.stateError;
			}
			case 8: {
				return Strings.stateDefault;
			}
			default: {
				return Strings.stateDefault;
			}
		}
	}

	/**
	 * True whenever the property is present, whatever its content, even an empty value.
	 */
	public static boolean hasVideoSnapshot() {
		final String property = System.getProperty("video.snapshot.encodings");
		return property != null;
	}
	public static boolean isSecure() {
		return secure;
	}
	/**
	 * Unlike the other lookups, an unknown code gives null rather than "".
	 */
	public static String getProtocolLetter(final Object protocol) {
		String s = null;
		if (protocol.equals("M")) {
			s = "D";
		}
		else if (protocol.equals("Y")) {
			s = "F";
		}
		else if (protocol.equals("H")) {
			s = "E";
		}
		else if (protocol.equals("A")) {
			s = "A";
		}
		else if (protocol.equals("I")) {
			s = "C";
		}
		else if (protocol.equals("G")) {
			s = "B";
		}
		return s;
	}
	static {
        final char[] keyboardChars = new char[] { '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', 'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P', 'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', '\u2190', '\u2191', 'Z', 'X', 'C', 'V', 'B', 'N', 'M', '.', ',', '!', '@', '_', ' ', ' ', ' ', ' ', '?', '\"' };
		// Host and port fields start empty so their getters fall back to built-in values.
		// addressServer, googleLoginHost, probeHosts, token, proxy, serverAddress, imei and
		// platform stay null.
		ChatConfig.userDomain = "";
		ChatConfig.secure = true;
		ChatConfig.enabled = true;
		ChatConfig.soundEnabled = true;
		ChatConfig.ready = true;
		ChatConfig.historyEnabled = false;
		ChatConfig.trackingEnabled = false;
		ChatConfig.debugLog = false;
		ChatConfig.username = "";
		ChatConfig.password = "";
		ChatConfig.imageSize = 0;
		ChatConfig.listStyle = 0;
		ChatConfig.fontSize = 0;
		ChatConfig.pollCount = 0;
		ChatConfig.layoutMode = 0;
		ChatConfig.colorScheme = 0;
		yahooServer = "";
		msnServer = "";
		aimServer = "";
		jabberHost = "";
		port = "";
		talkServer = "";
		standardXmpp = false;
		ChatConfig.aimLabel = "";
		ChatConfig.icqLabel = "";
		ChatConfig.yahooLabel = "";
		ChatConfig.jabberLabel = "";
		ChatConfig.gtalkLabel = "";
		ChatConfig.msnLabel = "";
		showSplash = true;
		new Hashtable();
		selectedIndex = 0;
		pageNumber = 1;
	}
}
