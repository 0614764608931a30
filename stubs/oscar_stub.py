"""Stand-in for the AIM and ICQ (OSCAR) servers, which can't be had here, all on 127.0.0.1:5190: the authoriser
(MD5 sign-on, family 0x17), the BOS server (server-stored contact list with groups, presence and away messages,
IM and typing relay, offline messages, authorisation), chat navigation (family 0x0D) and the chat rooms (0x0E).
Accounts, passwords and stored contact lists: stubs/oscar_accounts.txt (changes are kept in memory only).
"""
import hashlib, os, socket, socketserver, struct, threading, time

PORTS = [5190]
HERE = os.path.dirname(os.path.abspath(__file__))
ACCOUNTS_FILE = os.path.join(HERE, 'oscar_accounts.txt')
HOST = '127.0.0.1'
CLIENT_TAG = b'AOL Instant Messenger (SM)'
FAMILIES = {'bos': (1, 2, 3, 4, 6, 9, 0x0A, 0x0B, 0x13, 0x15), 'nav': (1, 0x0D), 'chat': (1, 0x0E)}

LOCK = threading.RLock()
ACCOUNTS = {}      # key (normalised name) -> Account
COOKIES = {}       # one-shot sign-on cookie -> (kind, key, room cookie)
ONLINE = {}        # key -> BOS connection
OFFLINE = {}       # key -> [(sender, ICBM cookie, message TLVs)]
PENDING = {}       # key -> [(SSI subtype, payload)]: authorisation requests and replies for an absent user
GRANTED = set()    # (owner, buddy): buddy authorised owner to list it
ROOMS = {}         # room cookie -> [chat connections]


def norm(name):
    return name.replace(' ', '').lower()


def tlv(t, v):
    return struct.pack('>HH', t, len(v)) + v


def tlv_list(data):
    out, i = [], 0
    while i + 4 <= len(data):
        t, n = struct.unpack('>HH', data[i:i + 4])
        out.append((t, data[i + 4:i + 4 + n]))
        i += 4 + n
    return out


def sn8(name):
    name = name.encode() if isinstance(name, str) else name
    return bytes([len(name)]) + name


class Item:
    """A server-stored list item: buddy (type 0), group (1), permit/deny settings (4)."""

    def __init__(self, name, gid, iid, kind, data):
        self.name, self.gid, self.iid, self.kind, self.data = name, gid, iid, kind, data

    def pack(self):
        return struct.pack('>H', len(self.name)) + self.name + struct.pack('>HHHH', self.gid, self.iid, self.kind,
                                                                          len(self.data)) + self.data

    def pending(self):
        return any(t == 0x66 for t, _ in tlv_list(self.data))


def parse_items(data):
    items, i = [], 0
    while i + 10 <= len(data):
        n = struct.unpack('>H', data[i:i + 2])[0]
        name = data[i + 2:i + 2 + n]
        gid, iid, kind, dlen = struct.unpack('>HHHH', data[i + 2 + n:i + 10 + n])
        items.append(Item(name, gid, iid, kind, data[i + 10 + n:i + 10 + n + dlen]))
        i += 10 + n + dlen
    return items


class Account:
    def __init__(self, name, password, auth):
        self.name, self.password, self.auth, self.items = name, password, auth, []

    def add_group(self, group, buddies):
        gid = len([i for i in self.items if i.kind == 1]) + 1
        iids = list(range(1, len(buddies) + 1))
        self.items.append(Item(group.encode(), gid, 0, 1, tlv(0xC8, b''.join(struct.pack('>H', i) for i in iids))))
        self.items += [Item(b.encode(), gid, i, 0, b'') for b, i in zip(buddies, iids)]

    def finish(self):
        gids = [i.gid for i in self.items if i.kind == 1]
        self.items.insert(0, Item(b'', 0, 0, 1, tlv(0xC8, b''.join(struct.pack('>H', g) for g in gids))))
        self.items.append(Item(b'', 0, 0x0A01, 4, tlv(0xCA, b'\x04')))

    def ordered(self):
        """Master group first, each group followed by its buddies, then the rest (the client's restore needs it)."""
        groups = [i for i in self.items if i.kind == 1 and i.gid != 0]
        out = [i for i in self.items if i.kind == 1 and i.gid == 0]
        for g in groups:
            out += [g] + [i for i in self.items if i.kind == 0 and i.gid == g.gid]
        return out + [i for i in self.items if i not in out]

    def store(self, item):
        self.items = [i for i in self.items if (i.gid, i.iid, i.kind) != (item.gid, item.iid, item.kind)] + [item]

    def remove(self, item):
        self.items = [i for i in self.items if (i.gid, i.iid, i.kind) != (item.gid, item.iid, item.kind)]

    def sees(self, other):
        """Whether other's presence is shown to this account: listed, and authorised if the listing awaits it."""
        return any(i.kind == 0 and norm(i.name.decode()) == other and (not i.pending() or (norm(self.name), other)
                                                                          in GRANTED) for i in self.items)


