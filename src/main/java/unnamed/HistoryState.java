package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import com.raltelin.UiController;

/**
 * This class is responsible for handling contacts history and conversation window.
 * 
 */
public final class HistoryState {

	/** The filter passed to searches */
	private String filter;

	/** The contact name */
	private String userName;

	private String baseTitle;

	/** The description */
	private String description;

	private String timestamp;

	/** The flag icon of the account protocol */
	private Image icon;

	/** Whether the window was marked dirty */
	private boolean dirty = false;

	//the three option flags
	private boolean optionA;
	private boolean optionB;
	private boolean optionC;
	private String tempDir;
	//the hint text
	private String hint;
	
	//whether the window is locked
	private boolean locked;
	
	private Vector entries = new Vector(1);
	
	private String lastQuery;
	/**
	 * The mode of the window; also selects the status icon
	 */
	private byte mode;

	/** header texts taken from the main screen, "#" until set */
	private String			prefix;
	private String			suffix;
	private boolean 		ready;

	
	private String			history[];
	private int				capacity;
	private int				count;

	/** the Object source of this history state */
	private Object source;

	/** the target Object of this history state */
	private Object target;

	/**
	 * Creates an empty history with room for 500 entries.
	 */
	public HistoryState () {
		this.tempDir = ChatConfig.getServerAddress();
		this.capacity = 500;
		this.history = new String[this.capacity];
		prefix = "#";
		suffix = "#";
		ready = true;
	}

	/**
	 * Sets the source and the titles of this window.
	 * 
	 * @param userNameArg
	 * 			The contact name; the part from '@' on is dropped
	 * @param description
	 * 			The title of the window
	 * @param source
	 * 			The source identifier
	 * @param banner
	 * 			The filter of the window
	 */
	public  void setSource(String userNameArg, String description, 
			Object source,
			String banner){
		try{
			
			if ( userNameArg.indexOf("@") != -1 ){
				this.userName = userNameArg.substring( 0, userNameArg.indexOf('@') );
			}else this.userName = userNameArg;
			
			this.baseTitle = description;
			this.source = source;
			this.lastQuery = description;
			this.description = "";
			this.target = "";
			this.filter = banner;
			icon = Image.createImage( ChatConfig.getProtocolIcon(this.source) );
			optionA = ChatConfig.historyEnabled;
			optionB = ChatConfig.trackingEnabled;
			optionC = ChatConfig.debugLog;
		}catch (Exception e){ e.printStackTrace(); }
	}

	/**
	 * Sets a window without a user, showing the default icon.
	 * 
	 * @param source
	 * 			The target object
	 * @param description
	 * 			The description
	 */
	public void setPlaceholder(Object source, String description){
		try{
			userName = "";
			filter = "";
			this.description = description;
			this.target = source;
			icon = Icons.defaultIcon;
			optionA = ChatConfig.historyEnabled;
			optionB = ChatConfig.trackingEnabled;
			optionC = ChatConfig.debugLog;
		}catch (Exception e){ e.printStackTrace(); }
	}

	/**
	 * Sets the mode and also updates the status image
	 * 
	 * @param mode
	 * 			The mode value
	 */
	public void setMode(byte mode){
		this.mode = mode;

		Image img;
		if ( (img=ChatConfig.getStatusIcon(this.source, mode)) != null){
			this.icon = img;
		}
		if ( this.isCurrent() ){
			this.drawIcon();
			UiController.instance.getMainScreen().refresh();
		}
	}

	public void setOptions(boolean optionA, boolean optionB, boolean optionC, String recent){
		this.optionA = optionA;
		this.optionB = optionB;
		this.optionC = optionC;
		this.tempDir = recent;
		
		UiController.instance.getMainScreen().setFlags(optionA, optionB, optionC, tempDir);
	}
	
	public void clearReady(boolean read2){
		this.ready = false;
	}
	/**
	 * @return String the description
	 */
	public String getDescription(){
		return this.description;
	}

	/**
	 * @return byte the mode
	 */
	public byte getMode(){
		return this.mode;
	}

	/**
	 * @return Object the source object identifier
	 */
	public Object getSource(){
		return this.source;
	}

	public void setFilter(String filter){
		this.filter = filter;
	}

	public boolean isLocked(){
		return this.locked;
	}
	
	private static int encodeFlags(boolean optionA_ , boolean optionB_, boolean optionC_) {
        if(	(optionA_ == false) && (optionC_ == false) && (optionB_ == false)  )  return 0;
        if(	(optionA_ == false) && (optionC_ == false) && (optionB_ == true)  )  return 1;
        if(	(optionA_ == false) && (optionC_ == true) && (optionB_ == false)  )  return 2;
        if(	(optionA_ == false) && (optionC_ == true) && (optionB_ == true)  )  return 3;
        if(	(optionA_ == true) && (optionC_ == false) && (optionB_ == false)  )  return 4;
        if(	(optionA_ == true) && (optionC_ == false) && (optionB_ == true)  )  return 5;
        if(	(optionA_ == true) && (optionC_ == true) && (optionB_ == false)  )  return 6;
        if(	(optionA_ == true) && (optionC_ == true) && (optionB_ == true)  )  return 7;
        return 0;
    }

