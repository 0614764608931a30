/*
 * Tracks which chat services are logged in, submitted or still waiting for details, drives the
 * login form and selection screen, and saves each service's login details to record stores. Each
 * service has a LoginInfo record in loginInfos, and storedLogins holds the ¶-separated saved form
 * of those records; initialise fills storedLogins from the login store, and restoreRecord copies
 * entries back into records. updateServices or startBatchLogin rebuild the records and open the
 * form, and submitLogin validates the input and then either calls addLogin or, in batch mode,
 * writes the entries directly. On the first addLogin an HTTP request fetches service hosts, and
 * its callbacks run finishLogin, which posts the pending records, rewrites the stored entries and
 * saves them through serializeLogins.
 */
package com.raltelin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.ChatConfig;
import unnamed.Endpoints;
import unnamed.LoginForm;
import unnamed.LoginInfo;
import unnamed.PollingConnection;
import unnamed.ProtocolListener;
import unnamed.RecordStoreManager;
import unnamed.SelectionScreen;
import unnamed.SortedHashtable;
import unnamed.SortedVector;
import unnamed.Strings;
import unnamed.Tokenizer;
import unnamed.ValueSink;

/**
 * The on* methods are the callbacks of the PollingConnection that addLogin creates with this.
 * setRange matches a request code against the request ids of the two RecordStoreManager instances,
 * which are also created with this.
 */
public final class LoginManager  implements ProtocolListener, ValueSink
{
	private static final String LOGIN_INFO_STORE="LOGIN_INFO_STORE";//Id of loginstore
	private static final String JABBER_INFO="JABBER_INFO"; //Id of jabberstore
	/**
	 * Position of the record shown by the form within pendingInfos. navigate moves it with
	 * wraparound, and updateServices and startBatchLogin reset it to 0.
	 */
	private int 	currentIndex;
	/**
	 * Set by startBatchLogin and cleared after a batch submit or when nothing is pending. It
	 * selects the branch in submitLogin, decides which display name storeLoginAfter keeps, and
	 * makes serializeLogins keep unlocked entries in memory.
	 */
	private boolean batchMode;
	/**
	 * True until the first finishLogin. While it is true, addLogin sends the host lookup request,
	 * and finishLogin clears the selected flag of accounts that have no record.
	 */
	private boolean dnsPending;

	private LoginInfo currentInfo;
	/**
	 * All known records, matched by value.equals on the service id. Per countFlagged, visible
	 * means logged in and enabled means submitted; a record with neither flag is still waiting for
	 * details.
	 */
	private SortedVector loginInfos;
	/**
	 * Records waiting for details in the form. loadPendingRecords replaces this list, and addLogin
	 * appends namedInfos to it.
	 */
	private SortedVector pendingInfos;
	/**
	 * Waiting records that already have a stored name, so they need no form entry.
	 * loadPendingRecords sets this list, and addLogin reads it, so loadPendingRecords must run
	 * before addLogin.
	 */
	private Vector namedInfos;
	/**
	 * Saved entries in the form id¶locked¶label¶name¶hidden¶selected. The list stays null until
	 * loadStoredLogins or storeLoginAfter creates it.
	 */
	private Vector storedLogins;

	/**
	 * Maps service id to display name. Its keys become ChatConfig.accounts.
	 */
	private Hashtable protocolNames;

	private LoginForm loginForm;
	private SelectionScreen screen;

    private RecordStoreManager loginStore;  //RecordStore element for LOGIN_INFO_STORE id
    private RecordStoreManager jabberStore;  //RecordStore element for JABBER_INFO id
    /**
     * Non-null only while the host lookup request is in flight. Each of onError, onEvent and
     * onData closes it and sets it to null.
     */
    private PollingConnection pollingConnection;

	/**
	 * namedInfos and storedLogins start as null here. dnsPending starts true so that the first
	 * addLogin resolves hosts.
	 */
	public LoginManager()
	{
		  dnsPending = true;
		  currentIndex = 0;
		 try{
		  loginInfos = new SortedVector();
		  pendingInfos = new SortedVector();
		  protocolNames = new Hashtable();
		 }catch(Exception e){}
	}                                        

