/*
 * Keeps the saved mail accounts as two parallel arrays, addresses and server strings, and copies
 * every change to the account screen and to UiController.setAttribute. parseNames and parseValues
 * rebuild the arrays from the ";"-joined strings that joinNames and joinValues produce.
 * sendMailRequest encodes the mail fields and sends them to relayHost through a PollingConnection;
 * the listener callbacks report the outcome and release that connection. resetAccounts drops all
 * state, so the screens and lists are rebuilt on the next use.
 */
package com.raltelin;

import java.util.Vector;

import unnamed.Base64;
import unnamed.ChatConfig;
import unnamed.IMAccountScreen;
import unnamed.MailAccountForm;
import unnamed.PollingConnection;
import unnamed.ProtocolListener;
import unnamed.StringUtil;
import unnamed.Strings;
import unnamed.Tokenizer;

public final class MailAccountSettings implements ProtocolListener
{
	/** host[:port] of the mail relay, the descriptor property MAIL_RELAY. */
	static String relayHost;
	private MailAccountForm loginHandle;
	private IMAccountScreen accountSaver;
	/**
	 * Addresses taken from IM contacts; persistEntries shows them after the saved addresses. Null
	 * only after resetAccounts.
	 */
	private String[] aliasNames = new String[0];
	/**
	 * loginValues holds the addresses, and loginNames holds the matching server strings at the
	 * same index; both stay null until the first entry or parse.
	 */
	private String[] loginValues;
	private String[] loginNames;
	private PollingConnection transferTask;
	/**
	 * Upper bound on saved accounts; updateEntry drops the last entry to stay within it.
	 */
	private int maxAccounts = 5;
	
