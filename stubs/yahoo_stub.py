"""Stand-in for the Yahoo Messenger servers, which can't be had here, on 127.0.0.1:
  5050:                      the YMSG server: checks passwords (accounts in yahoo_accounts.txt), keeps each user's
                             buddy list and groups, authorisations, presence and status message; relays IMs, buzz and
                             typing between signed-in users (IMs wait for offline ones) and runs conferences
  5051 (YAHOO_ADDRESS_HOST): the address book, which keeps each user's nicknames for the buddies
and the Yahoo steps of the support servlet (SUPPORT_ROUTES, run in http_stub's process): the password token, the
cookies and crumb, and the address-book download (which it asks of port 5051). Tokens, crumbs and cookies are derived
from the account file, so both processes can check them.
"""
import base64, hashlib, os, random, re, socket, struct, threading, urllib.parse, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORTS = [5050, 5051]
HERE = os.path.dirname(os.path.abspath(__file__))
ACCOUNTS = os.path.join(HERE, 'yahoo_accounts.txt')
SEP = b'\xc0\x80'
SERVLET_KEY = b'SALT_PLACEHOLDER'
COOKIE_TAIL = '; expires=Thu, 15 Apr 2038 20:00:00 GMT; path=/; domain=.yahoo.com'
OFFLINE = '-1'


def load_accounts():
    """id -> {'password', 'name': (first, last), 'groups': {group: [buddies]}}, in the file's order."""
    accounts = {}
    with open(ACCOUNTS, encoding='utf-8') as f:
        for line in f:
            fields = line.split()
            if not fields or fields[0].startswith('#'):
                continue
            groups = {}
            for entry in fields[4:]:
                group, _, buddies = entry.partition('=')
                groups[group] = [b for b in buddies.split(',') if b]
            accounts[fields[0]] = {'password': fields[1], 'name': (fields[2], fields[3]), 'groups': groups}
    return accounts


def sign(kind, user):
    """A value only the holder of the user's password can have been given."""
    password = load_accounts().get(user, {}).get('password', '')
    return hashlib.md5('|'.join((kind, user, password)).encode('utf-8')).hexdigest()


def token(user):
    return '%s.%s' % (user, sign('token', user)[:20])


def crumb(user):
    return sign('crumb', user)[:12]


def cookies(user):
    return 'v=1&n=%s&l=%s/o' % (sign('Y', user)[:12], user), 'z=%s' % sign('T', user)[:24], sign('B', user)[:13]


def y64(data):
    return base64.b64encode(data).decode().translate(str.maketrans('+/=', '._-'))


def user_of_cookie(cookie):
    """The account whose Y cookie the text holds, or None."""
    match = re.search(r'Y=\s*([^;]*)', cookie or '')
    user = match and re.search(r'l=([^/&;]*)', match.group(1))
    return user.group(1) if user and cookies(user.group(1))[0] == match.group(1).strip() else None


# ---- support servlet steps (run in http_stub's process) ----

def servlet(handler, query, body):
    """YahooServlet: data = urlenc(base64(XOR(login URL, SALT_PLACEHOLDER))); pwtoken_get checks the password and
    gives the token, pwtoken_login turns the token into the crumb and cookies."""
    url = bytes(b ^ SERVLET_KEY[i % len(SERVLET_KEY)]
                for i, b in enumerate(base64.b64decode(query.get('data', '')))).decode('utf-8', 'replace')
    args = dict(urllib.parse.parse_qsl(urllib.parse.urlsplit(url).query, keep_blank_values=True))
    accounts = load_accounts()
    if '/pwtoken_get' in url:
        account = accounts.get(args.get('login', ''))
        if account is None or account['password'] != args.get('passwd'):
            return 200, b'100\r\n'
        return 200, ('0\r\nymsgr=%s\r\npartnerid=%s\r\n' % (token(args['login']), sign('partner', args['login'])[:8])).encode()
    if '/pwtoken_login' in url:
        user = args.get('token', '').rpartition('.')[0]
        if user not in accounts or token(user) != args['token']:
            return 200, b'100\r\n'
        y, t, b = cookies(user)
        return 200, ('0\r\ncrumb=%s\r\nY=%s\r\nT=%s\r\ncookieB=B=%s\r\n' % (crumb(user), y, t, b)).encode()
    return 400, b'bad request'