    /**
     * Registers the six service ids with their default names, publishes the ids, then loads the
     * saved entries from the first record of the login store.
     */
    final public void initialise()
    {
        Enumeration enumeration;
        byte storedData[];

        protocolNames.put("M", ChatConfig.getProtocolName("M"));
        protocolNames.put("G", ChatConfig.getProtocolName("G"));
        protocolNames.put("Y", ChatConfig.getProtocolName("Y"));
        protocolNames.put("H", ChatConfig.getProtocolName("H"));
        protocolNames.put("A", ChatConfig.getProtocolName("A"));
        protocolNames.put("I", ChatConfig.getProtocolName("I"));

        // Hashtable enumeration order is not fixed, so ChatConfig.accounts has no guaranteed
        // order.
        enumeration = protocolNames.keys();

        Vector vector = new Vector(4);

        // Copies every key. The initial capacity of 4 grows to hold all six.
        for(; enumeration.hasMoreElements(); vector.addElement(enumeration.nextElement()));
     
        ChatConfig.accounts = vector;
        
        // If reading the store throws, the stack trace is printed and storedLogins stays as it was
        // before the failing read.
        try{
        	openLoginStore();
        	storedData = loginStore.getFirstRecord();
            if(storedData != null)
                loadStoredLogins(storedData);
            closeLoginStore();
        }catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    final public void start()
    {
        // Full-screen mode is turned off only when the poll count differs from its maximum.
        if(ChatConfig.pollCount != ChatConfig.maxPollCount)
            UiController.mainCanvas.setFullScreenMode(false);

        try
        {
            // Waits 500 ms before building the selection screen; the splash is disposed only after
            // the screen has been shown.
            Thread.sleep(500L);
        }
        catch(Exception _ex)
        {
            _ex.printStackTrace();
        }
        screen = new SelectionScreen(this);
        displayScreen(null);
        UiController.instance.disposeSplash();
    }
    
    /**
     * Scans from the end of the list, so the most recently added entry for an id wins. The match
     * is a prefix test on the entry text, for example id "G" matches "G¶true¶...". Returns null
     * when the list is null or nothing matches.
     */
    private String findStoredLogin(Object serviceID)
	{
		if (storedLogins != null)
		{
			for (int i = storedLogins.size() -1; i >= 0; i--)
			{
				if (storedLogins.elementAt(i).toString().startsWith(serviceID.toString()))
					return storedLogins.elementAt(i).toString();
			}
		}

		return null;
	}
    
    // Stored entry: id¶locked¶label¶name¶hidden¶selected
    private void storeLoginAfter(Object serviceID)
	{
		// Removes the old entry first so that each id keeps one current entry, appended at the
		// end.
		String storedInfo;
		if ((storedInfo = findStoredLogin(serviceID)) != null) {
			storedLogins.removeElement(storedInfo);
		}
		LoginInfo loginInfo = lookupRecord(serviceID);
		StringBuffer buffer = new StringBuffer(serviceID.toString());
		buffer.append('\266').append(loginInfo.locked);
		// Both branches end with selected set to true, so every entry written here records
		// selected as true.
		if(countFlagged(false) == 0 && countFlagged(true) == 0)
		{
			loginInfo.selected = true;
		}else
		{
			if(!loginInfo.selected)
				loginInfo.selected = true;
		}
		// An empty label still writes its separator, so the fields after it keep their positions:
		// label "" with name "bob" gives "id¶true¶¶bob¶...".
		if (loginInfo.label.length() == 0)
		{
			buffer.append('\266');
		}
		else
			buffer.append('\266').append(loginInfo.label);

		if (loginInfo.name.length() == 0)
		{
			buffer.append('\266');
		}
		else
			buffer.append('\266').append(loginInfo.name);

		buffer.append('\266').append(loginInfo.hidden);
		buffer.append('\266').append(loginInfo.selected);

		if (storedLogins == null) {
			storedLogins = new Vector();
		}
		storedLogins.addElement(buffer.toString());

		// The saved name becomes the display name in batch mode, or when the record is locked and
		// has both a label and a name. In every other case the default protocol name is restored.
		if (batchMode || (loginInfo.locked && loginInfo.label.length() > 0 && loginInfo.name.length() > 0))
			protocolNames.put(serviceID, loginInfo.name);
		else
			protocolNames.put(serviceID, ChatConfig.getProtocolName(serviceID));
			
		
	}
    
    /**
     * Copies the fields of the newest stored entry back into the record; the first token, which is
     * the id, is skipped. Without a stored entry the record is reset to empty strings and false
     * flags, and selected is set to false.
     */
    private void restoreRecord(LoginInfo loginInfo)
	{
		String s;
		if ((s = findStoredLogin(loginInfo.value)) != null) {
			Tokenizer tokenizer = new Tokenizer(s, "\266");
			// Each pass reads exactly six tokens, which matches the layout storeLoginAfter writes.
			for (; tokenizer.hasMoreElements(); )
			{
				tokenizer.nextElement();
				loginInfo.locked = tokenizer.nextElement().equals("true");
				loginInfo.label = tokenizer.nextElement().toString();
				loginInfo.name = tokenizer.nextElement().toString().trim();
				loginInfo.hidden = tokenizer.nextElement().equals("true");

				loginInfo.selected = tokenizer.nextElement().equals("true");
			}
		}
		else {
			loginInfo.set("", "", false, false);
			loginInfo.selected = false;
		}
	}

    /**
     * Reuses the existing screen if there is one, sets obj as its pending item, and switches to
     * mode 0.
     */
    final public void displayScreen(Object obj)
    {
        if(screen == null)
            screen = new SelectionScreen(this);
        screen.setPending(obj);
        screen.setMode(0);
        UiController.instance.showScreen(screen);
    }

	/**
	 * Returns a sorted map of id to name for services that have no record, or whose record is
	 * neither enabled nor visible. These are the services that can still be started.
	 */
	final public Hashtable copyServiceTypes()
	{
		Hashtable hashtable = new SortedHashtable();
		for (Enumeration enumeration = protocolNames.keys(); enumeration.hasMoreElements(); )
		{
			Object serviceID = enumeration.nextElement();
			if (!isActive(serviceID))
				hashtable.put(serviceID, protocolNames.get(serviceID));
		}

		return hashtable;
	}

	/**
	 * Moves a record from submitted to logged in, so afterwards isPending is false and isActive is
	 * true.
	 */
	final public void markLoggedIn(Object serviceID)
	{
		LoginInfo loginInfo;
		if ((loginInfo = lookupRecord(serviceID)) != null)
		{
			loginInfo.visible = true;
			loginInfo.enabled = false;
		}
	}

	final public void showMainScreen()
	{
		screen = new SelectionScreen(this);
		screen.setMode(SelectionScreen.MODE_LIST);
		UiController.instance.showScreen(screen);
	}

	/**
	 * Returns the ids, as strings, of records marked visible, in list order.
	 */
	final public Vector getLoggedInServices()
	{
		Vector vector = new Vector();
		for (int i = 0; i < loginInfos.size(); i++)
		{
			LoginInfo loginInfo;
			if ((loginInfo = (LoginInfo)loginInfos.elementAt(i)).visible)
				vector.addElement(loginInfo.value.toString());
		}

		return vector;
	}

	/**
	 * Drops the screen reference so that the next displayScreen or closeForm builds a new one,
	 * then posts event 15 with the list.
	 */
	final public void showServiceList(Vector vector)
	{
		screen = null;
		UiController.instance.postEvent((byte) 15, new Object[] { vector });
	}

    public static void sendNotification(Vector vector)
    {
    	Object obj=new Object();
		UiController.instance.showEvent((byte) 8, obj, vector);
    }

    /**
     * Removes only the first record whose value equals the id and returns true. Returns false when
     * there is no match or when anything throws.
     */
    final public boolean removeLoginDetails(Object serviceID)
    {
        boolean flag = false;

        try
        {
            int i = loginInfos.size();
            for(int j = 0; j < i; j++)
                if(((LoginInfo)loginInfos.elementAt(j)).value.equals(serviceID))
                {
                    loginInfos.removeElementAt(j);
                    return true;
                }
        }
        catch(Exception _ex)
        {
            return flag;
        }
        return false;
    }

    /**
     * For example, records {visible}, {enabled}, {enabled} give 1 for true and 2 for false. A
     * record with both flags is counted by either call.
     */
    final public int countFlagged(boolean flag)
    {
        int i = 0;
        for(int j = loginInfos.size() - 1; j >= 0; j--)
        {
            LoginInfo loginInfo = (LoginInfo)loginInfos.elementAt(j);
            if(flag) //flag=true means logged in
            {
                if(loginInfo.visible) 
                	i++;
            }else
            {
                if(loginInfo.enabled) //flag=false means submitted. It may not be logged in yet.
                	i++;
            }
        }

        return i;
    }

	/**
	 * Public twin of lookupRecord: returns the first match, or null when none matches.
	 */
	final public LoginInfo findRecord(Object serviceID)
	{
		for (int i = 0; i < loginInfos.size(); i++)
		{
			LoginInfo loginInfo;
			if ((loginInfo = (LoginInfo)loginInfos.elementAt(i)).value.equals(serviceID))
				return loginInfo;
		}

		return null;
	}

    /**
     * Marks the service as submitted with the form values, lowercasing the user id. Records that
     * loadPendingRecords found already named are queued into pendingInfos so that finishLogin
     * posts them too.
     */
    private void addLogin(Object serviceID, String userid, String label, boolean isPlainLogin, boolean isSecure)
    {
        int i = 0;
        for(i = 0; i < namedInfos.size(); i++) //take care of pending logins
            pendingInfos.addElement(namedInfos.elementAt(i));

        // findRecord's result is used directly, so a record for serviceID must already be in
        // loginInfos.
        LoginInfo loginInfo;
        (loginInfo = (LoginInfo)findRecord(serviceID)).enabled = true;
        loginInfo.value = serviceID;
        loginInfo.set(userid.toLowerCase(), label, isPlainLogin, isSecure);
        
        // Only the first login triggers the host request. Its reply reaches onData, onError or
        // onEvent, and each of these calls finishLogin, except onEvent when the connection's last
        // error is a SecurityException.
        if(dnsPending)
        {
            String command = "/DNSResolution/servlet/DNSResolution?ALLSERVICES=true";
            String _strHost = Endpoints.baseUrl;
            pollingConnection = new PollingConnection(this,(byte)1,true);
            pollingConnection.sendRequest(_strHost, 80, command);
            
        } else
        {
            finishLogin();
        }
    }
    
    /**
     * Posts event 1 with the pending records, marks every record that is not logged in as
     * submitted, and rewrites each record's stored entry. On the first run only, it clears the
     * selected flag of accounts that have no record. It then saves everything and turns off
     * further host lookups.
     */
    private void finishLogin()
    {
    	Object serviceID;

		UiController.instance.postEvent((byte) 1, new Object[] { pendingInfos });

		//reset disabled services.

		for (int i = 0; i < loginInfos.size(); i++) {
			LoginInfo loginInfo;
			if (!(loginInfo = (LoginInfo)loginInfos.elementAt(i)).visible)
				loginInfo.enabled = true;

			storeLoginAfter(loginInfo.value);
		}
		Vector vector=ChatConfig.accounts;
		int len=vector.size();
		for(int i=0;i<len;i++){
			serviceID=vector.elementAt(i);
			boolean unattachService=true;
			for(int j = 0; j < loginInfos.size();j++)
            {
                LoginInfo logininfo = (LoginInfo)loginInfos.elementAt(j);
                if(logininfo.value.equals(serviceID))
                {
                	unattachService=false;
                }
            }
			// Depends on dnsPending still being true, so this clearing happens only in the first
			// finishLogin.
			if(unattachService && dnsPending)
				clearStoredLogin(serviceID);
		}
		saveLoginData(); // save logins

		dnsPending=false;
    }
    
	/**
	 * Replaces the text after the last ¶, which is the selected field, with "false". For example
	 * "G¶true¶L¶bob¶false¶true" becomes "G¶true¶L¶bob¶false¶false". The entry moves to the end of
	 * the list, where findStoredLogin finds it first.
	 */
	final public void clearStoredLogin(Object serviceID)
	{
		String storedInfo;
		if ((storedInfo = findStoredLogin(serviceID)) != null)
		{
			storedInfo = new StringBuffer(storedInfo.substring(0, storedInfo.lastIndexOf('\266') + 1)).append("false").toString();
			removeFromStored(serviceID);
			storedLogins.addElement(storedInfo);
		}
	}
	
	/**
	 * Removes only the newest matching entry.
	 */
	private void removeFromStored(Object serviceID)
	{
		String storedInfo;
		if ((storedInfo = findStoredLogin(serviceID)) != null)
			storedLogins.removeElement(storedInfo);
	}
	
	/**
	 * Rebuilds loginInfos so that each active id has one record, keeping existing records and
	 * creating new ones for unknown ids. Records of inactive ids are dropped, and records of ids
	 * in neither list are kept. The finally block runs loadPendingRecords even when a step throws.
	 */
	public final void updateServices(Vector activeServiceIDs, Vector inactiveServiceIDs)
	{
		Vector recordList = new Vector();
	
		try
		{
			pendingInfos.removeAllElements();
			currentIndex = 0;

			for (int i = 0; i < activeServiceIDs.size(); i++)
			{
				Object serviceID = activeServiceIDs.elementAt(i);
				boolean newEntry = true;
	
				//reuse existing records, create new ones for unknown services
	
				for (int j = 0; j < loginInfos.size(); j++)
				{
					LoginInfo loginInfo;
					if ((loginInfo = (LoginInfo)loginInfos.elementAt(j)).value.equals(serviceID))
					{
						recordList.addElement(loginInfo);
						newEntry = false;
						break;
					}
				}
	
				if (newEntry)
				{
					currentInfo = new LoginInfo();
					currentInfo.value = activeServiceIDs.elementAt(i).toString();
					recordList.addElement(currentInfo);
				}
			}
			
			Vector otherServices;
			
			otherServices = inactiveServiceIDs;

			// Reused records are removed here and appended again below, so each one appears only
			// once.
			for (int i = loginInfos.size() -1; i >= 0; i--)
			{
				if (otherServices.contains(((LoginInfo)loginInfos.elementAt(i)).value) || recordList.contains(loginInfos.elementAt(i)))
					loginInfos.removeElementAt(i);
				
			}
		
			for (int i = 0; i < recordList.size(); i++)
				loginInfos.addElement(recordList.elementAt(i));
			
			restoreRecords(loginInfos);
		}
		catch (Exception e)
		{
			return;
		}
		finally
		{
			loadPendingRecords();
		}
	}
	
	/**
	 * Creates a new pending record for each listed id and fills it from stored entries. It keeps
	 * only submitted or logged-in records from the old list, adds the pending ones, and opens the
	 * form on the first record that is neither submitted nor logged in.
	 */
	public final void startBatchLogin(Vector serviceList)
	{
		batchMode = true;

		currentIndex = 0;
		pendingInfos.removeAllElements();
		for (int i = 0; i < serviceList.size(); i++)
		{
			LoginInfo loginInfo = new LoginInfo();
			loginInfo.value = serviceList.elementAt(i);
			pendingInfos.addElement(loginInfo);
		}

		restoreRecords(pendingInfos);

		// Removes records that are neither enabled nor visible, so stale waiting records do not
		// sit beside the new pending ones.
		for (int i = loginInfos.size() -1; i >= 0; i--)
		{
			if (!isActive(((LoginInfo)loginInfos.elementAt(i)).value))
				loginInfos.removeElementAt(i);
		}
		for (int i = 0; i < pendingInfos.size(); i++)
		{
			currentInfo = (LoginInfo)pendingInfos.elementAt(i);
			loginInfos.addElement(currentInfo);
		}
		restoreRecords(loginInfos);

		Object serviceID = null;
		for (int i = 0; i < loginInfos.size(); i++)
		{
			currentInfo = (LoginInfo) loginInfos.elementAt(i);
			if (!currentInfo.visible && !currentInfo.enabled)
			{
				serviceID = ((LoginInfo)loginInfos.elementAt(i)).value;
				break;
			}
		}
		LoginInfo loginInfo = findRecord(serviceID);

		// With no pending records, batch mode ends at once and an info message is shown instead of
		// the form.
		if (pendingInfos.size() > 0)
		{
			if (loginForm == null)
				loginForm = new LoginForm(this);

			loginForm.load(ChatConfig.getProtocolName(loginInfo.value), pendingInfos.size() > 1, loginInfo);
			UiController.instance.showScreen(loginForm);
		}
		else
		{
			UiController.instance.showInfo(Strings.noPendingLogins);
			batchMode = false;
		}
	}
	
	private void restoreRecords(Vector vector)
	{
		for (int i = 0; i < vector.size(); i++)
			restoreRecord((LoginInfo)vector.elementAt(i));
	}

	/**
	 * loginForm must be non-null here. The selection screen is rebuilt if showServiceList or
	 * clearUnconnected dropped it.
	 */
	final public void closeForm()
	{
		loginForm.release();
		loginForm = null;
		if (screen == null)
			screen = new SelectionScreen(this);

		screen.setMode(0);
		UiController.instance.showScreen(screen);
	}
	
	final public void submitLogin()
	{
		// In the single path, the saved Jabber server is wiped when the form was opened from the
		// main screen and isLoggedIn is false, and then addLogin does the rest.
		if (!batchMode)
		{
			if (validateLogin())
			{
				UiController.mainCanvas.setBusy(true);
				if (loginForm.isFromMain())
				{
					ChatConfig.setServer(loginForm.getServer(), loginForm.getPort(), loginForm.isSecure());
					
					if (!loginForm.isLoggedIn())
					{
					
							openJabberStore();
							jabberStore.deleteAllRecords();
						
					}
				}
				
				addLogin(loginForm.getProtocol(), loginForm.getUser(), loginForm.getHost(), loginForm.isLoggedIn(), loginForm.isSslEnabled());
				
			}
		}
		else
		{
			if (validateLogin())
			{
				Object key = loginForm.getProtocol();

				// Batch path: the form's values go into the record of the form's protocol, then
				// every pending record's entry is rewritten in reverse order.
				LoginInfo loginInfo;
				(loginInfo = lookupRecord(key)).set(loginForm.getUser().toLowerCase(), loginForm.getHost(), loginForm.isLoggedIn(), loginForm.isSslEnabled());
				
				ByteArrayOutputStream byteArrayOutputStream;
				DataOutputStream dataOutputStream;
				
				for (int i = pendingInfos.size(); --i >= 0;)
				{
					storeLoginAfter(((LoginInfo)pendingInfos.elementAt(i)).value);
					// For service "M", the Jabber store either is wiped or receives host, port and
					// "true"/"false" as three UTF strings, the layout loadStoredLogins reads back.
					if(((LoginInfo)pendingInfos.elementAt(i)).value.equals("M")){
							ChatConfig.setServer(loginForm.getServer(), loginForm.getPort(), loginForm.isSecure());

							if (!loginForm.isLoggedIn())
							{
								
									openJabberStore();
									jabberStore.deleteAllRecords();
								
							}else{
								try{
									openJabberStore();
							        byteArrayOutputStream = new ByteArrayOutputStream();
							        dataOutputStream = new DataOutputStream(byteArrayOutputStream);
							        dataOutputStream.writeUTF(ChatConfig.getJabberHost());
							        dataOutputStream.writeUTF(ChatConfig.getPort());
							        dataOutputStream.writeUTF(ChatConfig.isSecure() ? "true" : "false");
							        
							        // An empty store gets a new record; otherwise the first record
							        // is replaced and the store is closed.
							        if (jabberStore.isEmpty())
							            jabberStore.addRecord(byteArrayOutputStream.toByteArray());
							        else
							        {
							            jabberStore.replaceFirstRecord(byteArrayOutputStream.toByteArray());
							            closeJabberStore();
							        }
							        byteArrayOutputStream.close();
							        dataOutputStream.close();
								}catch(Exception e){}
						    }
					}//end of M service if.
				}
				saveLoginData();
				
				// Requires screen to be non-null when batch mode ends.
				screen.setMode(0);
				UiController.instance.showScreen(screen);

				batchMode = false;

				loginForm.release();
				loginForm = null;
			}
		}
	}
	
	final public void navigate(boolean forward)
	{
		// Saves the form's fields into the current pending record before moving. The index wraps:
		// with 3 records, forward from 2 goes to 0 and back from 0 goes to 2.
		LoginInfo loginInfo;
		(loginInfo = (LoginInfo)pendingInfos.elementAt(currentIndex)).set(loginForm.getUser().toLowerCase(), loginForm.getHost(), loginForm.isLoggedIn(), loginForm.isSslEnabled());
		if(loginForm.isFromMain())
		{
			loginForm.getServer();
			loginForm.getPort();
			ChatConfig.setServer(loginForm.getServer(), loginForm.getPort(), loginForm.isSecure());
		}
		if(forward)
		{
			if(currentIndex == pendingInfos.size() - 1)
				currentIndex = 0;
			else
				currentIndex++;
		}else
		if(currentIndex == 0)
			currentIndex = pendingInfos.size() - 1;
		else
			currentIndex--;
		if(batchMode)
		{
			Object serviceID = ((LoginInfo)pendingInfos.elementAt(currentIndex)).value;
			loginForm.load(ChatConfig.getProtocolName(serviceID), true, (LoginInfo)pendingInfos.elementAt(currentIndex));
		} else
		{
			LoginInfo nextInfo = (LoginInfo)pendingInfos.elementAt(currentIndex);
			loginForm.load(ChatConfig.getProtocolName(nextInfo.value), true, nextInfo);
		}
		// The menu is shown only on the last record, which gives the user a way to submit from
		// there.
		if(currentIndex == pendingInfos.size() - 1)
			loginForm.showMenu();
		UiController.instance.showScreen(loginForm);
		// Selects the first form item after the form is shown.
		loginForm.setSelectedIndex(0);
	}
	
	/**
	 * Splits the waiting records into those without a name, which go to the form, and those with a
	 * stored name, which can log in directly. When none need the form, the first waiting record is
	 * logged in with its stored details.
	 */
	private void loadPendingRecords()
	{
		
		Object key=null;
		LoginInfo loginInfo = null;
		
		// The key is picked before the records are restored. If the loop breaks, loginInfo stays
		// on that record, which the final addLogin call relies on.
		for(int i = 0, len = loginInfos.size(); i < len; i++) //get serviceId of first pending login record.
		{
			if(!(loginInfo = (LoginInfo)loginInfos.elementAt(i)).visible && !loginInfo.enabled)
			{
				key = ((LoginInfo)loginInfos.elementAt(i)).value;
				break;
			}
		}
		
		for (int i = 0, len = loginInfos.size(); i < len; i++)
			restoreRecord((LoginInfo)loginInfos.elementAt(i));

		SortedVector tmp = new SortedVector();
		namedInfos = new Vector();
		LoginInfo loginInfo_;
		SortedVector infos=loginInfos;
		for(int i = 0, len = infos.size(); i < len; i++)
			if(!(loginInfo_ = (LoginInfo)infos.elementAt(i)).visible && !loginInfo_.enabled && loginInfo_.name != null)
			{
				// Records with a null name fall into neither list.
				if(loginInfo_.name.length() == 0)
					tmp.addElement(loginInfo_);
				else
					namedInfos.addElement(loginInfo_);
			}
		
		pendingInfos = tmp;
		
		if (pendingInfos.size() != 0)
		{
			LoginInfo firstInfo = (LoginInfo)pendingInfos.elementAt(0);
			if (loginForm == null)
				loginForm = new LoginForm(this);
			// The second argument tells the form whether there is more than one record to step
			// through.
			if (pendingInfos.size() > 1)
			{
				loginForm.load(ChatConfig.getProtocolName(firstInfo.value), true, firstInfo);
			}
			else if(pendingInfos.size() == 1)
			{
				loginForm.load(ChatConfig.getProtocolName(firstInfo.value), false, firstInfo);
			}
			UiController.instance.showScreen(loginForm);
		}
		else if (key != null)
		{
			addLogin(key, loginInfo.name, loginInfo.label, loginInfo.locked, loginInfo.hidden);
		}
	}
	
	/**
	 * The error message is shown even when removing the record or sleeping throws. The selection
	 * screen is redisplayed when no records remain.
	 */
	final public void failLogin(Object failedServiceID, String errorMessage)
	{
		try
		{
			removeLoginDetails(failedServiceID);
			if (loginInfos.size() == 0){
				displayScreen(null);
			}
			
			Thread.sleep(100L);
		}
		catch (Exception e)
		{
		}

		UiController.instance.showInfo(errorMessage);
	}
	
	/**
	 * Drops every waiting record, then releases the screen; screen must be non-null here.
	 */
	final public void clearUnconnected()
	{
		for (int i = loginInfos.size() -1; i >= 0; i--)
		{
			LoginInfo loginInfo;
			if (!(loginInfo = (LoginInfo)loginInfos.elementAt(i)).visible && !loginInfo.enabled)
				loginInfos.removeElement(loginInfo);
		}
		UiController.instance.refreshSessions();
		
		screen.release();
		screen = null;
	}
	
	/**
	 * The message is shown only when a record was actually removed. The current screen is
	 * redisplayed in its same mode with its pending item cleared, and any exception is swallowed.
	 */
	final public void removeAndNotify(Object serviceID, String message)
	{
		try
		{
			boolean removed = removeLoginDetails(serviceID);
			if (loginInfos.size() == 0)
				displayScreen(null);
			if (removed)
			{
				if (screen != null)
				{
					screen.setPending(null);
					screen.setMode(screen.getMode());
					Thread.sleep(100L);

					UiController.instance.showScreen(screen);
				}
				UiController.instance.showInfo(message);
			}
		}
		catch (Exception _ex)
		{
		}
	}
	
	/**
	 * With no pending records this returns false, because 0 is not equal to -1.
	 */
	final public boolean isLastRecord()
	{
		if (currentIndex == pendingInfos.size() -1)
			return true;
		return false;
	}

	final public boolean hasPreviousRecord()
	{
		if (currentIndex != 0)
			return true;
		return false;
	}

	/**
	 * Reads the last field, selected, of the newest stored entry. Returns false when the service
	 * has no entry.
	 */
	final public boolean isAutoLogin(Object serviceID)
	{
		String storedInfo;
		if ((storedInfo = findStoredLogin(serviceID)) == null)
			return false;
		return "true".equals(storedInfo.substring(storedInfo.lastIndexOf('\266') +1));
	}
	
	/**
	 * True only for a record that is submitted and not yet logged in.
	 */
	final public boolean isPending(Object serviceID)
	{
		LoginInfo loginInfo;
		if ((loginInfo = lookupRecord(serviceID)) != null && !loginInfo.visible && loginInfo.enabled)
			return true;

		return false;
	}

	/**
	 * True for a record that is submitted or logged in. A service without a record is not active.
	 */
	private boolean isActive(Object serviceID)
	{
		LoginInfo loginInfo;
		if ((loginInfo = lookupRecord(serviceID)) != null && (loginInfo.enabled || loginInfo.visible))
			return true;

		return false;
	}

	
	/**
	 * Returns the first record whose value equals the id, or null.
	 */
	private LoginInfo lookupRecord(Object serviceID)
	{
		for (int i = 0; i < loginInfos.size(); i++)
		{
			LoginInfo loginInfo;
			if ((loginInfo = (LoginInfo)loginInfos.elementAt(i)).value.equals(serviceID))
				return loginInfo;
		}

		return null;
	}
	
	/**
	 * Checks server and port when the form was opened from the main screen, then the user id and
	 * host, the characters allowed per service, and the domain part after '@'. An error message is
	 * shown for the first failed check.
	 */
	final public boolean validateLogin()
	{
		String userID = loginForm.getUser();
		String server = loginForm.getHost();
		Object serviceID = loginForm.getProtocol();

		boolean flag;

		if(loginForm.isFromMain())
		{
			if((loginForm.getServer()).trim().length() == 0 ||(loginForm.getPort()).trim().length() == 0)
			{
				UiController.instance.showInfo(Strings.serverPortRequired);
				return false;
			}
			else
			{
	
				try
				{
					// Only emptiness is trimmed above, so a port of " 80" still fails here because
					// parseInt rejects spaces.
					Integer.parseInt(loginForm.getPort());
				}
				catch (NumberFormatException n)
				{
					loginForm.onShow();
					UiController.instance.showInfo(Strings.invalidPort);
					return false;
				}
			}
		}
		if (userID.length() > 0 && server.length() > 0)
		{
			String protocol = serviceID.toString();
			String userName = userID;
			int n = 1;
			if (!protocol.equals("I") && !protocol.equals("A"))
			{
				if (userName.indexOf("@") != -1)
					userName = userName.substring(0, userName.indexOf("@"));
			}

			// allowed characters in the user part depend on the service
			for (int j = 0, len = userName.length(); j < len; j++)
			{
				char ct = userName.charAt(j);
				if (protocol.equals("Y"))
				{
					if (ct <= 47 || ct >= 58)
					{
						if (ct <= 64 || ct >= 91)
						{
							if (ct <= 96 || ct >= 123)
							{
								if (ct != 46 && ct != 95)
								{
									n = 0;
									break;
								}
							}
						}
					}
				} else if (protocol.equals("M") || protocol.equals("H"))
				{
					if (ct <= 47 || ct >= 58)
					{
						if (ct <= 64 || ct >= 91)
						{
							if (ct <= 96 || ct >= 123)
							{
								if (ct != 45 && ct != 46 && ct != 95)
								{
									n = 0;
									break;
								}
							}
						}
					}
				} else if (protocol.equals("G"))
				{
					if (ct <= 47 || ct >= 58)
					{
						if (ct <= 64 || ct >= 91)
						{
							if (ct <= 96 || ct >= 123)
							{
								if (ct != 46)
								{
									n = 0;
									break;
								}
							}
						}
					}
				} else if (protocol.equals("I") || protocol.equals("A"))
				{
					if (ct <= 47 || ct >= 58)
					{
						if (ct <= 64 || ct >= 91)
						{
							if (ct <= 96 || ct >= 123)
							{
								if (ct != 46 && ct != 95 && ct != 32 && ct != 64)
								{
									n = 0;
									break;
								}
							}
						}
					}
				}
			}

			// n stays 1 only when every character passed. For Y, "bob_1" passes and "bob-1" fails
			// on '-'.
			if (n != 0)
			{
				// A domain after the first '@' must pass isValidHostUrl. Without a domain, H and M
				// are rejected, and the other services pass.
				if(userID.indexOf("@") !=-1 && serviceID!="I" && serviceID!="A"){
					String hostUrl = userID.substring(userID.indexOf("@") + 1,userID.length());
					flag=isValidHostUrl(serviceID,hostUrl);
					if (flag)
						return true;
					else
					{
						loginForm.submit();	
						UiController.instance.showInfo(Strings.invalidUserDomain);
						return false;
					}
				}
				else
				{
					if (serviceID.equals("H"))
					{
					UiController.instance.showInfo(Strings.domainRequiredForH);
					return false;

					} 
					if (serviceID.equals("M"))
					{
					UiController.instance.showInfo(Strings.domainRequiredForM);
					return false;

					}
				}
			}
			else
			{
				UiController.instance.showInfo(Strings.invalidUserIdChars);
				return false;
			}
		} else
		{
			UiController.instance.showInfo(Strings.emptyUserOrHost);
			return false;
		}
		return true;
	}
	
	/**
	 * The record holds an int count, then six UTF strings per entry in ¶ order, which are rejoined
	 * into stored entries. The fourth field, which storeLoginAfter fills from name, becomes the
	 * display name when it is not blank. An IOException stops loading and keeps the entries read
	 * so far.
	 */
	private void loadStoredLogins(byte data[])
    {
        DataInputStream dataInputStream;
        try
        {
            if(data.length != 0)
            {
                ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);

                 dataInputStream = new DataInputStream(bytearrayinputstream);

                storedLogins = new Vector();
                for(int i = dataInputStream.readInt(); i-- > 0;)
                {
                    String key = dataInputStream.readUTF();
                    StringBuffer stringbuffer = new StringBuffer(key);
                    String isLocked = dataInputStream.readUTF();
                    // '¶' and the '\266' escape used elsewhere are the same character, so entries
                    // built here match findStoredLogin and restoreRecord.
                    stringbuffer.append('¶').append(isLocked);
                    stringbuffer.append('¶').append(dataInputStream.readUTF());
                    String label = dataInputStream.readUTF();
                    stringbuffer.append('¶').append(label);
                    if(label.trim().length() > 0)
                        protocolNames.put(key, label);
                    stringbuffer.append('¶').append(dataInputStream.readUTF());
                    String selected = dataInputStream.readUTF();
                    stringbuffer.append('¶').append(selected);
                    storedLogins.addElement(stringbuffer.toString());

                    // Service "M" also restores its Jabber server, but only when its locked field
                    // is not "false"; otherwise the Jabber store is wiped.
                    if(key.equals("M"))
			        {
			        	openJabberStore();
			            if(isLocked.equals("false"))
			            {
			            	jabberStore.deleteAllRecords();
			            } else
			            {
			                byte jabberData[];
			                 if((jabberData = jabberStore.getFirstRecord()) != null)
			                {
			                    ByteArrayInputStream jabberBytes = new ByteArrayInputStream(jabberData);
			                    DataInputStream jabberInput = new DataInputStream(jabberBytes);
			                    String serverName = jabberInput.readUTF();
			                    String portName = jabberInput.readUTF();
			                    String  gateway = jabberInput.readUTF();
			                    // Any value other than "false" counts as true.
			                    boolean flag = gateway.equals("false") ? false : true;
			                    ChatConfig.setServer(serverName, portName, flag);
			                }
			            }
			            closeJabberStore();

					
			        }
               	}
            }
            return;
        
        }
        catch(IOException ioexception)
        {
        }
       return;
    }

