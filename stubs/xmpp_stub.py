"""Stand-in for the Jabber and Google Talk servers, which can't be had here (Debian's ejabberd and prosody offer
neither SASL mechanism the client uses), on 127.0.0.1:
  5222: XMPP for both accounts, several users at once (accounts and their stored rosters in stubs/xmpp_accounts.txt):
        SASL TALKLY_V2 (the client's own: challenge X, answer lowerhex(MD5(X + password))) and X-GOOGLE-TOKEN (the
        token the sign-in stand-in issues), bind and session, rosters with subscriptions, presence, message and
        chat-state relay, messages with a body to a signed-out account kept and delivered at its next sign-in after
        its first presence, multi-user chat rooms (disco, create and unlock, invite, decline, join, groupchat, leave)
  8443: the Google sign-in service (https, self-signed certificate made at the first start):
        /accounts/ClientLogin and /accounts/IssueAuthToken
  8083: the connectivity probe (plain http: any GET answers 200)
Rosters live in memory from the data file on; they are not written back.
"""
import base64, codecs, hashlib, os, queue, socket, ssl, subprocess, threading, time, urllib.parse
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORTS = [5222, 8443, 8083]
HERE = os.path.dirname(os.path.abspath(__file__))
CERT, KEY, TRUST = [os.path.join(HERE, '.servers.xmpp_' + n) for n in ('cert.pem', 'key.pem', 'trust.p12')]
SASL = 'urn:ietf:params:xml:ns:xmpp-sasl'
STANZAS = 'urn:ietf:params:xml:ns:xmpp-stanzas'
MUC = 'http://jabber.org/protocol/muc'
STREAM = 'http://etherx.jabber.org/streams'
PASSWORDS, ROSTERS, MUC_SERVICES = {}, {}, {}
SESSIONS = {}      # bare jid -> [Conn] bound
ROOMS = {}         # room jid -> Room
PENDING = {}       # bare jid -> [subscription presence and messages kept while offline]
ASKED = set()      # (user, contact): contact's subscription request to user awaits an answer
LOCK = threading.RLock()


def load():
    with open(os.path.join(HERE, 'xmpp_accounts.txt'), encoding='utf-8') as f:
        for line in f:
            words = line.split()
            if not words or words[0].startswith('#'):
                continue
            if words[0] == 'muc':
                MUC_SERVICES[words[1]] = words[2]
                continue
            PASSWORDS[words[0]] = words[1]
            ROSTERS[words[0]] = dict((c, {'name': n, 'groups': [g], 'sub': s, 'ask': None})
                                     for c, n, g, s in (w.split('|') for w in words[2:]))


def digest(*parts):
    return hashlib.md5(':'.join(parts).encode('utf-8')).hexdigest()


def google_token(jid):
    """The token IssueAuthToken hands out for the account, and that X-GOOGLE-TOKEN must carry."""
    return digest('token', jid, PASSWORDS[jid])


def bare(jid):
    return (jid or '').split('/')[0]


def local(tag):
    return tag.split('}')[-1]


def ns(el):
    return el.tag[1:].split('}')[0] if el.tag.startswith('{') else ''


def esc(text):
    return text.replace('&', '&amp;').replace('<', '&lt;').replace('>', '&gt;').replace("'", '&apos;')


def xml(el, parent_ns='jabber:client'):
    """Serialises an element in the client's style: default namespaces only, single quotes."""
    out = '<' + local(el.tag)
    if ns(el) != parent_ns:
        out += " xmlns='%s'" % ns(el)
    for k, v in sorted(el.attrib.items(), key=lambda a: a[0] not in ('from', 'to')):
        k = 'xml:' + local(k) if k.startswith('{http://www.w3.org/XML/1998/namespace}') else local(k)
        out += " %s='%s'" % (k, esc(v))
    inner = esc(el.text or '') + ''.join(xml(c, ns(el)) + esc(c.tail or '') for c in el)
    return out + ('>%s</%s>' % (inner, local(el.tag)) if inner else '/>')


def item(contact, entry):
    return "<item jid='%s'%s subscription='%s'%s>%s</item>" % (
        contact, " name='%s'" % esc(entry['name']) if entry['name'] else '', entry['sub'],
        " ask='subscribe'" if entry['ask'] else '', ''.join('<group>%s</group>' % esc(g) for g in entry['groups']))


def deliver(jid, text):
    """Sends to the sessions of a bare jid, or to the one session of a full jid; False when none is there."""
    with LOCK:
        conns = [c for c in SESSIONS.get(bare(jid), []) if '/' not in jid or c.jid == jid]
    for c in conns:
        c.send(text)
    return bool(conns)