def nickname_servlet(handler, query, body):
    """YahooNicknameServlet: the signed-in user's address book, from the address-book server."""
    user = user_of_cookie(query.get('cookie') or handler.headers.get('Cookie'))
    if user is None:
        return 403, b''
    with urllib.request.urlopen('http://127.0.0.1:%d/book?user=%s' % (PORTS[1], user), timeout=5) as reply:
        return 200, reply.read()


SUPPORT_ROUTES = {'/YahooServlet/servlet/YahooServlet': servlet,
                  '/YahooServlet/servlet/YahooNicknameServlet': nickname_servlet}


# ---- YMSG server ----

def packet(service, status, sid, pairs):
    body = b''.join(str(k).encode() + SEP + (v if isinstance(v, bytes) else str(v).encode('utf-8')) + SEP
                    for k, v in pairs)
    return b'YMSG' + struct.pack('>HHHHII', 16, 0, len(body), service, status, sid) + body


class Session:
    def __init__(self, sock):
        self.sock, self.user, self.lock = sock, None, threading.Lock()
        self.sid = struct.unpack('>I', bytes(random.randint(0x10, 0x7f) for _ in range(4)))[0]
        self.challenge = ''.join(random.choice('abcdefghijklmnopqrstuvwxyz') for _ in range(24))
        self.status, self.message, self.away, self.invisible = '0', b'', None, False

    def send(self, service, status, pairs):
        with self.lock:
            try:
                self.sock.sendall(packet(service, status, self.sid, pairs))
            except OSError:
                pass


