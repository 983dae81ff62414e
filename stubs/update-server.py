#!/usr/bin/env python3
"""Stand-in for the update server that the app's URLs name (www.updates.example).

Serves FOLDER, laid out as that server is (gcm/latest.txt, gcm/latestRel.txt, xileforce/{Beta,Release}/<zip>,
xileforce/MD5/{Beta,Release}/<zip>.md5, xileforce/Changelog/{Beta,Release}/<zip>.changelog), on a loopback
port, and answers 404 for what is not there. The app reaches it as its HTTP proxy (http_proxy for wget,
http.proxyHost/http.proxyPort for Java); a request for another host is answered 502, as a proxy that
cannot reach it would.
gcm/gcm.php takes the registration ids that the app shares (parameter regId) and records them, a line
each, in FOLDER/gcm/regIds.txt.

Usage: update-server.py FOLDER PORT
"""
import functools
import os
import sys
import urllib.parse
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer


HOST = "www.updates.example"


class Handler(SimpleHTTPRequestHandler):
    def send_head(self):
        if urllib.parse.urlsplit(self.path).netloc not in ("", HOST):
            self.send_error(502, "Unknown host")
            return None
        return super().send_head()

    def translate_path(self, path):
        return super().translate_path(urllib.parse.urlsplit(path).path)

    def do_POST(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path != "/gcm/gcm.php":
            self.send_error(404)
            return
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        ids = urllib.parse.parse_qs(url.query + "&" + body).get("regId", [])
        os.makedirs(os.path.join(self.directory, "gcm"), exist_ok=True)
        with open(os.path.join(self.directory, "gcm", "regIds.txt"), "a") as record:
            record.writelines(regId + "\n" for regId in ids)
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()


if __name__ == "__main__":
    folder, port = sys.argv[1], int(sys.argv[2])
    server = ThreadingHTTPServer(("127.0.0.1", port), functools.partial(Handler, directory=folder))
    print("update server stand-in: serving %s on 127.0.0.1:%d" % (folder, port), flush=True)
    server.serve_forever()
