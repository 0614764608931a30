package unnamed;

import java.util.Vector;

import com.raltelin.UiController;

/**
 * Form for entering the mail account settings.
 */
public final class LoginForm extends ItemContainer implements MessageHandler {

	/** The title passed to the settings when the entry is saved */
	private String title3;
	private com.raltelin.MailAccountSettings	listener2;
	private TextField 				userField;
	private TextField 				passwordField;
	private TextField 				hostField;
	private TextField 				portField;
	private TextField 				durationField;

	public LoginForm(com.raltelin.MailAccountSettings listener) {
		this.listener2 = listener;
		this.menu = new ScrollMenu(null);
	}

	/**
	 * Calls the required methods to build the UI
	 */
	public void buildForm(){
		this.userField = new TextField(Texts.userLabel, (byte)0x01);
		this.passwordField = new TextField(Texts.passwordLabel, (byte)0x01);

		this.hostField = new TextField(Texts.hostLabel, (byte)0x02);
		this.portField = new TextField(Texts.portLabel, (byte)0x01);

		this.durationField = new TextField(Texts.durationLabel, (byte)0x01 );
		this.durationField.setWidth(UiController.mainCanvas.getWidth() / 4);
		this.durationField.setText("25"); // default

		try {
			this.setTitle(Texts.formTitle);
			this.addItem(this.userField);
			this.addItem(this.passwordField);
			this.addItem(this.hostField);
			this.addItem(this.portField);
			this.addItem(this.durationField);
		}
		catch(Exception e){ e.printStackTrace();}
		//set the menu
		this.menu.removeAll();
		this.menu.add(Texts.testMailCommand);
		this.menu.add(Texts.clearCommand);
		this.menu.add(Texts.cancelCommand);
		this.menu.add(Texts.saveCommand);
		this.setMenu(this.menu, this);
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
	public void setTitle2(String title) {
		this.title3 = title;
	}

	public void onMessage(byte command, String text, byte choice, Vector args){
		if(command != 1) return;
		// a menu item was selected:
		//  save --> updates the entry in MailAccountSettings and starts the service
		//  test mail --> sends a test mail request
		//  clear --> clears the fields
		//  cancel --> starts the service and releases the fields
		try {
			if(text.equals(Texts.saveCommand)) {
				// it's save event
				if( this.userField.getLabel().equals("") ){
					//there isn't a valid username
					UiController.instance.showInfo(Texts.errorPrefix+Texts.missingUserText);
					return;
				}
				// check if it respects naming patterns 
				if ( !TextUtils.isValid( this.passwordField.getLabel() ) ){
					//show info box
					UiController.instance.showInfo(Texts.errorPrefix+Texts.invalidPasswordText);
					return;
				}
				// check that a server is given
				if ( this.hostField.getLabel().equals("") ){
					// server not valid
					UiController.instance.showInfo(Texts.errorPrefix+Texts.missingHostText);
					return;
				}
				// check that a port is given
				if ( this.portField.getLabel().equals("") ){
					UiController.instance.showInfo(Texts.errorPrefix+Texts.missingPortText);
					return;
				}
				// check for a duration
				if (this.durationField.getLabel().equals("") ){
					// There should be a duration
					UiController.instance.showInfo(Texts.errorPrefix+Texts.missingDurationText);
					return;
				}
				// host, port, duration and user joined by the separator;
				// the password field is passed separately

				StringBuffer key = new StringBuffer();
				key.append( this.hostField.getLabel() )    .append( Texts.fieldSeparator)
				.append( this.portField.getLabel() )     .append( Texts.fieldSeparator)
				.append( this.durationField.getLabel() ) .append( Texts.fieldSeparator)
				.append( this.userField.getLabel() );
				this.listener2.updateEntry(this.title3, this.passwordField.getLabel(), key.toString());
				UiController.instance.startService();
			}
			else if ( text.equals( Texts.testMailCommand ) ){
				// it's test mail request
				listener2.sendMailRequest(	this.passwordField.getLabel(), 
						Texts.testMailText, Texts.testMailText, this.passwordField.getLabel(),
						this.hostField.getLabel(), 
						null,  
						this.portField.getLabel(), 
						this.durationField.getLabel()  ) ;
			}
			else if ( text.equals( Texts.clearCommand ) ){
				// it's reset menu
				this.passwordField.clear();
				this.userField.clear();
				this.portField.clear();
				this.durationField.clear();
				this.hostField.clear();
			}
			else if ( text.equals( Texts.cancelCommand ) ){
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
				this.listener2 = null;
				if ( this.menu != null )	this.menu = null;
			}
		} catch ( Exception e){ e.printStackTrace();}

	}
	public void onKeyPressed(int id) {}
}
