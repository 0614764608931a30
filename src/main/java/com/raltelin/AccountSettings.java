/*
 * Holds one account's chat preferences: five presence flag sets, status and away texts, sound,
 * logging, PIN, per-service account names and two saved tokens. A new instance carries defaults,
 * and fillMissingFields fills null names and the status texts. awayMessage, statusMessage and
 * commonName are null until something sets them, and writeUTF throws NullPointerException on a
 * null string, so they must be set before serialize. serialize and deserialize turn the settings
 * into a byte array and back, and both must keep the same field order. The per-service names
 * travel separately through toHashtable and fromHashtable.
 */
package com.raltelin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import unnamed.ChatConfig;
import unnamed.Strings;
import unnamed.Tokenizer;

public final class AccountSettings {
	/**
	 * Read and written as a single byte, set only through setVisibility, deserialize or copy, and
	 * 0 until then.
	 */
	private byte visibility;

	// Flags
	public PresenceFlags presenceFlags;
	/**
	 * Each set is chosen by a byte code in getFlagSet and stored as its toString text in
	 * serialize.
	 */
	public PresenceFlags groupFlags;
	public PresenceFlags defaultFlags;
	public PresenceFlags contactFlags;
	public PresenceFlags blockedFlags;

	private boolean notificationsEnabled;
	private boolean autoReconnect;
	private boolean loggingEnabled;
	private boolean soundEnabled;
	private byte protocolVersion;
	/**
	 * Starts as "000000"; setPinCode also passes the value to ChatConfig.setServerAddress.
	 */
	private String pinCode;
	private String awayMessage;
	private boolean offlineMode;
	private boolean busy;
	private boolean hidden;
	private boolean sessionReady;
	/**
	 * These names stay null until fillMissingFields, setAllAccountNames, fromHashtable or a single
	 * setter assigns them; only commonName goes into the byte form.
	 */
	private String aimName;
	private String icqNumber;
	private String yahooName;
	private String hotmailName;
	private String gtalkName;
	private String msnName;
	private String commonName;
	private String nickname;
	private boolean autoLogin;
	private boolean logged = false;
	private String language;

	private String statusMessage;

	/**
	 * Both tokens start empty so serialize can write them before setTokens runs; they are the last
	 * two fields in the byte form.
	 */
	private String primaryToken;
	private String secondaryToken;

	/**
	 * Assigns fields directly, so the shared values in ChatConfig that the setters
	 * update are not touched here.
	 */
	public AccountSettings() {
		notificationsEnabled = true;
		offlineMode = false;
		hidden = false;
		busy = false;
		loggingEnabled = false;
		soundEnabled = true;
		autoLogin = true;
		protocolVersion = 0;
		pinCode = "000000";
		language = "en";

		presenceFlags = new PresenceFlags();
		groupFlags = new PresenceFlags();
		defaultFlags = new PresenceFlags();
		contactFlags = new PresenceFlags();
		blockedFlags = new PresenceFlags();

		// Presence and group sets allow idle and away; default and contact sets allow online,
		// away, busy and invisible; the blocked set allows away, busy and invisible.
		presenceFlags.idle = true;
		presenceFlags.away = true;
		groupFlags.idle = true;
		groupFlags.away = true;
		defaultFlags.online = true;
		defaultFlags.away = true;
		defaultFlags.busy = true;
		defaultFlags.invisible = true;
		contactFlags.online = true;
		contactFlags.away = true;
		contactFlags.busy = true;
		contactFlags.invisible = true;
		blockedFlags.away = true;
		blockedFlags.busy = true;
		blockedFlags.invisible = true;

		autoReconnect = true;
		sessionReady = true;
		nickname = "";
		primaryToken = "";
		secondaryToken = "";
	}

	/**
	 * Replaces only null names with Strings.defaultIdentity, so names already set survive, but it
	 * always overwrites awayMessage and statusMessage, even if they were restored earlier.
	 */
	public final void fillMissingFields() {
		if (aimName == null) {
			aimName = Strings.defaultIdentity;
		}

		if (icqNumber == null) {
			icqNumber = Strings.defaultIdentity;
		}

		if (yahooName == null) {
			yahooName = Strings.defaultIdentity;
		}

		if (hotmailName == null) {
			hotmailName = Strings.defaultIdentity;
		}

		if (gtalkName == null) {
			gtalkName = Strings.defaultIdentity;
		}

		if (msnName == null) {
			msnName = Strings.defaultIdentity;
		}

		if (commonName == null) {
			commonName = Strings.defaultIdentity;
		}

		awayMessage = "I'm on nimbus IM... ";
		statusMessage = Strings.defaultStatusMessage;
	}