def push(owner, contact):
    """Roster push of one item to every session of the owner."""
    entry = ROSTERS[owner].get(contact)
    text = item(contact, entry) if entry else "<item jid='%s' subscription='remove'/>" % contact
    for c in SESSIONS.get(owner, []):
        c.send("<iq type='set' id='push%d' to='%s'><query xmlns='jabber:iq:roster'>%s</query></iq>"
               % (int(time.time() * 1000) % 100000, c.jid, text))


def subscription(owner, contact, to=None, frm=None, ask=None):
    """Sets the 'to' / 'from' halves of the owner's subscription to contact (an answer on 'to' ends the owner's
    request), then pushes the item."""
    roster = ROSTERS.setdefault(owner, {})
    entry = roster.get(contact)
    if entry is None:
        if not (to or frm or ask):
            return
        entry = roster[contact] = {'name': '', 'groups': [], 'sub': 'none', 'ask': None}
    has_to = entry['sub'] in ('to', 'both') if to is None else to
    has_from = entry['sub'] in ('from', 'both') if frm is None else frm
    entry['sub'] = {(True, True): 'both', (True, False): 'to', (False, True): 'from'}.get((has_to, has_from), 'none')
    if ask is not None or to is not None:
        entry['ask'] = 'subscribe' if ask else None
    push(owner, contact)


class Room:
    def __init__(self, jid, owner):
        self.jid, self.owner, self.locked, self.occupants = jid, owner, True, {}   # nick -> Conn

    def presence(self, nick, conn, kind=''):
        return ("<presence from='%s/%s'%s><x xmlns='%s#user'><item affiliation='%s' role='%s' jid='%s'/></x>"
                "</presence>" % (self.jid, nick, kind, MUC, 'owner' if bare(conn.jid) == self.owner else 'none',
                                 'none' if kind else 'participant', conn.jid))


