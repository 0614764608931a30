#!/usr/bin/env python3
"""Starts every stand-in server of the project on 127.0.0.1 (stand-ins for servers that can't be had here).

  python3 stubs/servers.py                run in the foreground until interrupted
  python3 stubs/servers.py --detach       start in the background each stand-in whose ports are not answering yet
                                          (one process each), wait until every port answers, return
  python3 stubs/servers.py --stop         stop the background stand-ins
  python3 stubs/servers.py --only NAME    run one stand-in module (e.g. yahoo_stub) in the foreground

Each module in this folder that has a start(host) function is started: http_stub (licence server, file host,
support servlet, mail relay), and the IM network stand-ins that are present.
"""
import importlib, os, signal, socket, subprocess, sys, threading, time

HERE = os.path.dirname(os.path.abspath(__file__))
MODULES = ['http_stub', 'yahoo_stub', 'msn_stub', 'oscar_stub', 'xmpp_stub']
sys.path.insert(0, HERE)


def present():
    return [m for m in MODULES if os.path.exists(os.path.join(HERE, m + '.py'))]


def ports(modules=None):
    return [p for m in (modules or present()) for p in importlib.import_module(m).PORTS]


def listening(port):
    try:
        socket.create_connection(('127.0.0.1', port), 0.5).close()
        return True
    except OSError:
        return False


def serve(modules=None):
    for m in modules or present():
        importlib.import_module(m).start('127.0.0.1')
    print('stand-ins listening on', ', '.join(str(p) for p in ports(modules)), flush=True)
    threading.Event().wait()


def detach():
    for m in present():
        if not all(listening(p) for p in ports([m])):
            log = open(os.path.join(HERE, '.servers.%s.log' % m), 'a')
            proc = subprocess.Popen([sys.executable, os.path.abspath(__file__), '--only', m], stdout=log,
                                    stderr=log, start_new_session=True)
            with open(os.path.join(HERE, '.servers.%s.pid' % m), 'w') as f:
                f.write(str(proc.pid))
    for _ in range(100):
        if all(listening(p) for p in ports()):
            return
        time.sleep(0.1)
    sys.exit('stand-ins did not start; see stubs/.servers.*.log')


def stop():
    for m in present():
        pidfile = os.path.join(HERE, '.servers.%s.pid' % m)
        if os.path.exists(pidfile):
            try:
                os.kill(int(open(pidfile).read()), signal.SIGTERM)
            except (OSError, ValueError):
                pass
            os.remove(pidfile)


if __name__ == '__main__':
    arg = sys.argv[1] if len(sys.argv) > 1 else ''
    if arg == '--only':
        serve(sys.argv[2:3])
    else:
        {'--detach': detach, '--stop': stop}.get(arg, serve)()