	/**
	 * Writes a fixed sequence: five flag strings, then booleans, bytes and modified-UTF strings,
	 * ending with commonName, nickname and the two tokens. deserialize reads the same sequence, so
	 * a new field must go at the same position in both. A null string throws NullPointerException,
	 * which the IOException catch does not stop.
	 */
	public final byte[] serialize() {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		DataOutputStream out = new DataOutputStream(buffer);

		try {
			out.writeUTF(presenceFlags.toString());
			out.writeUTF(groupFlags.toString());
			out.writeUTF(defaultFlags.toString());
			out.writeUTF(contactFlags.toString());
			out.writeUTF(blockedFlags.toString());
			out.writeBoolean(loggingEnabled);
			out.writeBoolean(soundEnabled);
			out.writeByte(protocolVersion);
			out.writeUTF(pinCode);
			out.writeUTF(awayMessage);
			out.writeBoolean(offlineMode);
			out.writeBoolean(busy);
			out.writeBoolean(hidden);
			out.writeBoolean(autoLogin);
			out.writeBoolean(logged);
			out.writeUTF(language);
			out.writeByte(visibility);
			out.writeBoolean(notificationsEnabled);
			out.writeUTF(statusMessage);
			out.writeBoolean(autoReconnect);
			out.writeBoolean(sessionReady);

			out.writeUTF(commonName);
			out.writeUTF(nickname);

			out.writeUTF(primaryToken);
			out.writeUTF(secondaryToken);
		} catch (IOException e) {
		}

		// If a write fails with IOException, such as a string longer than 65535 encoded bytes, the
		// bytes written before it are still returned, giving a truncated record.
		return buffer.toByteArray();
	}

	/**
	 * Reads serialize's sequence into this existing instance. Fields are assigned directly, so
	 * ChatConfig is not updated. On short or damaged input, EOFException or UTFDataFormatException
	 * is swallowed: fields read before the failure take new values and the rest keep their current
	 * ones. Example: data ending after the language string leaves visibility, notifications,
	 * status message, reconnect and session flags, names and tokens unchanged.
	 */
	public final void deserialize(byte[] raw) {
		ByteArrayInputStream buffer = new ByteArrayInputStream(raw);

		DataInputStream in = new DataInputStream(buffer);

		try {
			String value = in.readUTF();
			parseFlags(presenceFlags, value);

			value = in.readUTF();
			parseFlags(groupFlags, value);

			value = in.readUTF();
			parseFlags(defaultFlags, value);

			value = in.readUTF();
			parseFlags(contactFlags, value);

			value = in.readUTF();
			parseFlags(blockedFlags, value);

			loggingEnabled = in.readBoolean();
			soundEnabled = in.readBoolean();
			protocolVersion = in.readByte();
			pinCode = in.readUTF();
			awayMessage = in.readUTF();
			offlineMode = in.readBoolean();
			busy = in.readBoolean();
			hidden = in.readBoolean();
			autoLogin = in.readBoolean();
			logged = in.readBoolean();
			language = in.readUTF();
			visibility = in.readByte();
			notificationsEnabled = in.readBoolean();
			statusMessage = in.readUTF();
			autoReconnect = in.readBoolean();
			sessionReady = in.readBoolean();
			commonName = in.readUTF();
			nickname = in.readUTF();

			primaryToken = in.readUTF();
			secondaryToken = in.readUTF();
		} catch (IOException e) {
		}
	}