	public boolean isReady(){	return this.ready;	}

	public void runQuery(String query, boolean manual, boolean continious, boolean extra, String tempDir, boolean find){
		String recent;

		if ( find ==  true ) {
			StringBuffer  stampProps = new StringBuffer();
			String time = StringUtil.getTime();
			recent = stampProps.append(Strings.timeLabel).append(":").append(" ")
							   .append(time.substring(0, 2))      .append(':')
							   .append(time.substring(2, 4))
							   .toString();
			this.timestamp = recent;
		}

		Vector results;
		MessageComposer view;
		int size;
		int index;
		StringBuffer arguments ;
		String noted;
		(arguments = new StringBuffer()).append( encodeFlags(manual, extra, continious) )  .append(tempDir)  .append(query);
		results = (view = UiController.instance.getMainScreen())
				 .search(arguments.toString(), this.userName, this.filter);
		
		//init the headers
		if ( this.prefix.equals("#") || prefix.equals("") ){
			this.prefix = view.getContentText();
		}
	

		if (this.suffix.equals("#") || suffix.equals("")){
			this.suffix = view.getFooterText();
		} 

		size = results.size();

		for(index = 0; index < size; ++index){
			 this.entries.addElement(results.elementAt(index));
		}
		
		// keep the newest entries, dropping the oldest once full
		if(this.count < this.capacity){
			 (arguments = new StringBuffer()).append(encodeFlags(manual, extra, continious)).append(tempDir).append(query);
			 this.history[this.count] = arguments.toString();
			++this.count;
		} else {
			 String[] allMessages = new String[this.capacity];
			System.arraycopy( this.history, 1, allMessages, 0, this.capacity - 1);
			
			arguments = new StringBuffer();
			arguments.append(  encodeFlags(manual, extra, continious))
					 .append( tempDir ).append(query);
			
			allMessages[this.capacity - 1] = arguments.toString();
			this.history = allMessages;
		}
		
		if ( UiController.getCurrentScreen() == view ){
			if ( this.isCurrent() ){
				noted = view.getInputText();
				this.refresh();
				view.appendInput(noted);
				this.ready = false;
			}else{this.ready = true; }
		}else
			this.ready = true;
	}
	
	public String getFilter(){
		return this.filter;
	}

	public String getBaseTitle(){
		return this.baseTitle;
	}
	
	public void markDirty(boolean dirtied){
		this.dirty = true;
	}
	public boolean isDirty(){
		return dirty;
	}
	
	public void setHint(String hint){
		this.hint = hint;
	}
	public String getHint(){
		return (this.hint == null) ? "" : hint;
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
		
		MessageComposer view = UiController.instance.getMainScreen();
		view.setLocked( locked );
	}

	
	private void drawIcon(){
		MessageComposer viewUI = UiController.instance.getMainScreen();
		viewUI.setBanner(timestamp, this.icon);
	}
	private void saveState(){
		MessageComposer viewUI = UiController.instance.getMainScreen();
		viewUI.setMessageData(this.filter,
							  this.baseTitle,
							  this.description, 
							  this.prefix, 
							  this.userName,
							  this.suffix,
							  this.lastQuery,
							  this.target, 
							  this.source);
	}
	private void saveOptions(){
		MessageComposer viewUI = UiController.instance.getMainScreen();
		viewUI.setFlags(this.optionA, this.optionB, this.optionC, this.tempDir);
	}
	private void saveLocked(){
		MessageComposer view = UiController.instance.getMainScreen();
		view.setLocked( this.locked );
	}
	
	public void load(final Object target, final int role){
		UiController.instance.setActiveWindow(this);
		saveState();
		MessageComposer viewUI = UiController.instance.getMainScreen();
		viewUI.bindTarget(target, role);
		drawIcon();
		saveOptions();
		saveLocked();
		String[] lets = new String[count];
		System.arraycopy(history, 0, lets, 0, count);
		viewUI.loadMessages(entries );
		viewUI.refresh();
		
		UiController.instance.showScreen(viewUI);
	}
	
	public void refresh(){ 
		final MessageComposer viewUI = UiController.instance.getMainScreen();
		UiController.instance.setActiveWindow(this);
		saveState();
		drawIcon();
		saveOptions();
		saveLocked();
		String[] lets = new String[count];
		System.arraycopy(history, 0, lets, 0, count);
		viewUI.loadMessages( this.entries );
	}
	/**
	 * @return true if this window is the current one.
	 */
	public boolean isCurrent(){
		return this.equals( UiController.instance.getActiveWindow() ); 
	}
	
	/**
	 * Releases the references held by this window.
	 *
	 */
	public void clear(){
		this.filter 		= null;
		this.baseTitle 		= null;
		this.lastQuery		= null;  
		this.tempDir 		= null;
		this.source 		= null;
		this.target 		= null;
	 	this.description 	= null;
	 	java.lang.System.gc();
	}
}
