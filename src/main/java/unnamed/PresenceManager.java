/*
 * Tracks the user's own status code and message and turns a coded status string into an outgoing
 * presence stanza. Incoming presence is parsed with the account's XmlTagReader and then matched
 * against the account's contact map, where resources are added or removed and status codes are
 * set. Changes are reported through deliverMessage. The status code is mirrored into one of two
 * ChatConfig fields, chosen by the account session, so it survives this object. After login,
 * replayPending must be called to apply the queued stanzas.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the user's own status and applies incoming presence stanzas to the contact list; stanzas
 * that arrive before login are queued and applied once the roster is in.
 */
public final class PresenceManager {

	private JabberAccount account;
	private String statusMessage;
	private byte status;
	/**
	 * Raw stanzas received while checkLoggedIn is false; null until the first one arrives.
	 */
	private Vector pendingPresences;

	public PresenceManager(JabberAccount account) {
		this.account = account;
		this.statusMessage = " ";

		// The same session test picks the field that setStatus writes back, so reads and writes
		// stay on one ChatConfig field.
		if (account.getSession().equals("M")) {
			this.status = ChatConfig.colorScheme;
		} else {
			this.status = ChatConfig.layoutMode;
		}
	}

	/**
	 * Input is a status code, optionally followed by the separator and free text. "1" gives a dnd
	 * stanza with the text "Busy", and "0" followed by the separator and "hi" gives a chat stanza
	 * with status "hi". Codes other than 0, 1 and 2, or a code that fails to parse, give an empty
	 * string.
	 */
	public static String formatPresence(int showCode,
			String statusText) {
		StringBuffer result = new StringBuffer();
		String message = statusText;
		String prefix = "<presence> ";
		String showPriorityTag = "<priority>0</priority><show>";
		String showToStatusTag = "</show> <status>";
		String statusSuffix = "</status> </presence>";
		String chatLabel = "chat";
		String dndLabel = "dnd";
		String awayLabel = "away";

		try {
			Tokenizer parts = new Tokenizer(message, "\u00fb");

			byte cleanStatus = 0;
			String cleanText = " ";

			// With one token there is no text, so cleanText stays " " and the trim test below
			// empties it.
			if (parts.countTokens() == 1) {
				cleanStatus = Byte.parseByte(parts.nextElement().toString());
			} else {
				cleanStatus = Byte.parseByte(parts.nextElement().toString());
				// The text is all that follows the code, and may itself hold the separator.
				cleanText = message.substring(message.indexOf('\u00fb') + 1);
				cleanText = HexHtmlCodec.escapeXml(cleanText);
			}

			if (!cleanText.trim().equals("")) {
				cleanText = cleanText.trim();
			} else {
				cleanText = "";
			}

			if (cleanStatus == 0) {
				result.append(prefix).append(showPriorityTag)
						.append(chatLabel).append(showToStatusTag)
						.append(cleanText).append(statusSuffix);
			} else if (cleanStatus == 1) {
				// Busy and Away are filled in only for dnd and away; an empty chat status is sent
				// empty.
				if (!cleanText.trim().equals("")) {
					cleanText = cleanText.trim();
				} else {
					cleanText = "Busy";
				}

				result.append(prefix).append(showPriorityTag)
						.append(dndLabel).append(showToStatusTag)
						.append(cleanText).append(statusSuffix);
			} else if (cleanStatus == 2) {
				if (!cleanText.trim().equals("")) {
					cleanText = cleanText.trim();
				} else {
					cleanText = "Away";
				}

				result.append(prefix).append(showPriorityTag)
						.append(awayLabel).append(showToStatusTag)
						.append(cleanText).append(statusSuffix);
			}
		} catch (Throwable th) {
		}

		return result.toString();
	}