    /**
     * Writes only entries whose locked field is not "false". Outside batch mode, unlocked entries
     * are also dropped from memory. In batch mode the list is rebuilt with every entry in its
     * original order: for A locked and B unlocked, A is written and the list stays [A, B].
     */
    private byte[] serializeLogins()
    {
        byte data[];
            if(storedLogins != null)
            {
                try
                {
                    ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                    DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
                    Vector _unsentLogins = null;
                    boolean flag = false;
                    
                    for(int i = 0; i < storedLogins.size(); i++)
                    {
                        String s = storedLogins.elementAt(i).toString();
                        Tokenizer tokenizer = new Tokenizer(s, "¶");
                        tokenizer.nextElement();
                        String locked;
                        if((locked = tokenizer.nextElement().toString()).equals("false"))
                        {
                            if(!batchMode)
                            {
                                // Decrementing i makes the next pass revisit the same index after
                                // the removal.
                                storedLogins.removeElementAt(i--);
                                continue;
                            }
                            if(_unsentLogins == null)
                                _unsentLogins = new Vector();
                           
                            _unsentLogins.addElement(storedLogins.elementAt(i));
                            storedLogins.removeElementAt(i--);
                            
                            flag = true;
                            continue;
                        }
                        if(batchMode)
                        {
                            if(_unsentLogins == null)
                                _unsentLogins = new Vector();
                            _unsentLogins.addElement(storedLogins.elementAt(i));
                        }
                    }

                    int k = storedLogins.size();
                    // With no locked entries nothing is written, so the result is an empty array.
                    // loadStoredLogins treats an empty array as having no entries.
                    if(k > 0)
                    {
                        dataoutputstream.writeInt(k);
                        for(int j = 0; j < k; j++)
                        {
                            String entry = storedLogins.elementAt(j).toString();
                            Tokenizer tokenizer = new Tokenizer(entry, "¶");
                            // The reader expects exactly six strings per entry, so each entry must
                            // keep all six fields.
                            while(tokenizer.hasMoreElements())
                                dataoutputstream.writeUTF(tokenizer.nextElement().toString());
                        }
                    }
                    if(flag)
                        storedLogins = _unsentLogins;
                    
                    data = bytearrayoutputstream.toByteArray();
                    bytearrayoutputstream.close();
                    dataoutputstream.close();
                    
                    return data;
                }
                catch(Exception _ex)
                {
                	_ex.printStackTrace();
                }
                
                return null;
                
            }
            
       return null;

    }
    
