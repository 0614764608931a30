/*
 * Runs the application's event loop as a thread and wires the user interface to the login,
 * session, preference, history, conversation and service-registry objects it holds. Any thread
 * calls postEvent, which queues a byte event code with an argument array; run() takes events off
 * the queue one at a time, in the order they were posted, and dispatches each to those objects,
 * creating several of them lazily. The constructor starts the thread, shows a splash form on the
 * shared FormCanvas and posts event 10 to start the startup threads. onPhaseComplete waits for
 * three phase signals before it starts licensing. showEvent builds confirmation dialogs, and
 * onMessage turns the button the user picks back into queued events; notifyEvent plays vibration,
 * tone and backlight according to preference checks.
 */
package com.raltelin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

import unnamed.BlankAlert;
import unnamed.BooleanHolder;
import unnamed.BrowserTreeScreen;
import unnamed.MenuItem;
import unnamed.BuddySearchUI;
import unnamed.Icons;
import unnamed.ChatConfig;
import unnamed.FormCanvas;
import unnamed.HistoryState;
import unnamed.ItemContainer;
import unnamed.LabelItem;
import unnamed.LoginInfo;
import unnamed.MemoryMonitor;
import unnamed.MessageComposer;
import unnamed.MessageHandler;
import unnamed.PresenceState;
import unnamed.ProtocolLists;
import unnamed.RecordStoreManager;
import unnamed.ResponseAction;
import unnamed.ScrollMenu;
import unnamed.Strings;
import unnamed.TextInputScreen;
import unnamed.UiComponent;
import unnamed.UiConstants;
import unnamed.ValueSink;

/**
 * The controller hands itself to mainCanvas.showAlert and to the RecordStoreManager constructor,
 * so it is the callback object for those calls, through onMessage and the ValueSink methods at the
 * end of the class.
 */
public final class UiController extends Thread implements ValueSink, MessageHandler {
	
	/** The midlet instance */
	private Messenger midlet;
	
	/** The display instance */
	private Display display;
	
	/** Login manager */
	private LoginManager contactList; 
	
	/** Session manager */
	private MessengerSession sessionManager; 
	
	/** Preference manager */ 
	private PreferenceManager statusManager;
	
	/** Licensing controller */
	private LicenseController messageHandler; 
	
	/** Notification list */
	private CustomMessageList notificationManager;
	
	/** Conversation manager */  
	private ConversationManager chatManager; 
	
	/** History store */
	private BuzzRegistry historyStore; 
	
	/**
	 * Splash form built in the constructor; disposeSplash destroys it and clears the reference.
	 */
	private ItemContainer startScreen;
	private HistoryState activeWindow;
	/**
	 * Built by buildAboutScreen. onMessage handles its close buttons only while this is non-null,
	 * and sets it back to null afterwards.
	 */
	private ItemContainer aboutScreen = null;
	private ItemContainer overlayScreen = null;
	/**
	 * Main MessageComposer. It is created by event 1 or getMainScreen and released and cleared by
	 * cleanupSession, so it can be null between sessions.
	 */
	private MessageComposer listScreen;
	/**
	 * Created on demand by getTicker. isMainVisible treats the canvas as not visible while this
	 * screen is shown.
	 */
	private TextInputScreen tickerHandler;
	/**
	 * BlankAlert that showInfo uses when the canvas is not the current displayable.
	 */
	private BlankAlert alertScreen;
	/**
	 * ImageDownloader created on first use by getInfoHandler. Event 40 reads the field directly,
	 * so that event expects the downloader to exist already.
	 */
	private ImageDownloader infoHandler;
	private MailAccountSettings serviceLoader;
	/**
	 * Registry of protocol services, created by event 10. Most per-service events reach their
	 * service through getService on this object.
	 */
	private ImServiceController contactRegistry;
	private boolean firstRun = true;	
	/**
	 * Keep-alive thread. Event 24 starts it once at least one service has logged in, and
	 * stopKeepAlive stops it and clears the field.
	 */
	private MemoryMonitor keepAliveThread;
	/**
	 * Last displayable shown by showScreen that is not a form. showScreen(null) shows it again.
	 */
	private Displayable lastDisplayable;
	
	/** singleton */
	public static UiController instance;
	
	/** The canvas that shows all forms. */
	public static final FormCanvas mainCanvas = new FormCanvas();  
	
	/**
	 * Code of the event run() is dispatching, copied from the head of the queue.
	 */
	private byte currentEvent;
	
	/**
	 * Arguments of the event being dispatched. run() sets this to null after each event so the
	 * finished arguments are not kept.
	 */
	private Object[] currentEventArgs;
	
	/**
	 * Each phase id is paired with a flag. onPhaseComplete sets the flag whose id matches the
	 * signalled byte.
	 */
	private byte phaseZero = 0;
	private boolean zeroReady;
	private byte phaseOne = 1;
	private boolean oneReady;
	private byte phaseTwo = 2;
	private boolean twoReady;	
	/**
	 * Full-screen offscreen image that buildAboutScreen redraws each time the about screen is
	 * shown.
	 */
	private static Image aboutImage = Image.createImage(FormCanvas.screenWidth , FormCanvas.screenHeight);
	/**
	 * FIFO of PendingRequest objects. It is also the monitor for the wait in run() and the notify
	 * in postEvent.
	 */
	private Vector eventQueue = new Vector();
	/**
	 * Record store for the Jabber host, port and secure flag. It is opened in event 1 and closed
	 * by the setRange callback.
	 */
	private RecordStoreManager jabberInfo;

