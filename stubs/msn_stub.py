"""Stand-in for the MSN Messenger servers (MSNP11), which can't be had here, on 127.0.0.1:
  1863: the dispatch server, which sends each client on to the notification server
  1864: the notification server: checks sign-in tickets (accounts in msn_accounts.txt) and the answer to its
        challenge (CHL/QRY, from the product id and its key in PRODUCTS), keeps each user's lists
        (forward, allow, block, reverse, pending) and groups, presence and personal message, and rings the invited
        users of a switchboard
  1865: the switchboard: relays messages, typing and nudges between the users of a chat, conferences included
and the MSN steps of the HTTP stand-ins (run in http_stub's process): the ticket step of the support servlet
(SUPPORT_ROUTES) and the list-recovery page of the file host (LICENCE_ROUTES), which fetches the list from 1864.
Tickets are derived from the account file, so both processes can check them.
"""
import base64, hashlib, os, random, socket, struct, threading, time, traceback, urllib.parse

PORTS = [1863, 1864, 1865]
HERE = os.path.dirname(os.path.abspath(__file__))
ACCOUNTS = os.path.join(HERE, 'msn_accounts.txt')
HOST = '127.0.0.1'
SALT = b'imSalt'
FL, AL, BL, RL, PL = 1, 2, 4, 8, 16
LISTS = {'FL': FL, 'AL': AL, 'BL': BL, 'RL': RL, 'PL': PL}
EMPTY_PSM = b'<Data><PSM></PSM><CurrentMedia></CurrentMedia></Data>'
CLIENT_ID = '1985855532'
PAYLOAD_COMMANDS = ('UUX', 'QRY', 'MSG')
PRODUCTS = {'YOUR_PRODUCT_ID': 'YOUR_PRODUCT_KEY'}   # product id -> key: the client build the server knows


def load_accounts():
    """address -> (password, nick, {group: [contacts]}), in the file's order."""
    accounts = {}
    with open(ACCOUNTS, encoding='utf-8') as f:
        for line in f:
            fields = line.split()
            if fields and not fields[0].startswith('#'):
                groups = dict((g, [c for c in cs.split(',') if c]) for g, _, cs in (e.partition('=') for e in fields[3:]))
                accounts[fields[0]] = (fields[1], fields[2], groups)
    return accounts


def ticket(user):
    """The sign-in ticket: only the holder of the user's password is given it."""
    account = load_accounts().get(user)
    digest = hashlib.sha1(('%s:%s' % (user, account[0] if account else '')).encode()).hexdigest()
    return 't=%s&p=%s' % (digest[:24], digest[24:])


def unsalt(value):
    """Reverses the client's password encoding: Base64 of the UTF-8 bytes XOR-ed with the salt, repeated."""
    data = base64.b64decode(value)
    return bytes(b ^ SALT[i % len(SALT)] for i, b in enumerate(data)).decode('utf-8')


def raw_query(handler):
    """Query values of the request, not yet decoded (the Base64 password is sent unescaped, '+' included)."""
    query = urllib.parse.urlsplit(handler.path).query
    return dict(p.split('=', 1) for p in query.split('&') if '=' in p)


def password_of(query, name, encoded):
    value = query.get(name, '')
    return urllib.parse.unquote_plus(unsalt(value)) if encoded else urllib.parse.unquote_plus(value)


def ticket_route(handler, query, body):
    """GET /MSNServlet/servlet/MSNServlet?serv=ver1.0&username=U&password=P&challenge=C[&Encoded=true]"""
    raw = raw_query(handler)
    user = urllib.parse.unquote_plus(raw.get('username', ''))
    try:
        password = password_of(raw, 'password', raw.get('Encoded') == 'true')
    except Exception:
        password = None
    account = load_accounts().get(user)
    if account is None or account[0] != password:
        return 200, b'401 Unauthorized'
    return 200, ticket(user).encode()


