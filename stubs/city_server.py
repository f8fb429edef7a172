#!/usr/bin/env python3
"""Stand-in for the city data server, which can't be reached here: a small HTTP server that lists
the city archives it can serve and serves each one as a zip built from a folder of city data.

Folder layout: ROOT/<city code>/<version>/<files>, as in src/main/assets/v201901 (the default).
  GET .../<anything with "list" in its last part>  -> one "code,version,size" line per city (newest version)
  GET .../<code>/<version>[.zip] or .../<code>_<version>.zip -> the zip, entries "<version>/<file>"
Usage: python3 stubs/city_server.py [--root DIR] [--port N]   (binds 127.0.0.1; port 0 picks a free one
and prints "PORT n" on its first line).
"""
import argparse, io, os, re, sys, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def build_zip(root, code, version):
    folder = os.path.join(root, code, version)
    data = io.BytesIO()
    with zipfile.ZipFile(data, 'w', zipfile.ZIP_DEFLATED) as archive:
        for name in sorted(os.listdir(folder)):
            archive.write(os.path.join(folder, name), version + '/' + name)
    return data.getvalue()


def versions(root, code):
    folder = os.path.join(root, code)
    return sorted(v for v in os.listdir(folder) if v.isdigit() and os.path.isdir(os.path.join(folder, v)))


def city_list(root):
    lines = []
    for code in sorted(os.listdir(root)):
        if os.path.isdir(os.path.join(root, code)) and versions(root, code):
            version = versions(root, code)[-1]
            lines.append('%s,%s,%d' % (code, version, len(build_zip(root, code, version))))
    return '\r\n'.join(lines)


class Handler(BaseHTTPRequestHandler):
    root = None

    def do_GET(self):
        path = self.path.split('?')[0]
        last = path.rstrip('/').rsplit('/', 1)[-1]
        match = re.search(r'([A-Za-z]+)[/_](\d+)(\.zip)?$', path)
        if 'list' in last.lower():
            self.send(200, 'text/plain; charset=utf-8', city_list(self.root).encode('utf-8'))
        elif match and os.path.isdir(os.path.join(self.root, match.group(1), match.group(2))):
            self.send(200, 'application/zip', build_zip(self.root, match.group(1), match.group(2)))
        else:
            self.send(404, 'text/plain', b'not found')

    def send(self, status, kind, body):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser()
    parser.add_argument('--root', default=os.path.join(here, '..', 'src', 'main', 'assets', 'v201901'))
    parser.add_argument('--port', type=int, default=8765)
    args = parser.parse_args()
    Handler.root = os.path.abspath(args.root)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print('PORT %d' % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    sys.exit(main())
