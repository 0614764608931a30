/*
 * Connects the protocol session objects to the UI and to a record store. It creates and looks up
 * one service per key string, and turns service callbacks into UiController.postEvent calls tagged
 * with that service's key. The record methods share one RecordStoreManager: openConnection must
 * come before any store access, and closeConnection drops it so the next open builds a new one.
 * Sessions that fail while their login entry is visible are queued in registeredSessions, and a
 * polling test connection is opened. onStart signs each queued session back in, onStop reports
 * each as lost, and both then clear the queue and close the test connection.
 */
package com.raltelin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.BooleanHolder;
import unnamed.JabberAccount;
import unnamed.LoginInfo;
import unnamed.MsnSession;
import unnamed.OscarConnection;
import unnamed.PollingConnection;
import unnamed.ProtocolListener;
import unnamed.RecordStoreManager;
import unnamed.ResponseAction;
import unnamed.Strings;
import unnamed.ValueSink;
import unnamed.YahooConnection;

public final class ImServiceController implements ProtocolListener,ValueSink {
	/**
	 * Each of the six service fields holds at most one session for its key; createService replaces
	 * it and cleanupService sets it back to null.
	 */
	private JabberAccount gmailService;
	private JabberAccount msnService;
	private YahooConnection yahooService;
	private MsnSession hotmailService;
	private OscarConnection aimService;
	private OscarConnection icqService;
	/**
	 * Shared store handle, null between operations; openConnection creates it on first use.
	 */
	private RecordStoreManager connection;
	/**
	 * Sessions awaiting a reconnect attempt; filled by the synchronized registerSession, which
	 * skips a service already present.
	 */
	private Vector registeredSessions= new Vector();
	/**
	 * Created by the first registerSession call, then closed and set to null by onStart and
	 * onStop.
	 */
	private PollingConnection testConnector;
	/**
	 * Packs all records into one store record: an int count, then one modified-UTF string per
	 * element, taken from its toString. Returns false for null arguments or any write failure.
	 */
	public final boolean saveRecords(String id,Vector records){
		if(id==null || records==null)
		return false;
		ByteArrayOutputStream bytes=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(bytes);
		openConnection(id);
		int size=records.size();
		try{
			out.writeInt(size);
			for(int i=0;i<size;++i)
				out.writeUTF(records.elementAt(i).toString());
			// An empty store gets the bytes through writeAsync and the connection stays open here;
			// otherwise the first record is overwritten and the store is closed at once.
			if(connection.isEmpty()==true) connection.writeAsync(bytes.toByteArray());
			else {
				connection.replaceFirstRecord(bytes.toByteArray());
				closeConnection();
			}
			bytes.close();
			out.close();
			return true;
		}catch(Throwable e){
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Reads the layout written by saveRecords. Returns null when id is null, when no first record
	 * exists or when the count cannot be read; if a later string fails, the strings read so far
	 * are returned. The store is closed before returning.
	 */
	public final Vector loadRecords(String id){
		byte[] data;
		ByteArrayInputStream bytes;
		DataInputStream in;
		Vector records=null;
		if(id!=null){
			openConnection(id);
			if((data=connection.getFirstRecord())!=null) {
				bytes=new ByteArrayInputStream(data);
				in=new DataInputStream(bytes);
				try {
					int size=in.readInt();
					records=new Vector(size);
					for(int i=0;i<size;i++)
					records.addElement(in.readUTF());
					bytes.close();
					in.close();
				} catch (Throwable e) {
					e.printStackTrace();
				} 
			}
		}
		closeConnection();
		return records;
	}
	
	/**
	 * If the record holds fewer strings than noOfNotifications, readUTF reaches the end, the stack
	 * trace is printed and the partial vector is returned; for example, a record of 3 strings read
	 * with a limit of 5 yields those 3. A negative limit makes the Vector constructor throw, so
	 * null is returned.
	 */
	public final Vector loadRecordsLimited(String storeName,int noOfNotifications){
		byte[] data;
		ByteArrayInputStream bytes;
		DataInputStream in;
		Vector records=null;
		if(storeName!=null){
			openConnection(storeName);
			if((data=connection.getFirstRecord())!=null) {
				bytes=new ByteArrayInputStream(data);
				in=new DataInputStream(bytes);
				try {
					// the stored count is skipped; exactly noOfNotifications entries are read
					in.readInt();
					records=new Vector(noOfNotifications);
					for(int i=0;i<noOfNotifications;i++) {
						records.addElement(in.readUTF());
					}
					bytes.close();
					in.close();
				} catch (Throwable e) {
					e.printStackTrace();
				} 
			}
		}
		closeConnection();
		return records;
	}
	/**
	 * Later calls reuse the current manager by reopening it on the new store name; only the first
	 * call after closeConnection constructs a manager, passing this as its ValueSink.
	 */
	private void openConnection(String id){
		if(connection==null)
			connection=new RecordStoreManager(this,id);
		else
			connection.openStore(id);
	}
	/**
	 * Dropping the reference makes openConnection build a new manager next time.
	 */
	private void closeConnection(){
		if(connection!=null)
			connection.closeStore();
		connection=null;
	}
	/**
	 * Opens the named store, deletes every record and closes it, leaving connection null as
	 * closeConnection does.
	 */
	public final void deleteRecords(String recordStoreName){
		if(recordStoreName!=null){
			openConnection(recordStoreName);
			connection.deleteAllRecords();
			connection.closeStore();
			connection=null;
		}
	}
	/**
	 * Any exception, such as one from a null key, is printed rather than thrown.
	 */
	private synchronized void unregisterSession(Object service){
		try{
			if(registeredSessions.contains(getService(service)))
				registeredSessions.removeElement(getService(service));
		}catch(Exception e){
			System.out.println("deRegisterService exception "+e);
		}
	}
	/**
	 * The session is unregistered even when marking it disconnected throws, because the finally
	 * block still runs after the early return.
	 */
	public final void logout(Object service,boolean requestedByUser){
		try{
			getService(service).setConnected(false);
		}catch(Exception e){
			return;
		}finally{
			unregisterSession(service);
		}
	}
	/**
	 * Starts a new RequestThread for each call, so the credential check runs off the caller's
	 * thread.
	 */
	final void validateCredentials(Object serviceKey,String name,String password,boolean flag){
		new RequestThread(this,serviceKey,name,password,flag).start();
	}
	/**
	 * Each request handler below posts one UI event. Its first element is the service's key from
	 * serviceName, followed by the callback's values, with booleans given as BooleanHolder
	 * constants.
	 */
	public final void requestGmailAction(String statusText, ChatService gmailService){
		UiController.instance.postEvent((byte)25, new Object[]{serviceName(gmailService),statusText,ResponseAction.deny});
	}
	public final void requestAccountUpdate(String name,String password,ChatService service,boolean savePassword,boolean autoLogin,boolean useExisting,String emailAddress){
		// A null email is replaced with a fixed string, so the event array carries no null in that
		// slot.
		if(emailAddress==null)
			emailAddress="000000";
		UiController.instance.postEvent((byte)43,
				                       new Object[]{serviceName(service),name,password,
									   (savePassword?BooleanHolder.TRUE:BooleanHolder.FALSE),
				                       (autoLogin?BooleanHolder.TRUE:BooleanHolder.FALSE),
									   (useExisting?BooleanHolder.TRUE:BooleanHolder.FALSE),emailAddress});
	}
	public final void requestPresenceChange(String presenceStatus, boolean notifyBuddies, ChatService service){
		UiController.instance.postEvent((byte)53, new Object[]{serviceName(service),presenceStatus,new BooleanHolder(notifyBuddies)});
	}
	public final void requestContactAction(String contact, byte actionType,String nickname,ChatService service,boolean isPending,String group){
		UiController.instance.postEvent((byte)30, new Object[]{serviceName(service),contact,new Byte(actionType),nickname,(isPending?BooleanHolder.TRUE:BooleanHolder.FALSE),group});
	}
	/**
	 * Removes the group named by buddyList from the keyed service; an unknown or unset key gives a
	 * null service and throws.
	 */
	public final void setStatusText(Object serviceInstance,String buddyList){
		ChatService service=getService(serviceInstance);
		service.removeGroup(buddyList);
	}
	/**
	 * actionId values 2, 0 and 3 each select their own event code; any other value posts nothing,
	 * and exceptions are swallowed.
	 */
	public final void requestListAction(String contact, Vector groups, int actionId, ChatService service){
		try{
			if(actionId==2) UiController.instance.postEvent((byte)21, new Object[]{serviceName(service),contact,groups});
			else if(actionId==0) UiController.instance.postEvent((byte)22, new Object[]{serviceName(service),contact,groups});
			else if(actionId==3) UiController.instance.postEvent((byte)56, new Object[]{serviceName(service),contact,groups}); 
		}catch(Exception e){return;}
	}
	public final void requestStatusRefresh(Hashtable statusList, ChatService service){
		System.gc();
		UiController.instance.postEvent((byte)24, new Object[]{serviceName(service),statusList});
	}
	/**
	 * Unlike most handlers, this posts the raw key rather than a name derived from a service, and
	 * only while a service is held for that key.
	 */
	public final void notifyStatus(Object serviceInstance, String textMsg){
		System.gc();
		if(getService(serviceInstance)!=null)		
			UiController.instance.postEvent((byte)26, new Object[]{serviceInstance,textMsg});
	}
	/**
	 * Posts the end of the session first, then releases the service, so the key maps to null
	 * afterwards.
	 */
	public final void endSession(Object serviceType, String reason){
		UiController.instance.postEvent((byte)6, new Object[]{serviceType,reason});
		cleanupService(serviceType);
	}
	public final void requestLogin(String statusText, ChatService gmailService){
		UiController.instance.postEvent((byte)20, new Object[]{serviceName(gmailService),statusText});
	}
	public final void requestAccountLogin(String name,String password,ChatService service,boolean savePassword,boolean autoLogin,boolean useExisting,String emailAddress){
		UiController.instance.postEvent((byte)41,
				                       new Object[]{serviceName(service),name,password,
									   (savePassword?BooleanHolder.TRUE:BooleanHolder.FALSE),
				                       (autoLogin?BooleanHolder.TRUE:BooleanHolder.FALSE),
									   (useExisting?BooleanHolder.TRUE:BooleanHolder.FALSE),emailAddress});
	}
	/**
	 * While the account's login entry is visible, the error is treated as recoverable: the entry
	 * is hidden and enabled, and the service is synced and queued for reconnect. Otherwise, or if
	 * any step throws (for example when the entry or the service is missing), the error is posted
	 * with event code 12 and the service is cleaned up.
	 */
	public final void handleSessionError(Object accountId,String message){
		try{
			LoginInfo entry;
			if((entry=UiController.instance.getContactEntry(accountId)).visible){
				entry.visible=false;
				entry.enabled=true;
				ChatService cServe=getService(accountId);
				cServe.sync();
				registerSession(accountId);
			}
			else {
				UiController.instance.postEvent((byte)12, new Object[]{accountId,message});
				cleanupService(accountId);
			}
		}catch(Exception e){
			UiController.instance.postEvent((byte)12, new Object[]{accountId,message});
			cleanupService(accountId);
		}
	}
	/**
	 * Adds the keyed service only once. The first registration also creates the polling test
	 * connection, and each new registration posts event 13 with the key.
	 */
	private synchronized void registerSession(Object service){
		System.out.println("inside registerSessions() :: "+registeredSessions);
		if(!registeredSessions.contains(getService(service)))
		{
			registeredSessions.addElement(getService(service));
			System.out.println("m_objNWTestConnector :: "+testConnector);
			if(testConnector==null)
			{
				testConnector=new PollingConnection(this, (byte)0x01);
				testConnector.fallbackToHost(null);
			}
			UiController.instance.postEvent((byte)13, new Object[]{service});
		}
	}
	/**
	 * Writes the session under "SID" into the caller's own table before posting it.
	 */
	public final void requestWithSessionId(Hashtable packetData, ChatService service){
		packetData.put("SID",service.getSession());
		UiController.instance.postEvent((byte)46, new Object[]{packetData});
	}
	/**
	 * The first element is the service's session rather than the key from serviceName.
	 */
	public final void requestMessageSend(String from, String to, String msg, boolean isPrivate, boolean systemType, boolean autoReply, String packetType,ChatService service){
		UiController.instance.postEvent((byte)33, new Object[]{service.getSession(),from,to,msg,(isPrivate?BooleanHolder.TRUE:BooleanHolder.FALSE),(systemType?BooleanHolder.TRUE:BooleanHolder.FALSE), (autoReply?BooleanHolder.TRUE:BooleanHolder.FALSE),packetType});
	}
	/**
	 * Finds the key by comparing the service with each field in turn using equals. An instance
	 * held in no field gives null, and a null service throws.
	 */
	private Object serviceName(ChatService service){
		if(service.equals(gmailService)) return "G";
		else if(service.equals(msnService)) return "M";
		else if(service.equals(yahooService)) return "Y";
		else if(service.equals(hotmailService)) return "H";
		else if(service.equals(aimService)) return "A";
		else if(service.equals(icqService)) return "I";
		else return null;
	}
	/**
	 * Builds a new service for the key and stores it in the matching field, replacing any previous
	 * one. An unknown key returns null and a null key throws. "A" and "I" both use OscarConnection
	 * with different arguments, as "G" and "M" both use JabberAccount.
	 */
	final ChatService createService(Object serviceKey){
		if(serviceKey.equals("G")){
			gmailService=new JabberAccount(this,"G");
			return gmailService;
		}else if(serviceKey.equals("M")){
			msnService=new JabberAccount(this,"M");
			return msnService;
		}else if(serviceKey.equals("Y")){
			yahooService=new YahooConnection(this);
			return yahooService;
		}else if(serviceKey.equals("H")){
			hotmailService=new MsnSession(this);
			return hotmailService;
		}else if(serviceKey.equals("A")){
			aimService=new OscarConnection(this,"A","AIM");
			return aimService;
		}else if(serviceKey.equals("I")){
			icqService=new OscarConnection(this,"I","ICQ");
			return icqService;
		}else{return null;}
	}
	/**
	 * Null before createService, after cleanupService, or for an unknown key.
	 */
	public final ChatService getService(Object serviceType){
		if(serviceType.equals("G")){
			return gmailService;
		}else if(serviceType.equals("M")){
			return msnService;
		}else if(serviceType.equals("Y")){
			return yahooService;
		}else if(serviceType.equals("H")){
			return hotmailService;
		}else if(serviceType.equals("A")){
			return aimService;
		}else if(serviceType.equals("I")){
			return icqService;
		}else{return null;}
	}
	/**
	 * Returns the service's client type, or -1 when no service is held for the key.
	 */
	public final byte getServiceState(Object serviceType){
		try{
			ChatService service=getService(serviceType);
			return service.getClientType();
		}catch(Exception e){return -1;}
	}
	/**
	 * Queries five services for the username's group contacts, each in its own try block, so an
	 * unset service or a failure only skips that key. Non-empty vectors are stored under their
	 * service key, and null is returned instead of an empty table.
	 */
	public final Hashtable getAllContacts(Object username){
		Hashtable contacts=new Hashtable();
		try{
			Vector aimContacts=aimService.getGroupContacts(username.toString());
			if(aimContacts!=null && aimContacts.size()!=0) contacts.put("A", aimContacts);
		}catch(Exception e){}
		try{
			Vector icqContacts=icqService.getGroupContacts(username.toString());
			if(icqContacts!=null&&icqContacts.size()!=0) contacts.put("I", icqContacts);
		}catch(Exception e){}
		try{
			Vector hotmailContacts=hotmailService.getGroupContacts(username.toString());
			if(hotmailContacts!=null&&hotmailContacts.size()!=0) contacts.put("H", hotmailContacts);
		}catch(Exception e){}
		try{
			Vector yahooContacts=yahooService.getGroupContacts(username.toString());
			if(yahooContacts!=null&&yahooContacts.size()!=0) contacts.put("Y", yahooContacts);
		}catch(Exception e){}
		try{
			Vector msnContacts=msnService.getGroupContacts(username.toString());
			if(msnContacts!=null&&msnContacts.size()!=0) contacts.put("M", msnContacts);
		}catch(Exception e){}
		return contacts.size()==0?null:contacts;
	}
	/**
	 * Contacts are held as "name:nick" strings. An entry is rewritten only when the text before
	 * its first colon equals contactName exactly: with contactName "bob", "bob:Old" becomes
	 * "bob:New", while "bobby:B" passes startsWith but fails the equality check. The change is
	 * written into the vector returned by getGroupContacts.
	 */
	public final void updateContactEntries(Object serviceKey, String contactName,String messengerNickName, String groupName){
		Vector serviceContacts=null;
		if(serviceKey.equals("A")) serviceContacts=aimService.getGroupContacts(groupName);
		else if(serviceKey.equals("I")) serviceContacts=icqService.getGroupContacts(groupName);
		else if(serviceKey.equals("H")) serviceContacts=hotmailService.getGroupContacts(groupName);
		else if(serviceKey.equals("Y")) serviceContacts=yahooService.getGroupContacts(groupName);
		else if(serviceKey.equals("M")) serviceContacts=msnService.getGroupContacts(groupName);
		if(serviceContacts!=null){
			String contactEntry;
			int index=0;
			for(int i=0,size=serviceContacts.size();i<size;i++){
				contactEntry=(String)serviceContacts.elementAt(i);
				if(contactEntry.startsWith(contactName)){
					if((index=contactEntry.indexOf(":"))!=-1){
						contactEntry=contactEntry.substring(0,index);
						if(contactEntry.equals(contactName)){
							serviceContacts.setElementAt(contactName+":"+messengerNickName, i);
						}
					}
				}
			}
		}
	}
	/**
	 * Throws when no service is held for the key.
	 */
	public final Hashtable getServiceStatus(Object serviceKey){
		return getService(serviceKey).getGroups();
	}
	/**
	 * Calls flush and isLoggedIn on the service and ignores any failure, including a missing
	 * service. It then clears the key's field, so getService returns null for that key.
	 */
	public final void cleanupService(Object serviceKey){
		try{
			ChatService service;
			try{
				(service=getService(serviceKey)).flush();
				service.isLoggedIn();
			}catch(Exception e){}
			if(serviceKey.equals("G")) gmailService=null;
			else if(serviceKey.equals("M")) msnService=null;
			else if(serviceKey.equals("Y")) yahooService=null;
			else if(serviceKey.equals("H")) hotmailService=null;
			else if(serviceKey.equals("A")) aimService=null;
			else if(serviceKey.equals("I")) icqService=null;
			System.gc();
		}catch(Exception e){new StringBuffer().append("Exception caught in performCleanup of application controller ::: ").append(e).toString();}
		}
	/**
	 * Disconnects the held service; throws when none is held.
	 */
	public final void refreshService(Object serviceKey){
		getService(serviceKey).disconnect();
	}
	/**
	 * Posts the failure with event code 12 before cleanup, the same pair used for unrecoverable
	 * session errors.
	 */
	public final void reportServiceFailure(Object serviceId, String reason)
	{
		UiController.instance.postEvent((byte)12, new Object[]{serviceId,reason});
		cleanupService(serviceId);
	}
	/**
	 * A range callback closes the shared record store. The other sink and listener callbacks,
	 * apart from onStart and onStop, do nothing.
	 */
	public void setRange(int mode, int i) {
		closeConnection();
	}
	public void setEntry(int mode, String data) {}
	public void onStatus(int code) { }
	public void onError(int code, String msg) { }
	public void onData(byte[] dta, int offset) { }
	public void onEvent(byte evtcode, int param_id) { }
	/**
	 * Signs each queued session in again, using the name, label and hidden flag of its login entry
	 * looked up by session. A failed sign-in posts the connection-lost message and cleans that
	 * service up. The queue is then emptied and the test connection closed, so each queued session
	 * gets one attempt.
	 */
	public void onStart(){
		int count=registeredSessions.size();
		ChatService service;
		for(int i=0;i<count;i++){
			if((service=(ChatService)registeredSessions.elementAt(i))!=null){
				try{
					LoginInfo entry=UiController.instance.getContactEntry(service.getSession());
					service.signIn(entry.name,entry.label,entry.hidden);
				}catch(Exception e){
					UiController.instance.postEvent((byte)12, new Object[]{service.getSession(),Strings.connectionLost});
					cleanupService(service.getSession());
				}
			}
		}
		registeredSessions.removeAllElements();
		if(testConnector!=null){
			testConnector.close();
			testConnector=null;
		}
	}
	/**
	 * Gives up on every queued session: after a one-second pause for each, it reports the session
	 * with the connection-lost message and cleans it up. Three queued sessions therefore take
	 * about three seconds before the queue is cleared and the test connection closed.
	 */
	public void onStop(){
		int count=registeredSessions.size();
		ChatService service;
		for(int i=0;i<count;i++){
			if((service=(ChatService)registeredSessions.elementAt(i))!=null){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				UiController.instance.postEvent((byte)12, new Object[]{service.getSession(),Strings.connectionLost});
				cleanupService(service.getSession());
			}
		}
		registeredSessions.removeAllElements();
		if(testConnector!=null){
			testConnector.close();
			testConnector=null;
		}
	}
	public void onFinish(){ }
}