def list_recovery_route(handler, query, body):
    """GET /espmss/...?serv=msn1&user=U&pass=urlenc(Base64(salted password)): the user's list as the NS gives it."""
    user = query.get('user', '')
    account = load_accounts().get(user)
    try:
        ok = account is not None and unsalt(query.get('pass', '')) == account[0]
    except Exception:
        ok = False
    if not ok:
        return 200, b'~1'
    try:
        s = socket.create_connection((HOST, 1864), 5)
        f = s.makefile('rb')
        s.sendall(('VER 1 MSNP11 CVR0\r\nUSR 2 TWN I %s\r\nUSR 3 TWN S %s\r\nSYN 4 0 0\r\n' % (user, ticket(user))).encode())
        lines, total = [], None
        while total is None or len(lines) < total:
            line = f.readline().decode('utf-8').rstrip('\r\n')
            parts = line.split(' ')
            if parts[0] == 'SYN':
                version, total = parts[2], int(parts[4]) + int(parts[5])
            elif parts[0] in ('LSG', 'LST'):
                lines.append(line)
            elif not line or parts[0].isdigit():
                return 200, b'~1'
        s.sendall(b'OUT\r\n')
        s.close()
    except (OSError, ValueError, IndexError):
        return 200, b'~1'
    return 200, ('SYN 1 %s %s \r\n' % (version, version) + ''.join(l + '\r\n' for l in lines)).encode('utf-8')


SUPPORT_ROUTES = {'/MSNServlet/servlet/MSNServlet': ticket_route}
LICENCE_ROUTES = {'/espmss/': list_recovery_route}


class User(object):
    def __init__(self, email, password, nick):
        self.email, self.password, self.nick = email, password, nick
        self.psm = EMPTY_PSM
        self.status = 'FLN'
        self.ns = None
        self.version = 1
        self.groups = {}            # group id -> name
        self.contacts = {}          # address -> {'mask', 'guid', 'groups': [group ids], 'nick'}

    def entry(self, email):
        return self.contacts.setdefault(email, {'mask': 0, 'guid': None, 'groups': [], 'nick': email})

    def by_guid(self, guid):
        for email, c in self.contacts.items():
            if c['guid'] == guid:
                return email, c
        return None, None


LOCK = threading.RLock()
USERS = {}
KEYS = {}       # switchboard key -> (address, sid or None for a new switchboard)
BOARDS = {}     # sid -> {address: Conn}


def new_id():
    return '%08x-%04x-%04x-%04x-%012x' % (random.getrandbits(32), random.getrandbits(16), random.getrandbits(16),
                                          random.getrandbits(16), random.getrandbits(48))


def load_users():
    accounts = load_accounts()
    for email, (password, nick, groups) in accounts.items():
        USERS[email] = User(email, password, nick)
    for email, (password, nick, groups) in accounts.items():
        user = USERS[email]
        for name, members in groups.items():
            gid = new_id()
            user.groups[gid] = name
            for other in members:
                c = user.entry(other)
                c['mask'] |= FL | AL
                c['guid'] = c['guid'] or new_id()
                c['nick'] = USERS[other].nick
                c['groups'].append(gid)
                USERS[other].entry(email)['mask'] |= RL | AL


def visible(user, viewer):
    """Whether viewer sees user online."""
    return user.ns is not None and user.status not in ('FLN', 'HDN') and not user.entry(viewer.email)['mask'] & BL


def watchers(user):
    return [w for w in USERS.values() if w.ns is not None and w.status != 'FLN' and w.entry(user.email)['mask'] & FL]


def ubx(user):
    return b'UBX %s %d\r\n' % (user.email.encode(), len(user.psm)) + user.psm


def tell_presence(user, watcher, with_psm=False):
    if visible(user, watcher):
        watcher.ns.send('NLN %s %s %s %s\r\n' % (user.status, user.email, user.nick, CLIENT_ID))
        if with_psm:
            watcher.ns.send(ubx(user))
    else:
        watcher.ns.send('FLN %s\r\n' % user.email)


class Conn(object):
    def __init__(self, sock):
        self.sock, self.user, self.sid, self.challenge = sock, None, None, None
        self.send_lock = threading.Lock()

    def send(self, data):
        with self.send_lock:
            try:
                self.sock.sendall(data.encode('utf-8') if isinstance(data, str) else data)
            except OSError:
                pass

    def close(self):
        try:
            self.sock.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass
        self.sock.close()

    def commands(self):
        """(tokens, payload) per command; lines end in CRLF or LF, payload commands carry their length last."""
        buf = b''
        while True:
            while b'\n' not in buf:
                data = self.sock.recv(4096)
                if not data:
                    return
                buf += data
            line, buf = buf.split(b'\n', 1)
            parts = line.rstrip(b'\r').decode('utf-8', 'replace').split(' ')
            payload = None
            if parts[0] in PAYLOAD_COMMANDS and len(parts) > 2:
                n = int(parts[-1])
                while len(buf) < n:
                    data = self.sock.recv(4096)
                    if not data:
                        return
                    buf += data
                payload, buf = buf[:n], buf[n:]
            yield parts, payload