class Conn(threading.Thread):
    def __init__(self, sock):
        threading.Thread.__init__(self, daemon=True)
        self.sock, self.out = sock, queue.Queue()
        self.user = self.jid = self.nonce = self.authzid = None
        self.available = None          # the last broadcast presence, None while unavailable

    # ---- output: one write a stanza, a little apart, as the client reads one frame at a time ----
    def send(self, text):
        self.out.put(text)

    def writer(self):
        while True:
            text = self.out.get()
            if text is None:
                break
            try:
                self.sock.sendall(text.encode('utf-8'))
            except OSError:
                break
            time.sleep(0.06)

    def run(self):
        threading.Thread(target=self.writer, daemon=True).start()
        parser, depth, decoder = None, 0, codecs.getincrementaldecoder('utf-8')('replace')
        try:
            while True:
                data = self.sock.recv(65536)
                if not data:
                    break
                text = decoder.decode(data)
                if text.lstrip().startswith(('<?xml', '<stream:stream')):
                    parser, depth = ET.XMLPullParser(['start', 'end']), 0
                if parser is None:
                    break
                parser.feed(text)
                for event, el in parser.read_events():
                    if event == 'start':
                        depth += 1
                        if depth == 1:
                            self.header(el)
                    else:
                        depth -= 1
                        if depth == 1:
                            with LOCK:
                                self.stanza(el)
                        elif depth == 0:
                            raise EOFError
        except (OSError, ET.ParseError, EOFError):
            pass
        with LOCK:
            self.gone()
        self.out.put(None)
        try:
            self.sock.close()
        except OSError:
            pass

    def header(self, el):
        domain = el.get('to', '')
        head = ("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='%s' id='%s' from='%s' "
                "version='1.0'>" % (STREAM, os.urandom(4).hex(), domain))
        if not any(j.endswith('@' + domain) for j in PASSWORDS):
            self.send(head + "<stream:error><host-unknown xmlns='urn:ietf:params:xml:ns:xmpp-streams'/>"
                             "</stream:error></stream:stream>")
            return
        if self.user is None:
            features = ("<mechanisms xmlns='%s'><mechanism>TALKLY_V2</mechanism><mechanism>X-GOOGLE-TOKEN"
                        "</mechanism></mechanisms>" % SASL)
        else:
            features = ("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>"
                        "<session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>")
        self.send(head + '<stream:features>%s</stream:features>' % features)

    def stanza(self, el):
        name = local(el.tag)
        if ns(el) == SASL:
            self.sasl(name, el)
        elif self.jid is None and name != 'iq':
            pass
        elif name == 'iq':
            self.iq(el)
        elif name == 'presence':
            self.presence(el)
        elif name == 'message':
            self.message(el)

    # ---- SASL ----
    def sasl(self, name, el):
        payload = base64.b64decode(el.text or '').decode('utf-8', 'replace')
        user = None
        if name == 'auth' and el.get('mechanism') == 'TALKLY_V2':
            self.authzid = dict(p.split('=', 1) for p in payload.split(',') if '=' in p).get('authzid')
            self.nonce = os.urandom(8).hex()
            self.send("<challenge xmlns='%s'>%s</challenge>" % (SASL, base64.b64encode(self.nonce.encode()).decode()))
            return
        if name == 'response' and self.nonce:
            fields = dict(p.split('=', 1) for p in payload.split(',') if '=' in p)
            jid = fields.get('authnid')
            if jid == self.authzid and jid in PASSWORDS and fields.get('password') == hashlib.md5(
                    (self.nonce + PASSWORDS[jid]).encode('utf-8')).hexdigest():
                user = jid
        elif name == 'auth' and el.get('mechanism') == 'X-GOOGLE-TOKEN':
            parts = payload.split('\0')
            if len(parts) == 3 and parts[1] in PASSWORDS and parts[2] == google_token(parts[1]):
                user = parts[1]
        self.nonce = None
        if user:
            self.user = user
            self.send("<success xmlns='%s'/>" % SASL)
        else:
            self.send("<failure xmlns='%s'><not-authorized/></failure>" % SASL)

    # ---- iq ----
    def iq(self, el):
        kind, id, to = el.get('type'), el.get('id', ''), el.get('to', '')
        query = el[0] if len(el) else None
        space = ns(query) if query is not None else ''
        if kind in ('result', 'error'):
            return
        if self.user is None:
            return self.error(el, 'not-authorized')
        if space == 'urn:ietf:params:xml:ns:xmpp-bind':
            resource = query.findtext('{%s}resource' % space) or 'r' + os.urandom(3).hex()
            self.jid = '%s/%s' % (self.user, resource)
            for old in [c for c in SESSIONS.get(self.user, []) if c.jid == self.jid]:
                old.send("<stream:error><conflict xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>"
                         "</stream:stream>")
                old.gone()
            SESSIONS.setdefault(self.user, []).append(self)
            self.send("<iq type='result' id='%s'><bind xmlns='%s'><jid>%s</jid></bind></iq>" % (id, space, self.jid))
        elif self.jid is None:
            self.error(el, 'not-authorized')
        elif space == 'urn:ietf:params:xml:ns:xmpp-session':
            self.send("<iq type='result' id='%s'/>" % id)
        elif space == 'jabber:iq:roster' and kind == 'get':
            self.send("<iq type='result' id='%s'><query xmlns='jabber:iq:roster'>%s</query></iq>"
                      % (id, ''.join(item(c, e) for c, e in ROSTERS[self.user].items())))
        elif space == 'jabber:iq:roster':
            self.roster_set(el, query)
        elif space == 'http://jabber.org/protocol/disco#items' and MUC_SERVICES.get(to):
            self.send("<iq type='result' id='%s' from='%s'><query xmlns='%s'><item jid='%s'/></query></iq>"
                      % (id, to, space, MUC_SERVICES[to]))
        elif space == 'http://jabber.org/protocol/disco#info' and to in MUC_SERVICES.values():
            self.send("<iq type='result' id='%s' from='%s'><query xmlns='%s'><identity category='conference' "
                      "type='text' name='Rooms'/><feature var='%s'/></query></iq>" % (id, to, space, MUC))
        elif space == MUC + '#owner' and bare(to) in ROOMS and ROOMS[bare(to)].owner == self.user:
            ROOMS[bare(to)].locked = False
            self.send("<iq type='result' id='%s' from='%s'/>" % (id, bare(to)))
        else:
            self.error(el, 'service-unavailable')

    def error(self, el, condition):
        self.send("<%s type='error' id='%s'%s><error type='cancel'><%s xmlns='%s'/></error></%s>"
                  % (local(el.tag), el.get('id', ''), " from='%s'" % el.get('to') if el.get('to') else '',
                     condition, STANZAS, local(el.tag)))

    def roster_set(self, el, query):
        entry = query.find('{jabber:iq:roster}item')
        contact = bare(entry.get('jid')) if entry is not None else ''
        if not contact or contact == self.user:
            return self.error(el, 'bad-request')
        roster = ROSTERS[self.user]
        self.send("<iq type='result' id='%s'/>" % el.get('id', ''))
        if entry.get('subscription') == 'remove':
            old = roster.pop(contact, None)
            push(self.user, contact)
            if old and old['sub'] in ('to', 'both'):
                self.subscribe_presence(contact, 'unsubscribe')
            if old and old['sub'] in ('from', 'both') or (self.user, contact) in ASKED:
                self.subscribe_presence(contact, 'unsubscribed')
            return
        old = roster.get(contact, {'sub': 'none', 'ask': None})
        roster[contact] = {'name': entry.get('name', ''), 'sub': old['sub'], 'ask': old['ask'],
                           'groups': [g.text or '' for g in entry.findall('{jabber:iq:roster}group')]}
        push(self.user, contact)

    # ---- presence ----
    def presence(self, el):
        to, kind = el.get('to'), el.get('type', '')
        if to and bare(to).split('@')[-1] in MUC_SERVICES.values():
            return self.room_presence(el, bare(to), to.partition('/')[2])
        if kind in ('subscribe', 'subscribed', 'unsubscribe', 'unsubscribed'):
            return self.subscribe_presence(bare(to), kind)
        if to:
            el.set('from', self.jid)
            deliver(to, xml(el))
            return
        if kind not in ('', 'unavailable'):
            return
        first = self.available is None
        el.set('from', self.jid)
        self.available = xml(el) if kind == '' else None
        self.broadcast(xml(el))
        if first and kind == '':
            for contact, entry in ROSTERS[self.user].items():
                if entry['sub'] in ('to', 'both'):
                    for c in SESSIONS.get(contact, []):
                        if c.available:
                            self.send(c.available)
            for text in PENDING.pop(self.user, []):
                self.send(text)

    def broadcast(self, text):
        for contact, entry in ROSTERS[self.user].items():
            if entry['sub'] in ('from', 'both'):
                deliver(contact, text)

    def subscribe_presence(self, contact, kind):
        """A subscription request or answer from this user to contact, as RFC 6121 handles it on both rosters."""
        if contact not in PASSWORDS:
            return
        if kind in ('subscribed', 'unsubscribed'):
            ASKED.discard((self.user, contact))
        if kind == 'subscribe':
            ASKED.add((contact, self.user))
            subscription(self.user, contact, ask=True)
        elif kind == 'subscribed':
            subscription(self.user, contact, frm=True)
            subscription(contact, self.user, to=True)
        elif kind == 'unsubscribe':
            subscription(self.user, contact, to=False)
            subscription(contact, self.user, frm=False)
        else:
            subscription(self.user, contact, frm=False)
            subscription(contact, self.user, to=False)
        text = "<presence from='%s' to='%s' type='%s'/>" % (self.user, contact, kind)
        if not deliver(contact, text) and kind == 'subscribe':
            PENDING.setdefault(contact, []).append(text)
        if kind == 'subscribed':
            for c in SESSIONS.get(self.user, []):
                if c.available:
                    deliver(contact, c.available)
        elif kind == 'unsubscribed':
            deliver(contact, "<presence from='%s' type='unavailable'/>" % self.jid)

    # ---- messages ----
    def message(self, el):
        to = el.get('to', '')
        if bare(to).split('@')[-1] in MUC_SERVICES.values():
            return self.room_message(el, bare(to))
        el.set('from', self.jid)
        text = xml(el)
        if deliver(to, text) or el.get('type') == 'error':
            return
        if bare(to) in PASSWORDS and not SESSIONS.get(bare(to)):
            if el.find('{jabber:client}body') is not None:
                PENDING.setdefault(bare(to), []).append(text)
        else:
            self.send("<message from='%s' type='error'><error type='cancel'><service-unavailable xmlns='%s'/>"
                      "</error></message>" % (to, STANZAS))

    # ---- multi-user chat ----
    def room_presence(self, el, jid, nick):
        room = ROOMS.get(jid)
        if el.get('type') == 'unavailable':
            if room and room.occupants.get(nick) is self:
                self.leave(room, nick)
            return
        if not nick:
            return
        if room is None:
            room = ROOMS[jid] = Room(jid, self.user)
        elif (room.locked and room.owner != self.user) or room.occupants.get(nick, self) is not self:
            return self.send("<presence from='%s/%s' type='error'><error type='cancel'><%s xmlns='%s'/></error>"
                             "</presence>" % (jid, nick, 'item-not-found' if room.locked else 'conflict', STANZAS))
        for n, c in room.occupants.items():
            self.send(room.presence(n, c))
        room.occupants[nick] = self
        for c in room.occupants.values():
            c.send(room.presence(nick, self))

    def leave(self, room, nick):
        for c in room.occupants.values():
            c.send(room.presence(nick, self, " type='unavailable'"))
        del room.occupants[nick]
        if not room.occupants:
            del ROOMS[room.jid]

    def room_message(self, el, jid):
        room = ROOMS.get(jid)
        x = el.find('{%s#user}x' % MUC)
        nick = [n for n, c in (room.occupants.items() if room else []) if c is self]
        if x is not None and len(x) and local(x[0].tag) in ('invite', 'decline'):
            answer = x[0]
            if local(answer.tag) == 'invite' and not nick:
                return
            target = answer.get('to', '')
            text = ("<message from='%s' to='%s'><x xmlns='%s#user'><%s from='%s'/></x></message>"
                    % (jid, target, MUC, local(answer.tag), self.jid if local(answer.tag) == 'invite' else self.user))
            deliver(target, text)
        elif el.get('type') == 'groupchat' and nick:
            body = el.find('{jabber:client}body')
            for c in room.occupants.values():
                c.send("<message from='%s/%s' to='%s' type='groupchat'>%s</message>"
                       % (jid, nick[0], c.jid, xml(body) if body is not None else ''))

    def gone(self):
        """The session ends: leaves its rooms, goes unavailable to its contacts."""
        conns = SESSIONS.get(self.user, [])
        if self in conns:
            conns.remove(self)
            for room in list(ROOMS.values()):
                for nick in [n for n, c in room.occupants.items() if c is self]:
                    self.leave(room, nick)
            if self.available:
                self.available = None
                self.broadcast("<presence from='%s' type='unavailable'/>" % self.jid)
        try:
            self.sock.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass


