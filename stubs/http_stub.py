"""Stand-in for the program's HTTP servers, which can't be had here, on 127.0.0.1:
  8080 (LICENSE_IPADDRESS): the licence server, which refuses every activation, check, deactivation and trial
                            request, and its upgrade-info page (an upgrade to build 2, on the file host, for
                            older builds); the file host for photos and files sent in chats
                            (stored in stubs/files/, or $STUB_FILES); MSN's list-recovery page (msn_stub's route)
  8081 (SUPPORT_URL):       the support servlet: DNS resolution naming 127.0.0.1 for every network, and the
                            sign-in steps of the network stand-ins (registered by those modules in SUPPORT_ROUTES)
  8082 (MAIL_RELAY):        the mail relay: decodes each mail request and stores the mail in stubs/outbox/
"""
import base64, importlib, os, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORTS = [8080, 8081, 8082]
HERE = os.path.dirname(os.path.abspath(__file__))
OUTBOX = os.environ.get('STUB_OUTBOX', os.path.join(HERE, 'outbox'))
FILES = os.environ.get('STUB_FILES', os.path.join(HERE, 'files'))
LICENCE_PATH = '/LKM/Webapp/public_html/'
# The upgrade this server holds, for builds before UPGRADE_BUILD (the JAD's Build_Id is 1), and the answer to the
# others. A record: code(0 none, 3 offered)|upgradeURL|latestVersion|size|minVersion(yyyymmdd)|message
UPGRADE_BUILD = 2
UPGRADE_RECORD = '3|http://127.0.0.1:8080/files/Messenger-2.jad|2|120000|20000101|Build 2 is available.'
NO_UPGRADE = '0||0|0|20000101|No upgrade is available.'
REFUSAL = 'The licence server refused this request.'
MAIL_KEY = b'IM_SALT_PLACEHOLDER'
# path prefix -> function(handler, query dict, body bytes) -> (status, body bytes); the network stand-ins add
# theirs (their module-level LICENCE_ROUTES / SUPPORT_ROUTES, which run in this process and so keep no state of
# their server's process: they work from the network's data files)
LICENCE_ROUTES = {}
SUPPORT_ROUTES = {}
NETWORKS = ['yahoo_stub', 'msn_stub', 'oscar_stub', 'xmpp_stub']


def crypt(data, key):
    """The client's StringUtil.crypt: symmetric, so the same call encrypts and decrypts."""
    return bytes(b ^ key[i % len(key)] for i, b in enumerate(data))


def licence_reply(plain, digits='42'):
    return base64.b64encode(crypt(plain.encode('utf-8'), b'SECRET_KEY:' + digits.encode())).decode() + digits


def licence_request(query):
    """Decodes DATA=<urlEncode(Base64(crypt(Q, 'SECRET_KEY:'+RR)))><RR> into the query string Q."""
    data = query.get('DATA', '')
    rr, payload = data[-2:], data[:-2]
    return crypt(base64.b64decode(payload), b'SECRET_KEY:' + rr.encode()).decode('utf-8', 'replace')


def licence(script, query):
    if script == 'getupgradeinfo.php':
        build = query.get('BLID', '')
        if not build.isdigit():
            return 400, b'bad request'
        return 200, (UPGRADE_RECORD if int(build) < UPGRADE_BUILD else NO_UPGRADE).encode()
    request = dict(urllib.parse.parse_qsl(licence_request(query), keep_blank_values=True))
    if 'BLID' not in request:
        return 400, b'bad request'
    if script == 'activatelicense.php':           # activation and check: status|message|key|type|x|warn|threshold|expiry
        # the key the device sent comes back unregistered ('R'), good until today at most; no key is made here
        today = time.strftime('%Y%m%d')
        return 200, licence_reply('3|%s|%s|R||%s|%s|%s' % (REFUSAL, request.get('DSTK', ''), today, today, today)).encode()
    if script in ('deactivatelicense.php', 'requestextendedtrial.php'):   # status|message|
        return 200, licence_reply('3|%s|' % REFUSAL).encode()
    return 404, b'not found'


