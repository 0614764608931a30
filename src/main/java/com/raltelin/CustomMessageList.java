/*
 * Keeps a list of user-defined text messages in memory and in the record store
 * "CUSTOM_MESSAGE_STORE", where the whole list is one record holding a count followed by each
 * message. getMessages loads the array lazily on first use. addMessage, updateMessage and
 * removeMessage change the array, rewrite the record through saveMessages and redraw the
 * CustomListUI that loadMessages opened. editMessage records the index that updateMessage later
 * overwrites, so the two must run in that order. sendMessage and sendTo hand a chosen message to a
 * MessageComposer or TextInputScreen, and notifyAndSave refreshes the active window and returns to
 * the caller's screen.
 */
package com.raltelin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.HistoryState;
import unnamed.CustomListUI;
import unnamed.MessageComposer;
import unnamed.RecordStoreManager;
import unnamed.TextInputScreen;
import unnamed.ValueSink;

public final class CustomMessageList implements ValueSink
{
    /**
     * List screen created by loadMessages; stopLoading and removeMessage reload and redraw it, so
     * they need it set.
     */
    private CustomListUI saveTask;
    /**
     * Open store manager, or null once a load or save has released it; openStore recreates or
     * reopens it before every access.
     */
    private RecordStoreManager store;
    /**
     * In-memory copy of the stored list; null until getMessages finds a record or addMessage adds
     * the first item.
     */
    private String[] messages;
    /**
     * Index chosen by editMessage and written back by updateMessage.
     */
    private int selectedIndex;
        