class Server:
    def __init__(self):
        self.lock = threading.RLock()
        accounts = load_accounts()
        self.names = dict((u, a['name']) for u, a in accounts.items())
        self.lists = dict((u, a['groups']) for u, a in accounts.items())
        # (watcher, buddy): the buddy lets the watcher see its presence
        self.allowed = set((u, b) for u, groups in self.lists.items() for g in groups.values() for b in g)
        self.online, self.queued, self.book = {}, {}, {}

    def listed(self, user, buddy):
        return any(buddy in members for members in self.lists.get(user, {}).values())

    def watchers(self, user):
        return [w for w in self.online if self.listed(w, user) and (w, user) in self.allowed]

    def presence(self, user):
        s = self.online[user]
        pairs = [(7, user), (10, s.status)]
        if s.message:
            pairs.append((19, s.message))
        if s.away is not None:
            pairs.append((47, s.away))
        return pairs

    def deliver(self, user, service, status, pairs, queue=False):
        if user in self.online:
            self.online[user].send(service, status, pairs)
        elif queue and user in self.lists:
            self.queued.setdefault(user, []).append((service, status, pairs))

    def announce(self, user, visible):
        for w in self.watchers(user):
            if visible:
                self.deliver(w, 0xF0, 0, self.presence(user))
            else:
                self.deliver(w, 0x02, 0, [(7, user), (10, OFFLINE)])

    def serve(self, sock):
        session = Session(sock)
        stream = sock.makefile('rb')
        try:
            while True:
                head = stream.read(20)
                if len(head) < 20:
                    break
                length, service, status = struct.unpack('>HHI', head[8:16])
                parts = stream.read(length).split(SEP)
                pairs = [(parts[i].decode('ascii', 'replace'), parts[i + 1]) for i in range(0, len(parts) - 1, 2)]
                with self.lock:
                    self.handle(session, service, status, pairs)
        except OSError:
            pass
        finally:
            with self.lock:
                if session.user and self.online.get(session.user) is session:
                    del self.online[session.user]
                    if not session.invisible:
                        for w in self.watchers(session.user):
                            self.deliver(w, 0x02, 0, [(7, session.user), (10, OFFLINE)])
            sock.close()

    def handle(self, s, service, status, pairs):
        def value(key, default=b''):
            return next((v for k, v in pairs if k == str(key)), default)

        def values(key):
            return [v.decode('utf-8', 'replace').partition(':')[0] for k, v in pairs if k == str(key)]

        me = s.user
        if service == 0x57:                                     # AUTH: session id and challenge
            s.send(0x57, 1, [(1, value(1)), (94, s.challenge), (13, 2)])
        elif service == 0x54:                                   # AUTHRESP: crumb + challenge, hashed
            user = value(0).decode('utf-8', 'replace')
            good = user in self.lists and value(277).decode() == cookies(user)[0] and value(307).decode() == \
                y64(hashlib.md5((crumb(user) + s.challenge).encode()).digest())
            if not good:
                s.send(0x54, 0, [(66, 13)])
                s.sock.shutdown(socket.SHUT_RDWR)
                return
            old = self.online.get(user)
            if old:
                old.send(0x02, 0xFFFFFFFF, [(1, user)])
                old.sock.shutdown(socket.SHUT_RDWR)
            s.user, s.invisible = user, status == 12
            self.online[user] = s
            y, t, _ = cookies(user)
            s.send(0x55, 0, [(1, user), (59, 'Y\t' + y + COOKIE_TAIL), (59, 'T\t' + t + COOKIE_TAIL),
                             (216, self.names[user][0]), (254, self.names[user][1])])
            s.send(0xF1, 0, [(1, user)] + [p for g, members in self.lists[user].items()
                                           for p in [(65, g)] + [(7, b) for b in members]])
            s.send(0xF0, 0, [(1, user)] + [p for g in self.lists[user].values() for b in g
                                           if (user, b) in self.allowed and b in self.online
                                           and not self.online[b].invisible for p in self.presence(b)])
            for queued in self.queued.pop(user, []):
                s.send(*queued)
            if not s.invisible:
                self.announce(user, True)
        elif me is None:
            return
        elif service == 0x06:                                   # MESSAGE (text or <ding>)
            to = value(5).decode('utf-8', 'replace')
            if to in self.online:
                self.deliver(to, 0x06, 1, [(4, me), (5, to), (14, value(14)), (97, 1)])
            elif to in self.lists:
                self.queued.setdefault(to, []).append((0x06, 5, [(5, to), (4, me), (14, value(14)), (97, 1)]))
        elif service == 0x4B:                                   # NOTIFY (typing)
            to = value(5).decode('utf-8', 'replace')
            self.deliver(to, 0x4B, 0x16, [(4, me), (5, to), (49, value(49)), (13, value(13)), (14, ' ')])
        elif service == 0xC6:                                   # status and status message
            s.status, s.message = value(10, b'0').decode(), value(19)
            s.away = value(47).decode() if value(47) else None
            if not s.invisible:
                for w in self.watchers(me):
                    self.deliver(w, 0xC6, 0, self.presence(me))
        elif service == 0xC5:                                   # visible (13=1) or invisible (13=2)
            s.invisible = value(13) == b'2'
            self.announce(me, not s.invisible)
        elif service == 0x83:                                   # ADDBUDDY
            buddy, group = value(7).decode('utf-8', 'replace'), value(65).decode('utf-8', 'replace')
            if buddy not in self.lists or buddy == me:
                s.send(0x83, 1, [(1, me), (7, buddy), (65, group), (66, 3)])
                return
            members = self.lists[me].setdefault(group, [])
            if buddy not in members:
                members.append(buddy)
            s.send(0x83, 1, [(1, me), (7, buddy), (65, group), (66, 0)])
            if (me, buddy) not in self.allowed:
                self.deliver(buddy, 0xD6, 3, [(4, me), (5, buddy), (14, value(14))], True)
            elif buddy in self.online and not self.online[buddy].invisible:
                s.send(0xF0, 0, self.presence(buddy))
        elif service == 0xD6:                                   # answer to an authorisation request
            asker = value(5).decode('utf-8', 'replace')
            if value(13) == b'1':
                self.allowed.add((asker, me))
                self.deliver(asker, 0xD6, 1, [(4, me), (5, asker), (13, 1), (14, ' ')], True)
                if asker in self.online and self.listed(asker, me) and not s.invisible:
                    self.deliver(asker, 0xF0, 0, self.presence(me))
            else:
                for members in self.lists.get(asker, {}).values():
                    if me in members:
                        members.remove(me)
                self.deliver(asker, 0xD6, 1, [(4, me), (5, asker), (13, 2), (14, value(14, b' '))], True)
        elif service == 0x84:                                   # REMBUDDY
            buddy, group = value(7).decode('utf-8', 'replace'), value(65).decode('utf-8', 'replace')
            members = self.lists[me].get(group, [])
            if buddy in members:
                members.remove(buddy)
                if not members:
                    del self.lists[me][group]
            if not self.listed(me, buddy):
                self.allowed.discard((me, buddy))
            s.send(0x84, 1, [(1, me), (7, buddy), (65, group), (66, 0)])
        elif service in (0x18, 0x1C):                           # conference invite, more invitees
            room = value(57)
            invitees = values(52) if service == 0x18 else value(51).decode('utf-8', 'replace').split(',')
            joined = [m for m in values(53) if m != me]
            for who in invitees:
                self.deliver(who, service, 0, [(1, who), (57, room), (50, me)] + [(53, m) for m in joined] +
                             [(52, m) for m in invitees] + [(58, value(58)), (13, 256)])
        elif service in (0x19, 0x1A, 0x1B):                     # join, decline, leave
            key = {0x19: 53, 0x1A: 54, 0x1B: 56}[service]
            for who in set(values(3)) - {me}:
                self.deliver(who, service, 0, [(1, who), (57, value(57)), (key, me)] +
                             ([(14, value(14))] if service == 0x1A else []))
        elif service == 0x1D:                                   # conference message
            for who in set(values(53)) - {me}:
                self.deliver(who, 0x1D, 0, [(1, who), (3, me), (57, value(57)), (14, value(14)), (97, 1)])