    private void saveLoginData()
    {
    	byte[] persistLoginInfo;
			// Nothing is saved when serializeLogins returns null, that is when storedLogins is
			// null or writing throws.
			if ((persistLoginInfo = serializeLogins()) != null)
			{
				openLoginStore();
				// After addRecord the store stays open; setRange closes whichever store's request
				// id equals the code it receives.
				if(loginStore.isEmpty()){
					String key="Adding new record....";
					loginStore.addRecord(persistLoginInfo);
				}else{
					String key="Updating record....";
					loginStore.replaceFirstRecord(persistLoginInfo);
					closeLoginStore();
				}
			}
	 			
    }

    /**
     * The close methods set the field to null, so after a close this creates a new manager rather
     * than reopening.
     */
    private void openLoginStore()
    {
        if(loginStore == null)
            loginStore = new RecordStoreManager(this,LOGIN_INFO_STORE);
        else
            loginStore.openStore(LOGIN_INFO_STORE);
        
    }

    private void openJabberStore()
    {
        if(jabberStore == null)
            jabberStore = new RecordStoreManager(this,JABBER_INFO);
        else
            jabberStore.openStore(JABBER_INFO);
        
    }
    
    private void closeLoginStore()
    {
		if (loginStore != null)
		{
			loginStore.closeStore();
			loginStore = null;
		}
		
    }