	public final void handlePresence(String xml) {
		try {
			if (account.checkLoggedIn()) {
				String stanza = xml;
				try {
					String entityJid = "", presenceType = "", statusText = "",
							clientInfo = "", subscriptionState = "";
					String resource = "";

					Hashtable groupIndex = null;
					MenuItem groupItem = null;
					MenuItem contactItem = null;

					Vector subGroups = new Vector();

					// The stanza is re-read as a UTF-8 character stream so the parser sees the
					// same text as the raw string kept in stanza.
					byte[] xmlBytes = xml.getBytes("UTF-8");
					ByteArrayInputStream demo = new ByteArrayInputStream(
							xmlBytes);
					InputStreamReader reader = new InputStreamReader(demo,
							"UTF-8");

					XmlTagReader trKXML = account.resetParser(reader);
					int event = trKXML.nextTag();

					// 0 marks the end of the document
					while (event != 0) {
						String trTagName = trKXML.getTagName();
						if (trTagName.equals("presence")) {
							// A full JID such as "user@host/phone" yields resource "phone"; a bare
							// JID leaves resource empty.
							entityJid = trKXML.getAttribute("from");
							if (entityJid.indexOf('/') != -1) {
								resource = entityJid.substring(
										entityJid.indexOf('/') + 1);
							}

							presenceType = trKXML.getAttribute("type");
							// The ask attribute is read so a pending subscription request is
							// treated like a subscribe type below.
							subscriptionState = trKXML.getAttribute("ask");
						} else if (trTagName.equals("status")) {
							statusText = trKXML.readElementBody();
							if (statusText == null) {
								statusText = " ";
							} else if (statusText.equals("error")) {
								statusText = " ";
							}
						}

						event = trKXML.nextTag();
					}

					try {
						// Show is cut from the raw string between the first "<show>" and
						// "</show>", not from the parser; an empty show element counts as chat.
						if (stanza.indexOf("<show/>") != -1) {
							clientInfo = "chat";
						} else if (stanza.indexOf("<show>") != -1) {
							clientInfo = stanza.substring(stanza.indexOf("<show>") + 6,
									stanza.indexOf("</show>"));
						}

						if (clientInfo != null && clientInfo.equals("error")) {
							clientInfo = "available";
						}
					} catch (Exception ex) {
						System.out.println(
								"Status exception:" + ex.getMessage());
					}

					if (!presenceType.equals("error")) {
						if (presenceType.equals("unavailable")) {
							if (entityJid
									.equals(account.getResourceJid())) {
								return;
							}

							groupIndex = account.getGroups();

							// Contacts are keyed by bare JID, so any resource part is cut before
							// the lookup.
							if (entityJid.indexOf('/') != -1) {
								groupItem = (MenuItem) groupIndex
										.get(entityJid.substring(0,
												entityJid.indexOf('/')));
							} else {
								groupItem = (MenuItem) groupIndex
										.get(entityJid);
							}

							if (entityJid.indexOf('/') != -1) {
								if (groupItem != null) {
									groupItem.removeChild(resource);
									Vector children = groupItem.children2;
									// last resource gone: contact is offline
									if (children.isEmpty()) {
										groupItem.status = 3;
										groupItem.setIconName("");
										account.deliverMessage(
												entityJid.substring(0,
														entityJid.indexOf('/')),
												groupItem.status,
												groupItem.getIconName(), true,
												groupItem.name);
										return;
									}
								}
								return;
							} else if (subGroups.isEmpty()) {
								if (groupItem != null) {
									groupItem.status = 3;
									groupItem.setIconName("");

									int idx = entityJid.indexOf('/');
									if (idx != -1) {
										entityJid = entityJid.substring(0, idx);
									}

									account.deliverMessage(entityJid,
											groupItem.status,
											groupItem.getIconName(), true,
											groupItem.name);
								}
							}
						} else if (presenceType.equals("unsubscribed")) {
							groupIndex = account.getGroups();

							if (entityJid.indexOf('/') != -1) {
								groupItem = (MenuItem) groupIndex
										.get(entityJid.substring(0,
												entityJid.indexOf('/')));
							} else {
								groupItem = (MenuItem) groupIndex
										.get(entityJid);
							}

							// The hint and target tests below decide whether an unsubscribed
							// contact is removed and denied; when none matches, the entry is kept.
							if (groupItem.getHint().toLowerCase()
									.equals("to")) {
								if (groupItem.getTarget()
										.equals("M")) {
									if (!account.getDomain()
											.equals("gmail.com")) {
										account.removeContact(entityJid);
										account.onPresence(entityJid,
												ResponseAction.deny);
										return;
									}
								}
							}

							if (groupItem.getHint().toLowerCase()
									.equals("none")) {
								if (groupItem.getTarget()
										.equals("G")) {
									account.removeContact(entityJid);
									account.onPresence(entityJid,
											ResponseAction.deny);
									return;
								}
							}

							if (account.getDomain().equals("gmail.com")) {
								if (groupItem.getTarget()
										.equals("M")) {
									if (groupItem.getHint().toLowerCase()
											.equals("none")) {
										account.removeContact(entityJid);
										account.onPresence(entityJid,
												ResponseAction.deny);
										return;
									}
								}
							}
						} else if (presenceType.equals("subscribe")
								|| subscriptionState.equals("subscribe")) {
							// A subscription request is handed to the account and nothing else in
							// this stanza is applied.
							account.notifyContact(entityJid);
							return;
						} else if (presenceType.equals("subscribed")) {
							groupIndex = account.getGroups();
							contactItem = (MenuItem) groupIndex.get(entityJid);

							// Both spellings are cleared, so a confirmed subscription no longer
							// shows as pending.
							if (contactItem.getIconName()
									.equals("Authorization Pending")
									|| contactItem.getIconName()
											.equals("Authorization pending")) {
								contactItem.setIconName("");
							}
						}
					}

					// Every typed stanza stops here unless its type is "available"; only untyped
					// or available presence reaches the online update below.
					if (presenceType.length() != 0) {
						if (!presenceType.equals("available")) {
							return;
						}
					}

					groupIndex = account.getGroups();

					if (entityJid.indexOf('/') != -1) {
						groupItem = (MenuItem) groupIndex.get(entityJid
								.substring(0, entityJid.indexOf('/')));
					} else {
						groupItem = (MenuItem) groupIndex.get(entityJid);
					}

					try {
						// The resource is added before status is set, so a later unavailable for
						// that resource has a child to remove.
						groupItem.addChild(resource);

						if (groupItem == null) {
							return;
						}

						// The two branches differ only in the last two arguments passed to
						// deliverMessage: false with no name, or true with the contact name.
						if (groupItem.hasType()) {
							// status follows show: dnd 1, away 2, otherwise 0; 3 is used only for
							// offline.
							groupItem.status = parseShow(clientInfo);
							groupItem.setIconName(statusText);

							// The bare JID is cut at '/'; a JID without one is used as it is.
							account.deliverMessage(
									entityJid.indexOf('/') != -1 ? entityJid.substring(0, entityJid.indexOf('/')) : entityJid,
									groupItem.status,
									groupItem.getIconName(), false, null);
							return;
						}

						groupItem.status = parseShow(clientInfo);
						groupItem.setIconName(statusText);
						account.deliverMessage(
								entityJid.indexOf('/') != -1 ? entityJid.substring(0, entityJid.indexOf('/')) : entityJid,
								groupItem.status, groupItem.getIconName(), true,
								groupItem.name);
					} catch (Throwable th) {
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return;
			}

			// not logged in yet: queue the presence
			String stanza = xml;
			try {
				if (pendingPresences == null) {
					pendingPresences = new Vector();
				}

				// Stanzas are stored unparsed and in arrival order, so replay applies them exactly
				// as if they had just arrived.
				pendingPresences.addElement(stanza);
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Show values are compared exactly; "chat", "available" or any other value gives 0.
	 */
	private static byte parseShow(String show) {
		if (show.equals("dnd")) {
			return 1;
		}
		if (show.equals("away")) {
			return 2;
		}
		return 0;
	}

	public final void setStatus(byte status) {
		this.status = status;

		if (this.account.getSession().equals("M")) {
			ChatConfig.colorScheme = this.status;
		} else {
			ChatConfig.layoutMode = this.status;
		}
	}

	public final void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public final String getStatusMessage() {
		return this.statusMessage;
	}

	public final byte getStatus() {
		return this.status;
	}

	/**
	 * Applies the presences queued before login, in the order they came.
	 */
	public final void replayPending() {
		Vector queued = this.pendingPresences;
		// The queue is detached before the loop, so a stanza queued again during replay goes into
		// a new vector.
		this.pendingPresences = null;
		for (int i = 0; queued != null && i < queued.size(); i++) {
			handlePresence((String) queued.elementAt(i));
		}
	}

	public final void clear() {
		this.statusMessage = null;
		this.account = null;
		if (this.pendingPresences != null) {
			this.pendingPresences.removeAllElements();
		}
		this.pendingPresences = null;
	}
}