SERVER = None


class AddressBook(BaseHTTPRequestHandler):
    """The address book: GET /book?user=U (asked by the nickname servlet) lists U's nicknames; POST /yab/us stores
    the nicknames the XML body gives, for the user of the Y cookie."""
    protocol_version = 'HTTP/1.0'

    def log_message(self, *args):
        pass

    def reply(self, status, body):
        self.send_response(status)
        self.send_header('Content-Type', 'text/plain; charset=utf-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        user = urllib.parse.parse_qs(urllib.parse.urlsplit(self.path).query).get('user', [''])[0]
        with SERVER.lock:
            book = SERVER.book.get(user, {})
            self.reply(200, ''.join('%s\u00e8\u00f1%d\u00e8\u00f1%s\u00fa\u00e4' % (b, n, nick)
                                    for b, (n, nick) in book.items()).encode('utf-8'))

    def do_POST(self):
        user = user_of_cookie(self.headers.get('Cookie'))
        body = self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8', 'replace')
        if user is None:
            return self.reply(403, b'')
        entries = []
        with SERVER.lock:
            book = SERVER.book.setdefault(user, {})
            for ct in re.findall(r'<ct ([^>]*)>', body):
                attrs = dict(re.findall(r'(\w+)="([^"]*)"', ct))
                buddy = attrs.get('yi')
                if buddy:
                    number = book.get(buddy, (len(book) + 1, None))[0]
                    book[buddy] = (number, attrs.get('nn', buddy))
                    entries.append('<ct id="%d" yi="%s" nn="%s"/>' % (number, buddy, book[buddy][1]))
        self.reply(200, ('<?xml version="1.0" encoding="utf-8"?><ab k="%s">%s</ab>' % (user, ''.join(entries)))
                   .encode('utf-8'))


def start(host):
    global SERVER
    SERVER = Server()
    listener = socket.create_server((host, PORTS[0]))

    def accept():
        while True:
            sock, _ = listener.accept()
            threading.Thread(target=SERVER.serve, args=(sock,), daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()
    book = ThreadingHTTPServer((host, PORTS[1]), AddressBook)
    threading.Thread(target=book.serve_forever, daemon=True).start()