    private void closeJabberStore()
    {
        if(jabberStore != null)
        {
            jabberStore.closeStore();
            jabberStore = null;
        }
    }
    
    /**
     * Requires the screen to exist.
     */
    final public void refreshScreen()
	{
		screen.selectAll();
	}

	/**
	 * Releases the form and the screen if present and swallows any error.
	 */
	final public void dispose()
	{
		try
		{
			if (loginForm != null)
			{	
				loginForm.release();
				loginForm = null;
			}
			if (screen != null)
			{
				screen.release();
				screen = null;
			}
		}
		catch (Exception _ex)
		{
		}
	}
    
    /**
     * The login store is checked first, and only the store whose request id matches is closed.
     */
    public final void setRange(int firstIndex, int requestCode)
    {
        
            if(loginStore != null && loginStore.getRequestId() == requestCode)
            {

            	closeLoginStore();
            
            }else if(jabberStore != null && jabberStore.getRequestId()== requestCode)
            {
            	 closeJabberStore();
            	
            }
        
        
    }

    public final void setEntry(int requestCode, String errorMessage)
    {
    }

    /**
     * Returns true when any record with this id is visible, since a matching record that is not
     * visible does not stop the scan.
     */
    public final boolean isConnected(Object serviceID)
	{
		for (int i = 0; i < loginInfos.size(); i++)
		{
			LoginInfo loginInfo;
			if ((loginInfo = (LoginInfo)loginInfos.elementAt(i)).value.equals(serviceID))
				if (loginInfo.visible)
					return true;
		}

		return false;
	}
    public final void onStart(){}
	public final void onStop(){}
    /**
     * Assumes the host request is still in flight, since pollingConnection is used without a null
     * check.
     */
    public final void onStatus(int status) 
    {
		   pollingConnection.markPending();
    }
	public final void onFinish(){}
    /**
     * A failed host request still completes the login, just without host updates.
     */
    public final void onError(int errorStatus,String errorMessage) 
	{
    	
    	finishLogin();
		pollingConnection.close();
		pollingConnection = null;
    }

