/*
 * Keeps the contact tree screen in step with the connected messaging services and with a list of
 * pending friend requests. Services are registered with addService and dropped with removeService,
 * which load or unload their status icons and tree nodes. Presence, nickname and group updates are
 * forwarded to the tree, while friend actions are posted to UiController as numbered events. The
 * tree's state value sets the mode: resetSession sets state 0, which isIdle checks, and goAway
 * sets STATE_SELECT, which isAway checks; several methods refresh commands only in one of these
 * modes. disconnect releases every screen and the services vector, and addService recreates both.
 */
package com.raltelin;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import unnamed.AddContactForm;
import unnamed.BrowserTreeScreen;
import unnamed.BuddySearchUI;
import unnamed.ChatConfig;
import unnamed.ListNode;
import unnamed.CustomListUI;
import unnamed.LoginInfo;
import unnamed.MenuItem;
import unnamed.ResponseAction;
import unnamed.StringUtil;
import unnamed.Strings;

public final class MessengerSession
{
    /**
     * Service objects in registration order, without duplicates; addService recreates the vector
     * after disconnect has set it to null.
     */
    private Vector services            = new Vector ();
    /**
     * Contact tree that every update goes through; it is built in the constructor and again by
     * addService after disconnect.
     */
    private BrowserTreeScreen session;
    /**
     * Search screen opened by startPolling; stop and removeContact release it and need it set.
     */
    private BuddySearchUI         pollTask;
    /**
     * Pending friend request list of kind 25, created by the first addFriend call; removeFriend,
     * unfriend, setBuddyStatus and scheduleRoster use it without a null check and depend on that
     * call.
     */
    private CustomListUI          roster;
    /**
     * Contact form opened by startNotifications; dropContact and clearHistory tell it about
     * protocol changes.
     */
    private AddContactForm        notifier;
    private Object lock = new Object ();
        
