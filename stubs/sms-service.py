#!/usr/bin/env python3
"""Stand-in for the SMS cloud service that RCSCloudAPI posts to (the sms.url setting).
It receives each template message and records it, one JSON line per message, in a file.
Usage: python3 stubs/sms-service.py [port=8090] [file=target/sms-received.log]"""
import json, os, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, HTTPServer

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8090
FILE = sys.argv[2] if len(sys.argv) > 2 else "target/sms-received.log"


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("utf-8")
        message = {k: v[0] for k, v in urllib.parse.parse_qs(body, keep_blank_values=True).items()}
        os.makedirs(os.path.dirname(FILE) or ".", exist_ok=True)
        with open(FILE, "a", encoding="utf-8") as f:
            f.write(json.dumps(message, ensure_ascii=False) + "\n")
        answer = json.dumps({"code": "0", "msg": "sent", "mobile": message.get("mobile")}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)


HTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
