package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public final class XmppSession implements ProtocolListener {
    private int authStep = 0;
    private String jid;
    private String password;
    private String domain;
    private JabberAccount controller;
    private PollingConnection httpConnector;
    private String googleToken;

    public XmppSession(JabberAccount controller) {
        this.controller = controller;
        this.jid = "";
        this.password = "";
        this.domain = "";
    }

    public final String buildRequest(int requestType, String payload) {
        StringBuffer request = new StringBuffer();
        switch(requestType) {
            case 0:
                try {
                    this.controller.notifyStatus(Strings.connectingStatus);
                    if (this.controller.getSession().equals("G")) {
                        this.domain = "gmail.com";
                    }

                    if (!ChatConfig.standardXmpp) {
                        request.append("<?xml version='1.0' ?><").append("stream").append(":").append("stream").append(" to='").append(this.domain).append("' xmlns='").append("jabber").append(":").append("client").append("' xmlns:").append("stream").append("='").append("http://etherx.").append("jabber").append(".org/streams' version='1.0'>");
                        break;
                    }

                    // legacy servers get a stream header without XML declaration and version
                    if (ChatConfig.isSecure() && !this.domain.equals("gmail.com")) {
                        request.append("<").append("stream").append(":").append("stream ").append(" to='").append(this.domain).append("' xmlns='").append("jabber").append(":").append("client").append("' xmlns:").append("stream").append("='").append("http://etherx.").append("jabber").append(".org/streams").append("'>");
                    } else {
                        request.append("<?xml version='1.0' ?><").append("stream").append(":").append("stream").append(" to='").append(this.domain).append("' xmlns='").append("jabber").append(":").append("client").append("' xmlns:").append("stream").append("='").append("http://etherx.").append("jabber").append(".org/streams' version='1.0'>");
                    }
                } catch (Throwable e) {
                }
                break;
            case 1:
                try {
                    request.append("<iq type='get' to='").append(this.domain).append("' id='auth1'><query xmlns='jabber:iq:auth'/></iq>");
                } catch (Throwable e) {
                }
                break;
            case 2:
                try {
                    String userName = this.jid.substring(0, this.jid.indexOf("@"));
                    request.append("<iq type='set' id='auth2'><query xmlns='jabber:iq:auth'><username>").append(escapeXml(userName)).append("</username><password>").append(escapeXml(this.password)).append("</password><resource>").append("Talkly").append("</resource></query></iq>");
                } catch (Throwable e) {
                }
                break;
            case 3:
                try {
                    request.append("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='DIGEST-MD5'/>");
                } catch (Throwable e) {
                }
                break;
            case 4:
                try {
                    request.append("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='TALKLY_V2'>").append(payload).append("</auth>");
                    this.controller.setReady(true);
                } catch (Throwable e) {
                }
                break;
            case 5:
                try {
                    request.append("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>").append(payload).append("</response>");
                } catch (Throwable e) {
                }
                break;
            case 6:
                try {
                    request.append("<iq type='set' id='resourcebind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>Talkly</resource></bind></iq>").append("<iq to='").append(ChatConfig.getUserDomain()).append("' type='set' id='establish_sess'><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></iq>");
                } catch (Throwable e) {
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 14:
            case 15:
            case 18:
            default:
                break;
            case 11:
                try {
                    request.append("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='X-GOOGLE-TOKEN' xmlns:ga='http://www.google.com/talk/protocol/auth' ga:client-uses-full-bind-result='true'>").append(payload).append("</auth>");
                } catch (Throwable e) {
                }
                break;
            case 12:
                try {
                    request.append("<iq type='set' id='resourcebind'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>").append("Mobile").append("</resource></bind></iq>");
                } catch (Throwable e) {
                }
                break;
            case 13:
                try {
                    request.append("<iq to='").append(this.domain).append("' type='set' id='establish_sess'> <session xmlns='urn:ietf:params:xml:ns:xmpp-session'/> </iq>");
                } catch (Throwable e) {
                }
                break;
            case 16:
                try {
                    request.append("<iq type='get' to='gmail.com'>").append(" <query xmlns='http://jabber.org/protocol/disco#info'/>").append(" </iq>");
                } catch (Throwable e) {
                    Throwable cause = e;
                    e.printStackTrace();
                }
                break;
            case 17:
                try {
                    request.append("<iq type='get' to='").append(this.jid).append("' id='mail-request-1'><query xmlns='google:mail:notify'/></iq>");
                } catch (Throwable e) {
                    Throwable cause = e;
                    e.printStackTrace();
                }
                break;
            case 19:
                request.append("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
        }

        return request.toString();
    }

    public final void handleResponse(String response, String source, String target) {
        String iqPrefix = "<iq";

        try {
            ByteArrayInputStream input;
            InputStreamReader reader;
            XmlTagReader parser;
            int tag;
            if (response.indexOf("<mechanism>DIGEST-MD5</mechanism>") != -1) {
                this.controller.dispatchRequest(4, "");
                return;
            }

            if (response.indexOf("</stream:features>") != -1) {
                if (!this.controller.isReady()) {
                    this.controller.setReady(true);
                    if (this.domain.equals("gmail.com")) {
                        if (!this.googleToken.trim().equals("null")) {
                            this.controller.dispatchRequest(66, new String(this.googleToken));
                            return;
                        }

                        this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.authenticationFailed).toString());
                        return;
                    }

                    if (ChatConfig.standardXmpp || !this.controller.getSession().equals("M")) {
                        return;
                    }

                    String authData = new String(Base64.encode((new StringBuffer()).append("authzid=").append(this.jid).append(",text=").append(ChatConfig.avatarUrl).toString().getBytes()));
                    this.controller.dispatchRequest(43, authData);
                    return;
                }

                this.controller.dispatchRequest(67, "");
            } else if (response.indexOf("<?xml version='1.0'") != -1) {
                if (ChatConfig.isSecure() && ChatConfig.standardXmpp) {
                    if (response.indexOf("<stream:error") != -1) {
                        this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.authenticationFailed).toString());
                    } else {
                        this.controller.dispatchRequest(1, "");
                    }
                } else {
                    this.controller.dispatchRequest(1, "");
                }
            } else if (response.indexOf("xmlns:stream='http://etherx.jabber.org/streams") != -1 && response.indexOf("<stream:features>") == -1) {
                this.controller.dispatchRequest(1, "");
            }

            if (response.startsWith("<failure")) {
                String failureNamespace = null;
                synchronized(this) {
                    input = new ByteArrayInputStream(response.getBytes("UTF-8"));
                    reader = new InputStreamReader(input, "UTF-8");
                    tag = (parser = this.controller.resetParser(reader)).nextTag();

                    while(true) {
                        if (tag == 0) {
                            break;
                        }

                        if (failureNamespace == null) {
                            failureNamespace = parser.getAttribute("xmlns");
                        }

                        tag = parser.nextTag();
                    }
                }

                if (failureNamespace.equals("urn:ietf:params:xml:ns:xmpp-sasl")) {
                    this.controller.flush();
                    String failureText;
                    if (response.indexOf("<text>") != -1) {
                        failureText = response.substring(response.indexOf("<text>") + 6, response.indexOf("</text>"));
                        if (!failureText.trim().equals("")) {
                            this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(failureText).toString());
                            return;
                        }

                        this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.authenticationFailed).toString());
                        return;
                    }

                    if (!this.domain.equals("gmail.com")) {
                        this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.authenticationFailed).toString());
                        return;
                    }
                }
            }

            synchronized(this) {
                input = new ByteArrayInputStream(response.getBytes("UTF-8"));
                reader = new InputStreamReader(input, "UTF-8");
                tag = (parser = this.controller.resetParser(reader)).nextTag();
                String id = "";
                String type = "";
                String iqAttribute = "";

                for(; tag != 0; tag = parser.nextTag()) {
                    String tagName;
                    if ((tagName = parser.getTagName()).equals("iq")) {
                        type = parser.getAttribute("type");
                        id = parser.getAttribute("id");
                        iqAttribute = parser.getAttribute("iq");
                    }
                }

                if (response.startsWith(iqPrefix) && id.equals("resourcebind") && type.equals("result")) {
                    this.controller.dispatchRequest(68, "");
                    return;
                }

                if (response.startsWith(iqPrefix) && id.equals("establish_sess") && type.equals("result")) {
                    this.controller.dispatchRequest(69, "");
                    this.controller.setOnline();
                    return;
                }

                if (iqAttribute.equals("iq") && type.equals("error")) {
                    this.controller.disconnectAndNotify(Strings.connectionFailed);
                }

                if (response.trim().startsWith("<success")) {
                    this.controller.dispatchRequest(0, "");
                    return;
                }
            }

            if (!this.domain.equals("gmail.com")) {
                input = new ByteArrayInputStream(response.getBytes("UTF-8"));
                reader = new InputStreamReader(input, "UTF-8");
                tag = (parser = this.controller.resetParser(reader)).nextTag();
                String queryNamespace = "";
                String iqType = "";

                for(; tag != 0; tag = parser.nextTag()) {
                    String tagName;
                    if ((tagName = parser.getTagName()).equals("iq")) {
                        iqType = parser.getAttribute("type");
                    } else if (tagName.equals("query")) {
                        queryNamespace = parser.getAttribute("xmlns");
                    }
                }

                if (response.startsWith(iqPrefix) && iqType.equals("error")) {
                    this.controller.flush();
                    this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(" ").append(Strings.authenticationFailed).toString());
                    return;
                }

                if (response.startsWith(iqPrefix)) {
                    if (!queryNamespace.equals("jabber:iq:auth")) {
                        this.controller.dispatchRequest(69, "");
                        this.controller.setOnline();
                        return;
                    }

                    this.controller.dispatchRequest(2, "");
                }
            }

            response.trim().startsWith("<success");
            String challengeBody;
            StringBuffer message;
            if (response.startsWith("<challenge")) {
                if (ChatConfig.standardXmpp) {
                    // SASL DIGEST-MD5 challenge
                    input = new ByteArrayInputStream(response.getBytes("UTF-8"));
                    reader = new InputStreamReader(input, "UTF-8");
                    tag = (parser = this.controller.resetParser(reader)).nextTag();
                    challengeBody = null;

                    while(tag != 0) {
                        if (challengeBody == null) {
                            challengeBody = parser.readElementBody();
                        }

                        tag = parser.nextTag();
                    }

                    String challenge = new String(Base64.decode(challengeBody.getBytes()));
                    if (challenge.startsWith("rspauth")) {
                        this.controller.setReady(true);
                        this.controller.dispatchRequest(3, "");
                        return;
                    }

                    String nonce = "";
                    if (challenge.indexOf("nonce=") != -1) {
                        String nonceTail = challenge.substring(challenge.indexOf("nonce="));
                        String nonceField = nonceTail.substring(0, nonceTail.indexOf(","));
                        nonce = nonceField.substring(nonceField.indexOf("\"") + 1, nonceField.length() - 1);
                    }

                    String realm = "";
                    if (challenge.indexOf("realm=") != -1) {
                        String realmTail = challenge.substring(challenge.indexOf("realm="));
                        String realmField = realmTail.substring(0, realmTail.indexOf(","));
                        realm = realmField.substring(realmField.indexOf("\"") + 1, realmField.length() - 1);
                    }

                    byte[] nonceBytes = nonce.getBytes();
                    char[] passwordChars = this.password.toCharArray();
                    String digestUri = (new StringBuffer()).append("xmpp/").append(this.domain).toString();
                    DigestMd5Calculator calculator;
                    byte[] digestResponse = (calculator = new DigestMd5Calculator()).calculate(this.jid, passwordChars, nonceBytes, realm, digestUri);
                    calculator.clear();
                    String responseText = new String(digestResponse);
                    String encodedResponse = new String(Base64.encode(responseText.getBytes()));
                    this.controller.dispatchRequest(44, encodedResponse);
                    return;
                }

                input = new ByteArrayInputStream(response.getBytes("UTF-8"));
                reader = new InputStreamReader(input, "UTF-8");
                tag = (parser = this.controller.resetParser(reader)).nextTag();
                challengeBody = null;

                while(tag != 0) {
                    if (challengeBody == null) {
                        challengeBody = parser.readElementBody();
                    }

                    tag = parser.nextTag();
                }

                String challenge = new String(Base64.decode(challengeBody.getBytes()));
                String encodedPassword = encodePassword(this.password, challenge);
                String credentials = (new StringBuffer()).append("authnid=").append(this.jid).append(",").append("password=").append(encodedPassword).toString();
                String encodedCredentials = new String(Base64.encode(credentials.getBytes()));
                this.controller.dispatchRequest(44, encodedCredentials);
                return;
            }

            if (response.startsWith("<stream:error")) {
                if (response.indexOf("host-unknown") == -1 && response.indexOf("internal-server-error") == -1) {
                    this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.authenticationFailed).toString());
                    return;
                }

                message = new StringBuffer();
                this.controller.disconnectAndNotify(message.append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.serverUnavailable).toString());
                return;
            }

            if (response.startsWith("<stream:features>") && response.indexOf("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>") != -1) {
                this.controller.disconnectAndNotify(Strings.tlsRequired);
                return;
            }
        } catch (Throwable e) {
            if (this.controller != null) {
                this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.connectionFailed).toString());
            }
        }

    }

    public final void setCredentials(String account, String password) {
        String session = this.controller.getSession().toString();
        if (account.indexOf("@") == -1) {
            if (session.equals("M")) {
                this.domain = ChatConfig.getUserDomain();
            } else if (session.equals("G")) {
                this.domain = "gmail.com";
            }

            account = account + "@" + this.domain;
        } else {
            this.domain = account.substring(account.indexOf("@") + 1);
        }

        this.jid = account;
        this.password = password;
    }

    final void requestGoogleToken() {
        System.out.println("inside getGoogleToken()");
        this.authStep = 1;
        String query = "?accountType=HOSTED_OR_GOOGLE&Email=" + StringUtil.urlEncode(this.jid) + "&Passwd=" + StringUtil.urlEncode(this.password) + "&service=cl&source=YOUR_APP_SOURCE";
        String url = "https://" + ChatConfig.getGoogleLoginHost() + "/accounts/ClientLogin" + query;
        this.httpConnector = new PollingConnection(this, (byte)1, true);
        this.httpConnector.connectSecure(url, 80, query, null, true);
        System.out.println("m_objHttpConnector :: " + this.httpConnector);
    }

    public final void performCleanup() {
        try {
            if (this.httpConnector != null) {
                this.httpConnector.close();
                this.httpConnector = null;
            }

            this.password = null;
            this.domain = null;
            this.jid = null;
            this.controller = null;
        } catch (Exception e) {
            System.out.println("Exception in performCleanup   " + e);
        }

    }

    // TALKLY_V2 password field: lower-case hex MD5 of the decoded challenge followed by the password
    private static String encodePassword(String password, String challenge) throws IOException {
        byte[] data = (challenge + password).getBytes("UTF-8");
        Md5Digest md5 = new Md5Digest();
        md5.update(data, 0, data.length);
        byte[] digest = new byte[16];
        md5.digest(digest, 0);
        return Md5Digest.toHex(digest);
    }

    private static String escapeXml(String text) {
        try {
            int index = 0;

            int length;
            String rest = text;
            for(; (index = rest.indexOf('&', index)) != -1; ++index) {
                text = rest.substring(0, index) + "&#x" + "26" + ";";
                length = rest.length();
                rest = rest.substring(index + 1, length);
                text += rest;
                index += 3;
                rest = text;
            }

            for(index = 0; (index = text.indexOf('<', index)) != -1; ++index) {
                rest = text.substring(0, index) + "&#x" + "3c" + ";";
                length = text.length();
                text = text.substring(index + 1, length);
                rest += text;
                index += 3;
                text = rest;
            }

            for(index = 0; (index = text.indexOf('>', index)) != -1; ++index) {
                rest = text.substring(0, index) + "&#x" + "3e" + ";";
                length = text.length();
                text = text.substring(index + 1, length);
                rest += text;
                index += 3;
                text = rest;
            }
        } catch (Throwable e) {
        }

        return text;
    }

    public final void onStatus(int status) {
        System.out.println("on COnnect");
        this.httpConnector.markPending();
    }

    public final void onData(byte[] data, int length) {
        System.out.println("m_objHttpConnector is " + this.httpConnector + " closed");
        this.httpConnector.close();
        if (this.authStep == 1) {
            if (data == null) {
                this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.authenticationFailed).toString());
                System.out.println("AUTH 1 - p_dataRecd == null");
                return;
            }

            String body = new String(data);
            int authIndex = body.indexOf("Auth");
            if (authIndex <= 0) {
                this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.authenticationFailed).toString());
                return;
            }

            // ClientLogin answers "SID=...\nLSID=...\nAuth=..."
            body = body.substring(0, authIndex);
            int lsidIndex = body.indexOf("LSID");
            String sid = body.substring(4, lsidIndex).trim();
            String lsid = body.substring(lsidIndex + 5).trim();
            XmppSession session = this;
            System.out.println("inside issueAuthToken()");
            session.authStep = 2;
            String encodedSid = StringUtil.urlEncode(sid);
            String encodedLsid = StringUtil.urlEncode(lsid);
            String query = "?service=mail&Session=true&SID=" + encodedSid + "&LSID=" + encodedLsid;
            String url = "https://" + ChatConfig.getGoogleLoginHost() + "/accounts/IssueAuthToken" + query;
            session.httpConnector = new PollingConnection(session, (byte)1, true);
            session.httpConnector.connectSecure(url, 80, query, null, true);
            System.out.println("m_objHttpConnector is :: " + session.httpConnector);
        } else if (this.authStep == 2) {
            this.authStep = 0;
            if (data == null) {
                this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.connectionFailed).toString());
                System.out.println("AUTH 2 - p_dataRecd == null");
                return;
            }

            String body = new String(data).trim();
            System.out.println("GTALK ISSUE AUTH response received");
            body = "\u0000" + this.jid + "\u0000" + body;
            this.googleToken = new String(Base64.encode(body.getBytes()));
            this.controller.connectToDefaultHost();
            this.httpConnector = null;
        } else if (this.authStep == 3) {
            System.out.println("REPONSE OF KESTREL ALERT API");
            this.authStep = 0;
            System.out.println("p_dataRecd                 " + new String(data));
        }

    }

    public final void onError(int code, String message) {
        System.out.println("onBadResponseCodeRecd                " + code);
        System.out.println("p_respMsg                " + message);
        if (code == 403) {
            this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.authenticationFailed).toString());
        } else {
            this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(Strings.connectionFailed).toString());
        }

        this.performCleanup();
    }

    public final void onEvent(byte errorCode, int requestId) {
        System.out.println("p_errorCode             " + errorCode);
        String errorMessage = ChatConfig.getStatusLabel(errorCode);
        System.out.println("t_errorMsg " + errorMessage);
        this.controller.disconnectAndNotify((new StringBuffer()).append(this.controller.getProtocolName()).append(" ").append(":").append(" ").append(errorMessage).toString());
        this.httpConnector.close();
        this.httpConnector = null;
    }

    public final void onStart() {
        System.out.println("xmppLogin onNetworkAvailable             ");
    }

    public final void onStop() {
        System.out.println("onNetworkUnavailable             ");
    }

    public final void onFinish() {
        System.out.println("onCloseConnection");
    }
}