def serve(port, handler):
    server = socket.socket()
    server.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    server.bind((HOST, port))
    server.listen(20)

    def run(sock):
        conn = Conn(sock)
        try:
            handler(conn)
        except OSError:
            pass
        except Exception:
            traceback.print_exc()
        finally:
            with LOCK:
                (ns_closed if handler is notification else sb_closed)(conn)
            conn.close()

    def accept():
        while True:
            sock, _ = server.accept()
            threading.Thread(target=run, args=(sock,), daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()


def hello(conn, parts):
    if parts[0] == 'VER':
        conn.send('VER %s MSNP11 CVR0\r\n' % parts[1])
    elif parts[0] == 'CVR':
        conn.send('CVR %s 7.0.0813 7.0.0813 7.0.0813 http://%s/ http://%s/\r\n' % (parts[1], HOST, HOST))
    else:
        return False
    return True


def dispatch(conn):
    for parts, _ in conn.commands():
        if not hello(conn, parts) and parts[0] == 'USR':
            conn.send('XFR %s NS %s:1864 0 %s:1863\r\n' % (parts[1], HOST, HOST))


def notification(conn):
    for parts, payload in conn.commands():
        with LOCK:
            if not hello(conn, parts):
                if parts[0] == 'OUT':
                    return
                if conn.user is None and parts[0] not in ('USR', 'PNG'):
                    conn.send('911 %s\r\n' % parts[1])
                    return
                NS_COMMANDS.get(parts[0], lambda c, p, d: None)(conn, parts, payload)


def ns_usr(conn, parts, payload):
    tid, email = parts[1], conn.email if parts[3] == 'S' and hasattr(conn, 'email') else parts[-1]
    user = USERS.get(email)
    if parts[3] == 'I':
        if user is None:
            conn.send('911 %s\r\n' % tid)
            return
        conn.email = email
        conn.send('USR %s TWN S lc=1033,id=507,tw=40,fs=1,ct=%d,kpp=1,kv=5,ver=2.1.0173.1,tpf=%032xzz\r\n'
                  % (tid, time.time(), random.getrandbits(128)))
    elif user is None or parts[4] != ticket(email):
        conn.send('911 %s\r\n' % tid)
    else:
        old = user.ns
        if old is not None and old is not conn:
            old.send('OUT OTH\r\n')
            ns_closed(old)
            old.close()
        conn.user, user.ns = user, conn
        conn.send('USR %s OK %s %s 1 0\r\n' % (tid, email, user.nick))


def ns_syn(conn, parts, payload):
    user, tid = conn.user, parts[1]
    if parts[2] == parts[3] == str(user.version):
        conn.send('SYN %s %d %d\r\n' % (tid, user.version, user.version))
        return
    listed = [(e, c) for e, c in user.contacts.items() if c['mask']]
    out = ['SYN %s %d %d %d %d' % (tid, user.version, user.version, len(listed), len(user.groups)), 'GTC A', 'BLP AL']
    out += ['LSG %s %s' % (name, gid) for gid, name in user.groups.items()]
    for email, c in listed:
        if c['mask'] & FL:
            out.append(('LST N=%s F=%s C=%s %d %s' % (email, c['nick'], c['guid'], c['mask'], ','.join(c['groups']))).strip())
        else:
            out.append('LST N=%s %d' % (email, c['mask']))
    conn.send(''.join(line + '\r\n' for line in out))


def ns_chg(conn, parts, payload):
    user, first, shown = conn.user, conn.user.status == 'FLN', conn.user.status in ('FLN', 'HDN')
    user.status = parts[2]
    conn.send(' '.join(parts) + '\r\n')
    if first:
        for email, c in user.contacts.items():
            other = USERS.get(email)
            if c['mask'] & FL and other is not None and visible(other, user):
                conn.send('ILN %s %s %s %s %s\r\n' % (parts[1], other.status, email, other.nick, CLIENT_ID))
                conn.send(ubx(other))
        conn.challenge = str(random.randrange(10 ** 19, 10 ** 20))
        conn.send('CHL 0 %s\r\n' % conn.challenge)
    for w in watchers(user):
        if w is not user:
            tell_presence(user, w, shown)


def ns_uux(conn, parts, payload):
    user = conn.user
    user.psm = payload or EMPTY_PSM
    conn.send('UUX %s 0\r\n' % parts[1])
    for w in watchers(user):
        if visible(user, w):
            w.ns.send(ubx(user))


def ns_adg(conn, parts, payload):
    gid = new_id()
    conn.user.groups[gid] = parts[2]
    conn.user.version += 1
    conn.send('ADG %s %s %s\r\n' % (parts[1], parts[2], gid))


def ns_adc(conn, parts, payload):
    user, tid, lst = conn.user, parts[1], parts[2]
    if parts[3].startswith('C='):                       # ADC id FL C=guid group
        email, c = user.by_guid(parts[3][2:])
        if c is None or parts[4] not in user.groups:
            conn.send('216 %s\r\n' % tid)
            return
        if parts[4] not in c['groups']:
            c['groups'].append(parts[4])
    else:
        email = parts[3][2:]
        other = USERS.get(email)
        if other is None:
            conn.send('208 %s\r\n' % tid)
            return
        c = user.entry(email)
        if lst == 'FL':
            c['guid'] = c['guid'] or new_id()
            c['nick'] = parts[4][2:] if len(parts) > 4 and parts[4].startswith('F=') else other.nick
            parts = parts[:4] + ['F=' + c['nick'], 'C=' + c['guid']]
        c['mask'] |= LISTS[lst]
        if lst in ('AL', 'BL'):
            c['mask'] &= ~(PL | (BL if lst == 'AL' else AL))
        mine = other.entry(user.email)
        if lst == 'FL' and not mine['mask'] & RL:
            mine['mask'] |= RL | PL
            other.version += 1
            if other.ns is not None:
                other.ns.send('ADC 0 RL N=%s F=%s\r\n' % (user.email, user.nick))
    user.version += 1
    conn.send(' '.join(parts) + '\r\n')
    if parts[3].startswith('C='):
        return
    if lst == 'FL' and visible(other, user):
        conn.send('NLN %s %s %s %s\r\n' % (other.status, email, other.nick, CLIENT_ID))
    if lst in ('AL', 'BL') and other.ns is not None and other.status != 'FLN' and mine['mask'] & FL:
        tell_presence(user, other, True)


def ns_rem(conn, parts, payload):
    user, tid, lst = conn.user, parts[1], parts[2]
    if lst == 'FL':
        email, c = user.by_guid(parts[3])
    else:
        email = parts[3][2:] if parts[3].startswith('N=') else parts[3]
        c = user.contacts.get(email)
    if c is None or not c['mask'] & LISTS.get(lst, 0):
        conn.send('216 %s\r\n' % tid)
        return
    if len(parts) > 4:                                  # REM id FL guid group
        if parts[4] in c['groups']:
            c['groups'].remove(parts[4])
    else:
        c['mask'] &= ~LISTS[lst]
        if lst == 'FL':
            c['groups'] = []
            other = USERS[email]
            other.entry(user.email)['mask'] &= ~(RL | PL)
            other.version += 1
            if other.ns is not None:
                other.ns.send('REM 0 RL N=%s\r\n' % user.email)
    user.version += 1
    conn.send(' '.join(parts) + '\r\n')


def ns_sbp(conn, parts, payload):
    email, c = conn.user.by_guid(parts[2])
    if c is None:
        conn.send('216 %s\r\n' % parts[1])
        return
    if parts[3] == 'MFN':
        c['nick'] = parts[4]
    conn.user.version += 1
    conn.send(' '.join(parts) + '\r\n')


def ns_xfr(conn, parts, payload):
    key = '%d.%d.%d' % (random.randrange(10 ** 8), time.time(), random.randrange(10 ** 6))
    KEYS[key] = (conn.user.email, None)
    conn.send('XFR %s SB %s:1865 CKI %s\r\n' % (parts[1], HOST, key))


def challenge_answer(challenge, product_id):
    """MSNP11's answer to CHL: the MD5 of challenge + product key, XORed with a 64-bit key hashed from the challenge
    and product id (padded with '0' to 8-byte blocks, read as little-endian words), as 32 hex digits."""
    digest = hashlib.md5((challenge + PRODUCTS[product_id]).encode()).digest()
    parts = [x & 0x7FFFFFFF for x in struct.unpack('<4I', digest)]
    data = (challenge + product_id).encode()
    data += b'0' * (-len(data) % 8)
    words = struct.unpack('<%dI' % (len(data) // 4), data)
    high = low = 0
    for i in range(0, len(words), 2):
        t = words[i] * 0x0E79A9C1 % 0x7FFFFFFF
        t = (parts[0] * (t + low) + parts[1]) % 0x7FFFFFFF
        high += t
        low = (parts[2] * ((words[i + 1] + t) % 0x7FFFFFFF) + parts[3]) % 0x7FFFFFFF
        high += low
    low, high = (low + parts[1]) % 0x7FFFFFFF, (high + parts[3]) % 0x7FFFFFFF
    key = struct.pack('<4I', low, high, low, high)
    return bytes(a ^ b for a, b in zip(digest, key)).hex()


def ns_qry(conn, parts, payload):
    """The client's answer to the last CHL; a wrong one, or one for an unknown product, ends the connection."""
    if conn.challenge is None or parts[2] not in PRODUCTS or payload != challenge_answer(conn.challenge, parts[2]).encode():
        return conn.close()
    conn.send('QRY %s\r\n' % parts[1])


NS_COMMANDS = {
    'USR': ns_usr, 'SYN': ns_syn, 'CHG': ns_chg, 'UUX': ns_uux, 'ADG': ns_adg, 'ADC': ns_adc, 'REM': ns_rem,
    'SBP': ns_sbp, 'XFR': ns_xfr,
    'PNG': lambda c, p, d: c.send('QNG 50\r\n'),
    'QRY': ns_qry,
}


def ns_closed(conn):
    user = conn.user
    if user is None or user.ns is not conn:
        return
    user.ns, was = None, user.status
    user.status = 'FLN'
    if was == 'FLN':
        return
    for w in watchers(user):
        w.ns.send('FLN %s\r\n' % user.email)
    for board in BOARDS.values():
        c = board.get(user.email)
        if c is not None:
            c.close()


def switchboard(conn):
    for parts, payload in conn.commands():
        with LOCK:
            cmd, tid = parts[0], parts[1]
            if conn.sid is None:
                key = KEYS.pop(parts[3] if cmd == 'ANS' else parts[-1], None) if cmd in ('USR', 'ANS') else None
                user = USERS.get(parts[2]) if key is not None and key[0] == parts[2] else None
                if user is None or user.ns is None or (cmd == 'ANS') != (key[1] == parts[-1]):
                    conn.send('911 %s\r\n' % tid)
                    return
                conn.user = user
                if cmd == 'USR':
                    conn.sid = str(random.randrange(10 ** 8))
                    BOARDS[conn.sid] = {user.email: conn}
                    conn.send('USR %s OK %s %s\r\n' % (tid, user.email, user.nick))
                else:
                    conn.sid = key[1]
                    board = BOARDS.setdefault(conn.sid, {})
                    others = [c for e, c in board.items() if e != user.email]
                    for i, c in enumerate(others):
                        conn.send('IRO %s %d %d %s %s\r\n' % (tid, i + 1, len(others), c.user.email, c.user.nick))
                    conn.send('ANS %s OK\r\n' % tid)
                    for c in others:
                        c.send('JOI %s %s\r\n' % (user.email, user.nick))
                    board[user.email] = conn
            elif cmd == 'CAL':
                other = USERS.get(parts[2])
                if other is None or not visible(other, conn.user) or conn.user.entry(other.email)['mask'] & BL:
                    conn.send('217 %s\r\n' % tid)
                    continue
                key = '%s.%d.%d' % (conn.sid, time.time(), random.randrange(10 ** 6))
                KEYS[key] = (other.email, conn.sid)
                conn.send('CAL %s RINGING %s\r\n' % (tid, conn.sid))
                other.ns.send('RNG %s %s:1865 CKI %s %s %s\r\n' % (conn.sid, HOST, key, conn.user.email, conn.user.nick))
            elif cmd == 'MSG':
                data = b'MSG %s %s %d\r\n' % (conn.user.email.encode(), conn.user.nick.encode(), len(payload)) + payload
                for e, c in BOARDS.get(conn.sid, {}).items():
                    if c is not conn:
                        c.send(data)
                if parts[2] in ('A', 'D'):
                    conn.send('ACK %s\r\n' % tid)
            elif cmd == 'OUT':
                return


def sb_closed(conn):
    board = BOARDS.get(conn.sid)
    if board is None or board.get(conn.user.email) is not conn:
        return
    del board[conn.user.email]
    for c in board.values():
        c.send('BYE %s\r\n' % conn.user.email)
    if not board:
        del BOARDS[conn.sid]


def start(host):
    global HOST
    HOST = host
    load_users()
    for port, handler in ((1863, dispatch), (1864, notification), (1865, switchboard)):
        serve(port, handler)
