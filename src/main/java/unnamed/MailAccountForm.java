package unnamed;

import java.util.Vector;

import com.raltelin.UiController;

/**
 * Form for entering the mail account settings.
 */
public final class MailAccountForm extends ItemContainer implements MessageHandler {

	/** The title passed to the settings when the entry is saved */
	private String saveTitle;
	private com.raltelin.MailAccountSettings	settings;
	private TextField 				userField;
	private TextField 				passwordField;
	private TextField 				hostField;
	private TextField 				portField;
	private TextField 				durationField;

	public MailAccountForm(com.raltelin.MailAccountSettings listener) {
		this.settings = listener;
		this.menu = new ScrollMenu(null);
	}

	/**
	 * Calls the required methods to build the UI
	 */
	public void buildForm(){
		this.userField = new TextField(Strings.userLabel, (byte)0x01);
		this.passwordField = new TextField(Strings.passwordLabel, (byte)0x01);

		this.hostField = new TextField(Strings.hostLabel, (byte)0x02);
		this.portField = new TextField(Strings.serverLabel, (byte)0x01);

		this.durationField = new TextField(Strings.durationLabel, (byte)0x01 );
		this.durationField.setWidth(UiController.mainCanvas.getWidth() / 4);
		this.durationField.setText("25"); // default

		try {
			this.setTitle(Strings.formTitle);
			this.addItem(this.userField);
			this.addItem(this.passwordField);
			this.addItem(this.hostField);
			this.addItem(this.portField);
			this.addItem(this.durationField);
		}
		catch(Exception e){ e.printStackTrace();}
		//set the menu
		this.menu.clearEntries();
		this.menu.addEntry(Strings.testMailCommand);
		this.menu.addEntry(Strings.clearCommand);
		this.menu.addEntry(Strings.cancelCommand);
		this.menu.addEntry(Strings.saveCommand);
		this.attach(this.menu, this);
	}

	/**
	 * Fill the fields with given data
	 * @param user The user name
	 * @param password The password
	 * @param hostname the host server
	 * @param port the port to connet to
	 * @param duration the duration
	 */
	public void fillFields(String user, 
			String password, 
			String hostname,
			String port,
			String duration ){
		if (user != null) 
			this.userField.setText(user);
		else this.userField.clear();
		if ( password != null)
			this.passwordField.setText(password);
		else this.passwordField.clear();
		if( hostname != null ){
			this.hostField.setText(hostname);
		}else this.hostField.clear();
		if ( port != null ){
			this.portField.setText(port);
		}else this.portField.clear();
		if ( duration != null ){
			this.durationField.setText(duration);
		}else this.durationField.clear();
	}

	/** Sets the title passed to the settings on save */
	public void setSaveTitle(String title) {
		this.saveTitle = title;
	}

	public void onMessage(byte command, String text, byte choice, Vector args){
		if(command != 1) return;
		// a menu item was selected:
		//  save --> updates the entry in MailAccountSettings and starts the service
		//  test mail --> sends a test mail request
		//  clear --> clears the fields
		//  cancel --> starts the service and releases the fields
		try {
			if(text.equals(Strings.saveCommand)) {
				// it's save event
				if( this.userField.getLabel().equals("") ){
					//there isn't a valid username
					UiController.instance.showInfo(Strings.errorPrefix+Strings.missingUserText);
					return;
				}
				// check if it respects naming patterns 
				if ( !StringUtil.isValid( this.passwordField.getLabel() ) ){
					//show info box
					UiController.instance.showInfo(Strings.errorPrefix+Strings.invalidPasswordText);
					return;
				}
				// check that a server is given
				if ( this.hostField.getLabel().equals("") ){
					// server not valid
					UiController.instance.showInfo(Strings.errorPrefix+Strings.missingHostText);
					return;
				}
				// check that a port is given
				if ( this.portField.getLabel().equals("") ){
					UiController.instance.showInfo(Strings.errorPrefix+Strings.missingPortText);
					return;
				}
				// check for a duration
				if (this.durationField.getLabel().equals("") ){
					// There should be a duration
					UiController.instance.showInfo(Strings.errorPrefix+Strings.missingDurationText);
					return;
				}
				// host, port, duration and user joined by the separator;
				// the password field is passed separately

				StringBuffer key = new StringBuffer();
				key.append( this.hostField.getLabel() )    .append( Strings.fieldSeparator)
				.append( this.portField.getLabel() )     .append( Strings.fieldSeparator)
				.append( this.durationField.getLabel() ) .append( Strings.fieldSeparator)
				.append( this.userField.getLabel() );
				this.settings.updateEntry(this.saveTitle, this.passwordField.getLabel(), key.toString());
				UiController.instance.startService();
			}
			else if ( text.equals( Strings.testMailCommand ) ){
				// it's test mail request
				settings.sendMailRequest(	this.passwordField.getLabel(), 
						Strings.testMailText, Strings.testMailText, this.passwordField.getLabel(),
						this.hostField.getLabel(), 
						null,  
						this.portField.getLabel(), 
						this.durationField.getLabel()  ) ;
			}
			else if ( text.equals( Strings.clearCommand ) ){
				// it's reset menu
				this.passwordField.clear();
				this.userField.clear();
				this.portField.clear();
				this.durationField.clear();
				this.hostField.clear();
			}
			else if ( text.equals( Strings.cancelCommand ) ){
				// it's cancel event --> start the service
				UiController.instance.startService();
				// release the fields
				if ( this.passwordField != null ){
					this.passwordField.updateLayout();
					this.passwordField = null;
				}
				if ( this.hostField != null){
					this.hostField.updateLayout();
					this.hostField =null;
				}
				if ( this.userField != null){
					this.userField.updateLayout();
					this.userField = null;
				}
				if ( this.portField != null){
					this.portField.updateLayout();
					this.portField = null;
				}
				if ( this.durationField != null){
					this.durationField.updateLayout();
					this.durationField = null;
				}
				this.settings = null;
				if ( this.menu != null )	this.menu = null;
			}
		} catch ( Exception e){ e.printStackTrace();}

	}
	public void onKeyPressed(int id) {}
}