	/**
	 * With no saved list, the new pair becomes the only entry. A non-null oldEmail edits the
	 * matching entry in place. Otherwise the new pair is inserted at index 0 and the others shift
	 * up by one.
	 */
	public final void updateEntry(String oldEmail,String newEmail,String newServer)
	{
		if(loginNames==null)
		{
			loginNames=new String[1];
			loginValues=new String[1];
			loginValues[0]=newEmail;
			loginNames[0]=newServer;
		}
		else
		{
			if(oldEmail!=null)
			{
					for(int mailIndex=0,count=loginValues.length;mailIndex<count;mailIndex++)
					{
						if(oldEmail.equals(loginValues[mailIndex]))
						{
							loginValues[mailIndex]=newEmail;
							loginNames[mailIndex]=newServer;
							persistEntries(loginValues);
							UiController.instance.setAttribute(joinNames(),joinValues());
							return;
						}
					}
					// an unknown old entry is not added as a new one
					persistEntries(loginValues);
					UiController.instance.setAttribute(joinNames(),joinValues());
					return;
			}
			String[] duplicateIds=new String[loginNames.length+1];
			String[] duplicateValues=new String[loginNames.length+1];
			int index=1;
			// Example: with 3 saved entries, the arrays grow to 4. With 5 saved, the new entry
			// goes first and old entries 0 to 3 follow, so the last one is dropped and the count
			// stays 5.
			if(duplicateIds.length < maxAccounts)
			{
				for(int j=0;j<loginNames.length;j++)
				{
					duplicateValues[index]=loginValues[j];	
					duplicateIds[index]=loginNames[j];	
					index++;
				}
				duplicateIds[0]=newServer;
				duplicateValues[0]=newEmail;
				loginNames=duplicateIds;
				loginValues=duplicateValues;
			}
			else
			{
				String[] newDuplicateIds=new String[maxAccounts];
				String[] newDuplicateValues=new String[maxAccounts];
				int newIndex=1;
				for(int i=0;i<newDuplicateIds.length-1;i++)
				{
					newDuplicateValues[newIndex]=loginValues[i];	
					newDuplicateIds[newIndex]=loginNames[i];	
					newIndex++;
				}
				newDuplicateIds[0]=newServer;
				newDuplicateValues[0]=newEmail;
				loginNames=newDuplicateIds;
				loginValues=newDuplicateValues;
			}
		}
		persistEntries(loginValues);
		UiController.instance.setAttribute(joinNames(),joinValues());
	}
	/**
	 * The address must appear exactly once, because the new arrays are sized for one fewer entry.
	 */
	public final void removeEntry(String emailAddressToRemove)
	{
		String[] newEmailAddresses = new String[loginValues.length-1];
		String[] newServerEntries = new String[loginValues.length-1];
		for(int counter=0,newIndex=0;counter<loginValues.length;counter++)
		{
			if(!emailAddressToRemove.equals(loginValues[counter]))
			{
				newEmailAddresses[newIndex]=loginValues[counter];
				newServerEntries[newIndex]=loginNames[counter];
				newIndex++;
			}
		}
		loginValues=newEmailAddresses;
		loginNames=newServerEntries;
		persistEntries(loginValues);
		UiController.instance.setAttribute(joinNames(),joinValues());
	}
	public final void setLoginName(String loginName) { loginHandle.setSaveTitle(loginName); }
	public final void clearCredentials() { loginHandle.setSaveTitle((String)null); }
	/**
	 * Splits the server string stored beside emailId at commas, so "a.example,b.example" gives two
	 * elements. Returns null when the address is not saved.
	 */
	public final String[] getAliasesFor(String emailId)
	{
		for(int i=0;i<loginValues.length;i++)
		{
			if(emailId.equals(loginValues[i]))
			{
				Tokenizer mailAddresses=new Tokenizer(loginNames[i],",");
				String[] addresses=new String[mailAddresses.countTokens()];
				int index=0;
				while(mailAddresses.hasMoreTokens())
				{
					addresses[index]=mailAddresses.nextToken();
					index++;
				}
				return addresses;
			}
		}
		return null;
	}
	/**
	 * joinNames joins the addresses and joinValues the server strings, each with ";", in the form
	 * parseNames and parseValues read back.
	 */
	private String joinNames(){
		StringBuffer buffer=new StringBuffer();
		for(int i = 0; i < loginValues.length; i++)
		{
			buffer.append(loginValues[i]);
			if(i < loginValues.length-1)
				buffer.append(";");
		}
		return buffer.toString();
	}
	private String joinValues(){
		StringBuffer buffer=new StringBuffer();
		for(int i = 0; i < loginNames.length; i++)
		{
			buffer.append(loginNames[i]);
			if(i < loginNames.length-1)
				buffer.append(";");
		}
		return buffer.toString();
	}
	/**
	 * Rebuilds the address array from a ";"-separated string; null input leaves the array
	 * unchanged.
	 */
	final void parseNames(String buddyList)
	{
		if(buddyList!=null)
		{
			int index=0;
			Tokenizer token=new Tokenizer(buddyList,";");
			String[] ids=new String[token.countTokens()];
			while(token.hasMoreTokens())
			{
				ids[index]=token.nextToken();
				index++;
			}
			loginValues=ids;
		}
	}
	/**
	 * Same as parseNames, but for the server strings.
	 */
	final void parseValues(String serviceNames)
	{
		if(serviceNames!=null)
		{
			int index=0;
			Tokenizer token=new Tokenizer(serviceNames,";");
			String[] ids=new String[token.countTokens()];
			while(token.hasMoreTokens())
			{
				ids[index]=token.nextToken();
				index++;
			}
			loginNames=ids;
		}
	}
	public final void configureAccount(String servType, String emailId, String password, String server, String port)
	{
		loginHandle.fillFields(servType, emailId, password, server, port);
	}
	/**
	 * While aliasNames is set, the screen gets the saved addresses followed by the aliases, and
	 * the argument is not used. The argument is shown only when aliasNames is null.
	 */
	private void persistEntries(String[] currentServers)
	{
		if(aliasNames!=null)
		{
			String[] jabberServers=new String[aliasNames.length+loginValues.length];
			int length=loginValues.length;
			System.arraycopy(loginValues, 0, jabberServers, 0, length);
			int index=length;
			for(int i=0;i<aliasNames.length;i++)
			{				
				jabberServers[index]=aliasNames[i];
				index++;
			}
			accountSaver.setServers(jabberServers);
		}
		else
		accountSaver.setServers(currentServers);
	}
	public final void loadAccounts()
	{
		if(accountSaver==null)
		{
			Strings.init();
			Vector contacts=UiController.instance.getContacts();
			if(contacts.size()>0)
			{
				String serviceName;
				Vector emailAddresses=new Vector();
				String[] addresses;
				for(int counter=0; counter<contacts.size();counter++)
				{
					if(ChatConfig.usesPasswordAuth(contacts.elementAt(counter)))
					{
						if(contacts.elementAt(counter).toString().equals("A"))
						{
							serviceName = UiController.instance.getStatusText(contacts.elementAt(counter));
							emailAddresses.addElement(serviceName.concat("@aol.com"));
						}
						else
							emailAddresses.addElement(UiController.instance.getStatusText(contacts.elementAt(counter)));
					}
				}
				addresses=new String[emailAddresses.size()];
				for(int counter=0;counter<emailAddresses.size();counter++)
					addresses[counter]=(String)emailAddresses.elementAt(counter);
				aliasNames = addresses;
				accountSaver=new IMAccountScreen(this);
				accountSaver.start(addresses);
				accountSaver.setServers(addresses);
				if(loginValues != null)
					persistEntries(loginValues);
			}
			else
			{
				aliasNames = new String[0];
				accountSaver=new IMAccountScreen(this);
				accountSaver.start(aliasNames);
				accountSaver.setServers(aliasNames);
				if(loginValues != null)
					persistEntries(loginValues);
			}
		}
		UiController.instance.showScreen(accountSaver);
	}
	public final void startMailSession()
	{
		if(loginHandle == null)
			loginHandle = new MailAccountForm(this);
		loginHandle.buildForm();
		UiController.instance.showScreen(loginHandle);
	}
	/**
	 * Normalizes the value, runs it through StringUtil.crypt with a fixed key, then applies Base64
	 * and URL encoding, so each query value is a URL-safe token.
	 */
	private static String encodeParam(String param)	
	{
		return StringUtil.urlEncode(new String(Base64.encode(StringUtil.crypt(StringUtil.normalize(param).getBytes(), "IM_SALT_PLACEHOLDER".getBytes()))));
	}
	/**
	 * Builds a MailServlet query from the encoded fields. A non-null serviceId is sent as
	 * serviceId; otherwise the SMTP server and port are sent. Any earlier transfer is closed
	 * first, so only the latest request can report back.
	 */
	public final void sendMailRequest(String to, String subject, String msgBody, String from, String password, String serviceId,String smtpServer,String smtpPort)
	{
		StringBuffer buffer = new StringBuffer();
		String paramsEscaped = "&";
		if(serviceId!=null)
		buffer.append("/MailServlet/servlet/MailServlet?").append("to=").append(encodeParam(to)).append(paramsEscaped).append("subject=").append(encodeParam(subject)).append(paramsEscaped).append("msg=").append(encodeParam(msgBody)).append(paramsEscaped).append("from=").append(encodeParam(from)).append(paramsEscaped).append("password=").append(encodeParam(password)).append(paramsEscaped).append("serviceId=").append(encodeParam(serviceId));
		else
		buffer.append("/MailServlet/servlet/MailServlet?").append("to=").append(encodeParam(to)).append(paramsEscaped).append("subject=").append(encodeParam(subject)).append(paramsEscaped).append("msg=").append(encodeParam(msgBody)).append(paramsEscaped).append("from=").append(encodeParam(from)).append(paramsEscaped).append("password=").append(encodeParam(password)).append(paramsEscaped).append("smtp=").append(encodeParam(smtpServer)).append(paramsEscaped).append("port=").append(encodeParam(smtpPort));
		if(transferTask != null)
			transferTask.close();
		transferTask = new PollingConnection(this, (byte)0x01, true);
		String host=relayHost;
		// The request goes to relayHost on port 8080.
		int port=8080 ;
		transferTask.sendRequest(host, port, buffer.toString());
	}
	public void resetAccounts()
	{
		loginHandle=null;
		accountSaver=null;
		loginValues=null;
		aliasNames=null;
		loginNames=null;
	}
	/**
	 * Marks the running transfer as pending on any status code.
	 */
	public void onStatus(int code)
	{
		transferTask.markPending();
	}
	/**
	 * Decodes the whole array and compares it to "DONE", ignoring offset; any other reply counts
	 * as a failure. The transfer is then closed and released.
	 */
	public void onData(byte[] data, int offset) {

		if("DONE".equals(new String(data)))
		{
			UiController.instance.showInfo(Strings.mailSent);
		}
		else
		{
			UiController.instance.showInfo(Strings.mailFailed);
		}
		transferTask.close();
		transferTask = null;
	}
	
	
	/**
	 * Events and errors both count as a failed send and release the transfer.
	 */
	public void onEvent(byte evtcode, int param_id) {
		UiController.instance.showInfo(Strings.mailFailed);
		transferTask.close();
		transferTask = null;
	}
	public void onError(int code, String msg) {
		UiController.instance.showInfo(Strings.mailFailed);
		transferTask.close();
		transferTask = null;
	}
	
	public void onStart()	{ }
	public void onStop()	{ }
	public void onFinish()	{ }
}