class SignIn(BaseHTTPRequestHandler):
    """The Google sign-in steps: ClientLogin checks the password and hands out SID/LSID, IssueAuthToken turns
    them into the token the XMPP server accepts (all derived from the data file); on the probe's port, 200."""
    protocol_version = 'HTTP/1.0'

    def log_message(self, *args):
        pass

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        q = dict((k, v.strip()) for k, v in urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        status, body = 404, ''
        if self.server.server_address[1] == PORTS[2]:
            status, body = 200, 'ok'
        elif url.path == '/accounts/ClientLogin':
            jid = q.get('Email', '')
            if PASSWORDS.get(jid) is not None and PASSWORDS[jid] == q.get('Passwd'):
                status, body = 200, 'SID=%s\nLSID=%s\nAuth=%s\n' % (
                    digest('sid', jid, PASSWORDS[jid]), digest('lsid', jid, PASSWORDS[jid]), digest('auth', jid))
            else:
                status, body = 403, 'Error=BadAuthentication\n'
        elif url.path == '/accounts/IssueAuthToken':
            status, body = 403, 'Error=BadAuthentication\n'
            for jid, password in PASSWORDS.items():
                if q.get('SID') == digest('sid', jid, password) and q.get('LSID') == digest('lsid', jid, password):
                    status, body = 200, google_token(jid)
        data = body.encode()
        self.send_response(status)
        self.send_header('Content-Type', 'text/plain')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def certificate():
    """A self-signed certificate for 127.0.0.1 and a PKCS12 trust store holding it (for the MIDlet's JVM)."""
    if not all(os.path.exists(f) for f in (CERT, KEY, TRUST)):
        if os.path.exists(TRUST):
            os.remove(TRUST)
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '3650', '-subj',
                        '/CN=127.0.0.1', '-addext', 'subjectAltName=IP:127.0.0.1', '-keyout', KEY, '-out', CERT],
                       check=True, capture_output=True)
        subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'xmpp-stub', '-file', CERT, '-keystore',
                        TRUST, '-storetype', 'PKCS12', '-storepass', 'changeit'], check=True, capture_output=True)


def start(host):
    load()
    certificate()
    listener = socket.create_server((host, PORTS[0]))

    def accept():
        while True:
            Conn(listener.accept()[0]).start()
    threading.Thread(target=accept, daemon=True).start()
    signin = ThreadingHTTPServer((host, PORTS[1]), SignIn)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(CERT, KEY)
    signin.socket = context.wrap_socket(signin.socket, server_side=True)
    probe = ThreadingHTTPServer((host, PORTS[2]), SignIn)
    for server in (signin, probe):
        threading.Thread(target=server.serve_forever, daemon=True).start()