    /**
     * Builds the contact tree as soon as the session is created.
     */
    public MessengerSession ()
    {
        if (session == null)
            {
                session = new BrowserTreeScreen (this);
                session.buildScreen ();
            }
    }
    
    
    /**
     * Synchronized on this object, so concurrent calls load one provider's groups at a time.
     */
    public final synchronized void setStatuses (Object provider, Hashtable states)
    {
        session.loadGroups (provider, states);
    }
    
    
    final void setContacts (Object provider, Vector buddies)
    {
        session.markItems (provider, buddies);
    }
    
    
    public final MenuItem getSelf ()
    {
        return session.getFavorites ();
    }
    
    
    /**
     * Returns the tree to state 0, then releases the search screen; startPolling must have run
     * first.
     */
    public final void stop ()
    {
        resetSession ();
        pollTask.release ();
        pollTask = null;
    }
    
    
    /**
     * Sets the tree mode and reloads the tree, then reapplies each contact's attribute table from
     * UiController through setStatuses.
     */
    public final void setOnlineStatus (int status)
    {
        session.setMode (status);
        Vector vec = UiController.instance.getContacts ();
        session.reloadTree ();
        
        // The bound is the contact count from UiController, not a buddy count.
        for (int i = 0, nBuddies = vec.size (); i < nBuddies; i++)
            {
                Object provider = vec.elementAt (i);
                setStatuses (provider, UiController.instance.getAttributes (provider));                
            }
    }
    
    
    public final void setAvailable (boolean isAvail)
    {
        session.setGroupFolders (isAvail);
    }
    
    
    /**
     * A connection clears the tree's cache and a disconnection shows every node; both then refresh
     * the tree.
     */
    public final void setConnected (boolean connected)
    {
        if (connected)
            session.clearCacheAndRefresh ();
        else
            session.showAllAndRefresh ();
    }
    
    
    /**
     * Removes the whole service through removeService before removing the item from the pending
     * list, so a null roster only skips the list part. The delete command is disabled once the
     * list is empty.
     */
    public final void removeFriend (Object buddySource)
    {
        try
            {
                removeService (buddySource);
                roster.removeItem (buddySource);
                
                if (roster.getItems ().size () <= 0)
                    session.disableDelete ();
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Updates the contact's tree item, refreshes commands only while the tree is idle, and
     * refreshes an open search screen.
     */
    public final void sendMessage (Object buddySource, String alias, byte currentState, String item)
    {
        try
            {
                session.updateItem (buddySource, alias, currentState, item, true);                    
                
                if (isIdle ())
                    session.updateCommands ();
                
                if (pollTask != null)
                    pollTask.refreshSearch ();
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Removes the service, then tells an open contact form that its protocols changed.
     */
    public final void dropContact (Object provider)
    {
        try
            {
                removeService (provider);
                
                if (notifier != null)
                    notifier.onProtocolChanged (provider);
            }
        catch (Exception e)
            {
            }
    }
    
    
    public final void flush ()
    {
        session.updateCommands ();
    }
    
    
    /**
     * Removing a service that is not registered leaves services unchanged but still runs the node
     * and icon removal. The tree is reset to state 0 only while it is already idle, so other modes
     * are left as they are.
     */
    public final void removeService (Object activeService)
    {
        try
            {
                // remove node of the service
                if (session != null)
                    session.removeNode (activeService);
                
                // unload status icons for current service
                ChatConfig.unloadStatusIcons (activeService);
                
                services.removeElement (activeService);
                
                if (isIdle ())
                    resetSession ();
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Registers buddyService.value once, loads its status icons and places its node at position,
     * then resets the tree to state 0 and shows it. A null services vector, as after disconnect,
     * is recreated holding the service, and the contains check keeps repeat calls from adding it
     * twice.
     */
    public final void addService (LoginInfo buddyService, String position)
    {
        try
            {
                Object service = buddyService.value;
                
                if (services == null)
                    {
                        services = new Vector ();
                        services.addElement (service);
                    }
                
                if (!services.contains (service))
                    services.addElement (service);
                
                if (session == null)
                    {
                        session = new BrowserTreeScreen (this);
                        session.buildScreen ();
                    }
                
                ChatConfig.loadStatusIcons (service);
                
                session.setStatus (service, position);
                
                resetSession ();
            }
        catch (Exception e)
            {
                e.printStackTrace ();
                System.out.println ("addService exception " + e);
            }
    }
    
    /**
     * Renames a contact's entry in the tree.
     */
    public final void setDisplayName (Object buddySource, String alias)
    {
        try
            {
                // lock is used only around this updateStatus call in this class.
                synchronized (lock)
                    {
                        session.updateStatus (alias, buddySource, null);
                    }
            }
        catch (Exception e)
            {
            }   
    }
    
    
    /**
     * Shows the pending list, which addFriend must have created.
     */
    public final void scheduleRoster ()
    {
        UiController.instance.showScreen (roster);
    }
    
    
    /**
     * Creates and starts the pending list on first use, then ignores the request if any node
     * already has the same name, whatever its service. A friend with no entry for this service is
     * shown as event 5 with a one-element vector; a known one posts event 17 with accept and the
     * "Friends" group. The list itself is filled by setBuddyStatus, not here.
     */
    public final void addFriend (Object buddySource, String friend)
    {
        if (roster == null)
            {
                roster = new CustomListUI (this, (byte) 25);
                roster.startLoading ();
            }
        
        Vector items = roster.getItems ();
        
        for (int i = 0; i < items.size (); i++)
            {
                ListNode node = (ListNode) items.elementAt (i);
                
                if (node.name.equals (friend))
                    return;
            }
        
        Vector p = new Vector ();
        
        try
            {
                if (UiController.instance.findEntry (buddySource, friend) == null)
                    {
                        p.addElement (friend);
                        UiController.instance.showEvent ((byte) 5, buddySource, p);
                    }
                else
                    UiController.instance.postEvent ((byte) 17, new Object[] { buddySource, friend, ResponseAction.accept, "Friends" });
            }
        catch (Exception e)
            {
                e.printStackTrace ();
            }
    }
    
    
    /**
     * Removes the named pending entry, disables delete when the list empties, and posts event 17
     * carrying the caller's action.
     */
    public final void unfriend (Object buddySource, String name, Object action)
    {
        try
            {
                roster.removeItemNamed (buddySource, name);
                
                if (roster.getItems ().size () == 0)
                    session.disableDelete ();
                
                UiController.instance.postEvent ((byte) 17, new Object[] { buddySource, name, action, "Friends" });
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * newStatus is parsed as a byte from its string form, so "5" posts acceptAndAdd and "6" posts
     * deny, both as event 17. Any other number adds the buddy to the pending list, enables delete
     * and refreshes commands when idle; a non-numeric value throws and is swallowed.
     */
    public final void setBuddyStatus (Object buddySource, String buddyName, Object newStatus)
    {
        try
            {
                byte status = Byte.parseByte (newStatus.toString ());
                
                if (status == 5)
                    {
                        UiController.instance.postEvent ((byte) 17, new Object[] { buddySource, buddyName, ResponseAction.acceptAndAdd, "Friends" });
                    }
                else
                    {
                        if (status == 6)
                            UiController.instance.postEvent ((byte) 17, new Object[] { buddySource, buddyName, ResponseAction.deny, "Friends" });
                        else
                            {
                                roster.addItem (buddySource, buddyName);
                                
                                if (roster.getItems ().size () > 0)
                                    session.enableDelete ();
                                
                                if (isIdle ())
                                    session.updateCommands ();
                            }
                    }
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Lists the attribute keys UiController holds for a service; Strings.specialKey is left out
     * only for the "Y" service, and every other service keeps all its keys.
     */
    public static Vector getFieldNames (Object activeBuddy)
    {
        Vector v = new Vector ();
        
        for (Enumeration e = UiController.instance.getAttributes (activeBuddy).keys (); e.hasMoreElements ();)
            {
                String key = e.nextElement ().toString ();
                
                if (!key.equals (Strings.specialKey))
                    v.addElement (key);
                else
                    {
                        if (!activeBuddy.equals ("Y"))
                            v.addElement (key);
                    }
            }
        
        return v;
    }
    
    
    /**
     * Opens the contact form only when UiController has at least one contact; otherwise shows the
     * no-accounts message.
     */
    public final void startNotifications ()
    {
        int size = UiController.instance.getContacts ().size ();
        
        if (size > 0)
            {
                notifier = new AddContactForm (this);
                notifier.loadAccountData ();
                UiController.instance.showScreen (notifier);
            }
        else
            UiController.instance.showInfo (Strings.noAccounts);
    }
    
    
    /**
     * Creates a new search screen of kind 15 on each call and shows it.
     */
    public final void startPolling ()
    {
        pollTask = new BuddySearchUI (this, (byte) 15);
        UiController.instance.showScreen (pollTask);
    }
    
    
    /**
     * For each contact, every group in the tree that is not expanded is marked opened, and visible
     * ones also lose their collapsed flag and redraw their icon. A contact without children ends
     * the whole method, so later contacts are skipped; exceptions are swallowed.
     */
    public final void refreshContacts ()
    {                    
        try
            {
        // This local list shadows the field of the same name.
        Vector services         = UiController.instance.getContacts ();
        
        for (int i = 0, length = services.size (); i < length; i++)
            {
                Object buddySource     = services.elementAt (i);
                Vector groups = session.getChildren (buddySource);
                
                if (groups != null)
                        for (int j = 0; j < groups.size (); j++)
                    {
                        MenuItem group;
                        if (!(group = (MenuItem) groups.elementAt (j)).isExpanded ())
                            {
                        session.markOpened (group);
                        ListNode list = group;
                        if (group.visible)
                                {
                            list.collapsed = false;
                            list.updateIcon ();
                                }
                            }
                        }
                else
                        return;
            }
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * needsRefresh is set before the try so it holds even when the rest fails. An alias without
     * "@" is formatted into an account name before being sent as event 19.
     */
    public final void sendCommand (Object provider, String alias, String currentState, String item, boolean compose)
    {
        session.needsRefresh = compose;
        
        try
            {
        String contact   = alias;
        
        if (contact.indexOf ("@") == -1)
            contact = ChatConfig.formatAccountName (provider, alias);
        
        
        for (Enumeration e = UiController.instance.getAttributes (provider).keys (); e.hasMoreElements ();) // use the key's own spelling
            {
                String state = e.nextElement ().toString ();
                
                // Matches case-insensitively, e.g. "away" becomes "Away" when the attributes have
                // a key "Away"; with no match the caller's spelling is sent.
                if (state.toLowerCase ().equals (currentState.toLowerCase ()))
                    {
                        currentState = state;
                        
                        break;
                    }
            }
                        
        if (roster != null) // drop matching entries from the list
                {
            Vector items = roster.getItems ();
            int length = items.size ();
            // Always the formatted name, even when alias already has "@", so pending entries are
            // matched by that form and by provider.
            String accountName = ChatConfig.formatAccountName (provider, alias);
            
            // Walks backwards so a removal does not shift entries still to be checked.
            for (int i = length - 1; i >= 0; i--)
                {
                    ListNode newBuddy = (ListNode) items.elementAt (i);
                    
                    if (newBuddy.name.equals (accountName) && newBuddy.userData.equals (provider))
                    roster.removeItemNamed (provider, accountName);
                }
                
            if (roster.getItems ().size () == 0)
                session.disableDelete ();
                }
                            
                UiController.instance.postEvent ((byte) 19, new Object[] { provider, contact, currentState, item });
            }
        catch (Exception e)
            {
        e.printStackTrace ();
            }
    }
    
    
    /**
     * Rejects a string ending in '.', '_' or '@' or containing any character besides ASCII
     * letters, digits, '.', '_', '@' and '-'; "a.b@x-y" passes and "a b" fails. An empty string
     * passes, and any exception, such as from a null item, also ends in true.
     */
    private static boolean isValidAddress (String item)
    {
        try
            {
                if (item.endsWith (".") || item.endsWith ("_") || item.endsWith ("@"))
                    return false;
                
                for (int i = 0, charCount = item.length (); i < charCount; i++)
                    {
                        char letter = item.charAt (i);
                        
                        if ((letter >= 'A' && letter <= 'Z') || (letter >= 'a' && letter <= 'z') || (letter >= '0' && letter <= '9') || letter == '.' || letter == '_' || letter == '@' || letter == '-')
                            {
                            }
                        else
                            return false;
                    }
            }
        catch (Throwable e)
            {
            }
        
        return true;
    }
    
    
    public final boolean isValidUsername (Object activeProfile, String u)
    {
        String username = u;
        
        if (activeProfile.equals ("H"))
            {
                boolean valid = u.indexOf ("@") != -1 && u.indexOf ("@") != 0 && u.indexOf (" ") == -1;
                
                if (!valid)
                    return false;
                else
                    {
                        String userPart = u.substring (0, u.indexOf ("@"));
                        username = userPart;
                    }
            }
        else
            {
        if (activeProfile.equals ("G"))
            {
                if (u.indexOf ("@") != -1)
                    if (u.substring (u.indexOf ("@") + 1).equals ("gmail.com"))
                        {
                            String userPart = u.substring (0, u.indexOf ("@"));
                            username = userPart;
                        }
            }
        else
            {
                if (activeProfile.equals ("A"))
            {
                if (u != null && u.length () > 1 && u.indexOf ("+") == 0)
                    {
                String newValue = u.substring (1);
                        
                return StringUtil.isValidPhone (newValue);
                    }
            }
            }
            }
        
        if (!isValidAddress (username))
        return false;
    
        return true;
    }
    
    /**
     * Sends the buddy name and its entry label as event 1; findEntry must return an entry, or
     * reading its label throws.
     */
    public static void sendFriendRequest (Object buddySource, String buddy)
    {
        Vector params = new Vector ();
         MenuItem item = UiController.instance.findEntry (buddySource, buddy);
        String message;
        message = item.label;
         
        params.addElement (buddy);
        params.addElement (message);
         UiController.instance.showEvent ((byte) 1, buddySource, params);
    }
    
    
    /**
     * Puts the tree into state 0 on tab 0 and shows it, which is the state isIdle looks for.
     */
    public final void resetSession ()
    {                
        try
            {
                if (session != null)
                    {
                        session.setState ((byte) 0);
                        session.selectTab (0);
                        UiController.instance.showScreen (session);
        session.refreshView ();
                    }
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Refreshes the tree, then switches state and tab to STATE_SELECT, the value isAway looks for,
     * before showing it and updating commands.
     */
    public final void goAway ()
    {
        try
            {
                if (session != null)
                    {
                        session.refreshDisplay ();
                        session.setState (BrowserTreeScreen.STATE_SELECT);
                        session.selectTab ((int) BrowserTreeScreen.STATE_SELECT);
                        
                        UiController.instance.showScreen (session);                        
                        session.updateCommands ();
                    }
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Same steps as goAway without the display refresh, using STATE_RESULTS for both state and
     * tab.
     */
    public final void goInvisible ()
    {
        try
            {
                if (session != null)
                    {
                        session.setState (BrowserTreeScreen.STATE_RESULTS);
                        session.selectTab ((int) BrowserTreeScreen.STATE_RESULTS);
                        
                        UiController.instance.showScreen (session);                
                        session.updateCommands ();
                    }
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Refreshes the tree display, and its commands only in the STATE_SELECT mode.
     */
    public final void refreshSession ()
    {        
        session.refreshDisplay ();
        
        if (isAway ())
            session.updateCommands ();
    }
    
    
    public final void setAvatar (String iconName, Image icon, String p, String action, int w, int h)
    {
        session.addResult (iconName, icon, p, action, w, h);            
    }
    
    
    /**
     * Each value is parsed as a byte, and only codes that differ from UiController's current code
     * are applied, posting event 28 and setting the tree icon. For "Y", code 2 is sent and shown
     * as 1, e.g. "Y" mapped to "2" posts 1. The tree is reset to state 0 afterwards.
     */
    public final void applyStatusMap (Hashtable status)
    {
        for (Enumeration e = status.keys (); e.hasMoreElements ();)
            {
                Object buddySource = e.nextElement ();
                byte b = Byte.parseByte (status.get (buddySource).toString ());
                
                if (UiController.instance.getPresenceCode (buddySource) != b)
                    {
                        if (buddySource.equals ("Y") && b == 2)
                            {
                                UiController.instance.postEvent ((byte) 28, new Object[] { buddySource, new Byte ((byte) 1) });
                                session.setIcon ((byte) 1, buddySource);
                            }
                        else
                        {
                                UiController.instance.postEvent ((byte) 28, new Object[] { buddySource, new Byte (b) });
                        session.setIcon (b, buddySource);
                        }
                    }
            }
        
        resetSession ();
    }
    
    
    /**
     * With image size 2, a "Y" alias lacking "Away" is shown with the away label in parentheses in
     * front, e.g. "(label) Bob". Event 29 still carries the raw alias and is posted only when it
     * differs from the stored display name and the presence code is not 4.
     */
    public final void applyNicknames (Hashtable status)
    {
        for (Enumeration e = status.keys (); e.hasMoreElements ();)
            {
                Object buddySource = e.nextElement ();                
                Object alias    = status.get (buddySource);                
                
                if (ChatConfig.imageSize == 2 && buddySource.equals ("Y") && (alias.toString ().indexOf ("Away")) == -1)
                session.updateStatus ("(".concat (Strings.awayLabel).concat (") ").concat (alias.toString ()), buddySource, null);
            else
        session.updateStatus (alias.toString (), buddySource, null);
                
                if (!UiController.instance.getDisplayName (buddySource).equals (alias))
                    {
                        if (UiController.instance.getPresenceCode (buddySource) != 4)
                            {
                                UiController.instance.postEvent ((byte) 29, new Object[] { buddySource, alias });
                            }
                    }
            }        
        
        resetSession ();
    }
    
    
    /**
     * Runs the removal checks, then releases the search screen, which must be open.
     */
    public final void removeContact (MenuItem selected)
    {
        checkRemoval (selected);
        
        pollTask.release ();
        pollTask = null;
    }
    
    
    /**
     * A null selection does nothing. For the "H" service, an entry whose type is not 3 is refused
     * with a message while the presence code is 4. Type 3 entries post event 44 only when
     * ChatConfig.isNotMsn accepts the service; all other entries post it directly.
     */
    public final void checkRemoval (MenuItem selected)
    {
        if (selected != null)
            {
                Object buddySource = selected.userData;
                byte currentState = selected.getType ();
                
                if (buddySource.equals ("H") && currentState != 3)
                    {
                        if (UiController.instance.getPresenceCode (buddySource) == 4)
                            {
                                UiController.instance.showInfo (Strings.cannotRemove);
                    
                                return;
                            }
                    }
                
                if (currentState != 3)
                    UiController.instance.postEvent ((byte) 44, new Object[] { selected });
                else
                    {
                        if (ChatConfig.isNotMsn (buddySource))
                            UiController.instance.postEvent ((byte) 44, new Object[] { selected });
                    }
            }
    }
    
    
    /**
     * Removes the friend's tree item and refreshes an open search screen.
     */
    public final void setAlias (Object activeBuddy, String friendName)
    {                    
        session.removeItem (activeBuddy, friendName);
        
        if (pollTask != null)
            pollTask.refreshSearch ();
    }
    
    
    public final void setGroupList (Object activeBuddy, String source, Vector vec)
    {
        session.updateChildren (activeBuddy, source, vec);
    }
    
    
    public final void addToGroup (Object activeBuddy, String user, Vector vec)
    {
        try
            {
                session.addChildren (activeBuddy, user, vec);
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Releases an open contact form and clears the field.
     */
    public final void stopNotifications ()
    {
        if (notifier != null)
            notifier.release ();
        
        notifier = null;
    }
    
    
    public final void markContact (MenuItem currentMarkedItem)
    {
        session.selectNode (currentMarkedItem, true);
    }
    
    
    public final void updateStatusText (String status, Object selectedTreeNode)
    {
        session.setNodeChecked (status, selectedTreeNode, false);
    }
    
    
    /**
     * Releases the tree, search screen and pending list and empties the services vector; all four
     * fields become null, so addService is needed to rebuild the tree and vector.
     */
    public final void disconnect ()
    {
        try
            {
        if (session != null)
            session.release ();
        
        session = null;
        
        if (services != null)
            services.removeAllElements ();
        
        services = null;
        
        if (pollTask != null)
            pollTask.release ();
        
        pollTask = null;
        
        if (roster != null)
            roster.reset ();
        
        roster = null;
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Deletes the service's tree node and tells an open contact form.
     */
    public final void clearHistory (Object activeBuddy)
    {
        try
            {
                session.deleteNode (activeBuddy);
                
                if (notifier != null)
                    notifier.onProtocolChanged (activeBuddy);
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * False when the pending list was never created.
     */
    public final boolean hasFriend (Object activeBuddy, String friendName)
    {                                
        return roster != null && roster.containsItem (activeBuddy, friendName);
    }
    
    
    public final void sendRaw (int groupIndex, String itemIndex, Object nodeIndex)
    {
        session.addItemAt (groupIndex, itemIndex, nodeIndex);
    }
    
    
    public final int getPendingCount ()
    {
        return session.getItemCount ();
    }
    
    
    /**
     * True only while the tree is the current screen and in state 0, as set by resetSession.
     */
    public final boolean isIdle ()
    {
        return (UiController.getCurrentScreen () instanceof BrowserTreeScreen && (session.getState () == 0));
    }
    
    
    /**
     * Refreshes the source while idle, the items while in STATE_SELECT, and nothing in other
     * states or when another screen is shown.
     */
    public final void updateIdle ()
    {
        if (isIdle ())
            {
                session.refreshSource ();
            }
        else
            {
                if (isAway ())
                    session.refreshItems ();                                
            }
    }
    
    
    public final boolean isAway ()
    {
        return (UiController.getCurrentScreen () instanceof BrowserTreeScreen && (session.getState () == BrowserTreeScreen.STATE_SELECT));
    }
    
    
    public final void flushQueue ()
    {
        session.clearFavorites ();
    }
    
    
    /**
     * Adds UiController's entry for this friend to the tree's favorites.
     */
    public final void unsubscribe (Object activeBuddy, String friendName)
    {
        session.addFavorite (UiController.instance.findEntry (activeBuddy, friendName));
    }
    
    
    /**
     * Looks up the friend among the tree's favorites and removes what it finds.
     */
    public final void cancelRequest (Object activeBuddy, String friendName)
    {
        session.removeFavorite (session.findFavorite (activeBuddy, friendName));
    }
    
    
    /**
     * Checks the tree's favorites, not the pending list.
     */
    public final boolean isSubscribed (Object activeBuddy, String friendName)
    {
        return session.hasFavorite (activeBuddy, friendName);
    }
    
    
    public final void clearSession ()
    {                                
        session.onResume ();
    }
}
