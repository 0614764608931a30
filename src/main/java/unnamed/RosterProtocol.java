/*
 * Turns roster requests into jabber:iq:roster and presence stanza strings, and applies incoming
 * roster XML to the owning JabberAccount. Two shared tables hold the state. getGroups() maps each
 * jid to its MenuItem, whose extras vector lists that contact's group names, and getRoster() maps
 * each group name to a Vector of jids. A full roster reply goes through parseRoster and then
 * rebuildGroupIndex before the account is marked logged in and presence is sent; other set or
 * result replies go to applyRosterUpdate, which removes, updates or adds one contact. Fields carry
 * a rename's name and jid and a pending add's group forward to the replies.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class RosterProtocol {

    /**
     * Cleared by release; every table lookup and account call goes through it.
     */
    private JabberAccount connection;
    /**
     * lastName and lastJid are written by rename requests (type 6) and read when a later result
     * reply arrives, so only the most recent rename is applied.
     */
    private String lastName = "";
    private String lastJid = "";
    /**
     * Group named in the last add request (type 1). addContact uses it once and resets it to
     * empty, falling back to Friends when it is empty.
     */
    private String currentGroup = "";

    public RosterProtocol(JabberAccount owner) {
        connection = owner;
    }

    /**
     * Returns the stanza text for a request code, and codes not handled, such as 3 or 7, give an
     * empty string. Each case appends only after its text is fully built, so an exception inside a
     * case is dropped and the result is empty.
     */
    public final String buildStanza(int _type, String _data) {
        StringBuffer item = new StringBuffer();
        try {
            switch (_type) {
                case 0: // request roster
                    item.append("<iq type='get' id='roster_info'><query xmlns='jabber:iq:roster'/></iq>");
                    break;

                case 1: // add contact
                    String stanza;
                    // _data is jid|group|nick, and the loop keeps the last full triple. Example:
                    // "a@x|Work|Ann" yields an item with jid a@x, name Ann and group Work. The
                    // group also stays in currentGroup for addContact.
                    Tokenizer strTokenize = new Tokenizer(_data, "|");
                    String tempNick = "";
                    String tempsub = "";
                    String tempJidName = "";
                    while (strTokenize.hasMoreElements()) {
                        tempJidName = strTokenize.nextElement().toString();
                        currentGroup = strTokenize.nextElement().toString();
                        tempNick = strTokenize.nextElement().toString();
                        tempsub = "";
                    }
                    // Sends the roster add together with a subscribe presence whose status is
                    // always empty.
                    stanza = "<iq type='set' id='add_roster'> <query xmlns='jabber:iq:roster'> <item jid='"
                            + escapeXml(tempJidName)
                            + "' name='"
                            + escapeXml(tempNick)
                            + "'>" // put the nick to
                                    // display
                            + "<group>" + escapeXml(currentGroup) + "</group>" //put the group to display
                            + "</item></query></iq><presence type='subscribe' to='"
                            + escapeXml(tempJidName)
                            + "'><status>"
                            + escapeXml(tempsub)
                            + "</status></presence>";
                    item.append(stanza);
                    break;

                case 2: // remove contact
                    // subscription='remove' asks the server to drop the contact; a roster push
                    // carrying remove is handled by removeContact in applyRosterUpdate.
                    item.append("<iq type='set' id='del_roster'><query xmlns='jabber:iq:roster'><item jid='"
                            + escapeXml(_data)
                            + "' subscription='remove'/></query></iq>");
                    break;

                case 5:
                    item.append("<iq type='set' id='del_roster'><query xmlns='jabber:iq:roster'><item jid='"
                            + escapeXml(_data)
                            + "' subscription='remove'/></query></iq>");
                    break;

                case 4: // accept contact
                    // Approves the contact's request with subscribed and, in the same string, asks
                    // for their presence with subscribe.
                    item.append("<presence to='" + escapeXml(_data)
                            + "' type='subscribed'/><presence type='subscribe' to='"
                            + escapeXml(_data) + "'/>");
                    break;
                case 8: // authorisation response
                    // Only approves, without asking for presence back.
                    item.append("<presence to='" + escapeXml(_data)
                            + "' type='subscribed'/>");
                    break;

                case 9: // update contact group
                    String contactXML = "";
                    String userJID = "";
                    String userData = "";
                    Tokenizer strToke = new Tokenizer(_data, "\u00fb");

                    while (strToke.hasMoreElements()) {
                        userJID = strToke.nextElement().toString();
                        userData = strToke.nextElement().toString();
                    }
                    contactXML = "<iq type='set' id='setdefaultgroup'><query xmlns='jabber:iq:roster'><item jid='"
                            + escapeXml(userJID)
                            + "'>"
                            + "<group>"
                            + escapeXml(userData)
                            + "</group>" + "</item></query></iq>";
                    item.append(contactXML);
                    break;
                case 10: // remove group
                    item.append(buildGroupStanza(_data));
                    break;

                case 6: // rename contact
                    Tokenizer strToken = new Tokenizer(_data, "\u00fb");
                    while (strToken.hasMoreElements()) {
                        lastName = new String(strToken.nextElement().toString());
                             lastJid = strToken.nextElement().toString();
                    }
                    item.append("<iq type='set' id='set_nick' ><query xmlns='jabber:iq:roster'><item name='"
                            + escapeXml(lastName)
                            + "' jid='"
                            + escapeXml(lastJid) + "' /></query></iq>");
                    break;


            }
        } catch (Exception ex) {
        }
        return item.toString();
    }

    /**
     * Removes one group from a contact; _data holds jid|group pairs. For each pair the group is
     * removed in place from the contact's extras vector, which also changes the MenuItem in
     * getGroups(), and the remaining groups become group elements. Example: extras [Work, Home]
     * with "a@x|Work" gives an item for a@x with only Home. An unknown jid throws, the exception
     * is dropped, and an empty string is returned.
     */
    private String buildGroupStanza(String _data) {
        String outPutStanza = "";
        String checkGroup = "";
        String _jid = "";
        try {
            Tokenizer strToken = new Tokenizer(_data, "|");
            while (strToken.hasMoreElements()) {
                _jid = strToken.nextElement().toString();
                MenuItem item = ((MenuItem) connection.getGroups().get(_jid));
                Vector oldGroup = item.extras;
                oldGroup.removeElement(strToken.nextElement().toString());
                int len=oldGroup.size();
                if(len>0){
                for (int i = 0; i < len; i++) {
                    checkGroup = checkGroup + "<group>" + escapeXml(String.valueOf(oldGroup.elementAt(i))) +
                            "</group>";
                           }
            }
        }
        outPutStanza = "<iq from='" + escapeXml(connection.getResourceJid()) +
                    "' type='set' id='update_roster'><query xmlns='jabber:iq:roster'><item jid='" +
                    escapeXml(_jid) + "'>" + checkGroup + "</item></query></iq>";
      }catch(Exception ex){

      }finally{
      }
        return outPutStanza;

    }

    /**
     * Dispatches a reply by its text. Anything containing roster_info, the id used by request 0,
     * is the full roster. Otherwise the first tag's type attribute sends set or result to
     * applyRosterUpdate, and other types are ignored. Exceptions are printed and end the handling.
     */
    final void handleIncoming(String content) {
        try {
            if (content.indexOf("roster_info") != -1) //Update Roster
            {
                connection.notifyStatus(Strings.rosterInfoStatus);
                parseRoster(content);
                // rebuildGroupIndex needs the placeholder keys and the extras that parseRoster
                // left, so it must run after it; updateRoster then gets the rebuilt group-to-jids
                // table.
                rebuildGroupIndex();
                connection.markLoggedIn(true);
                connection.sendPresence();
                connection.updateRoster(connection.getRoster());
            } else //Add contact,Remove contact, Remove Group
            {
                java.io.ByteArrayInputStream input = new java.io.ByteArrayInputStream(content.getBytes(
                        "UTF-8"));
                java.io.InputStreamReader reader = new java.io.InputStreamReader(
                        input, "UTF-8");
                XmlTagReader parser = connection.resetParser(reader);
                // Only the first tag is read here; its type attribute decides the branch.
                int eventType = parser.nextTag();

                String typeofRequest = parser.getAttribute("type");

                if (typeofRequest.equals("set") || typeofRequest.equals("result")) {
                    applyRosterUpdate(content);
                }
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
        }
    }

    /**
     * Handles one roster push or result, and the first item tag decides the path. An unknown jid
     * whose subscription is not remove goes to addContact. A known jid, or any remove, is updated
     * here, and the method returns once a group is applied. If no item returns early, the content
     * is read again and a result type is taken as the answer to the last rename.
     */
    private void applyRosterUpdate(String content) {
        String id = "";
        Vector groups = new Vector();
        try {
            java.io.ByteArrayInputStream input = new java.io.ByteArrayInputStream(content.getBytes(
                    "UTF-8"));
            java.io.InputStreamReader reader = new java.io.InputStreamReader(
                    input, "UTF-8");
            XmlTagReader parser = connection.resetParser(reader);

            String accountId;
            for (int eventType = parser.nextTag(); eventType != 0; eventType = parser.nextTag()) {
                accountId = parser.getTagName();
                if (accountId.equals("item")) {
                    boolean pendingCheck = false;
                    String tempStr = (String) parser.getAttribute("subscription");
                    String _jid = (String) parser.getAttribute("jid");

                    // A remove for an unknown jid also enters here and returns without changes.
                    if (connection.getGroups().containsKey(_jid) ||
                        tempStr.equals("remove")) {
                        String _subscription_type = (String) parser.getAttribute("subscription");
                        MenuItem menuItem = (MenuItem) connection.getGroups().get(_jid);
                        String prevHint = "";
                        if (menuItem != null) {
                            prevHint = menuItem.hint;
                        }
                        if (_subscription_type.equals("remove")) {
                            if (menuItem != null) {
                                removeContact(_jid);
                            }
                            return;
                        } else if (!prevHint.equals(_subscription_type)) {
                            menuItem.hint = _subscription_type;
                        }
                        String _Ask_type = parser.getAttribute("ask");
                        // With session M outside the excluded domain, a contact still shown with
                        // the pending icon is dropped from the account and reported with
                        // ResponseAction.deny. This happens when its subscription is none and it
                        // has no outstanding subscribe ask.
                        if(connection.getSession().equals("M")==true &&
                           !connection.getDomain().equals("gmail.com")&&
                           menuItem.getIconName()!=null){
                            if(_subscription_type.equals("none")&& !id.equals("add_roster") && !_Ask_type.equals("subscribe")){
                                if(menuItem.getIconName().equals(Strings.pendingIcon)){
                                            connection.removeContact(_jid);
                                            connection.onPresence(_jid,ResponseAction.deny);
                                    }

                            }
                        }
                        // An unsubscribe ask stops here, with only the hint updated.
                        if (_Ask_type.equals("unsubscribe")) {
                            return;
                        }
                        // An outgoing subscribe ask marks the contact pending, and pendingCheck
                        // makes the group step below also notify the account.
                        if (_Ask_type.equals("subscribe")) {
                            MenuItem menuItems = (MenuItem) connection.getGroups().get(_jid);
                            menuItems.setIconName(Strings.pendingIcon);
                            connection.getGroups().remove(_jid);
                            connection.getGroups().put(_jid, menuItems);
                            pendingCheck = true;
                        }
                        try {
                            String groupNameTag;
                            Vector vecGroupName = new Vector();
                            // Reads only the tag right after item, so at most one group is taken.
                            // An item with no group applies nothing here, and the outer loop goes
                            // on to the next tags.
                            parser.nextTag();
                            groupNameTag = parser.getTagName();
                            if (groupNameTag.equals("group")) {
                                vecGroupName.addElement(parser.readElementBody());
                            }
                            int vecSize = vecGroupName.size();
                            for (int k = 0; k < vecSize; k++) {
                                String groupName = HexHtmlCodec.unescapeXml((String) vecGroupName.elementAt(k));
                                // Adds the jid to the group's vector, creating the vector when the
                                // group is new.
                                Vector jids = (Vector) connection.getRoster().get(groupName);
                                if (jids == null) {
                                    jids = new Vector();
                                    jids.addElement(_jid);
                                    connection.getRoster().put(groupName, jids);
                                } else if (!jids.contains(_jid)) {
                                    jids.addElement(_jid);
                                }
                                groups.addElement(groupName);

                                try {
                                    // The contact's extras become exactly these groups, and the
                                    // jid is removed from every other group's vector. Example:
                                    // {Friends:[a@x], Work:[]} with a push that puts a@x in Work
                                    // gives {Friends:[], Work:[a@x]}.
                                    if (groups.size() > 0) {
                                        (
                                         (
                                         MenuItem) connection.getGroups().get(
                                                                              _jid)).extras =
                                                                              groups;
                                        Enumeration users = connection.getRoster().keys();

                                        while (users.hasMoreElements()) {
                                            String user = (String) users.nextElement().toString();

                                            if (!groups.contains(user)) {
                                                Vector vv = (Vector) connection.
                                                                    getRoster().get(
                                                        "" + user);
                                                if (vv.contains(_jid)) {
                                                    vv.removeElement(_jid);
                                                }
                                            }
                                        }
                                        // A pending contact is also reported through
                                        // deliverMessage with the pending icon.
                                        if(pendingCheck){
                                            connection.deliverMessage(_jid,
                                                               (byte) 3,
                                                               Strings.pendingIcon,
                                                               false,
                                                               null);
                                        }
                                        return;
                                    }
                                } catch (Exception ex) {
                                } finally {
                                    groups = null;
                                }
                                vecGroupName = null;
                            }
                        } catch (Throwable t) {
                            System.out.println(
                                                "Exception in UpdateContact      " +
                                                t.getMessage());
                        } finally {

                        }

                    } else {
                        // An unknown jid means a new contact, and addContact parses the whole
                        // content again.
                        addContact(content);
                        return;
                    }
                }
            }
            // This second pass is reached only when no item returned early; message keeps the type
            // of the first tag.
            java.io.ByteArrayInputStream secondInput = new java.io.ByteArrayInputStream(content.getBytes(
                    "UTF-8"));
            java.io.InputStreamReader secondReader = new java.io.InputStreamReader(
                    secondInput, "UTF-8");
            parser.setReader(secondReader);
            String message = null;
            int event = parser.nextTag();
            while (event != 0) {
                if (message == null) {
                    message = parser.getAttribute("type");
                }
                event = parser.nextTag();
            }
            // a result answers the last nickname change
            if (message.equals("result")) {
                // lastName is decoded for apostrophes and stored back, and the account gets the
                // contact's groups with code 3. With no earlier rename, lastJid is empty and
                // normally finds no entry, and the resulting exception is dropped.
                MenuItem menuItem = (MenuItem) connection.getGroups().get(
                        lastJid);
                menuItem.label = decodeApostrophes(lastName);
                lastName = menuItem.label;


                connection.forwardVector(lastJid, menuItem.extras,
                                         3);
            }
        } catch (Throwable e) {
        } finally {
        }
    }

    /**
     * Drops a contact from both tables: its MenuItem leaves getGroups(), and the jid is taken out
     * of every group vector. forwardVector receives the contact's old group vector with code 0
     * before that vector is emptied, so the shared extras list is empty afterwards.
     */
    private void removeContact(String _jid) {
        try {
            Vector groups = ((MenuItem) connection.getGroups().get(_jid)).extras;
            connection.getGroups().remove(_jid);

            Enumeration users = connection.getRoster().keys();

            while (users.hasMoreElements()) // to remove user from users roster
            {
                String user = (String) users.nextElement().toString();
                Vector vv = (Vector) connection.getRoster().get(user);
                vv.removeElement(_jid);
                connection.getRoster().put(user, vv);
            }
            connection.forwardVector(_jid, groups, 0);

            groups.removeAllElements();
        } catch (Throwable e) {
        } finally {
        }
    }

    /**
     * Builds a MenuItem for a new contact from the item tag, with subscription as hint and the
     * pending icon for a subscribe ask. The contact goes into getGroups() under one group, and
     * forwardVector receives that group with code 2. Nothing is added to getRoster() here.
     */
    private void addContact(String content) {
        try {
            String tempStr = "", jid = "", status = "";
            Vector groups;
            MenuItem menuItem = null;
			java.io.ByteArrayInputStream input = new java.io.ByteArrayInputStream(content.getBytes("UTF-8"));
			java.io.InputStreamReader reader = new java.io.InputStreamReader(input, "UTF-8");
			XmlTagReader parser = connection.resetParser(reader);
            int event;
            String tag;
            try {

                event = parser.nextTag();
                while (event != 0) {
                    tag = parser.getTagName();
                    if (tag.equals("item")) //When contact is added
                    {
                        jid = parser.getAttribute("jid");
                        menuItem = new MenuItem(jid, connection.getSession(),
                                                MenuItem.nextId);
                        status = parser.getAttribute("ask");
                        tempStr = parser.getAttribute("subscription");
                        // The check searches the whole content, not this tag's attributes. Without
                        // a match the label is the jid part before '@', and a jid without '@'
                        // throws, so the contact is not added.
                        if (content.indexOf("name") != -1) {
                            String temp = parser.getAttribute("name");
                            temp = HexHtmlCodec.unescapeXml(temp);
                            menuItem.label = temp;
                        } else {
                            menuItem.label = jid.substring(0,
                                    jid.indexOf("@"));
                        }
                    }
                            event = parser.nextTag();

                }
                String groupName;
                // currentGroup is escaped here and cleared, so it serves one add only.
                if (!currentGroup.equals("")) {
                    currentGroup = HexHtmlCodec.escapeXml(currentGroup);
                    groupName = currentGroup;
                    currentGroup = "";

                } else {
                    groupName = "Friends";
                    String buff = jid + "\u00fb" + groupName;
                    connection.dispatchRequest(47,
                                         buff);
                }
                String jidName = jid;

                if (jidName != null)
                    menuItem.name = jidName;
                menuItem.setHint(tempStr);
                if (status != null) {
                    if (status.equals("subscribe")) {
                            menuItem.setIconName(Strings.pendingIcon);
                    }
                }
                menuItem.status = 3;
                groups = new Vector();
                groups.addElement(groupName);
                connection.getGroups().put(jid, menuItem);
                connection.forwardVector(menuItem.name, groups,
                                         2);
            } catch (Throwable t) {
                System.out.println("XMPPRosterMgmt :: Caught Exception e15 :: " + t);
            } finally {
            }
        } catch (Exception e) {
            System.out.println ("Exception in add roster       " + e);
        } finally {}
    }


    /**
     * After this, any method that touches connection throws; every buildStanza code except 10
     * still works.
     */
    public final void release() {
        connection = null;
    }

    // escapes markup characters; an existing entity or character reference is kept as it is
    private static String escapeXml(String s) {
        // A null value comes back as null, which string concatenation in the stanzas writes as the
        // text null.
        if (s == null) {
            return s;
        }
        int len = s.length();
        StringBuffer out = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                // Example: "a & b" becomes "a &amp; b", while "a &amp; b" and "&#39;" pass
                // unchanged.
                case '&': out.append(isReference(s, i) ? "&" : "&amp;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Treats the text from amp to the next ';' as a reference when at least one character lies
     * between them and each is a letter or digit, with an optional leading '#'. Example: "&#39;"
     * has end 4, skips '#' and accepts 3 and 9, while "&;" and "& x;" are rejected.
     */
    private static boolean isReference(String s, int amp) {
        int end = s.indexOf(';', amp);
        if (end <= amp + 1) {
            return false;
        }
        for (int j = amp + 1; j < end; j++) {
            char ch = s.charAt(j);
            if (j == amp + 1 && ch == '#') {
                continue;
            }
            if (!((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any exception is dropped, and the text replaced so far is returned.
     */
    private static String decodeApostrophes(String lastName) {
        try {
            int loc = 0;
            String first, second;
            // Example: "O&#039;Neil" becomes "O'Neil". Each replacement shortens the string by 5.
            // The search restarts up to 5 places back, and String.indexOf treats a negative start
            // as 0.
            while ((loc = lastName.indexOf("&#039;", loc)) != -1) {
                first = lastName.substring(0, loc) + "'";
                second = lastName.substring(loc + 6, lastName.length());
                lastName = first + second;
                loc = loc - 5;
            }
        } catch (Throwable t) {
        } finally {
        }
        return lastName;
    }

    /**
     * Turns the group table filled by parseRoster into group-to-jids lists. Its keys are copied
     * into a SortedVector, and the table is cleared and refilled with a " " placeholder per key.
     * Each group's value then becomes a SortedVector of every jid whose MenuItem extras contains
     * that group, so each group scans all contacts.
     */
    private void rebuildGroupIndex() {

        String group = "", jid = "";
        Hashtable allJIDs = connection.getGroups();
        Hashtable groupsHashtable = connection.getRoster();
        try {
            Enumeration all = groupsHashtable.keys();
            SortedVector nameVec = new SortedVector();
            while (all.hasMoreElements()) {
                nameVec.addElement(all.nextElement());
            }
            groupsHashtable.clear();
            int size = nameVec.size();

            for (int i = 0; i < size; i++) {
                groupsHashtable.put(nameVec.elementAt(i), " ");
            }
            Enumeration users = groupsHashtable.keys();
            while (users.hasMoreElements()) {
                Vector jidList = new SortedVector();
                group = users.nextElement().toString();
                Enumeration e = allJIDs.keys();
                while (e.hasMoreElements()) {
                    jid = e.nextElement().toString();
                    MenuItem item = (MenuItem) allJIDs.get(jid);
                    if (item.extras.contains(group)) {
                        jidList.addElement(jid);
                    }
                }
                connection.getRoster().put(group, jidList);
            }
        } catch (Throwable t) {
        } finally {
        }
    }

    /**
     * Creates a MenuItem for each item in the full roster and records each group name in
     * getRoster() with an empty-string placeholder, which rebuildGroupIndex later replaces. A
     * contact with no group tag is put in Friends. Only IOException is caught here; any other
     * exception reaches handleIncoming, which prints it and skips the remaining roster steps.
     */
    private void parseRoster(String content) {
        String temp = "", subscription_type;
        MenuItem menuItem;

        try {
            Vector vec = new Vector();
            String jid;
            Hashtable groupsHashtable = connection.getRoster();
			java.io.ByteArrayInputStream input = new java.io.ByteArrayInputStream(content.getBytes("UTF-8"));
			java.io.InputStreamReader reader = new java.io.InputStreamReader(input, "UTF-8");
			XmlTagReader parser = connection.resetParser(reader);
            int event = parser.nextTag();
            String tag;

            // The item branch does not advance event, so the tag it stopped on is examined in the
            // next pass and a following item is not skipped. Only the else branch reads ahead and
            // can end the loop.
            while (event != 0) {
                tag = parser.getTagName();
                if (tag.equals("item")) {
                    temp = "";
                    subscription_type = parser.getAttribute("subscription");
                    jid = parser.getAttribute("jid");

                    // The label is the name attribute with entities and &#039; decoded. A blank
                    // name falls back to the jid part before '@', or the whole jid, and a name
                    // ending with the excluded domain is cut at its '@'. Without a name attribute
                    // the label stays as the MenuItem constructor set it.
                    String buddyName = parser.getAttribute("name");
					menuItem = new MenuItem(jid, connection.getSession(), MenuItem.nextId);
                    if (buddyName != null) {
                        String buddyNick = "";
                        String jidEnd = buddyName;
                        if (jidEnd.endsWith("gmail.com")) {
                            jidEnd = jidEnd.substring(0, jidEnd.indexOf("@"));
                            buddyName = jidEnd;
                        }
                        if (buddyName.trim().equals("")) {
                            if (jid.indexOf("@") != -1)
                                buddyNick = jid.substring(0, jid.indexOf("@"));
                            else
                                buddyNick = jid;
                        } else {

                            String decodedName = HexHtmlCodec.unescapeXml(buddyName);
                            decodedName = decodeApostrophes(decodedName);

                            buddyNick = decodedName;

                        }

                        menuItem.label = buddyNick;

                    }

                    String tempStr = parser.getAttribute("ask");

                    vec = new Vector();
                    // Group tags follow item directly; the loop stops on the first other tag and
                    // leaves the parser there.
                    parser.nextTag();
                    tag = parser.getTagName();
                    while (tag.equals("group")) {
                        temp = parser.readElementBody();
                        groupsHashtable.put(temp, "");

                        vec.addElement(temp);

                        parser.nextTag();
                        tag = parser.getTagName();
                    }
                    int grp=vec.size();
                    if (grp== 0) {
                        vec.addElement("Friends");
                        groupsHashtable.put("Friends", "");
                    }
                    menuItem.extras = vec;
                    if(tempStr.equals("subscribe")){
                        menuItem.setIconName(Strings.pendingIcon);
                    }
                    menuItem.hint = subscription_type;
                    // A jid already present is replaced by the new MenuItem.
                    connection.getGroups().put(jid, menuItem);
                } else {
                    event = parser.nextTag();
                }
            }
        } catch (IOException e) {
           e.printStackTrace();
        } finally {
        }
    }

}