def upload(handler, query, body):
    """POST /upload?DSTK=<device key>&name=<file name>, the raw bytes as body: stores them, answers the link."""
    name = os.path.basename(query.get('name', ''))
    if not name:
        return 400, b'no file name'
    os.makedirs(FILES, exist_ok=True)
    with open(os.path.join(FILES, name), 'wb') as f:
        f.write(body)
    host = handler.headers.get('Host') or '%s:%d' % handler.server.server_address
    return 200, ('http://%s/files/%s' % (host, urllib.parse.quote(name))).encode()


def download(path):
    name = os.path.join(FILES, os.path.basename(urllib.parse.unquote(path)))
    if not os.path.isfile(name):
        return 404, b'not found'
    with open(name, 'rb') as f:
        return 200, f.read()


def dns_resolution(query):
    return 200, b'G?0_127.0.0.1|Y?0_127.0.0.1|M?0_127.0.0.1|O?0_127.0.0.1'


def mail_field(value):
    """Reverses the client's encodeParam: escaped Base64 of the text XOR-ed with the mail key."""
    return crypt(base64.b64decode(urllib.parse.unquote(value)), MAIL_KEY).decode('utf-8', 'replace')


def mail(query):
    try:
        fields = dict((k, mail_field(v)) for k, v in query.items())
    except Exception:
        return 200, b'FAILED'
    if not fields.get('to') or '@' not in fields['to']:
        return 200, b'FAILED'
    os.makedirs(OUTBOX, exist_ok=True)
    name = os.path.join(OUTBOX, '%d-%d.txt' % (time.time() * 1000, threading.get_ident()))
    with open(name, 'w', encoding='utf-8') as f:
        f.write('To: %s\nFrom: %s\nSubject: %s\n\n%s\n' % (fields['to'], fields.get('from', ''),
                                                           fields.get('subject', ''), fields.get('msg', '')))
    return 200, b'DONE'


def raw_query(path):
    """Query values kept escaped (the mail fields are decoded field by field)."""
    parts = urllib.parse.urlsplit(path).query.split('&')
    return dict(p.split('=', 1) for p in parts if '=' in p)


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'

    def log_message(self, *args):
        pass

    def route(self, body):
        port = self.server.server_address[1]
        path = urllib.parse.urlsplit(self.path).path
        query = dict(urllib.parse.parse_qsl(urllib.parse.urlsplit(self.path).query, keep_blank_values=True))
        if port == 8082:
            return mail(raw_query(self.path)) if path == '/MailServlet/servlet/MailServlet' else (404, b'')
        routes = LICENCE_ROUTES if port == 8080 else SUPPORT_ROUTES
        for prefix, fn in routes.items():
            if path.startswith(prefix):
                return fn(self, query, body)
        if port == 8080 and path == '/upload':
            return upload(self, query, body)
        if port == 8080 and path.startswith('/files/'):
            return download(path)
        if port == 8080 and path.startswith(LICENCE_PATH):
            return licence(path[len(LICENCE_PATH):], query)
        if port == 8081 and path == '/DNSResolution/servlet/DNSResolution':
            return dns_resolution(query)
        return 404, b'not found'

    def answer(self, body=b''):
        status, reply = self.route(body)
        self.send_response(status)
        self.send_header('Content-Type', 'text/plain')
        self.send_header('Content-Length', str(len(reply)))
        self.end_headers()
        self.wfile.write(reply)

    def do_GET(self):
        self.answer()

    def do_POST(self):
        self.answer(self.rfile.read(int(self.headers.get('Content-Length', 0))))


def start(host):
    for name in NETWORKS:
        if os.path.exists(os.path.join(HERE, name + '.py')):
            module = importlib.import_module(name)
            LICENCE_ROUTES.update(getattr(module, 'LICENCE_ROUTES', {}))
            SUPPORT_ROUTES.update(getattr(module, 'SUPPORT_ROUTES', {}))
    for port in PORTS:
        server = ThreadingHTTPServer((host, port), Handler)
        threading.Thread(target=server.serve_forever, daemon=True).start()