	/**
	 * A SecurityException shows event 22 and skips finishLogin. In both cases the connection is
	 * closed and cleared.
	 */
	public final void onEvent(byte event_num,int code) 
	{
		if(pollingConnection.getLastError() instanceof SecurityException)
			UiController.instance.showEvent((byte) 22, (Object) null, (Vector) null);
		else
			finishLogin();
				
		pollingConnection.close();
		pollingConnection =null;
		
	}
   
    /**
     * The connection is closed before parsing. The whole array is decoded with the platform
     * default charset and split on '|', and each token with '0' at index 2 sets the host for its
     * first letter: G, Y, M or O. For example "Y?0_hostA" sets the Yahoo server to "hostA". The
     * login then finishes.
     */
    public final void onData(byte[] data,int len)
	{
    	 pollingConnection.close();
	     pollingConnection = null;
    	String reply= new String(data);
		{
             Tokenizer httpHeaderStringTokenizer;
                // entries look like "<service>?0..._<host>"; only entries with '0' at index 2 are applied
                for(httpHeaderStringTokenizer = new Tokenizer(reply, "|");httpHeaderStringTokenizer.hasMoreTokens();)
                {
                    String token = httpHeaderStringTokenizer.nextToken();
                    if(token.charAt(2) != '0')
                        continue;
                    if(token.charAt(0) == 'G')
                        ChatConfig.setTalkServer(token.substring(token.lastIndexOf('_') + 1));
                    if(token.charAt(0) == 'Y')
                        ChatConfig.setYahooServer(token.substring(token.lastIndexOf('_') + 1));
                    if(token.charAt(0) == 'M')
                        ChatConfig.setMsnServer(token.substring(token.lastIndexOf('_') + 1));
                    if(token.charAt(0) == 'O')
                        ChatConfig.setAimServer(token.substring(token.lastIndexOf('_') + 1));
                }
		}
		
		finishLogin();
    }

	/**
	 * Accepts only H, M, G and Y; any other protocol returns false. After lowercasing, the host
	 * must be non-empty, contain no '@', contain a '.', not start or end with '.', and have no
	 * "..". For example "a.b" passes and "a..b" fails.
	 */
	private boolean isValidHostUrl(Object protocol,String host)
    {
        boolean flag=false;
        host=host.toLowerCase();
        if(protocol.equals("H") || protocol.equals("M") || protocol.equals("G") || protocol.equals("Y"))
        {
            if((host.length() !=0) && (host.indexOf("@")==-1))
            {
                if((host.indexOf(".") != -1) && ((!(host.startsWith("."))) && (!(host.endsWith("."))))) 
                {
                    // reject two consecutive dots
					int _end = host.length();
		           // Because the host cannot end with '.', every '.' found here has a following
		           // character, so charAt(i+1) stays in range.
		           for(int i=0;i<_end;i++)
					{
							if(host.charAt(i)=='.')
							{
								if(host.charAt(i+1)=='.')
								{
										flag=false;
										break;
								}
								else
									flag=true;
							}
					}
					
                }
                else
                {   
                    flag=false;
                }
            }
            else
            {   
                flag=false;
            }
        }
        
        return flag;
        }
}