	/**
	 * Starts from a fresh instance and copies every field. The setters used here for protocol
	 * version, logging, sound and PIN also push those values into ChatConfig, so
	 * copying changes that shared state.
	 */
	public final AccountSettings copy() {
		// The fresh instance supplies its own PresenceFlags objects and every boolean is copied
		// into them, so the copy's flag sets share no state with this one.
		AccountSettings tmpSettings = new AccountSettings();
		tmpSettings.defaultFlags.idle = defaultFlags.idle;
		tmpSettings.defaultFlags.invisible = defaultFlags.invisible;
		tmpSettings.defaultFlags.online = defaultFlags.online;
		tmpSettings.defaultFlags.away = defaultFlags.away;
		tmpSettings.defaultFlags.busy = defaultFlags.busy;
		tmpSettings.presenceFlags.idle = presenceFlags.idle;
		tmpSettings.presenceFlags.invisible = presenceFlags.invisible;
		tmpSettings.presenceFlags.online = presenceFlags.online;
		tmpSettings.presenceFlags.away = presenceFlags.away;
		tmpSettings.presenceFlags.busy = presenceFlags.busy;
		tmpSettings.groupFlags.idle = groupFlags.idle;
		tmpSettings.groupFlags.invisible = groupFlags.invisible;
		tmpSettings.groupFlags.online = groupFlags.online;
		tmpSettings.groupFlags.away = groupFlags.away;
		tmpSettings.groupFlags.busy = groupFlags.busy;
		tmpSettings.contactFlags.idle = contactFlags.idle;
		tmpSettings.contactFlags.invisible = contactFlags.invisible;
		tmpSettings.contactFlags.online = contactFlags.online;
		tmpSettings.contactFlags.away = contactFlags.away;
		tmpSettings.contactFlags.busy = contactFlags.busy;
		tmpSettings.blockedFlags.idle = blockedFlags.idle;
		tmpSettings.blockedFlags.invisible = blockedFlags.invisible;
		tmpSettings.blockedFlags.online = blockedFlags.online;
		tmpSettings.blockedFlags.away = blockedFlags.away;
		tmpSettings.blockedFlags.busy = blockedFlags.busy;

		tmpSettings.logged = logged;
		tmpSettings.notificationsEnabled = notificationsEnabled;
		tmpSettings.autoLogin = autoLogin;
		tmpSettings.logged = logged;
		tmpSettings.setProtocolVersion(protocolVersion);
		tmpSettings.language = language;
		tmpSettings.setLoggingEnabled(loggingEnabled);
		tmpSettings.setSoundEnabled(soundEnabled);
		tmpSettings.offlineMode = offlineMode;
		tmpSettings.hidden = hidden;
		tmpSettings.busy = busy;
		tmpSettings.awayMessage = awayMessage;
		tmpSettings.setPinCode(pinCode);

		tmpSettings.visibility = visibility;
		tmpSettings.statusMessage = statusMessage;
		tmpSettings.autoReconnect = autoReconnect;
		tmpSettings.sessionReady = sessionReady;

		tmpSettings.aimName = aimName;
		tmpSettings.icqNumber = icqNumber;
		tmpSettings.yahooName = yahooName;
		tmpSettings.hotmailName = hotmailName;
		tmpSettings.gtalkName = gtalkName;
		tmpSettings.msnName = msnName;
		tmpSettings.commonName = commonName;
		tmpSettings.nickname = nickname;

		tmpSettings.primaryToken = primaryToken;
		tmpSettings.secondaryToken = secondaryToken;
		return tmpSettings;
	}

	// 0 and unknown values select the default flag set
	public final PresenceFlags getFlagSet(byte contactFlag) {
		// Bytes are signed, so negative codes also fall to the default. Example: 3 returns
		// contactFlags, while 5 or -1 returns defaultFlags.
		switch (contactFlag) {
		case 0:
			return defaultFlags;
		case 1:
			return presenceFlags;
		case 2:
			return groupFlags;
		case 3:
			return contactFlags;
		case 4:
			return blockedFlags;
		default:
			return defaultFlags;
		}
	}

	/**
	 * Splits on ':' and takes tokens five at a time in the order online, away, busy, invisible,
	 * idle. A token counts as true only if it is exactly "true". Example:
	 * "true:false:true:false:false" sets online and busy. Extra groups of five overwrite earlier
	 * ones.
	 */
	private static void parseFlags(PresenceFlags pFlags, String data) {
		Tokenizer st = new Tokenizer(data, ":");
		while (st.hasMoreElements()) {
			pFlags.online = st.nextElement().equals("true");
			pFlags.away = st.nextElement().equals("true");
			pFlags.busy = st.nextElement().equals("true");
			pFlags.invisible = st.nextElement().equals("true");
			pFlags.idle = st.nextElement().equals("true");
		}
	}

	public final void setSessionReady(boolean yesNo) {
		sessionReady = yesNo;
	}

	public final boolean isSessionReady() {
		return sessionReady;
	}

