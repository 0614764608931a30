/*
 * Converts between an outgoing message string with separator-delimited fields and an XMPP chat
 * stanza, and turns incoming stanzas into typing notices or delivered messages. buildMessage
 * splits the input into text, three style flags, a colour and a recipient, escapes them, and wraps
 * the text twice: once as a plain body and once as an XHTML-IM span whose inline style follows the
 * flags. parseStanza walks an incoming stanza's tags with a parser obtained from the account,
 * collecting sender, body and style. It then checks for chat-state markers and, for the remaining
 * stanzas, rescans through isOffline before handing the result to the account. All parsing and
 * delivery go through the shared account field, so it must be set and not yet released.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

final class XmppInstantMessage {

    /**
     * Supplies the tag parser and receives typing notices and messages; release sets it to null.
     */
    private JabberAccount _jabberAccount = null;

    public XmppInstantMessage(JabberAccount account) {
        _jabberAccount = account;
    }

    /**
     * Returns the full message stanza; an empty string comes back only when the final assembly
     * throws, while a failure earlier in the method propagates to the caller.
     */
    public final String buildMessage(String message) {

        String xmlns = "";
        StringBuffer ret = new StringBuffer();
        StringBuffer heading = new StringBuffer();
        StringBuffer closeXML = new StringBuffer();

        // The input holds six fields separated by "û", in this order: text, bold flag, italic
        // flag, underline flag, colour code and recipient JID. The text may itself hold "û", so it
        // is all that comes before the fifth separator from the end.
        int textEnd = message.length();
        // Example: for "hiûyouûtrueûfalseûfalseûff0000ûbob@host" the fifth separator from the end
        // follows "you", so text is "hiûyou" and the tokenizer sees the remaining five fields.
        // With fewer than five separators lastIndexOf returns -1, every later search stays at -1,
        // and the substring call on the next line throws StringIndexOutOfBoundsException, which is
        // not caught here.
        for (int i = 0; i < 5; i++)
            textEnd = message.lastIndexOf('û', textEnd - 1);
        String text = message.substring(0, textEnd);
        Tokenizer tokenizer = new Tokenizer(message.substring(textEnd + 1), "û");
        String isBold = tokenizer.nextElement().toString();
        String isItalic = tokenizer.nextElement().toString();
        String isUnderline = tokenizer.nextElement().toString();
        // Colour and JID are escaped because they end up inside single-quoted attribute values.
        String colorCode = HexHtmlCodec.escapeXml(tokenizer.nextElement().toString());
        String jid = HexHtmlCodec.escapeXml(tokenizer.nextElement().toString());

        // Each flag is true only for the exact text "true" after trimming.
        boolean bold = XmppInstantMessage.isTrue(isBold);
        boolean italic = XmppInstantMessage.isTrue(isItalic);
        boolean underline = XmppInstantMessage.isTrue(isUnderline);

        // The escaped text first goes into a plain body element, the fallback XHTML-IM sends
        // alongside the html element; the same escaped text is reused inside the span later.
        heading.append("<body>");
        text = HexHtmlCodec.escapeXml(text);
        heading.append(text);
        heading.append("</body>");

        // The eight branches cover every combination of the three flags, so heading always gains
        // the html and span opening tags. Plain and underline-only text use 9pt and all others
        // 12pt; bold alone uses arial, the rest bodoni mt.
        if (!bold & !italic & !underline) {
            // Normal

            closeXML.append("</span></body></html>");
            xmlns = "http://jabber.org/protocol/xhtml-im";

            heading.append("<html xmlns='" + xmlns + "'><body xmlns='http://www.w3.org/1999/xhtml'>");
            heading.append("<span style='font-weight: normal; font-size: 9pt; color: #" + colorCode + "; font-style: normal; font-family: bodoni mt'>");

        } else if (bold & !italic & !underline) {
            // Bold
            closeXML.append("</span></body></html>");
            xmlns = "http://jabber.org/protocol/xhtml-im";
            heading.append("<html xmlns='" + xmlns + "'><body xmlns='http://www.w3.org/1999/xhtml'>");
            heading.append("<span style='font-weight: bold; font-size: 9pt; color: #" + colorCode + "; font-style: normal; font-family: arial'>");

        } else if (bold & italic & !underline) {
            // Bold Italic
            closeXML.append("</span></body></html>");
            xmlns = "http://jabber.org/protocol/xhtml-im";
            heading.append("<html xmlns='" + xmlns + "'><body xmlns='http://www.w3.org/1999/xhtml'>");
            heading.append("<span style='font-weight: bold; font-size: 12pt; color: #" + colorCode + "; font-style: italic; font-family: bodoni mt'>");

        } else if (!bold & italic & !underline) {
            // Italic
            closeXML.append("</span></body></html>");
            xmlns = "http://jabber.org/protocol/xhtml-im";
            heading.append("<html xmlns='" + xmlns + "'><body xmlns='http://www.w3.org/1999/xhtml'>");
            heading.append("<span style='font-weight: normal; font-size: 12pt; color: #" + colorCode + "; font-style: italic; font-family: bodoni mt'>");

        } else if (!bold & italic & underline) {
            // Italic Underline

            closeXML.append("</span></body></html>");
            xmlns = "http://jabber.org/protocol/xhtml-im";
            heading.append("<html xmlns='" + xmlns + "'><body xmlns='http://www.w3.org/1999/xhtml'>");
            heading.append("<span style='font-weight: normal; font-size: 12pt; color: #" + colorCode + "; font-style: italic; font-family: bodoni mt; text-decoration: underline'>");

        } else if (bold & italic & underline) {
            // Bold Italic Underline

            closeXML.append("</span></body></html>");
            xmlns = "http://jabber.org/protocol/xhtml-im";
            heading.append("<html xmlns='" + xmlns + "'><body xmlns='http://www.w3.org/1999/xhtml'>");
            heading.append("<span style='font-weight: bold; font-size: 12pt; color: #" + colorCode + "; font-style: italic; font-family: bodoni mt; text-decoration: underline'>");

        } else if (bold & !italic & underline) {
            // Bold Underline

            closeXML.append("</span></body></html>");
            xmlns = "http://jabber.org/protocol/xhtml-im";
            heading.append("<html xmlns='" + xmlns + "'><body xmlns='http://www.w3.org/1999/xhtml'>");
            heading.append("<span style='font-weight: bold; font-size: 12pt; color: #" + colorCode + "; font-style: normal; font-family: bodoni mt; text-decoration: underline'>");

        } else if (!bold & !italic & underline) {
            // Underline
            closeXML.append("</span></body></html>");
            xmlns = "http://jabber.org/protocol/xhtml-im";
            heading.append("<html xmlns='" + xmlns + "'><body xmlns='http://www.w3.org/1999/xhtml'>");
            heading.append("<span style='font-weight: normal; font-size: 9pt; color: #" + colorCode + "; font-style: normal; font-family: bodoni mt; text-decoration: underline'>");
        }

        // closeXML holds only the closing tags, so prefixing heading turns it into the whole
        // payload: plain body, html, xhtml body and opening span.
        closeXML.insert(0, heading.toString());
        // the styled text goes between the opening span and the closing tags
        closeXML.insert(heading.length(), text);

        try {
            // The stanza also carries an active chat state plus two extension elements whose
            // attributes set saving to disabled and otr to false.
            ret.append("<message to='").append(jid).append("' type='chat' xml:lang='en'>").
                    append(closeXML.toString()).
                    append("<active xmlns='http://jabber.org/protocol/chatstates'/>").
                    append("<nos:x value='disabled' xmlns:nos='google:nosave'/>").
                    append("<arc:record otr='false' xmlns:arc='http://jabber.org/protocol/archive'/>").
                    append("</message>");
            return ret.toString();
        } catch (Throwable ex) {
            return "";
        }
    }

    /**
     * Prints the raw stanza, then either reports a typing state or delivers a message; any
     * failure, such as a style token without a colon or a released account, is caught and printed,
     * and nothing is delivered.
     */
    public final void parseStanza(String stanza) {

        System.out.println("parseStanza              " + stanza);
        String message = "";
        String from = "";
        String type = "";

        boolean isBold = false;
        boolean isItalic = false;
        boolean isUnderline = false;
        String color = "000000";

        XmlTagReader parser = null;
        ByteArrayInputStream bis = null;

        try {


            bis = new ByteArrayInputStream(stanza.getBytes("UTF-8"));

            InputStreamReader reader = new InputStreamReader(bis, "UTF-8");

            // resetParser is called again inside isOffline with a new reader, so this loop runs to
            // the end of input before that call.
            parser = _jabberAccount.resetParser(reader);

            // 0 marks the end of the input
            int eventType = parser.nextTag();
            while (eventType != 0) {
                String tagName = parser.getTagName();
                if (tagName.equals("message")) {
                    type = parser.getAttribute("type");
                    from = parser.getAttribute("from");
                    // The resource after the first slash is dropped, e.g. "bob@host/phone" becomes
                    // "bob@host".
                    if (from.indexOf("/") != -1) {
                        from = from.substring(0, from.indexOf("/"));
                    }

                } else if (tagName.equals("span")) {

                    String style = parser.getAttribute("style");
                    Hashtable styles = new Hashtable();
                    // Splits on semicolons, then each non-blank token on its first colon: "color:
                    // #ff0000; font-weight: bold" gives color=#ff0000 and font-weight=bold. A
                    // token with no colon makes indexOf return -1 and substring throw, which ends
                    // the whole parse in the outer catch.
                    Tokenizer tokenizer = new Tokenizer(style, ";");
                    while (tokenizer.hasMoreTokens()) {
                        String token = tokenizer.nextElement().toString();
                        if (!token.trim().equals("")) {
                            String prop = token.substring(0, token.indexOf(":"));
                            String value = token.substring(token.indexOf(":") + 1);
                            styles.put(prop.trim(), value.trim());
                        }
                    }

                    if (styles.containsKey("color")) {
                        color = (String) styles.get("color");
                        // A leading "#" is dropped when present, e.g. "#ff0000" becomes "ff0000".
                        if (color.startsWith("#")) {
                            color = color.substring(1);
                        }
                    }

                    // Later spans override earlier ones; a missing font-weight or font-style keeps
                    // the previous value, while a missing text-decoration resets underline to
                    // false.
                    if (styles.containsKey("font-weight")) {
                        if (styles.get("font-weight").toString().toLowerCase().equals("bold")) {
                            isBold = true;
                        } else {
                            isBold = false;
                        }
                    }

                    if (styles.containsKey("font-style")) {
                        if (styles.get("font-style").toString().toLowerCase().equals("italic")) {
                            isItalic = true;
                        } else {
                            isItalic = false;
                        }
                    }

                    if (styles.containsKey("text-decoration")) {
                        if (styles.get("text-decoration").toString().toLowerCase().equals("underline")) {
                            isUnderline = true;
                        } else {
                            isUnderline = false;
                        }
                    } else {
                        isUnderline = false;
                    }
                } else if (tagName.equals("font")) {
                    // For a font element the flags come from a lowercase search of the whole
                    // stanza for <b>, <i> and <u>, not from this element's own children.
                    color = parser.getAttribute("color");
                    if (color.startsWith("#")) {
                        color = color.substring(1);
                    }

                    if (stanza.toLowerCase().indexOf("<b>") != -1) {
                        isBold = true;
                    } else {
                        isBold = false;
                    }

                    if (stanza.toLowerCase().indexOf("<i>") != -1) {
                        isItalic = true;
                    } else {
                        isItalic = false;
                    }

                    if (stanza.toLowerCase().indexOf("<u>") != -1) {
                        isUnderline = true;
                    } else {
                        isUnderline = false;
                    }

                } else if (tagName.equals("body")) {
                    // Only the first non-empty body read is kept; in stanzas built by buildMessage
                    // that is the plain body placed before the html part.
                    if (message.equals("")) {
                        message = parser.readElementBody();

                    }
                }
                eventType = parser.nextTag();
            }


            type.equals("headline");

            // The chat-state checks are raw substring searches and apply only when the stanza has
            // no body, so any stanza with a body goes on to delivery. The paused, gone and
            // inactive tests need a space after the name, so "<paused/>" is not matched and falls
            // through to the later tests.
            if (stanza.indexOf("<composing") >= 0
                    && stanza.indexOf("<body") == -1) {
                // true is sent only for composing; every other chat state sends false.
                notifyTyping(from, true);
                return;
            } else if (((stanza.indexOf("<paused ") >= 0) || (stanza.indexOf("<gone ") >= 0) || (stanza.indexOf("<inactive ") >= 0))
                    && stanza.indexOf("<body") == -1) {
                notifyTyping(from, false);
                return;
            } else if (stanza.indexOf("<active") >= 0
                    && stanza.indexOf("<body") == -1) {
                notifyTyping(from, false);
                return;
            } else {
                if (message == null) {
                    return;
                }
                // The stanza is parsed a second time here.
                boolean isOffline = isOffline(stanza);
                if (isOffline) {
                    // Offline messages with blank text are dropped, while online ones are passed
                    // to sendMessage even when empty.
                    if (!message.trim().equals("")) {
                        if (from.indexOf((int) '/') != -1) {
                            _jabberAccount.receiveOfflineMessage(from.substring(0, from.indexOf((int) '/')), message, isBold, isItalic, isUnderline, color);
                        } else {
                            _jabberAccount.receiveOfflineMessage(from, message, isBold, isItalic, isUnderline, color);
                        }

                    }
                } else {
                    if (from.indexOf((int) '/') != -1) {
                        _jabberAccount.sendMessage(from.substring(0, from.indexOf((int) '/')), message, isBold, isItalic, isUnderline, color);
                    } else {
                        _jabberAccount.sendMessage(from, message, isBold, isItalic, isUnderline, color);
                    }
                }
            }
        } catch (Throwable e) {
            System.out.println("XMPPInstantMessage takeResponse Exception " + e.getMessage());
        }

    }

    /**
     * Forwards the typing state unchanged to the account's sendSubscription.
     */
    private void notifyTyping(String jid, boolean isFrom) {
        _jabberAccount.sendSubscription(jid, isFrom);

    }

    /**
     * Returns true at the first offline tag, or at the first x tag whose stamp attribute is
     * non-empty, and false at the end of input or when building the reader or parser throws.
     */
    private boolean isOffline(String stanza) {
        try {
            synchronized (this) {
                ByteArrayInputStream bis = new ByteArrayInputStream(stanza.getBytes("UTF-8"));

                InputStreamReader reader = new InputStreamReader(bis, "UTF-8");

                XmlTagReader parser = _jabberAccount.resetParser(reader);

                // 0 marks the end of the input
                int eventType = parser.nextTag();
                while (eventType != 0) {
                    String tagName = parser.getTagName();
                    try {
                        if (tagName.equals("offline")) {
                            return true;
                        } else if (tagName.equals("x")) {
                            String stamp = parser.getAttribute("stamp");
                            if (stamp.equals("")) {
                                eventType = parser.nextTag();
                            } else {
                                return true;
                            }
                        } else {
                            eventType = parser.nextTag();
                        }
                    } catch (Throwable e) {
                        System.out.println("XMPPInstantMessage isOffline Exception " + e.getMessage());
                    }
                }

            }
            return false;
        } catch (Exception e) {
            System.out.println("Exception in isoffline :::::::::::::" + e.getMessage());
            return false;
        }
    }

    /**
     * " true " counts as true, while "True" and "TRUE" do not; a null value throws
     * NullPointerException.
     */
    private static boolean isTrue(String value) {
        if (value.trim().equals("true")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Afterwards parseStanza catches and prints a NullPointerException for every stanza, while
     * buildMessage does not touch the account and keeps working.
     */
    public final void release() {
        _jabberAccount = null;
    }
}
