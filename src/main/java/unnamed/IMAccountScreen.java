/*
 * Builds an account setup form with a server choice, username and password fields, and a one-line
 * box whose text is edited on a separate editor screen. start must run before the other methods
 * because it creates the widgets they use. setServers fills the choice, and buildMenu then decides
 * which menu entries appear. Menu picks arrive in onMessage. Save checks the inputs and sends a
 * request through the settings object, picking the protocol from the selected address's suffix.
 * Save and Cancel both tear the screen down and drop the settings reference.
 */
package unnamed;

import java.util.Vector;

import com.raltelin.MailAccountSettings;
import com.raltelin.UiController;

public final class IMAccountScreen extends ItemContainer implements MessageHandler
{
	private ChoiceItem email;
	private TextField username;
	private TextField password;
	private ChatBox form;
	private boolean capsLock;
	private String text = "";
	private TextInputScreen textBox;
	private MailAccountSettings service;
	/**
	 * Starts as an empty array. A null value means no servers: it hides the server-specific menu
	 * entries and makes onKeyPressed ignore keys.
	 */
	private String[] serverList = new String[0];

	public IMAccountScreen(MailAccountSettings service)
	{
		try
		{
			this.service = service;
			menu = new ScrollMenu(null);
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}

	public final void start(String[] serverList)
	{
		try
		{
			email = new ChoiceItem(Strings.EMAIL_LABEL, serverList);

			username = new TextField(Strings.USERNAME_LABEL, (byte)1);
			username.setText(Strings.USERNAME_DEFAULT);
			password = new TextField(Strings.PASSWORD_LABEL, (byte)1);
			form = new ChatBox(null, null, null, Icons.DEFAULT_STYLE, (byte)1);
			form.setLabel(Strings.FORM_TITLE);
			// Sizes the box to the username field's width and to one row.
			form.resize(username.maxWidth, form.getRowHeight());

			try
			{
				setTitle(Strings.ACCOUNT_TITLE);
				// Tests the field, not the parameter. The field starts as an empty array, so the
				// choice is added unless setServers or clearServers has already set it to null.
				if(this.serverList != null)
					addItem(email);
				else
					UiController.instance.showInfo(Strings.NO_SERVER_LIST);
				addItem(username);
				addItem(password);
				addItem(form);
			}
			catch(Exception ex) { ex.printStackTrace(); }
			buildMenu();
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}

	private void buildMenu()
	{
		try
		{
			menu.clearEntries();
			if(serverList != null)
			{
				// Addresses ending in "@aol.com" or "gmail.com" get only Connect, Cancel and Save;
				// other addresses also get Verify and Server.
				if(!email.getSelectedText().endsWith("@aol.com") && !email.getSelectedText().endsWith("gmail.com"))
				{
					menu.addEntry(Strings.CONNECT);
					menu.addEntry(Strings.VERIFY);
					menu.addEntry(Strings.SERVER);
					menu.addEntry(Strings.CANCEL);
					menu.addEntry(Strings.SAVE);
				}
				else
				{
					menu.addEntry(Strings.CONNECT);
					menu.addEntry(Strings.CANCEL);
					menu.addEntry(Strings.SAVE);
				}
			}
			else
			{
					// With no servers, only Connect and Cancel are offered.
					menu.addEntry(Strings.CONNECT);
					menu.addEntry(Strings.CANCEL);
			}
			attach(menu, this);
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}

	public final void onShow()
	{
		form.setSelected(true);
		UiController.instance.showScreen(this);
	}

	public final void setText(String text)
	{
		this.text = text;
		String[] list = {text};
		form.setLines(list);
		requestRepaint();
	}

	public final void setServers(String[] serverList)
	{
		// An empty list stores null rather than an empty array, and buildMenu and onKeyPressed
		// treat null as no servers.
		if(serverList.length != 0)
		{
			email.setOptions(serverList);
			this.serverList = serverList;
		}
		else
			this.serverList = null;
		buildMenu();
	}

	private void clearServers()
	{
		serverList = null;
		// Setting the list to null first makes any later key press return early.
		destroy();
	}

	public final void onKeyPressed(int code)
	{
		try
		{
			if(serverList == null)
				return;
			int action = UiController.mainCanvas.getGameAction(code);
			// While the text box has focus, game action 8 or the second soft key toggles capsLock;
			// when the choice has focus, the same keys replace the menu with the server chooser
			// below.
			if(form.isFocused() && (action == 8 || code == softKeyTwoCode))
				capsLock = !capsLock;
			// The first key pressed on the username field clears it while its label still equals
			// the default text.
			if(username.isFocused())
				if(Strings.USERNAME_DEFAULT.equals(username.getLabel()))
					username.clear();
			if(email.isFocused() && (action == 8 || code == softKeyTwoCode))
			{
					menu.clearEntries();
					menu.addEntry(Strings.CHOOSE_SERVER);
					menu.addEntry(Strings.BACK);
					attach(menu, this);
			}
			// a printable character opens the text editor for the form
			if(form.isFocused() && code != 42 && code != 35)
				if(32 <= code && code <= 127)
				{
					// The editor screen is fetched once and reused; later presses only refresh its
					// text before showing it.
					if(textBox == null)
					{
						textBox = UiController.instance.getTicker();
						textBox.showEditor(this, text, (byte)17);
					}
					else
						textBox.setString(text);
					UiController.instance.showScreen(textBox);
				}
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}

	public final void onMessage(byte event, String item, byte code, Vector param)
	{
		try
		{
			// Event 1 carries a menu pick named by item; event 2 with code 1 redraws and rebuilds
			// the normal menu.
			if(event == 1)
			{
				if(item.equals(Strings.SAVE))
				{
					if(username.getLabel().equals(""))
					{
						UiController.instance.showInfo(Strings.ERROR_PREFIX + Strings.INVALID_ADDRESS);
						return;
					}
					else
					{
						// The username is split on the delimiters, and every piece must pass
						// StringUtil.isValid, or saving stops with an error.
						Tokenizer tok = new Tokenizer(username.getLabel(), Strings.TOKEN_DELIMS);
						String[] tokenList = new String[tok.countTokens()];
						int counter = 0;
						while(tok.hasMoreTokens())
						{
							tokenList[counter] = tok.nextToken();
							counter++;
						}
						for(int index = 0; index < tokenList.length; index++)
							if(!StringUtil.isValid(tokenList[index]))
							{
								UiController.instance.showInfo(Strings.INVALID_ADDRESS);
								return;
							}
					}
					if(password.getLabel().equals(""))
					{
						UiController.instance.showInfo(Strings.ERROR_PREFIX + Strings.PASSWORD_REQUIRED);
						return;
					}
					if(text.equals(""))
					{
						UiController.instance.showInfo(Strings.ERROR_PREFIX + Strings.NAME_REQUIRED);
						return;
					}
					else
					{
						if(!email.getSelectedText().endsWith("@aol.com") && !email.getSelectedText().endsWith("gmail.com"))
						{
							// For other servers, the first three alias entries fill the request;
							// Verify also reads a fourth entry.
							String[] data = service.getAliasesFor(email.getSelectedText());
							service.sendMailRequest(username.getLabel(), password.getLabel(), text, email.getSelectedText(), data[0], null, data[1], data[2]);
						}
						else
						{
							// The suffix picks the protocol code, and its description is looked up
							// and sent with it.
							String cmd = "";
							if(email.getSelectedText().endsWith("@aol.com"))
								cmd = (String) ChatConfig.getProtocolCode("AIM");
							else
							if(email.getSelectedText().endsWith("gmail.com"))
								cmd = (String) ChatConfig.getProtocolCode("GTalk");
							service.sendMailRequest(username.getLabel(), password.getLabel(), text, email.getSelectedText(), UiController.instance.getDescription(cmd), cmd, null, null);
						}
						// After a request is sent, the session list refreshes, the server list is
						// cleared, the screen is destroyed and the settings are reset and dropped.
						UiController.instance.refreshSessions();
						clearServers();
						service.resetAccounts();
						service = null;
					}
				}
				else
				if(item.equals(Strings.CONNECT))
				{
					// Connect starts the session and then clears the stored credentials.
					service.startMailSession();
					service.clearCredentials();
				}
				else
				if(item.equals(Strings.CANCEL))
				{
					UiController.instance.refreshSessions();
					clearServers();
					service.resetAccounts();
					service = null;
				}
				else
				if(item.equals(Strings.VERIFY))
				{
					service.startMailSession();
					// Verify sets the selected address as the login name and configures the
					// account from its four alias entries.
					service.setLoginName(email.getSelectedText());
					String[] data = service.getAliasesFor(email.getSelectedText());
					service.configureAccount(data[3], email.getSelectedText(), data[0], data[1], data[2]);
				}
				else
				if(item.equals(Strings.SERVER))
				{
					// Server removes the selected address's entry from the settings and repaints.
					service.removeEntry(email.getSelectedText());
					requestRepaint();
				}
			}
			else
				if(event == 2 && code == 1)
				{
					UiController.mainCanvas.requestRedraw();
					buildMenu();
				}
		}
		catch(Exception ex) { ex.printStackTrace(); }
	}
}