	/**
	 * The thread is started before any field is set. run() only waits on the empty queue until the
	 * constructor posts event 10, so the event thread touches no other field before then.
	 */
	public UiController(Messenger parent) {
		
		/** UI Controller starts a seperate thread for the LIFE CYCLE of the midlet. */
		start();
		instance = this;
		midlet = parent;
		display = Display.getDisplay(midlet);
		
		// firstRun is initialised to true, so this block runs once for the new instance and then
		// clears the flag.
		if (firstRun) {
			try {
				// Only when the poll count has reached its maximum does the canvas get its clear
				// flag and the static debug flag.
				if (ChatConfig.pollCount == ChatConfig.maxPollCount) {
					mainCanvas.clearEnabled = true; 
					FormCanvas.debugEnabled = true;
				}
				
				// The canvas is put in full-screen mode and sized before the splash form is placed
				// on it and shown.
				mainCanvas.setFullScreenMode(true);
				mainCanvas.updateSize();
				mainCanvas.invalidateBuffer(true);
				UiComponent.setCursor(1210830, 1210830);
				firstRun = false; 
				startScreen = new ItemContainer();
				Image splash = ChatConfig.createSplashImage();
				startScreen.setTitle(null);
				LabelItem imageItem = new LabelItem(splash, mainCanvas);
				startScreen.addItem(imageItem);
				mainCanvas.setForm(startScreen);
				display.setCurrent(mainCanvas);
				
				// The 300 ms pause keeps the splash on screen before event 10 starts the startup
				// threads.
				try {
					Thread.sleep(300);
				} catch (Exception e) {
					System.out.println("Exception in thread sleep   " + e);
				}
				// Event 10 starts LayoutThread, StartupThread and ExitThread and creates
				// contactRegistry on the event thread.
				postEvent((byte) 10, null);
			
			} catch (Exception e) {
				
				e.printStackTrace();
				System.out.println("UIController UIController Exception " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * This method is used to display  message in the Ticker Screen.
	 * @param mesg The Message to display
	 */
	final void showMessage(String mesg) {
		// Shows a type-0 alert with a single OK entry and this controller as its handler, on the
		// shared canvas.
		try {
			// Full-screen mode is switched off unless the poll count equals its maximum, which is
			// the same test the constructor uses.
			if (ChatConfig.pollCount != ChatConfig.maxPollCount) {
				mainCanvas.setFullScreenMode(false);
			}
			
			ScrollMenu menu;
			(menu = new ScrollMenu(null)).addEntry("OK");
			mainCanvas.showAlert((byte) 0,
					  mesg, menu, this, null, null , null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Licensing starts only after all three phases have been signalled, in any order. Repeat
	 * signals for a phase already marked do not count twice, and bytes other than the three ids
	 * only trigger the size update. For example, the signals 2, 0, 2, 1 start licensing on the
	 * fourth call. The flags are then reset, so another full round of three would start it again.
	 */
	public final void onPhaseComplete(byte event) {
		
		if (event == phaseZero) {
			
			zeroReady = true;
		
		} else if (event == phaseOne) {
		
			oneReady = true;
		
		} else if (event == phaseTwo) {
		
			twoReady = true;
		}
		
		// The canvas size is recomputed on every signal, not only when licensing starts.
		mainCanvas.updateSize();

		if (zeroReady && oneReady && twoReady) {
			
			messageHandler = new LicenseController();
			// Strings are loaded on the caller's thread before the licensing controller's start
			// method is called.
			Strings.load(); 
			/** Start the licensing process */
			messageHandler.start();
			zeroReady = false;
			oneReady = false ;
			twoReady = false;
		}
	}

	/**
	 * These package-level static helpers let other classes in the package read the phase ids and
	 * read or set the login and preference managers without the fields being exposed.
	 */
	static byte getZeroPhase(UiController c) { return c.phaseZero; }
	static byte getPhaseOne(UiController c) { return c.phaseOne; }
	static byte getPhaseTwo(UiController c) { return c.phaseTwo; }
	static void setStatusManager(UiController c, PreferenceManager m) { c.statusManager = m; }
	static void setContactList(UiController c, LoginManager m) { c.contactList = m; }
	static LoginManager getContactList(UiController c) { return c.contactList; }

	
	/**
	 * Returns the Active Window of the UIController
	 * @return history
	 */
	public final HistoryState getActiveWindow() {
		return activeWindow;
	}

	/**
	 *  this method sets the Active Window 
	 */
	public final void setActiveWindow(HistoryState alias) {
		activeWindow = alias;
	}

	/**
	 * Creates the ImageDownloader lazily on first call and returns the cached one after that.
	 * Events 36, 39 and 51 use it.
	 */
	private ImageDownloader getInfoHandler() {
		
		return (infoHandler != null)
			? infoHandler
					: (infoHandler = new ImageDownloader());
	}

	/**
	 * hideDisplay sets the paused flag and clears the current displayable. This test is therefore
	 * true after hideDisplay until a TextInputScreen or a BlankAlert is shown.
	 */
	public final boolean isMainVisible() {
		
		// True only while the canvas is paused, no text input screen is shown, and the current
		// displayable is not a BlankAlert. restoreDisplay and notifyEvent both depend on this
		// test.
		return (mainCanvas.isPaused() &&
				(tickerHandler == null || (!tickerHandler.isShown())) 
				&& ((display.getCurrent() == null ||
						(!(display.getCurrent() instanceof BlankAlert)))));
	}

	public final void hideDisplay() {
		
		// The canvas is paused before the displayable is cleared. Any exception is ignored, so
		// this call never fails for its caller.
		try {
			mainCanvas.setPaused(true);
			display.setCurrent(null);
		} catch (Exception ite) { }
	}

	/**
	 * Does nothing when no session exists yet or cleanupSession has cleared it.
	 */
	public final void refreshSessions() {
		if (sessionManager != null) {
			sessionManager.resetSession();
		}	
	}

	/**
	 * The MailAccountSettings object is created once and reused. The server address and password
	 * are parsed before loadAccounts runs. statusManager must already be set, either by event 1 or
	 * by setStatusManager.
	 */
	public final void startService() {
		
		/** obtain mail settings from the PreferenceManager */
		if (serviceLoader == null) {
			
			serviceLoader = new MailAccountSettings();
		}
		
		serviceLoader.parseNames(instance.statusManager.getServerAddress());
		serviceLoader.parseValues(instance.statusManager.getPassword());
		serviceLoader.loadAccounts();
	}
	
	/**
	 * If listScreen has not been created or was released by cleanupSession, showScreen receives
	 * null and shows the last non-form displayable instead.
	 */
	public final void reloadMainScreen() {
		
		instance.showScreen(listScreen);
	}

	public final boolean isConnected() {
		
		// The result is the preference manager's auto-mode flag, not the connection state of any
		// service.
		return statusManager.isAutoMode();
	}

	/**
	 * The LoginManager is created on demand if none has been set, then asked for the logged-in
	 * services.
	 */
	public final Vector getContacts() {
		
		return (contactList == null
					? (contactList = new LoginManager())
							: contactList).getLoggedInServices();
	}

	/**
	 * Adds the counts of entries flagged true and flagged false and allows more only while the sum
	 * is below 6. For example, 4 and 1 give 5, so the result is true; 3 and 3 give 6, so it is
	 * false. Once the first conditional creates the manager, the second one reuses it.
	 */
	public final boolean hasRoomForAccounts() {
		
		return
		  (contactList == null
			? (contactList = new LoginManager())
					: contactList).countFlagged(true)
				  + (contactList == null
						? (contactList = new LoginManager())
								: contactList).countFlagged(false) < 6;
	}
	
	/**
	 * Full teardown happens only when no login entry is flagged either way. flushQueue must run
	 * before cleanupSession, because cleanupSession sets sessionManager to null. If any entry
	 * remains, only the session is reset.
	 */
	private void tryLogoff() {
		
		try {
			if (contactList.countFlagged(false) == 0 
					&& contactList.countFlagged(true) == 0) {
				stopKeepAlive();
				sessionManager.flushQueue();
				contactList.start();
				cleanupSession();

			} else {
				sessionManager.resetSession();
			}
			
		} catch (Exception ite) {
			
			System.out.println("Exception in logoff successful   " + ite);
		}
	}

	/**
	 * Disconnects the session, unloads icons and releases the history, composer, conversation and
	 * notification objects, then sets the managers to null. Events that need them fail quietly
	 * inside their own try blocks, or end in run()'s outer catch, until event 1, 46 or 50
	 * recreates them. infoHandler is released but kept, so getInfoHandler returns the same object
	 * afterwards.
	 */
	private void cleanupSession() {
		
		try {
			sessionManager.disconnect();
			ChatConfig.unloadAllIcons();
			if (infoHandler != null) infoHandler.release();
			statusManager = null;
			sessionManager = null;
			if (chatManager != null) chatManager.reset();
			chatManager = null;
			if (historyStore != null) historyStore.dispose();
			historyStore = null;
			if (listScreen != null) listScreen.release();
			listScreen = null;
			if (notificationManager != null) 
				notificationManager.reset();
			notificationManager = null;
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}

	public final void flushPending() {
		
		try {
			// Calls goAway on the session. Any exception, including one from a missing session, is
			// ignored. onMessage calls this for the accept button of dialogs 2 and 4.
			sessionManager.goAway();
			
		} catch (Exception e) {}
	}

	public final void onRetry() {
		
		try {
			// Same pattern as flushPending, but sets the session invisible.
			sessionManager.goInvisible();
		} catch (Exception e) {}
	}

	public final MessengerSession getSessionManager() {
		
		// The session accessors below forward directly and expect a live sessionManager, meaning
		// one between event 1 and cleanupSession.
		return sessionManager;
	}

	/** 
	 * Saves the favorite buddies of the given login
	 * @param loginParam
	 */
	public final void updatePresence(Object loginParam) {
		
		statusManager.saveFavoriteBuddies(loginParam);
	}

	public final MenuItem getCurrentItem() {
		
		return sessionManager.getSelf();
	}

	public final boolean hasEntry(Object loginObj, String hostName) {
		
		return sessionManager.hasFriend(loginObj, hostName);
	}

	public final void addEntry(Object creds, String status) {
		
		sessionManager.addFriend(creds, status);
	}

	public final void removeEntry(Object creds, String status) {
		
		sessionManager.cancelRequest(creds, status);
	}

	/**
	 * This method post events into the Event Queue.
	 * @param evtId Event Type
	 * @param obj Event Args
	 */
	public final synchronized void postEvent(byte evtId, Object[] obj) {
		
		// Synchronised on the controller and then on the queue. The element is appended and notify
		// wakes run() if it is waiting on the empty queue. When called from the event thread
		// itself, as event 40 does, the new event is handled after everything already queued.
		PendingRequest data = new PendingRequest(this, evtId, obj);
		
		synchronized(eventQueue) {
			eventQueue.addElement(data);
			eventQueue.notify();
		}
	}
		
	
	/**
	 * This method Encapsulates the whole Life Cycle of the MIDlet.
	 */
	public final void run() {
		
		// The outer loop restarts after any Throwable a handler lets escape, so one failing event
		// does not end the thread. The inner loop handles one event per pass.
		while(true) {
			
			try {
				
				while (true) {
					
					// The head is read without the lock. In this class only this thread removes
					// elements, so the head cannot change while other threads append.
					if (eventQueue != null && eventQueue.size() > 0) {
						
						PendingRequest data = (PendingRequest) eventQueue.elementAt(0);
						
						/** put event values into fields for future use */
						currentEvent = data.type;
						currentEventArgs = data.arguments;
						
						/** remove event from queue */
						synchronized(eventQueue) {
							eventQueue.removeElementAt(0);
						}
						
						/** choose appropriate action based on event type */
						switch(currentEvent) {

						// Login request. args[0] is a Vector of LoginInfo. The session,
						// preference, history and composer objects are created if they are
						// missing. contactList must already exist, because dispose is called on it
						// without a null check.
						case 1:
							/** A new Instance of the Session is created when the user requests for Login*/
							if (sessionManager == null) {
								sessionManager = new MessengerSession();
							}
							
							refreshSessions();
							contactList.dispose();
							if (statusManager == null) {
								statusManager = new PreferenceManager();
							}
							statusManager.applySettings();
							if (historyStore == null) {
								historyStore = new BuzzRegistry();
							}
							
							if (listScreen == null) {
								listScreen = new MessageComposer();
							}
							
							Vector lis = (Vector) currentEventArgs[0];
							
							try {
								// Each login is created, added to the session and validated in
								// turn. An exception in one entry ends the loop, and the entries
								// after it are not processed.
								for (int i = 0; i < lis.size(); i++) {
									
									LoginInfo li = (LoginInfo)  lis.elementAt(i);
									// For logins with value "M", the Jabber host, port and secure
									// flag are stored as three UTF strings in that order, and
									// readers must use the same order. The old records are deleted
									// first, so the store holds only the latest settings.
									if (li.value.equals("M")) {
										try {
											jabberInfo = new RecordStoreManager(this, "JABBER_INFO");
											ByteArrayOutputStream jabberBytes = new ByteArrayOutputStream();
											DataOutputStream jabberOut = new DataOutputStream(jabberBytes);
											jabberOut.writeUTF(ChatConfig.getJabberHost());
											jabberOut.writeUTF(ChatConfig.getPort());
											String secure = ChatConfig.isSecure() ? "true" : "false";
											jabberOut.writeUTF(secure);
											jabberInfo.deleteAllRecords();
											jabberInfo.writeAsync(jabberBytes.toByteArray());
										} catch (Exception e) {}
									}
									contactRegistry.createService(li.value);
									sessionManager.addService((LoginInfo)  ((Vector) currentEventArgs[0]).elementAt(i), li.name);
									contactRegistry.validateCredentials(li.value, li.name, li.label, li.hidden);
								}
							} catch (Exception ne) {
								
								System.out.println("Exception in EVENT_ID_LOGIN_REQUESTED");
								ne.printStackTrace();
							}
							break;
							
						case 2:
							sessionManager.setOnlineStatus(((Integer) currentEventArgs[0]).intValue());
							break;
							
						// Shows the login screen for args[0]. Failures are ignored.
						case 3:
							try {
								contactList.displayScreen(currentEventArgs[0]);
									
							} catch (Exception e) {}
							break;
							
						// Restarts the login manager and rebuilds each protocol's menu labels from
						// the loaded strings. MSN gets main, extra, option and last. ICQ, Yahoo
						// and Jabber get main, extra and option. GTalk gets main, option and last,
						// and AIM gets main, extra and last.
						case 4:	
							contactList.start();
							ProtocolLists.gtalkItems  = new String[] {Strings.menuEntryMain, Strings.menuEntryOption, Strings.menuEntryLast };
							ProtocolLists.aimItems = new String[] {Strings.menuEntryMain, Strings.menuEntryExtra, Strings.menuEntryLast};
							ProtocolLists.msnItems = new String[] {Strings.menuEntryMain, Strings.menuEntryExtra, Strings.menuEntryOption,Strings.menuEntryLast };
							ProtocolLists.icqItems  = new String[] {Strings.menuEntryMain, Strings.menuEntryExtra, Strings.menuEntryOption } ;
							ProtocolLists.yahooItems = new String[] {Strings.menuEntryMain, Strings.menuEntryExtra, Strings.menuEntryOption};
							ProtocolLists.jabberItems  = new String[] {Strings.menuEntryMain, Strings.menuEntryExtra, Strings.menuEntryOption };
							break;
							
						case 5:
							messageHandler.setPendingAction(currentEventArgs[0]);
							break;

						// A service was removed. Its history is suppressed, it is removed from the
						// session, and the login manager is told with the reason in args[1]. When
						// no service remains logged in, keep-alive stops, and full cleanup follows
						// only if no entry is flagged false.
						case 6:
							
							try {
								
								historyStore.suppress(currentEventArgs[0]);
								sessionManager.removeService(currentEventArgs[0]);
								contactList.removeAndNotify(currentEventArgs[0], currentEventArgs[1].toString());
								/** stop keep alive thread when there is no active buddy session */	
								if (contactList.getLoggedInServices().size() == 0) {
									stopKeepAlive();
									
									if (contactList.countFlagged(false) == 0) {
										cleanupSession();
									}	
								}
							} catch (Exception e) {}													
							break;
							
						// Logs out one service. The 300 ms pause comes between the service cleanup
						// and removing its login details. tryLogoff then decides whether to tear
						// down everything.
						case 7:
							try {
								contactRegistry.logout(currentEventArgs[0], false);
								contactRegistry.cleanupService(currentEventArgs[0]);
								
								try {
									Thread.sleep(300);
								} catch (Exception e) {
									System.out.println("Exception in Thread sleep " + e);
								}
								
								contactList.removeLoginDetails(currentEventArgs[0]);
								tryLogoff();
								
							} catch (Exception se) {}
							break;
							
						// Creates a LicenseController on demand if onPhaseComplete has not created
						// one yet.
						case 8:
							try {
								if (messageHandler == null) {
									messageHandler = new LicenseController();
								}
								messageHandler.deferUpgrade(currentEventArgs[0]);
								
							} catch (Exception e1) {}
							break;

						case 9:
							try {
								contactList.showMainScreen();
								
							} catch (Exception e) {}
							break;
							
						// Startup event posted by the constructor. Events that use contactRegistry
						// depend on this one having run first.
						case 10:
							try {
								final UiController controller = this;
								new LayoutThread(controller).start();
								FormCanvas.setPlatformName(ChatConfig.platform);
								controller.contactRegistry = new ImServiceController();
								new StartupThread(controller).start();	
								new ExitThread(controller).start();
									
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;

						// Opens the upgrade URL in args[0], waits 2 s, then destroys the
						// application.
						case 11:
							midlet.launchBrowserforUpgrade(currentEventArgs[0].toString());
							
							try {
								Thread.sleep(2000);
								
							} catch (InterruptedException ee) {}
							
							midlet.callDestroyApp();
							break;
							
						// A login failed. Input mode is closed, the failure is signalled with
						// notifyEvent code 14, and the contact is dropped from the session. The
						// keep-alive and cleanup rules are then applied as in event 6.
						case 12:
							try {
								
								if (mainCanvas.isInputMode()) {
									mainCanvas.exitInputMode();
								}
								historyStore.suppress(currentEventArgs[0]);
								instance.notifyEvent(null, null, (byte) 14);
								sessionManager.dropContact(currentEventArgs[0]);
								this.contactList.failLogin(currentEventArgs[0], currentEventArgs[1].toString());
								statusManager.notifyListener(currentEventArgs[0]);	
								
								// The session is flushed only while a BrowserTreeScreen is the
								// current form.
								if (mainCanvas.getForm() instanceof BrowserTreeScreen) {
									sessionManager.flush();
								}
								/* stop keep alive thread when there is no active buddy session */	
								if (this.contactList.getLoggedInServices().size() == 0) {
									
									stopKeepAlive();
									if (this.contactList.countFlagged(false) == 0) {
										cleanupSession();
									}	
								}
							} catch (Exception ser) {}
							break;
							
						// A service went offline. If no contacts are logged in afterwards and the
						// session is not idle, the session is reset and the all-signed-out text is
						// shown.
						case 13:
							
							this.historyStore.setOnline(currentEventArgs[0], false);
							if (chatManager != null) chatManager.announceJoin(currentEventArgs[0]);
							sessionManager.clearHistory(currentEventArgs[0]);
							statusManager.notifyListener(currentEventArgs[0]);
							if (instance.getContacts().size() == 0 && 
									sessionManager.isIdle() == false) {
								
								instance.refreshSessions();
								instance.showInfo(Strings.allSignedOutText);							
							}
							break;
							
						case 14:
							try {
								midlet.callDestroyApp();

							} catch (Exception e) {}
							break;
							
						// args[0] is a Vector of services to log out. The list is walked from the
						// end: with three entries, the indexes read are 2, 1 and 0. tryLogoff runs
						// once after the loop.
						case 15:
							
							try {
								Vector con = (Vector) currentEventArgs[0];
								int len = con.size();
								while(--len >= 0) {
									Object service = con.elementAt(len);
									contactList.removeLoginDetails(service);
									contactRegistry.logout(service.toString(), false);
									contactRegistry.cleanupService(service);
									sessionManager.removeFriend(service);
									historyStore.suppress(service);
								}
									tryLogoff();
							} catch (Exception se) {}
							break;
							
						// Same as event 15, but the canvas is marked busy first and exceptions are
						// printed. onMessage posts this event from the sign-out dialog.
						case 16:
							
							try {
								mainCanvas.setBusy(true);
								Vector con = (Vector) currentEventArgs[0];
								int len = con.size();
								
								while(--len >= 0) {
									
									Object service = con.elementAt(len);
									contactList.removeLoginDetails(service);
									contactRegistry.logout(service.toString(), false);
									contactRegistry.cleanupService(service);
									sessionManager.removeFriend(service);
									historyStore.suppress(service);									
								}
								tryLogoff();
								
							} catch (Exception se) { 
								
								se.printStackTrace();

								}
							break;
							
						case 17:
							
							try {
								contactRegistry.getService(currentEventArgs[0]).renameContact(currentEventArgs[1].toString(), currentEventArgs[2].toString(), currentEventArgs[3].toString());
							} catch (Exception e) {}
							break;
							
						// onMessage posts this event from dialog 5 with the chosen policy byte in
						// args[2].
						case 18:
							try {
								this.sessionManager.setBuddyStatus(currentEventArgs[0], currentEventArgs[1].toString(), currentEventArgs[2]);
							} catch (Exception se) {}
							break;
							
						case 19:
							try {
								contactRegistry.getService(currentEventArgs[0]).addContact(currentEventArgs[1].toString(), currentEventArgs[2].toString(), currentEventArgs[3].toString());
							} catch (Exception se) {}
							break;
							
						case 20:
							try {
								sessionManager.addFriend(currentEventArgs[0], currentEventArgs[1].toString());							
							} catch (Exception se) {}
							break;
							
						case 21:
							
							try {
								sessionManager.addToGroup(currentEventArgs[0], currentEventArgs[1].toString(), (Vector) currentEventArgs[2]);							
							} catch (Exception se) {}
							break;
							
						// clearEntry takes the name first and the service second, which is the
						// reverse of the argument order setAlias uses.
						case 22:
							try {
								
								this.historyStore.clearEntry(currentEventArgs[1].toString(), currentEventArgs[0].toString());
								sessionManager.setAlias(currentEventArgs[0], currentEventArgs[1].toString());
							
							} catch (Exception se) {}
							break;
							
						// onMessage posts this event from dialog 1 to remove a contact.
						case 23:
							try {
								contactRegistry.getService(currentEventArgs[0]).removeContact(currentEventArgs[1].toString());
							} catch (Exception se) {}
							break;
							
						// A service logged in. Setting the status text has its own try block, so a
						// failure there does not stop the rest of the steps. Only
						// ClassCastException is caught here, and it resets the session; any other
						// exception goes to run()'s outer catch.
						case 24:
							try {
								
								Vector cdata = statusManager.loadCustomData(currentEventArgs[0]);
								this.historyStore.setOnline(currentEventArgs[0], true);
								try {
									// Services whose client type is 4 keep their existing status
									// text.
									if (contactRegistry.getService(currentEventArgs[0]).getClientType() != 4) {
										contactRegistry.setStatusText(currentEventArgs[0], ChatConfig.getProtocolLabel(currentEventArgs[0]));
									}
								} catch (Exception e) {}
                                
								contactList.markLoggedIn(currentEventArgs[0]);
								this.sessionManager.setStatuses(currentEventArgs[0], (Hashtable) currentEventArgs[1]);
								if (cdata != null && cdata.size() > 0) {
									this.sessionManager.setContacts(currentEventArgs[0], cdata);
								}
								// Only one keep-alive thread is started, however many services log
								// in.
								if (keepAliveThread == null) {
									keepAliveThread = new MemoryMonitor();
									keepAliveThread.start();
								}    
							} catch (ClassCastException ce) {
								
								sessionManager.resetSession();
							}
							break;
				
						// Only a deny response is handled. If the composer form is showing and the
						// matching history entry is current, the session is reset before the
						// notice. The message looks like "user1 (P)" followed by the denied text,
						// where P is the protocol name.
						case 25:
							
							try {
								if (currentEventArgs[2].equals(ResponseAction.deny)) {
									if (mainCanvas.getForm() instanceof MessageComposer) {
										HistoryState hr;
										if ((hr = historyStore.findEntry(currentEventArgs[1].toString(),
														currentEventArgs[0].toString())) != null) {
											
											if (hr.isCurrent()) {
												instance.refreshSessions();
											}
											try {
												
												Thread.sleep(100);
											} catch (InterruptedException e) {
												
												e.printStackTrace();
											}
										}
									}

									StringBuffer sb;
									(sb = new StringBuffer(
										currentEventArgs[1].toString()))
											.append(" ")
													.append("(")
													.append(ChatConfig
														.getProtocolName(currentEventArgs[0]
																	.toString()))
													.append(")")
														.append(Strings.subscriptionDeniedText);
									instance.showInfo(sb.toString());
								}
							} catch (Exception se) { se.printStackTrace();}
							break;
							
						case 26:
							try {
								this.sessionManager.setDisplayName(currentEventArgs[0], currentEventArgs[1].toString());							
							} catch (Exception se) {}
							break;
							
						// The client type comes from a string in args[1]. A value that is not a
						// number is ignored.
						case 28:
							
							try {
								
								contactRegistry.getService(currentEventArgs[0]).setClientType(
										Byte.parseByte(currentEventArgs[1].toString()));							
							} catch (Exception se) {}
							break;

						case 29:
							try {
								
								contactRegistry.setStatusText(currentEventArgs[0], currentEventArgs[1].toString());							
							} catch (Exception se) {}
							break;							
							
						// A buddy's state changed. A null message in args[3] is sent as an empty
						// string. When the flag in args[4] is set, code 3 in args[2] leads to
						// notifyEvent 15, which shows the offline text, and any other code leads
						// to 13, the online text, using the name in args[5].
						case 30:
							try {
								if (currentEventArgs[3] != null) {
									this.sessionManager.sendMessage(currentEventArgs[0], 
											currentEventArgs[1].toString(), 
											(Byte.parseByte(currentEventArgs[2].toString())),
											currentEventArgs[3].toString());
								} else {
									this.sessionManager.sendMessage(currentEventArgs[0], 
											currentEventArgs[1].toString(),
											(Byte.parseByte(currentEventArgs[2].toString())), "");
								}
									
								this.historyStore.setState(currentEventArgs[0], currentEventArgs[1].toString(), Byte.parseByte(currentEventArgs[2].toString()));
								if (((BooleanHolder) currentEventArgs[4]).getValue()) {
									if (chatManager != null) {
										chatManager.applyFormat(currentEventArgs[0], currentEventArgs[1].toString(), Byte.parseByte(currentEventArgs[2].toString()));
									}
									try {
										if (Byte.parseByte(currentEventArgs[2].toString()) == 3) {
											
											instance.notifyEvent(currentEventArgs[0],
													currentEventArgs[5].toString(), 
												   (byte) 15);
										} else {
											
											instance.notifyEvent(currentEventArgs[0],
											currentEventArgs[5].toString(), (byte) 13);
										}
										
									} catch (Exception e) {}
								}
								
							} catch (Exception se) {}
							break;
							
						// Argument "1" begins a session with state 0 and "2" with the invisible
						// code. Any other value is ignored.
						case 31:
							try {
								if (currentEventArgs[0].equals("1")) {
								
									statusManager.beginSession((byte) 0);
								} else if (currentEventArgs[0].equals("2")) {
									
									statusManager.beginSession(PresenceState.invisibleCode);
								}
								
							} catch (Exception se) {}
							break;
								
						// "IA" moves a contact and "ID" renames a group. Without a try block, a
						// failure here goes to run()'s outer catch.
						case 32:
							
							if (currentEventArgs[1].equals("IA")) {
								
								contactRegistry.getService(currentEventArgs[0]).moveContact(currentEventArgs[3].toString(), currentEventArgs[2].toString(), currentEventArgs[4].toString());
							
							} else if (currentEventArgs[1].equals("ID")) {
									
								contactRegistry.getService(currentEventArgs[0]).renameGroup(currentEventArgs[2].toString(), currentEventArgs[3].toString());	
							}									
							break;
							
						// An incoming message is stored. The buzz text triggers notifyEvent 16,
						// and any other text triggers notifyEvent 2. The second test is the
						// negation of the first, so exactly one branch runs.
						case 33:
			
							chatManager.postMessage(currentEventArgs[0], currentEventArgs[1],
									currentEventArgs[2].toString(),
									currentEventArgs[3].toString(),
									((BooleanHolder) currentEventArgs[4]).getValue(),
									((BooleanHolder) currentEventArgs[5]).getValue(),
									((BooleanHolder) currentEventArgs[6]).getValue(), 
									currentEventArgs[7].toString());
							
							if (!currentEventArgs[3].toString().equals("BUZZ!!!")) {
								instance.notifyEvent(currentEventArgs[0], currentEventArgs[2].toString(), (byte) 2);
							
							} else if (currentEventArgs[3].toString().equals("BUZZ!!!")) {
								
								instance.notifyEvent(null, null, (byte) 16);
							}
							break;
							
						case 34:
							this.sessionManager.setConnected(((BooleanHolder) currentEventArgs[0]).getValue());
							break;
									
						case 35:
							this.sessionManager.setAvailable(((BooleanHolder) currentEventArgs[0]).getValue());
							break;
							
						// onMessage posts this event from dialog 7 with three strings taken from
						// the dialog's arguments.
						case 36:
							getInfoHandler().registerRequest((String) currentEventArgs[0], (String) currentEventArgs[1], (String) currentEventArgs[2]);
							break;
							
						// The caller's Hashtable gets the key "CE" set to "IA" or "ID" before it
						// is passed on. Any first argument other than "IA" is treated as "ID".
						case 37:
							try {
								if (currentEventArgs[0].equals("IA")) {
									Hashtable table;
									(table = (Hashtable) currentEventArgs[1]).put("CE", "IA");
									chatManager.handleEvent(table);
								} else {
									Hashtable  table;
									(table = (Hashtable) currentEventArgs[1]).put("CE", "ID");
									chatManager.handleEvent(table);
								}
							} catch (Exception e) {}
							break;
							
						// Creates the group named in args[0] on every service listed in args[1].
						// Keys with no registered service are skipped.
						case 38:
							Vector alias = (Vector) currentEventArgs[1];
							int alen = alias.size();
							
							for (int i = 0 ; i < alen ; i++) {
								
								ChatService service;
								if ((service = contactRegistry.getService(alias.elementAt(i))) != null) {
									service.createGroup(currentEventArgs[0].toString());
								}
							}
							break;
							
						// Both branches pass the same value; the second passes null when no image
						// bytes arrived.
						case 39:
							if (currentEventArgs[0] != null) {
								
								getInfoHandler().onImageReceived((byte[]) currentEventArgs[0], (String) currentEventArgs[1], (String) currentEventArgs[2]);
							} else {
								
								getInfoHandler().onImageReceived((byte[]) null, (String) currentEventArgs[1], (String) currentEventArgs[2]);
							}
							break;
							
						// When args[5] is 1, the message is broadcast and success is reported.
						// Otherwise, if the service in args[3] is logged in, non-null data reports
						// success and queues event 45 to connect, with three false flags; null
						// data reports failure. If the service is not logged in, nothing is done.
						case 40:
							if (((Integer) currentEventArgs[5]).intValue() == 1) {
								
								chatManager.broadcastMessage(currentEventArgs[2], currentEventArgs[0].toString(),
										false, false, false, "000000");
								infoHandler.onResult((String) currentEventArgs[4], true);
							} else if (instance.getContacts().contains(currentEventArgs[3])) {
								
								if (currentEventArgs[0] != null) {
									infoHandler.onResult((String) currentEventArgs[4], true);
									
									postEvent((byte) 45,
											new Object[] { currentEventArgs[3], 
												currentEventArgs[2], currentEventArgs[0], 
													BooleanHolder.FALSE, BooleanHolder.FALSE, 
															BooleanHolder.FALSE, "000000" });
								} else {
									
									infoHandler.onResult((String) currentEventArgs[4], false);
								}
							}
							break;
								
						case 41:
							try {
								historyStore.showLink(currentEventArgs[0], currentEventArgs[1].toString(), currentEventArgs[2].toString(),
										((BooleanHolder) currentEventArgs[3]).getValue(),
										((BooleanHolder) currentEventArgs[4]).getValue(),
										((BooleanHolder) currentEventArgs[5]).getValue(), currentEventArgs[6].toString());
								
							} catch (Exception se) {}
							break;
							
						// onMessage posts this event from dialog 3. The window's ready flag is
						// cleared before it loads from the history store with mode 0.
						case 42:
							try {
								HistoryState st;
								(st = historyStore.findEntry(currentEventArgs[1].toString(), currentEventArgs[0])).clearReady(false);
								st.load(historyStore, 0);

							} catch (Exception e) {}
							break;
							
						case 43:

							try {
								historyStore.showMessage(currentEventArgs[0], currentEventArgs[1].toString(), currentEventArgs[2].toString(),
										((BooleanHolder) currentEventArgs[3]).getValue(),
										((BooleanHolder) currentEventArgs[4]).getValue(),
										((BooleanHolder) currentEventArgs[5]).getValue(), currentEventArgs[6].toString(), true);
								
							} catch (Exception se  ) {}
							break;
							
						// listScreen must exist, since its send button is updated after the entry
						// is added.
						case 44:
							try {
								historyStore.addEntry((MenuItem) currentEventArgs[0]);
								sessionManager.refreshSession();
								listScreen.updateSendButton();
								sessionManager.markContact((MenuItem) currentEventArgs[0] );
							
							} catch (Exception se) {}
							break;
							
						case 45:
							
							try {
								contactRegistry.getService(currentEventArgs[0]).connect(currentEventArgs[1].toString(),
										currentEventArgs[2].toString(),
										((BooleanHolder) currentEventArgs[3]).getValue(),
										((BooleanHolder) currentEventArgs[4]).getValue(),
										((BooleanHolder) currentEventArgs[5]).getValue(), currentEventArgs[6].toString());
								
							} catch (Exception eo) {}
							break;
							
						// Events 46 and 50 create the ConversationManager on demand. Other events
						// that use chatManager expect it to exist already.
						case 46:
							if (chatManager == null) {
								chatManager = new ConversationManager();
							}
							chatManager.handleEvent((Hashtable) currentEventArgs[0]);
							break;
							
						case 47:
							try {
								contactRegistry.getService(currentEventArgs[0]).reconnect(currentEventArgs[1].toString(),
										currentEventArgs[2].toString(),
										((BooleanHolder) currentEventArgs[3]).getValue(),
										((BooleanHolder) currentEventArgs[4]).getValue(),
										((BooleanHolder) currentEventArgs[5]).getValue(), currentEventArgs[6].toString());
							} catch (Exception soe) {}
							break;
							
						// The panel loads from the conversation manager with mode 1 before its
						// ready flag is cleared, which is the reverse of event 42's order.
						case 48:
							HistoryState temp;
							(temp = chatManager.getPanel(currentEventArgs[0]))
									.load(chatManager, 1);
							
							temp.clearReady(false);
							sessionManager.refreshSession();
							break;
							
						case 49:
							contactRegistry.getService(currentEventArgs[0]).addContactsToGroup(currentEventArgs[1].toString(), (Vector) currentEventArgs[2]);
							break;
							
						case 50:
							if (chatManager == null) {
								chatManager = new ConversationManager();
							}
							chatManager.startSync(currentEventArgs[0]);
							break;
							
						// args[3] is parsed as an int. A value that is not a number goes to
						// run()'s outer catch.
						case 51:
							getInfoHandler().showDialog(currentEventArgs[0], currentEventArgs[1], currentEventArgs[2].toString(), Integer.parseInt(currentEventArgs[3].toString()));
							break;
							
						case 52:
							try {
								historyStore.appendText(
										currentEventArgs[0].toString(),
										currentEventArgs[1].toString(),
										((BooleanHolder) currentEventArgs[2]).getValue(),
										((BooleanHolder) currentEventArgs[3]).getValue(),
										((BooleanHolder) currentEventArgs[4]).getValue(),
												 currentEventArgs[5].toString(),
														currentEventArgs[6]);
							} catch (Exception se) {}
							break;
							
						case 53:
							historyStore.setPaused(currentEventArgs[0].toString(),
									currentEventArgs[1].toString(),
										((BooleanHolder) currentEventArgs[2]).getValue());
							break;
							
						case 54:
							contactRegistry.getService(currentEventArgs[0]).setContactBlocked(currentEventArgs[1].toString(), ((BooleanHolder) currentEventArgs[2]).getValue());
							break;
							
						case 55:
							// the third argument is read but not used
							currentEventArgs[2].toString();
							contactRegistry.getService(currentEventArgs[0]).setStatus(currentEventArgs[1].toString(), currentEventArgs[3].toString());
							break;
							
						// findEntry returns null when the service is not connected, and that null
						// is what the history store and conversation manager receive.
						case 56:
							try {
								
								sessionManager.setGroupList(currentEventArgs[0], currentEventArgs[1].toString(), (Vector) currentEventArgs[2]);
								MenuItem entry;
								instance.historyStore.updateEntry(entry = instance.findEntry(currentEventArgs[0], currentEventArgs[1].toString()));
								instance.chatManager.sendToAll(entry);
							
							} catch (Exception ee) {}
							break;
						}
						currentEventArgs = null;
					} else {
						// The size is checked again under the lock. An event posted after the
						// unlocked check is seen here, so the wait does not miss it.
						try {
							synchronized(eventQueue) {
								if (eventQueue.size() == 0) {
									eventQueue.wait();
								}
							}
						} catch (Exception e) {
							System.out.println("Exception In Wait.........." + e);
						}
					}
				}
			} catch(Throwable e) {
				
				// After a failure, the thread waits if the queue is empty and otherwise goes
				// straight back to processing.
				System.out.println("Excpetion in Thread : " + e.getMessage());
				if (eventQueue!= null && eventQueue.size()== 0) {
					try {
						synchronized(eventQueue) {
							if (eventQueue.size() == 0) {
								eventQueue.wait();
							}
						}
					} catch (Exception e1) {
						System.out.println("Exception In Wait.........." + e1);
					}
				}
			}
		}
	}
	
	/**
	 * Method to set the ticker string & add the ticker to the main canvas object
	 * @param str  The status string to be shown as ticker
	 */
	public final void showInfo(String str) {
		
		//show the alert on the main canvas if it is displayed, else show the ticker
		if (display.getCurrent() instanceof FormCanvas) {
			
			// When the canvas is current, the text is shown as an OK alert on the canvas, and the
			// canvas is shown again if it had been hidden.
			mainCanvas.showOkAlert(str);
			restoreDisplay();
		} else {
		  try {
			// The 500 ms pause runs on the caller's thread. For events 13 and 25 that is the event
			// thread, so the queue waits too.
			Thread.sleep(500);
			// When this platform check is true, a new BlankAlert replaces the cached one on every
			// call; otherwise the first one is created once and reused.
			if (ChatConfig.isSonyEricsson()) {
				alertScreen = new BlankAlert();
			}
			if (alertScreen == null) {
				alertScreen = new BlankAlert();
			}
			alertScreen.setString(str);
			alertScreen.setTimeout(-2);
			display.setCurrent(alertScreen);
		  } catch (Exception e) {}
		}
	}
	
	public final MenuItem findEntry(Object attr, String alias) {
		
		// Returns null when the service is not connected or the alias is not in its contact table.
		if (!contactList.isConnected(attr)) return null;
		/** Returns the HashTable having the buddy list of the specified service */
	    Hashtable table = contactRegistry.getServiceStatus(attr);
	    
	    if (table.containsKey(alias)) {
	    	return (MenuItem) table.get(alias);
	    } else {
	    	return null;
	    }
	}

	public final boolean isOnline(Object attr, String extra) {
		
		return sessionManager.isSubscribed(attr, extra);
	}

	/**
	 * These lookups call getService without the null check that event 38 uses, so they expect a
	 * service to be registered for the key.
	 */
	public final Hashtable getAttributes(Object controller) {
		
		return contactRegistry.getService(controller).getContacts();
	}

	public final Hashtable getContactTable(Object target) {
		
		return contactRegistry.getServiceStatus(target);
	}

	public final String getStatusText(Object attr) {
		
		// The value returned is the service's host.
		return contactRegistry.getService(attr).getHost();
	}

	public final String getNickname(Object attr) {
		
		return contactRegistry.getService(attr).getAccountName();
	}

	public final byte getPresenceCode(Object extra) {
		
		return contactRegistry.getServiceState(extra);
	}

	public final Vector getMessages(Object osc, Object data) {
		
		return contactRegistry.getService(osc).getGroupContacts(data.toString());
	}

	public final Hashtable getSettings(Object service) {
		
		return contactRegistry.getAllContacts(service);
	}

	public final void saveRecord(Object logParam, String entityName, String grpName, String alias) {
		contactRegistry.updateContactEntries(logParam, entityName, grpName, alias);
	}
	
	public final static Object getCurrentScreen() {
		return mainCanvas.getForm();
	}

	public final String getDisplayName(Object attr) {
		
		// The value returned is the service's getPassword result.
		return contactRegistry.getService(attr).getPassword();
	}
	
	public final HistoryState addWindowAlias(String grpName, Object logParam) {
		
		return historyStore.findEntry(grpName, logParam);
	}
	
	/**
	 * This method displays the Event Dialogs. It accepts the eventType and 
	 * the eventCargs as parameters.
	 * @param evt 
	 * @param cargs
	 */
	public final void showEvent(byte evt, Object logParam, Vector cargs) {
		// Cases 1, 2, 3, 5, 7 and 11 read elements of cargs, so callers must supply them. A
		// missing element throws, the exception is ignored, and no alert appears.
		try {
			ScrollMenu menu = new ScrollMenu(null);
			String rcom =  Strings.cancelLabel;
			String lcom = Strings.confirmLabel;
			ItemContainer form = mainCanvas.getForm();
			if (cargs == null) {
				cargs = new Vector();
			}
			StringBuffer mesg = new StringBuffer();
			// Each case picks the message and button labels. The defaults are a confirm button on
			// the left and a cancel button on the right.
			switch(evt) {
				
			case 1:
				String userName = (cargs.elementAt(1)).toString();
				mesg.append(Strings.removeContactPrompt);
				mesg.append(userName).append(" ").append("(").append(ChatConfig.getProtocolName(logParam)).append(")").append(Strings.removeContactPromptEnd);
				break;
			case 2:
				lcom = Strings.acceptLabel;
				mesg.append(Strings.alertHeading())
				    .append(":")
				      .append(" ")
				        .append(Strings.messageFromText)
				          .append(ChatConfig.stripDomain(cargs.elementAt(0), cargs.elementAt(1).toString()))
				            .append("(")
				              .append(ChatConfig.getProtocolName(cargs.elementAt(0)))
				                .append(")");
				break;
			case 3:
				String addUser = (cargs.elementAt(1)).toString();
				lcom =  Strings.acceptLabel;
				
				mesg.append(Strings.closeWindowPrompt).append(addUser)
				  .append(" ").append("(")
				    .append(ChatConfig.getProtocolName(logParam))
				      .append(")");
				break;
				
			case 4:
				lcom =  Strings.acceptLabel;
				mesg.append(Strings.goAwayPrompt);
				break;

			// The two option entries are added before the left and right labels, so the menu order
			// is option two, option three, option one, cancel.
			case 5:
				lcom = Strings.optionOneLabel;
				rcom = Strings.optionCancelLabel;
				menu.addEntry(Strings.optionTwoLabel);
				menu.addEntry(Strings.optionThreeLabel);
				mesg.append(Strings.buddyStatusPrompt).append(cargs.elementAt(0)).append(Strings.buddyStatusPromptEnd);
				break;
				
			case 6:
				mesg.append(Strings.hidePrompt);
				break;

			case 7:
				lcom = Strings.proceedLabel;
				mesg.append(Strings.downloadPrompt).append(cargs.elementAt(0).toString());
				break;
				
			case 8:
				mesg.append(Strings.signOutPrompt);
				break;
				
			case 10:
				mesg.append(Strings.endSessionPrompt);
				break;
				
			case 11:
				lcom = Strings.allowLabel;
				rcom = Strings.denyLabel;
				mesg.append(Strings.subscriptionRequestPrompt).append(cargs.elementAt(0).toString()).append(" ")
				  .append("(")
				    .append(ChatConfig.getProtocolName(logParam))
				      .append(")");
				break;

			case 12:
				mesg.append(Strings.exitAppPrompt);
				mesg.append("?");
				break;
				
			// Only an exit button is offered; a null rcom keeps the right entry off the menu.
			case 22:
				mainCanvas.setBusy(false);
				lcom = Strings.exitLabel;
				rcom = null;
				mesg.append(Strings.closingText);
				break; 
			}
			// logParam and the current form are appended last. onMessage removes the form first
			// and then logParam. For example, dialog 2 turns [service, name] into [service, name,
			// null, form], and onMessage reduces it back to [service, name].
			cargs.addElement(logParam);
			cargs.addElement(form);
			//restore the display if its hidden 
			restoreDisplay();
			menu.addEntry(lcom);
			if ( rcom != null) {
				menu.addEntry(rcom);
			}
			// The action cases in onMessage use the same numbers that are passed here as the alert
			// type.
			mainCanvas.showAlert(evt, mesg.toString(),
							menu, this, lcom, rcom, cargs);
		} catch (Exception e) {}
	}

	public final void restoreDisplay() {
		
		// The canvas is shown again only in the state isMainVisible describes.
		if (isMainVisible())
			display.setCurrent(mainCanvas);
	}
	
	private void checkAlerts() {
		
		// The conversation manager's check runs only while a BuddySearchUI is the current form.
		if ((mainCanvas.getForm() instanceof BuddySearchUI)
					&& (chatManager != null)) {
			
			chatManager.checkTask();
		}
	}

	/**
	 * This method is used to show the forms for the UIController.
	 * @param screen
	 */
	public final void showScreen(Object screen) {
		
		try {
			if (screen != null) {
				
				// A form replaces any open text input on the canvas and clears the busy flag.
				// setCurrent is called only if another displayable is showing.
				if (screen instanceof ItemContainer) {
					
					mainCanvas.dismissTextInputIfOpen();
					mainCanvas.setForm((ItemContainer) screen);
					if (screen instanceof BrowserTreeScreen) {
						sessionManager.updateIdle();
					}
					mainCanvas.setBusy(false); 
					if (!(display.getCurrent() instanceof FormCanvas)) {
						display.setCurrent(mainCanvas);
					}
				
				} else {
					// Any other screen is cast to Displayable, shown directly and remembered for
					// showScreen(null). A failed cast is ignored.
					Displayable s = (Displayable) screen;
					display.setCurrent(s);
					lastDisplayable = s;
				}
				
			} else {
				display.setCurrent(lastDisplayable);
			}

		} catch (Exception se) {
			
		}
	}

	public final void sendHeartbeat() {
		
		// Only the service keyed "H" is refreshed, and only while it is logged in.
		if (contactList.getLoggedInServices().contains("H")) {
			contactRegistry.refreshService("H");
		}
	}

	public final void refreshAll() {
		
		Vector vec;
		int len = (vec = contactList.getLoggedInServices()).size();
		for (int i = 0; i < len; i++) {
			contactRegistry.refreshService(vec.elementAt(i));
		}
	}
	
	/**
	 * The field is cleared, so event 24 starts a new MemoryMonitor after the next login.
	 */
	private void stopKeepAlive() {
		
		if (keepAliveThread != null) {
			keepAliveThread.requestStop();
		}
		keepAliveThread = null;
	}

	public final Hashtable getHistory() {
		
		return historyStore.getOwners();
	}

	public final int getSessionCount() {
		
		return sessionManager.getPendingCount();
	}

	public final void openWindow(String login, String alias) {
		
		// Loads the window before clearing its ready flag. Event 42 does these two steps in the
		// opposite order.
		HistoryState window;
		(window = historyStore.findEntry(login, alias)).load(historyStore, 0);
		window.clearReady(false);
	}

	public final void storeItem(String logParams, Object msg) {
		
		historyStore.clearEntry(logParams, msg);
		sessionManager.updateStatusText(logParams, msg);	
	}

	public final void addItem(MenuItem endUser) {
		
		sessionManager.markContact(endUser);
	}

	public final void storeValue(String login, Object msg) {
		
		sessionManager.updateStatusText(login, msg);
	}

	public final void setSetting(String logParams, Object msg) {
		
		historyStore.removeEntry(logParams, msg);
	}

	/**
	 * Same buzz-text test as event 33.
	 */
	public final void handleAlert(Object logParam, String desc, String msg) {
		
		if (!desc.equals("BUZZ!!!")) {
			instance.notifyEvent(logParam, msg, (byte) 2);
		
		} else if (desc.equals("BUZZ!!!")) {
	
			instance.notifyEvent(null, null, (byte) 16);
		}
	}

	public final void flashLightOff() {
		
		historyStore.clearAll();
	}

	public final Vector getPendingList() {
		
		// Refreshes the conversation lists before returning their ids. Returns null while no
		// ConversationManager exists.
		if (chatManager != null) {
			chatManager.refreshLists();
			return chatManager.getIds();
		}
		return null;
	}
	
	public final Vector getPendingItems() {
		
		if (chatManager != null) {
			return chatManager.getNames();
		}
		
		return null;
	}

	public final void savePending(Object token) {
		
		// Requires chatManager to exist, since it is used without a null check.
		chatManager.endSession(token, historyStore);
	}

	public final void refreshSession() {
		
		sessionManager.refreshSession();
	}

	public final void showImage(String title, Image image, String sender, String text, int width, int height) {
		
		sessionManager.setAvatar(title, image, sender, text, width, height);
	}

	public final void removeRecord(Object obj) {

		chatManager.detach(obj);

	}

	public final HistoryState getTab(Object token) {
		
		return chatManager.getPanel(token);
	}

	public final void notifyUser(int desc, String status, Object prop) {
		
		sessionManager.sendRaw(desc, status, prop);
	}

	public final void setBusy(boolean busy) {
		
		statusManager.setPreferenceFlag(busy);
	}

	public final void setContacts(Vector contlist) {
		
		contactList.showServiceList(contlist);
	}
	
	public static String getVersion() {
		
		// Returns the device key from LicenseController.
		return LicenseController.getDeviceKey();
	}

	public final MessageComposer getMainScreen() {
		
		if (listScreen == null) {
			listScreen = new MessageComposer();
		}
		return listScreen;
	}

	public final LoginInfo getContactEntry(Object servname) {
		
		return contactList.findRecord(servname);
	}

	public final boolean isContact(Object param) {
		
		// Returns false while no LoginManager exists.
		if (contactList != null && contactList.isPending(param)) {
			return true;
		}
		
		return false;
	}

	public final TextInputScreen getTicker() {
		
		if (tickerHandler == null) {
			tickerHandler = new TextInputScreen();
		}
		return tickerHandler;
	}

	public final String getDescription(Object attr) {
			
		return contactRegistry.getService(attr).getStatusText();
	}
	
	public final void setAttribute(String groupAlias, String groupname) {		
		
		statusManager.setCredentials(groupAlias, groupname);
	}
	
	public final String getLastMessage(Object obj) {
		if (chatManager != null) {
			return chatManager.getSessionName(obj);
		} else {
			return null;
		}	
	}
	
	/**
	 * Notifies the user of an event. Popups, vibration, tone and backlight
	 * follow the preference settings for the event type.
	 * @param logParam The service of the contact.
	 * @param entityName The contact name.
	 * @param desc The event type.
	 */
	public final void notifyEvent(Object logParam, String entityName, byte desc) {
		
		// Code 2 returns at once when the canvas is not in the isMainVisible state and the debug
		// flag is set. Code 16 always vibrates, flashes the backlight and plays a tone, then
		// returns without any permission check.
		if (desc == 2 && 
				!isMainVisible() && ChatConfig.debug) {
			
			return;
		} else if (desc == 16) {
			
			vibrate();
			flashLight();
			playTone();
			
			return;
		} else if (logParam != null && entityName != null) {
			
			// Pop-ups need both names and permission 21 for this event code.
			if (statusManager.checkPermission(desc,
						(byte) 21)) {
				
				if (desc == 2) {
					
					String mesgAlias;
					// If no type-2 alert is showing, a new one is opened through showEvent.
					// Otherwise ",name(protocol)" is appended to its text, unless that exact text
					// is already there. For example, "...user1(P)" becomes "...user1(P),user2(P)".
					// The appended text has the same form as showEvent's case 2 text, and that is
					// what the indexOf check relies on.
					if (!mainCanvas.hasAlertType(
						(byte) 2)) {
						
						Vector alert;
						(alert = new Vector()).addElement(logParam);
						alert.addElement(entityName);
						showEvent((byte) 2, (Object) null, alert);
					} else {
						
						StringBuffer sb = new StringBuffer();
						mesgAlias = mainCanvas
						.getAlertText((byte) 2);
							
						String temp = 
								new StringBuffer(
									ChatConfig.stripDomain(logParam,
												entityName))
													.append("(")
															.append(ChatConfig
																.getProtocolName(logParam))
																	.append(")").toString();	
						if (mesgAlias.indexOf(temp) == -1) {
							sb.append(mainCanvas.getAlertText(
												(byte) 2))
								.append(",").append(temp);
							
							mesgAlias = sb.toString();
							mainCanvas.setAlertText((byte) 2, mesgAlias);
						} 
					}
				} else if (desc == 13) {
					
					StringBuffer sb;
					
					(sb = new StringBuffer()).append(entityName).append(" ")
					.append("(").append(ChatConfig.getProtocolName(logParam))
					.append(")").append(" ")
					.append(Strings.onlineText);
					showInfo(sb.toString());
					
					
				} else if (desc == 15) {
					
					StringBuffer sb;
					
					(sb = new StringBuffer()).append(entityName).append(" ")
					.append("(").append(ChatConfig.getProtocolName(logParam))
					.append(")").append(" ")
					.append(Strings.offlineText);
					showInfo(sb.toString());
				}
			}
		}
		// After a 100 ms pause, code 17 always vibrates and plays a tone. Permissions 18, 19 and
		// 20 then decide vibration, tone and backlight for each code, so code 17 can vibrate
		// twice. statusManager must be set for these checks.
		try {
			
			Thread.sleep(100);
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		}
		
		if (desc == 17) {
			
			vibrate();
			playTone();
		}
		
		if (statusManager.checkPermission(desc, (byte) 18)) {
			vibrate();
		}
		if (statusManager.checkPermission(desc, (byte) 19)) {
			playTone();
		}
		if (statusManager.checkPermission(desc, (byte) 20)) {
			flashLight();
		}		
	}

	/** To vibrate the device */
	private synchronized void vibrate() {
		
		// These three methods and postEvent synchronise on the controller, so posting an event
		// waits while a vibration, tone or backlight call is running.
		display.vibrate(500);
	}
	
	/** To Play the tone when a new event occurs */
	private synchronized void playTone() {
		
		try {
			// Plays note 90 for 200 ms at volume 100.
			Manager.playTone(90, 200, 100);
		} catch (MediaException e) {
			
			e.printStackTrace();
		}
	}
	
	/** To flash light the backlight when a new event occurs */
	private synchronized void flashLight() {
		
		display.flashBacklight(2000);
	}
	
	public final CustomMessageList getNotifications() {
		
		return (notificationManager != null
					? notificationManager
							: (notificationManager = new CustomMessageList()));
	}

	/**
	 * Code 2 carries the user's answer to a showEvent dialog. Any other code is treated as closing
	 * the about screen, and only when its confirm or close label was chosen.
	 */
	public final void onMessage(byte desc, String status,
					byte action, Vector prop) {
		
		if (desc == 2) {
			
			// Action 0 queues the exit event 14.
			if (action == 0) {
				
				postEvent((byte) 14, null);
			
			} else {
				
				boolean closeTxtInput = false;
				// The two values showEvent appended are removed in reverse order, leaving only the
				// caller's arguments in prop.
				Object ui = prop.elementAt(prop.size() - 1);
				prop.removeElementAt(prop.size() - 1);
				Object cred = prop.elementAt(prop.size() - 1);
				prop.removeElementAt(prop.size() - 1);
				
				switch(action) {
				
				case 1:
					if (status.equals(Strings.confirmLabel)) {
						
						instance.postEvent(
								(byte) 23,
									new Object[] { cred, prop.elementAt(0).toString() });
						instance.showScreen(ui);
					}
					break;
				case 2:
					if (status.equals(Strings.acceptLabel)) {
						instance.flushPending();
						closeTxtInput = true;

					}
					break;

				case 3:
					if (status.equals(Strings.acceptLabel)) {
						mainCanvas.dismissTextInputIfOpen();
						postEvent((byte) 42, new Object[] {cred, prop.elementAt(0).toString() } );
						closeTxtInput = true;
						checkAlerts();
					}
					break;
					
				case 4:
					if (status.equals(Strings.acceptLabel)) {
						instance.flushPending();
						closeTxtInput = true;
						checkAlerts();
					}
					break;
					
				case 5:
					// The first option gives policy 5 and the second gives 6. Option three and
					// cancel both give 9, which is posted with event 18.
					int policy = 9;
					if (status.equals(Strings.optionOneLabel)) {
						policy = 5;
					} else if (status.equals(Strings.optionTwoLabel)) {
						policy = 6;
					}
					instance.postEvent((byte) 18, new Object[] { cred, prop.elementAt(0),
									new Byte((byte) policy) });
					instance.showScreen(ui);
					break;
					
				case 6:
					if (status.equals(Strings.confirmLabel)) {
						instance.hideDisplay();
					} else if (status.equals(Strings.cancelLabel)) {
						instance.showScreen(ui);
						closeTxtInput = true;
					}
					break;
				case 7:
					if (status.equals(Strings.proceedLabel)) {
						mainCanvas.setQueueAlerts(true);
						instance.postEvent((byte) 36,
								new Object[] { prop.elementAt(0),
										prop.elementAt(1),
												prop.elementAt(2) });
						closeTxtInput = true;
						checkAlerts();
					}

					break;
				case 8:
					if (status.equals(Strings.confirmLabel)) {
						instance.contactList.refreshScreen();
						// The whole remaining prop vector becomes event 16's list of services to
						// log out.
						instance.postEvent((byte) 16,
																new Object[] {prop});
						closeTxtInput = true;
					}
					break;
				case 10:
					if (status.equals(Strings.confirmLabel)) {
						instance.statusManager.endSession();
						closeTxtInput = true;
					} else if (status.equals(Strings.cancelLabel)) {
						closeTxtInput = true;
					}
					break;
				case 11:
					if (status.equals(Strings.allowLabel)) {
						// prop.elementAt(1) must be the request's Hashtable, because event 37
						// casts it and adds its "CE" key.
						instance.postEvent((byte) 37,
									new Object[] { "IA",
										prop.elementAt(1) });
						closeTxtInput = true;
						checkAlerts();

					} else if (status.equals(Strings.denyLabel)) {
						instance.postEvent((byte) 37,
									new Object[] { "ID",
										prop.elementAt(1) });
					}
					break;
				case 12:
					if (status.equals(Strings.confirmLabel)) {
						midlet.callDestroyApp();
					} else if (status.equals(Strings.cancelLabel)) {
						instance.showScreen(ui);
						closeTxtInput = true;
					}
					break;
				// The exit event is posted whichever button was pressed.
				case 22:
					instance.postEvent((byte) 14, null);
					closeTxtInput = true;
					break;
				}
				// Unpausing here means isMainVisible turns false and the final hide below is
				// skipped.
				if (closeTxtInput) {
					mainCanvas.setPaused(false); 
				}
			}

			// Once no alerts are pending and the canvas is still paused, the display is hidden
			// again.
			if (!mainCanvas.hasPendingAlerts() && 
					mainCanvas.isPaused()) {
				
				instance.hideDisplay();
			}

		} else if ((status.equals(Strings.confirmLabel) || status.equals(Strings.closeLabel))
				&& aboutScreen != null) {
			
			ItemContainer sform;
			
			// With a parent form, the controller returns to it and clears the session only for a
			// BrowserTreeScreen parent. Without one, the session is reset and cleared.
			sform = aboutScreen.getParent();
			
			if (sform != null) {
				instance.showScreen(aboutScreen.getParent());
				if (aboutScreen.getParent() instanceof BrowserTreeScreen) {
					instance.sessionManager.clearSession(); 
				}
			} else {
				instance.refreshSessions();
				instance.sessionManager.clearSession();
			}
			aboutScreen = null;
			// Alert queueing was switched on in showChatScreen, so the queued alerts are released
			// here and the next one is shown.
			mainCanvas.setQueueAlerts(false);
			mainCanvas.showNextAlert();
		}
	}

	/**
	 * Builds the about screen and shows it on top of the given form.
	 * @param form The form to return to
	 * @param user
	 * @param desc
	 */
	public final void showChatScreen(ItemContainer form,
										String user, byte desc) {
		
		// buildAboutScreen fills the aboutScreen field and its return value is not used. The
		// parent form is recorded so onMessage can return to it, and alerts are queued while the
		// screen is shown.
		buildAboutScreen(ChatConfig.isMcpBuild(), null, (byte) 29);
		if (aboutScreen != null) {
			ScrollMenu menu;
			(menu
			   = new ScrollMenu(null))
			       .addEntry(Strings.confirmLabel);
			aboutScreen.attach(menu, this);
			aboutScreen.setParent(form);
			instance.showScreen(aboutScreen);
			mainCanvas.setQueueAlerts(true);
		}
	}

	/**
	 * Draws the about page into the shared aboutImage and wraps it in aboutScreen. The background
	 * is black, the logo is centred at one sixth of the height minus 5, and the splash is anchored
	 * bottom-centre. Text blocks are drawn from the top down, each starting where the last one
	 * ended.
	 */
	private ItemContainer buildAboutScreen(boolean mcpBuild, String str, byte desc) {
		
		/** Draws the about image and puts it into the about screen form. */
		try {
			final int colorWhite = Integer.parseInt("ffffff", 16);
			final int colorRed = Integer.parseInt("ff0000", 16);
			int screenHeight;
			int screenWidth;
			Graphics cg;
			
			screenHeight = FormCanvas.screenHeight;
			screenWidth = FormCanvas.screenWidth;
			
			if (aboutImage == null) {
				aboutImage = Image.createImage(FormCanvas.screenWidth , FormCanvas.screenHeight);
			}
			
			(cg = aboutImage.getGraphics()).setStrokeStyle(Graphics.SOLID);
			// paint the background
			cg.setColor(0x0);
			cg.fillRect(0, 0, FormCanvas.screenWidth, FormCanvas.screenHeight);			
			
			cg.drawImage(Icons.logoImage, screenWidth / 2,
					((int) (screenHeight / 6)) - 5, Graphics.HCENTER | Graphics.VCENTER);
			
			cg.drawImage(ChatConfig.splashImage, screenWidth / 2, FormCanvas.screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
			cg.setFont(UiConstants.smallFont);
			
			int lastStart = 0;
			
			// The starting y depends on desc and is overridden for the build flag. For a height of
			// 320, desc 29 gives 320/3+2 = 108, and the build flag gives 320/4+5 = 85.
			if (desc == 30) {
				lastStart = ((int) (screenHeight / 3)) - FormCanvas.defaultFontHeight;
			} else if (desc == 29) {
				lastStart = ((int) (screenHeight / 3)) + 2;
			}
			
			if (mcpBuild == true) {
				lastStart = ((int) (screenHeight / 4)) + 5;
			}
			
			String text;
			if ((text = ChatConfig.mediaUrl) != null) {
				// drawLines returns the next free y, so each block is placed below the previous
				// one. The media URL block gets an extra 7 px gap.
				lastStart = UiComponent.drawLines(cg,
						UiComponent.wrapText(text, screenWidth - 6, 0, UiConstants.smallFont),
						0, -1, lastStart + 7, UiConstants.smallFont, colorWhite, 0);
			}
			
			lastStart = UiComponent.drawLines(cg,
					UiComponent.wrapText("www.getjar.com", screenWidth - 6, 0, UiConstants.smallFont),
					0, -1, lastStart, UiConstants.smallFont, colorWhite, 0);
			
			/** to display the footer code in the footer */
			if (str != null) {

				lastStart = UiComponent.drawLines(cg,
						UiComponent.wrapText(str, screenWidth - 6, 0, UiConstants.smallFont),
						0, -1, lastStart, UiConstants.smallFont, colorWhite, 0);
			}
			
			text = ChatConfig.statusUrl;
			
			cg.setColor(175, 0, 0);
			
			// The status text is drawn only when it is not blank after trimming.
			if (text != null && (!text.trim().equals(""))) {
				lastStart = UiComponent.drawLines(cg,
						UiComponent.wrapText(text, screenWidth - 6, 0, UiConstants.smallFont),
						0, -1, lastStart, UiConstants.smallFont, colorWhite, 0);
			}
			
			// The build notice is wrapped 25 px narrower and drawn in red. Its end position is not
			// kept, because nothing is drawn after it.
			if (mcpBuild == true) {
				UiComponent.drawLines(cg,
						UiComponent.wrapText(Strings.buildNoticeText, screenWidth - 25, 0, UiConstants.smallFont),
						0, -1, lastStart, UiConstants.smallFont, colorRed, 0);
			}
			
			// An existing aboutScreen is cleared and reused instead of being replaced.
			if (aboutScreen == null) aboutScreen = new ItemContainer();
			else aboutScreen.clearItems();
			aboutScreen.setTitle(null);
			LabelItem item = new LabelItem(aboutImage, mainCanvas);
			item.onPress(0, 0);
			aboutScreen.addItem(item);

		} catch(Exception ie) {
			
			System.out.println("Exception In loadAboutScreen " + ie.getMessage());
			ie.printStackTrace();
		}
		return null;
	}
	
	public final Object getAboutScreen() {
		
		return aboutScreen;
	}
	
	public final void disposeSplash() {
		// After this, startScreen is null whether or not a splash existed.
		if (startScreen != null) {
			startScreen.destroy();
		}
		startScreen = null;
	}

	public final int getUnreadCount() {
		
		// Counts the login entries flagged false.
		return contactList.countFlagged(false);
	}

	public final void setRange(int srange, int erange) {
		
		// ValueSink callback that closes the JABBER_INFO store and drops the reference, ignoring
		// the range values. Event 1 opens a new store the next time it saves.
		jabberInfo.closeStore();
		jabberInfo = null;
	}

	public final void setEntry(int id, String data) {}
	
	public final boolean isEnabled(Object obj) {
		
		// Reports whether the service registered for obj is connected.
		return contactRegistry.getService(obj).isConnected();
	}
 }
