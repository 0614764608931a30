#!/usr/bin/env python3
"""Starts every stand-in server of the project on 127.0.0.1 (stand-ins for servers that can't be had here).

  python3 stubs/servers.py            run in the foreground until interrupted
  python3 stubs/servers.py --detach   start in the background, wait until every port answers, return
  python3 stubs/servers.py --stop     stop the background servers

Each module in this folder that has a start(host) function is started: http_stub (licence server, file host,
support servlet, mail relay), and the IM network stand-ins that are present.
"""
import importlib, os, signal, socket, subprocess, sys, threading, time

HERE = os.path.dirname(os.path.abspath(__file__))
PIDFILE = os.path.join(HERE, '.servers.pid')
MODULES = ['http_stub', 'yahoo_stub', 'msn_stub', 'oscar_stub', 'xmpp_stub']
sys.path.insert(0, HERE)


def present():
    return [m for m in MODULES if os.path.exists(os.path.join(HERE, m + '.py'))]


def ports():
    return [p for m in present() for p in importlib.import_module(m).PORTS]


def listening(port):
    try:
        socket.create_connection(('127.0.0.1', port), 0.5).close()
        return True
    except OSError:
        return False


def serve():
    for m in present():
        importlib.import_module(m).start('127.0.0.1')
    print('stand-ins listening on', ', '.join(str(p) for p in ports()), flush=True)
    threading.Event().wait()


def detach():
    if all(listening(p) for p in ports()):
        return
    log = open(os.path.join(HERE, '.servers.log'), 'a')
    proc = subprocess.Popen([sys.executable, os.path.abspath(__file__)], stdout=log, stderr=log,
                            start_new_session=True)
    with open(PIDFILE, 'w') as f:
        f.write(str(proc.pid))
    for _ in range(100):
        if all(listening(p) for p in ports()):
            return
        time.sleep(0.1)
    sys.exit('stand-ins did not start; see stubs/.servers.log')


def stop():
    if os.path.exists(PIDFILE):
        try:
            os.kill(int(open(PIDFILE).read()), signal.SIGTERM)
        except (OSError, ValueError):
            pass
        os.remove(PIDFILE)


if __name__ == '__main__':
    arg = sys.argv[1] if len(sys.argv) > 1 else ''
    {'--detach': detach, '--stop': stop}.get(arg, serve)()
