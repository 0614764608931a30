/*
 * Reusable TextBox serving five input flows. Each flow is opened by a show method that removes the
 * previous commands, sets the title and text, records a mode number with its target object, and
 * adds fresh commands. commandAction dispatches first on the command pressed and then on the mode,
 * handing the text to the recorded target and returning to the right screen. OK and cancel end
 * with resetState, which drops the targets, except for blank mode-20 input. Send, edit, copy and
 * paste keep the state, so the flow can continue.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

import com.raltelin.CustomMessageList;
import com.raltelin.MessengerSession;
import com.raltelin.UiController;

public final class TextInputScreen extends TextBox implements CommandListener
{
	private Command okCommand;
	private Command cancelCommand;
	private Command clearCommand;
	private Command sendCommand;
	private Command editCommand;
	private Command copyCommand;
	private Command pasteCommand;
	
	private PreferenceUI controller;
	private MessageComposer fileBrowser;
	private CustomMessageList messageTarget;
	private MessengerSession requestTarget;
	
	private byte mode;
	private String targetName;
	private boolean broadcast;
	private Object payload;
	private IMAccountScreen textEditor;
	private String subject;
	private String recipient;
	
	public TextInputScreen()
	{
		// Starts with an empty title and text, room for 100 characters, and constraint 0, which is
		// TextField.ANY.
		super("", "", 100, 0);
		
		setCommandListener(this);
	}
	
	/**
	 * Removing a null command does nothing in MIDP, and a null text empties the box; MicroEmulator
	 * would throw instead.
	 */
	public void removeCommand(final Command cmd)
	{
		if (cmd != null)
			super.removeCommand(cmd);
	}
	
	public void setString(final String text)
	{
		super.setString(text == null ? "" : text);
	}

	public final void showTextPrompt(final PreferenceUI controller, final String target, final byte mode)
	{
		try
		{
			clearCommands();
			setTitle(Strings.itemPromptTitle);
			setMaxSize(100);
			setString(target);
			
			this.mode = mode;
			this.targetName = target;
			
			// The controller is stored only for mode 28, the only mode in which commandAction uses
			// it.
			if (mode == 28)
				this.controller = controller;
			
			okCommand = new Command(Strings.okLabel, Command.OK, 0);
			cancelCommand = new Command(Strings.cancelLabel, Command.BACK, 0);
			clearCommand = new Command(Strings.clearLabel, Command.OK, 0);
			
			addCommand(okCommand);
			addCommand(cancelCommand);
			addCommand(clearCommand);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public final void showBrowserInput(final MessageComposer host, final String hint, final byte kind)
	{
		clearCommands();
		setTitle(Strings.editorTitle);	
		setMaxSize(250);
		setString(hint);
		
		mode = 4;
		
		// The OK command's type depends on the platform string: Command.OK on platforms starting
		// with "sony", Command.BACK elsewhere.
		if (ChatConfig.platform.startsWith("sony"))
			okCommand = new Command(Strings.submitLabel, Command.OK, 0);
		else
			okCommand = new Command(Strings.submitLabel, Command.BACK, 0);
		
		cancelCommand = new Command(Strings.cancelLabel, Command.BACK, 0);
		// Priorities order the menu: send and edit at 1, clear at 2, copy and paste at 3.
		clearCommand = new Command(Strings.clearLabel, Command.OK, 2);
		sendCommand = new Command(Strings.sendLabel, Command.OK, 1);
		editCommand = new Command(Strings.editLabel, Command.OK, 1);
		copyCommand = new Command(Strings.copyLabel, Command.OK, 3);
		pasteCommand = new Command(Strings.pasteLabel, Command.OK, 3);
		
		fileBrowser = host;
		
		addCommand(sendCommand);
		addCommand(editCommand);
		addCommand(okCommand);
		addCommand(cancelCommand);
		addCommand(clearCommand);
		addCommand(copyCommand);
		addCommand(pasteCommand);
	}
	
	public final void showMessageInput(final CustomMessageList host, final byte mdt, final boolean broadcast)
	{
		clearCommands();
		
		setTitle(Strings.editLabel);
		setString(null);
		setMaxSize(30);
		
		mode = 20;
		this.broadcast = broadcast;
		messageTarget = host;
		
		okCommand = new Command(Strings.okLabel, Command.OK, 0);		
		cancelCommand = new Command(Strings.cancelLabel, Command.BACK, 0);
		clearCommand = new Command(Strings.clearLabel, Command.OK, 0);
		
		addCommand(okCommand);
		addCommand(cancelCommand);
		addCommand(clearCommand);
	}
	
	public final void showRequest(final MessengerSession session, final Object data, final String title, final String hints, final byte mdt)
	{
		clearCommands();
		
		setTitle(Strings.inviteTitle);
		// The limit grows to fit hints, because setString throws IllegalArgumentException for text
		// longer than the maximum size.
		if ((hints != null) && (hints.length() > getMaxSize()))
			setMaxSize(hints.length());
		setString(hints);
		
		requestTarget = session;
		payload = data;
		subject = title;
		recipient = hints;
		
		mode = 19;
		
		okCommand = new Command(Strings.okLabel, Command.OK, 0);
		cancelCommand = new Command(Strings.cancelLabel, Command.BACK, 0);		
		clearCommand = new Command(Strings.clearLabel, Command.OK, 0);
		
		addCommand(okCommand);
		addCommand(cancelCommand);
		addCommand(clearCommand);
	}
	
	public final void showEditor(final IMAccountScreen host, final String hint, final byte kind)
	{
		clearCommands();
		setTitle(Strings.editorTitle);	
		setMaxSize(500);
		setString(hint);
		
		mode = 17;
		textEditor = host;
		
		okCommand = new Command(Strings.okLabel, Command.OK, 0);
		cancelCommand = new Command(Strings.cancelLabel, Command.BACK, 0);
		clearCommand = new Command(Strings.clearLabel, Command.OK, 0);
		
		addCommand(okCommand);
		addCommand(cancelCommand);
		addCommand(clearCommand);
		
		setCommandListener(this);
	}

	public final void commandAction(final Command command, final Displayable item)
	{
		final HistoryState window = UiController.instance.getActiveWindow();
		
		// In chat input mode every command except OK, cancel and clear is ignored while the active window is locked
		if (((command != okCommand) && (command != cancelCommand) && (command != clearCommand)) && (mode == 4) && (window.isLocked()))
			return;
		
		if (command == okCommand)
		{
			if (mode == 28)
			{
				// Whitespace-only input adds or replaces nothing, but the list is still pushed and
				// its dialog shown. An empty targetName adds a new item; otherwise the item named
				// targetName is replaced.
				if (getString().trim().length() != 0)
				{
					if (targetName.length() == 0)
						controller.addItem(stripParagraphSeparators(getString()));
					else
						controller.replaceItem(targetName, stripParagraphSeparators(getString()));
				}
				
				controller.pushListToHost();
				controller.showListDialog();
			}
			else if (mode == 4)
			{
				fileBrowser.getInputField().setText(stripParagraphSeparators(getString()));
				
				// When the active window is locked, the text is queued instead of submitted.
				// Either way the pending text is cleared and the main screen shown, and then the
				// box is emptied.
				if (!window.isLocked())
					fileBrowser.submit();
				else
				{
					fileBrowser.getInputField().setText(stripParagraphSeparators(getString()));
					fileBrowser.queueSubmit();
				}
				
				fileBrowser.setPendingText("");
				
				finishSession();
				
				setString("");
			}
			else if (mode == 20)
			{
				final String input = stripParagraphSeparators(getString());
				// The box is emptied before the check, and blank input returns before resetState,
				// so the target and broadcast flag stay recorded.
				setString("");
				
				if (input.trim().equals(""))
					return;
				
				if (broadcast)
					messageTarget.addMessage(input);
				else
					messageTarget.updateMessage(input);
			}
			else if (mode == 19)
			{
				final Object data = payload;
				final String title = subject;
				final String hint = recipient;
				// The trimmed text is posted as event 55 in a four-element array with the stored
				// payload, subject and recipient, after sessions are refreshed.
				final String id = getString().trim();
				
				final String r = hint;
				final String t = title;
				final Object d = data;
				
				UiController.instance.refreshSessions();
				UiController.instance.postEvent((byte) 55, new Object[] {d, t, r, id});
			}
			else if (mode == 17)
			{
				// Editor text is passed on unchanged, without the paragraph-separator replacement
				// the other modes apply.
				textEditor.setText(getString());
				textEditor.onShow();
			}
			
			// Drops the targets; mode stays until the next show method sets it.
			resetState();
		}
		else if (command == clearCommand)
		{
			setString(null);
		}
		else if (command == cancelCommand)
		{
			if (mode == 28)
				controller.showListDialog();
			else if (mode == 4)
			{
				fileBrowser.setPendingText("");
				finishSession();
			}
			else if (mode == 20)
				messageTarget.stopLoading();
			else if (mode == 19)
				UiController.instance.refreshSessions();
			else if (mode == 17)
				textEditor.onShow();
			
			resetState();
		}
		else if (command == sendCommand)
		{
			// Send and edit store the current text as pending on the browser host and hand it this
			// screen; state is not reset, so OK or cancel can still finish the flow.
			UiController.mainCanvas.setBusy(true);
			
			fileBrowser.setPendingText(getString());
			fileBrowser.post(this);
		}
		else if (command == editCommand)
		{
			fileBrowser.setPendingText(getString());
			fileBrowser.setHandler(this);
		}
		else if (command == copyCommand)
			ChatConfig.setProxy(getString());
		else if (command == pasteCommand)
		{
			// Copied text is held through ChatConfig, and pasting goes through appendText, so the
			// 250-character limit applies.
			if (ChatConfig.getProxy() != null)
				appendText(ChatConfig.getProxy());
		}
	}
	
	private static String stripParagraphSeparators(final String data)
	{
		final char[] in = data.toCharArray();
		
		for (int i = 0; i < in.length; i++)
		{
			char curr;
			
			if ((curr = in[i]) == 0x2029)
				in[i] = ' ';
		}
		
		return new String(in);
	}
	
	public final void appendText(final String t)
	{
		// The limit is strict: with 240 characters, appending 10 makes 250, which is refused with
		// a 200 ms tone at full volume.
		if (size() + t.length() < 250)
		{
			final StringBuffer string = new StringBuffer();
			string.append(getString()).append(t);
			
			setString(string.toString());
		}
		else
		{
			try
			{
				Manager.playTone(90, 200, 100);
			}
			catch (final MediaException e) {}
		}
	}
	
	private void resetState()
	{
		requestTarget = null;	
		fileBrowser = null;
		controller = null;
		
		targetName = subject = recipient = null;
		payload = null;
		
		messageTarget = null;
	}
	
	/**
	 * Commands the last show method didn't create are null, and the removeCommand override skips
	 * them; all references are then nulled so the next show method starts fresh.
	 */
	private void clearCommands()
	{
		try
		{
			removeCommand(okCommand);
			removeCommand(clearCommand);
			removeCommand(cancelCommand);
			removeCommand(sendCommand);
			removeCommand(editCommand);
			removeCommand(copyCommand);
			removeCommand(pasteCommand);
			sendCommand = editCommand = copyCommand = pasteCommand = okCommand = clearCommand = cancelCommand = null;
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Used by the mode-4 OK and cancel paths to leave the input box.
	 */
	private static void finishSession()
	{
		UiController.instance.getActiveWindow().refresh();
		UiController.instance.showScreen(UiController.instance.getMainScreen());
	}
}