def load():
    account = None
    for line in open(ACCOUNTS_FILE, encoding='utf-8'):
        words = line.split()
        if not words or words[0].startswith('#'):
            continue
        if words[0] == 'account':
            if account:
                account.finish()
            account = Account(words[1], words[2], 'auth' in words[3:])
            ACCOUNTS[norm(words[1])] = account
        elif words[0] == 'group':
            group, _, buddies = line.strip()[6:].partition(':')
            account.add_group(group.strip(), [b.strip() for b in buddies.split(',') if b.strip()])
    if account:
        account.finish()


def room_info(cookie):
    name = cookie[cookie.rindex(b'-') + 1:]
    exch = int(cookie[cookie.index(b'-') + 1:cookie.rindex(b'-')])
    return (struct.pack('>HB', exch, len(cookie)) + cookie + struct.pack('>HBH', 0, 2, 2) + tlv(0x6A, name)
            + tlv(0xD3, name))


class Conn(socketserver.BaseRequestHandler):
    """One client connection: authoriser until a cookie names it BOS, chat-nav or chat."""

    def setup(self):
        self.seq, self.kind, self.key, self.sn, self.room = 0, 'auth', None, None, None
        self.ready, self.status, self.away, self.caps, self.note, self.shown = False, 0, b'', b'', b'', False
        self.signon, self.auth_key, self.out = int(time.time()), os.urandom(10).hex().encode(), threading.Lock()
        self.editing, self.deferred = False, set()

    def flap(self, channel, data):
        with self.out:
            try:
                self.request.sendall(struct.pack('>BBHH', 0x2A, channel, self.seq & 0xFFFF, len(data)) + data)
            except OSError:
                pass
            self.seq += 1

    def snac(self, family, subtype, data, request=0):
        self.flap(2, struct.pack('>HHHI', family, subtype, 0, request) + data)

    def read(self, n):
        data = b''
        while len(data) < n:
            chunk = self.request.recv(n - len(data))
            if not chunk:
                raise EOFError
            data += chunk
        return data

    def handle(self):
        self.flap(1, b'\0\0\0\1')
        try:
            while True:
                _, channel, _, n = struct.unpack('>BBHH', self.read(6))
                data = self.read(n)
                if channel == 4:
                    break
                with LOCK:
                    if channel == 1:
                        self.hello(dict(tlv_list(data[4:])))
                    elif channel == 2 and len(data) >= 10:
                        family, subtype, flags, request = struct.unpack('>HHHI', data[:10])
                        body = data[10:]
                        if flags & 0x8000:
                            body = body[2 + struct.unpack('>H', body[:2])[0]:]
                        self.dispatch(family, subtype, body, request)
        except (EOFError, OSError):
            pass
        finally:
            with LOCK:
                self.closed()

    def hello(self, t):
        if 6 not in t:
            return
        self.kind, self.key, self.room = COOKIES.pop(t[6], (None, None, None))
        if not self.kind:
            self.request.close()
            return
        self.sn = ACCOUNTS[self.key].name
        if self.kind == 'bos' and self.key in ONLINE:
            old = ONLINE.pop(self.key)
            old.flap(4, tlv(1, self.sn.encode()) + tlv(9, b'\0\1'))
            old.request.shutdown(socket.SHUT_RDWR)
        self.snac(1, 3, b''.join(struct.pack('>H', f) for f in FAMILIES[self.kind]))

    def dispatch(self, family, subtype, p, request):
        if family == 0x17:
            self.sign_on(subtype, dict(tlv_list(p)))
        elif family == 1:
            self.service(subtype, p, request)
        elif self.kind == 'bos' and family == 4 and subtype in (6, 0x0B, 0x14):
            self.icbm(subtype, p)
        elif self.kind == 'bos' and family == 0x13:
            self.ssi(subtype, p, request)
        elif self.kind == 'bos' and family == 2 and subtype == 4:
            t = dict(tlv_list(p))
            self.caps = t.get(5, self.caps)
            self.away = t.get(4, self.away)
            self.announce()
        elif self.kind == 'bos' and (family, subtype) in ((2, 2), (3, 2), (4, 4), (9, 2)):
            self.snac(family, subtype + 1, b'', request)
        elif self.kind == 'nav' and family == 0x0D and subtype in (4, 8):
            self.navigate(subtype, p, request)
        elif self.kind == 'chat' and family == 0x0E and subtype == 5:
            self.chat_text(p)

    def sign_on(self, subtype, t):
        account = ACCOUNTS.get(norm(t.get(1, b'').decode()))
        if subtype == 6:
            self.snac(0x17, 7, struct.pack('>H', len(self.auth_key)) + self.auth_key)
        elif subtype == 2:
            password = account.password.encode() if account else b''
            if 0x4C in t:
                password = hashlib.md5(password).digest()
            if account and t.get(0x25) == hashlib.md5(self.auth_key + password + CLIENT_TAG).digest():
                cookie = os.urandom(16)
                COOKIES[cookie] = ('bos', norm(account.name), None)
                self.snac(0x17, 3, tlv(1, account.name.encode()) + tlv(5, ('%s:%d' % (HOST, PORTS[0])).encode())
                          + tlv(6, cookie))
            else:
                self.snac(0x17, 3, tlv(1, t.get(1, b'')) + tlv(8, b'\0\5' if account else b'\0\1')
                          + tlv(4, b'http://127.0.0.1/'))

    def service(self, subtype, p, request):
        if subtype == 6:
            rate = struct.pack('>HIIIIIIIIB', 1, 80, 2500, 2000, 1500, 800, 3400, 6000, 0, 0)
            self.snac(1, 7, struct.pack('>H', 1) + rate + struct.pack('>HH', 1, 0), request)
        elif subtype == 0x17:
            self.snac(1, 0x18, p, request)
        elif subtype == 0x0E and self.kind == 'bos':
            self.snac(1, 0x0F, self.userinfo(), request)
        elif subtype == 0x1E and self.kind == 'bos':
            t = dict(tlv_list(p))
            if 6 in t:
                self.status = struct.unpack('>I', t[6])[0]
            self.note = t.get(0x1D, self.note)
            self.announce()
        elif subtype == 4 and self.kind == 'bos':
            family = struct.unpack('>H', p[:2])[0]
            cookie, room = os.urandom(16), None
            if family == 0x0E:
                profile = dict(tlv_list(p[2:]))[1]
                room = profile[3:3 + profile[2]]
            COOKIES[cookie] = ('nav' if family == 0x0D else 'chat', self.key, room)
            self.snac(1, 5, tlv(0x0D, p[:2]) + tlv(5, HOST.encode()) + tlv(6, cookie), request)
        elif subtype == 2 and self.kind == 'bos':
            self.signed_on()
        elif subtype == 2 and self.kind == 'chat':
            members = ROOMS.setdefault(self.room, [])
            members.append(self)
            self.snac(0x0E, 2, room_info(self.room))
            self.snac(0x0E, 3, b''.join(m.member_info() for m in members))
            for m in members:
                if m is not self:
                    m.snac(0x0E, 3, self.member_info())

    def signed_on(self):
        self.ready = True
        ONLINE[self.key] = self
        for other in ONLINE.values():
            if other is not self and other.ready and other.visible() and ACCOUNTS[self.key].sees(other.key):
                self.snac(3, 0x0B, other.userinfo())
        self.announce()
        for sender, cookie, body in OFFLINE.pop(self.key, []):
            self.snac(4, 7, cookie + b'\0\1' + sn8(sender) + b'\0\0\0\0' + body + tlv(6, b''))
        for subtype, body in PENDING.pop(self.key, []):
            self.snac(0x13, subtype, body)

    def visible(self):
        return not self.status & 0x0100

    def userinfo(self):
        status = self.status | (1 if self.away else 0)
        info = tlv(1, struct.pack('>H', 0x10 | (0x20 if self.away else 0))) + tlv(3, struct.pack('>I', self.signon))
        info += tlv(6, struct.pack('>I', status))
        extra = [tlv(t, v) for t, v in ((0x0D, self.caps), (0x1D, self.note)) if v]
        return sn8(self.sn) + b'\0\0' + struct.pack('>H', 3 + len(extra)) + info + b''.join(extra)

    def member_info(self):
        bos = ONLINE.get(self.key)
        return bos.userinfo() if bos else sn8(self.sn) + b'\0\0\0\0'

    def announce(self, gone=False):
        """Presence to every signed-on user whose list shows this one; invisible or gone is signed off."""
        if not self.ready or (not gone and not self.visible() and not self.shown):
            return
        self.shown = not gone and self.visible()
        for other in ONLINE.values():
            if other is not self and other.ready and ACCOUNTS[other.key].sees(self.key):
                if self.shown:
                    other.snac(3, 0x0B, self.userinfo())
                else:
                    other.snac(3, 0x0C, sn8(self.sn) + b'\0\0\0\0')

    def icbm(self, subtype, p):
        n = p[10]
        to, rest = norm(p[11:11 + n].decode()), p[11 + n:]
        target = ONLINE.get(to)
        if subtype != 6:
            if target and target.ready:
                target.snac(4, subtype, p[:10] + sn8(self.sn) + rest)
            return
        t = tlv_list(rest)
        body = b''.join(tlv(k, v) for k, v in t if k not in (3, 6))
        keys = [k for k, _ in t]
        if target and target.ready:
            target.snac(4, 7, p[:10] + sn8(self.sn) + b'\0\0\0\0' + body)
        elif p[8:10] == b'\0\1' and 6 in keys and to in ACCOUNTS:
            OFFLINE.setdefault(to, []).append((self.sn, p[:8], body))
        else:
            self.snac(4, 1, b'\0\4')
            return
        if 3 in keys:
            self.snac(4, 0x0C, p[:10] + sn8(p[11:11 + n]))

    def ssi(self, subtype, p, request):
        account = ACCOUNTS[self.key]
        if subtype == 2:
            self.snac(0x13, 3, b'', request)
        elif subtype in (4, 5):
            items = account.ordered()
            self.snac(0x13, 6, b'\0' + struct.pack('>H', len(items)) + b''.join(i.pack() for i in items)
                      + struct.pack('>I', int(time.time())), request)
        elif subtype in (8, 9, 0x0A):
            codes = b''
            for item in parse_items(p):
                codes += struct.pack('>H', self.edit(account, subtype, item))
            self.snac(0x13, 0x0E, codes, request)
        elif subtype in (0x11, 0x12):
            self.editing = subtype == 0x11
            if not self.editing:
                self.tell()
        elif subtype in (0x14, 0x18, 0x1A):
            n = p[0]
            to, rest = norm(p[1:1 + n].decode()), p[1 + n:]
            if subtype == 0x14 or (subtype == 0x1A and rest[:1] == b'\1'):
                GRANTED.add((to, self.key))
            target = ONLINE.get(to)
            if target and target.ready:
                target.snac(0x13, subtype + 1, sn8(self.sn) + rest)
                if (to, self.key) in GRANTED:
                    target.deferred.add(self.key)
                    if not target.editing:
                        target.tell()
            elif to in ACCOUNTS and subtype != 0x14:
                PENDING.setdefault(to, []).append((subtype + 1, sn8(self.sn) + rest))

    def edit(self, account, subtype, item):
        buddy = norm(item.name.decode()) if item.kind == 0 else None
        if subtype == 0x0A:
            account.remove(item)
            GRANTED.discard((self.key, buddy))
            return 0
        if (subtype == 8 and buddy in ACCOUNTS and ACCOUNTS[buddy].auth and not item.pending()
                and (self.key, buddy) not in GRANTED):
            return 0x0E
        account.store(item)
        target = ONLINE.get(buddy)
        if subtype == 8 and target and target is not self and target.ready:
            target.snac(0x13, 0x1C, sn8(self.sn))
            self.deferred.add(buddy)
        return 0

    def tell(self):
        """Presence of the buddies added or authorised during an edit, once the edit has ended (the client knows
        them only then)."""
        for key in self.deferred:
            other = ONLINE.get(key)
            if other and other.ready and other.visible() and ACCOUNTS[self.key].sees(key):
                self.snac(3, 0x0B, other.userinfo())
        self.deferred = set()

    def navigate(self, subtype, p, request):
        exch, n = struct.unpack('>HB', p[:3])
        cookie = p[3:3 + n]
        if subtype == 8:
            t = dict(tlv_list(p[3 + n + 5:]))
            cookie = b'!aol://2719:10-%d-' % exch + t[0xD3]
        ROOMS.setdefault(cookie, [])
        self.snac(0x0D, 9, tlv(4, room_info(cookie)), request)

    def chat_text(self, p):
        t = dict(tlv_list(p[10:]))
        relay = p[:10] + tlv(3, self.member_info()) + tlv(1, b'') + tlv(5, t.get(5, b''))
        for m in ROOMS.get(self.room, []):
            if m is not self or 6 in t:
                m.snac(0x0E, 6, relay)

    def closed(self):
        if self.kind == 'bos' and ONLINE.get(self.key) is self:
            del ONLINE[self.key]
            self.announce(gone=True)
        elif self.kind == 'chat' and self in ROOMS.get(self.room, []):
            ROOMS[self.room].remove(self)
            for m in ROOMS[self.room]:
                m.snac(0x0E, 4, self.member_info())


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def start(host):
    global HOST
    HOST = host
    load()
    server = Server((host, PORTS[0]), Conn)
    threading.Thread(target=server.serve_forever, daemon=True).start()