	public final void setAutoReconnect(boolean yesNo) {
		autoReconnect = yesNo;
	}

	public final void setNotificationsEnabled(boolean yesNo) {
		notificationsEnabled = yesNo;
	}

	public final void setVisibility(byte classification) {
		visibility = classification;
	}

	public final void setPinCode(String pin) {
		pinCode = pin;
		ChatConfig.setServerAddress(pin);
	}

	public final void setOfflineMode(boolean flag) {
		offlineMode = flag;
	}

	public final void setHidden(boolean hide) {
		hidden = hide;
	}

	public final void setBusy(boolean away) {
		busy = away;
	}

	public final void setLogged(boolean logged) {
		this.logged = logged;
	}

	public final boolean isLogged() {
		return logged;
	}

	/**
	 * Mirrors the value into ChatConfig, where other code reads it.
	 */
	public final void setLoggingEnabled(boolean enabled) {
		loggingEnabled = enabled;
		ChatConfig.enabled = enabled;
	}

	public final void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		ChatConfig.soundEnabled = enabled;
	}

	public final void setProtocolVersion(byte allow) {
		protocolVersion = allow;
		ChatConfig.setIconSet(allow);
	}

	public final String getPinCode() {
		return pinCode;
	}
	public final String getStatusMessage() {
		return statusMessage;
	}

	public final String getAwayMessage() {
		return awayMessage;
	}

	public final boolean isLoggingEnabledFlag() {
		return offlineMode;
	}

	public final boolean isBusy() {
		return busy;
	}

	public final boolean isHidden() {
		return hidden;
	}

	public final boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public final boolean isSoundEnabled() {
		return soundEnabled;
	}

	public final byte getProtocolVersion() {
		return protocolVersion;
	}

	public final boolean isNotificationsEnabled() {
		return notificationsEnabled;
	}

	public final boolean isAutoReconnect() {
		return autoReconnect;
	}

	/**
	 * Puts one key per service name. Hashtable rejects a null value with NullPointerException,
	 * which the catch swallows, so the table stops at the first null name. Example: with yahooName
	 * null, only "A" and "I" are present. After fillMissingFields, all six entries are present.
	 */
	public final Hashtable toHashtable() {
		Hashtable identities = new Hashtable();

		try {
			identities.put("A", aimName);
			identities.put("I", icqNumber);
			identities.put("Y", yahooName);
			identities.put("M", msnName);
			identities.put("G", gtalkName);
			identities.put("H", hotmailName);
		} catch (Exception e) {
		}

		return identities;
	}

	/**
	 * Uses the same keys as toHashtable. An absent key sets that name to null, and a non-String
	 * value throws ClassCastException; commonName is left unchanged.
	 */
	public final void fromHashtable(Hashtable identities) {
		aimName = (String) identities.get("A");
		icqNumber = (String) identities.get("I");
		yahooName = (String) identities.get("Y");
		msnName = (String) identities.get("M");
		gtalkName = (String) identities.get("G");
		hotmailName = (String) identities.get("H");
	}

	/**
	 * Unlike fromHashtable, this also sets commonName, so the serialized name changes too.
	 */
	public final void setAllAccountNames(String identity) {
		commonName = identity;

		aimName = identity;
		icqNumber = identity;
		yahooName = identity;
		hotmailName = identity;
		gtalkName = identity;
		msnName = identity;
	}
	final void setAimName(String identity) {
		aimName = identity;
	}

	final void setIcqNumber(String identity) {
		icqNumber = identity;
	}

	final void setYahooName(String identity) {
		yahooName = identity;
	}

	final void setHotmailName(String identity) {
		hotmailName = identity;
	}

	final void setGtalkName(String identity) {
		gtalkName = identity;
	}

	final void setMsnName(String identity) {
		msnName = identity;
	}

	final void setCommonName(String identity) {
		commonName = identity;
	}

	public final String getCommonName() {
		return commonName;
	}

	public final void setNickname(String nick) {
		nickname = nick;
	}

	public final String getNickname() {
		return nickname;
	}

	public final String getPrimaryToken() {
		return primaryToken;
	}

	public final String getSecondaryToken() {
		return secondaryToken;
	}

	public final void setTokens(String savedPrimaryToken, String savedSecondaryToken) {
		primaryToken = savedPrimaryToken;
		secondaryToken = savedSecondaryToken;
	}
}