    /**
     * Creates the manager for the named store on first use, otherwise reopens that store on the
     * existing manager.
     */
    private void openStore ()
    {
        if (store == null)
            {
                store = new RecordStoreManager (this, "CUSTOM_MESSAGE_STORE");
            }
        else
            store.openStore ("CUSTOM_MESSAGE_STORE");
    }
    
    
    /**
     * Serializes the array with DataOutputStream as an int count, then one writeUTF string each;
     * for ["hi", "ok"] that is 2, then "hi" and "ok", each with a two-byte length prefix. The
     * store is reopened first, and the first record id decides between adding and overwriting.
     */
    private void saveMessages ()
    {
        openStore ();
        int storeID = store.getFirstRecordId ();
        
        try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream ();
                DataOutputStream output;
                
                output = new DataOutputStream (baos);
                output.writeInt (messages.length);
                
                for (int i = 0; i < messages.length; i++)
                    output.writeUTF (messages [i]);
                
                // no record yet: add one, otherwise overwrite the existing record
                if (storeID == -1)
                    store.writeAsync (baos.toByteArray ());
                else
                    {
                        // The overwrite branch closes and drops the store at once; the writeAsync
                        // branch leaves it open, and setRange closes it.
                        store.setRecord (storeID, baos.toByteArray ());
                        store.closeStore ();
                        store = null;
                    }
            }
        catch (Exception e)
            {
                // On any failure the store is closed and dropped, so the next openStore starts
                // from a fresh manager.
                e.printStackTrace ();
                store.closeStore ();
                store = null;
            }
    }
    
    
    /**
     * Builds a fresh list screen of kind 23, fills it from list and shows it.
     */
    public final void loadMessages (Object list)
    {
        saveTask = new CustomListUI (this, (byte) 23);
        saveTask.loadServerList (list);
        UiController.instance.showScreen (saveTask);
    }
    
    
    public final String[] getMessages ()
    {
        // Reads the store only while no list is cached; later calls return the same array.
        if (messages == null)
            {
                openStore ();
                
                byte[] record = store.getFirstRecord ();
                
                if (record != null)
                    {
                        try
                            {
                                ByteArrayInputStream baos = new ByteArrayInputStream (record);
                                DataInputStream input;
                                
                                input = new DataInputStream (baos);
                                // The count read first sizes the array; if a readUTF fails
                                // partway, the remaining slots stay null and the exception is only
                                // printed.
                                int messageCount = input.readInt ();
                                messages = new String [messageCount];
                                
                                for (int i = 0; i < messageCount; i++)
                                    messages [i] = input.readUTF ();
                            }
                        catch (IOException e)
                            {
                                e.printStackTrace ();
                            }
                    }
                
                // The store is released whether or not a record existed, so a missing record
                // leaves messages null and the next call reopens the store.
                store.closeStore ();
                store = null;
            }
        
        return messages;
    }

    
    /**
     * Reloads the list screen with no source and shows it again; addMessage and updateMessage call
     * it after saving.
     */
    public final void stopLoading ()
    {
        saveTask.loadServerList ((Object) null);
        UiController.instance.showScreen (saveTask);
    }
    
    
    /**
     * Clears saveTask, then for a MessageComposer refreshes the active window, shows the composer
     * and appends item. A TextInputScreen is first set up for the main screen's composer with its
     * pending text and mode 4, then gets item appended and is shown. Any other sender is ignored.
     */
    public final void sendMessage (String item, Object sender)
    {
        saveTask = null;
        
        if (sender instanceof MessageComposer)
            {
                notifyAndSave (sender);
        ((MessageComposer) sender).appendInput (item);
                return;
            }
        
        if (sender instanceof TextInputScreen)
            {
                TextInputScreen current = (TextInputScreen) sender;
                
                MessageComposer toInput = UiController.instance.getMainScreen ();
                current.showBrowserInput (toInput, toInput.getPendingText (), (byte) 4);
                current.appendText (item);
                UiController.instance.showScreen (current);                                
            }
    }
    
    
    /**
     * Copies every element except index into an array one shorter, e.g. removing 1 from [a, b, c]
     * gives [a, c], then saves and redraws. An index outside the array lets every element through,
     * so the copy overruns newList and the swallowed exception leaves messages unchanged; a null
     * list is swallowed the same way.
     */
    public final void removeMessage (int index)
    {
        try
            {
                String[] newList = new String [messages.length - 1];
                
                for (int i = 0, j = 0; i < messages.length; i++)
                    if (i != index)
                        {
                            newList [j] = messages [i];
                            j++;
                        }
                
                messages = null;
                messages = newList;
                
                saveMessages ();
                saveTask.loadServerList ((Object) null);
                UiController.mainCanvas.repaint ();
                saveTask.layoutMenu ();
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Grows the array by one with item at the end, e.g. [a, b] plus c gives [a, b, c]; a null list
     * starts as [item]. Exceptions from saving or redrawing are swallowed after the array has
     * already changed.
     */
    public final void addMessage (String item)
    {
        try
            {
        if (messages == null)
            {
                messages = new String [1];
                messages [0] = item;
            }
        else
            {
                String[] newList = new String [messages.length + 1];
                
                System.arraycopy (messages, 0, newList, 0, messages.length);
                newList [messages.length] = item;
                messages = null;
                messages = newList;                
            }
        
        saveMessages ();
                stopLoading (); 
            }
        catch (Exception e)
            { 
            }
    }
    
    
    /**
     * Opens the ticker input in mode 20 with this object as target, prefilled with the chosen
     * message. selectedIndex is set before the array read, so an out-of-range index is still
     * stored even though the swallowed exception keeps the screen from showing.
     */
    public final void editMessage (int index)
    {
        try
            {
        TextInputScreen ticker = UiController.instance.getTicker ();
        ticker.showMessageInput (this, (byte) 20, false);
        selectedIndex = index;
        ticker.appendText (messages [index]);
        UiController.instance.showScreen (ticker);
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Replaces the entry at the index set by editMessage, then saves and reshows the list.
     */
    public final void updateMessage (String item)
    {
        try
            {
        messages [selectedIndex] = item;
        saveMessages ();
                stopLoading ();
            }
        catch (Exception e)
            {
            }
    }
    
    
    /**
     * Drops the list screen, then refreshes the active window and returns to previousScreen.
     */
    public final void saveAndNotify (Object previousScreen)
    {
        saveTask = null;
        notifyAndSave (previousScreen);
    }
    
    
    /**
     * Pushes the four display options into the active window's HistoryState before refreshing it
     * and returning.
     */
    public final void applySettings (Object previousScreen, boolean hide, boolean timestamp, boolean hide2, String timestampFormat)
    {
        HistoryState activeWindow = UiController.instance.getActiveWindow ();
        activeWindow.setOptions (hide, timestamp, hide2, timestampFormat);
        notifyAndSave (previousScreen);
    }
    
    
    public final void persist (Object previousScreen)
    {
        notifyAndSave (previousScreen);
    }
    
    
    /**
     * Works like sendMessage but keeps saveTask, and a TextInputScreen gets the text appended
     * without first being set up for the main composer.
     */
    public final void sendTo (Object displayBean, String message)
    {        
        if (displayBean instanceof MessageComposer)
            {
                notifyAndSave (displayBean);
        ((MessageComposer) displayBean).appendInput (message);
            }
        else
            {
        if (displayBean instanceof TextInputScreen) // append directly
                    {
                        TextInputScreen tid = (TextInputScreen) displayBean;
                        
                        tid.appendText (message);
                        UiController.instance.showScreen (tid);
                    }
            }
    }
    
    
    /**
     * Refreshes the active window, then shows previousScreen; it writes nothing to the store.
     */
    private static void notifyAndSave (Object previousScreen)
    {
        UiController.instance.getActiveWindow ().refresh ();
        
        UiController.instance.showScreen (previousScreen);
    }
    
    
    /**
     * Resets the list screen if one exists and drops all cached state without closing the store,
     * so the next getMessages reads the record again.
     */
    public final void reset ()
    {
        if (saveTask != null)
            saveTask.reset ();
        
        saveTask = null;
        store    = null;
        messages = null;
    }
    
    
    /**
     * Closes and drops the store, ignoring both bounds; this is how the store left open by the
     * writeAsync branch of saveMessages gets closed.
     */
    public final void setRange (int newLo, int newHi)
    {
        store.closeStore ();
        store = null;
    }
    
    
    public final void setEntry (int index, String key)
    {
    }    
}
