/*
 * Declares the operations a chat backend offers the rest of the program: sign-in and connection
 * control, status updates, and editing of contacts, groups and blocking. Contacts and groups come
 * back as Hashtables, and a group's members come back as a Vector.
 */
package com.raltelin;

import java.util.Hashtable;
import java.util.Vector;

public interface ChatService {
	public abstract void signIn(String userName, String password, boolean flag);

	public void setConnected(boolean connected);
	public Object getSession();
	public abstract String getAccountName();
	public abstract String getStatusText();

	public abstract String getHost();

	public abstract byte getClientType();

	public abstract String getPassword();

	public abstract Hashtable getContacts();

	public abstract Hashtable getGroups();

	public abstract boolean isLoggedIn();

	public abstract void disconnect();

	/**
	 * connect and reconnect take the same six arguments in the same order, so a caller can switch
	 * between them with the same values.
	 */
	public abstract void connect(String host, String password, boolean autoApproveSubscriptions, boolean subscribe, boolean loadContacts, String statusText);

	public abstract void addContact(String group, String name, String reason);

	public abstract void removeContact(String name);

	public abstract void renameContact(String group, String contact, String nick);

	public abstract void setClientType(byte flags);

	public abstract void removeGroup(String name);

	public abstract void setContactBlocked(String name, boolean blocked);

	public abstract void setStatus(String status, String statusNote);

	public abstract void sync();

	public abstract void flush();

	public abstract void reconnect(String host, String password, boolean autoApproveSubscriptions, boolean subscribe, boolean loadContacts, String statusText);


	public abstract void addContactsToGroup(String group, Vector contacts);

	public abstract void createGroup(String name);

	public abstract void moveContact(String name, String from, String dest);

	public abstract void renameGroup(String name, String nick);


	public abstract Vector getGroupContacts(String groupName);

	public abstract boolean isConnected();
}
