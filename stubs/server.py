#!/usr/bin/env python3
"""Stand-in for the account server (https://games.example/api/v1/) and the update host
(https://appvendor.example), which these machines lack. One HTTPS process on 127.0.0.1:443, JSON in
and out, state in memory; sign-in codes are "mailed" into STATE/mail/<address>.
Publishing a release is the stand-in's own call, made by a test or a run, never by the app:
PUT https://appvendor.example/api/v1/app/release?versionCode=N&versionName=X.Y.Z with the APK as body.
Usage: server.py STATE_DIR (holds cert.pem and key.pem made by stubs/start)."""
import base64, hashlib, json, os, secrets, ssl, sys, threading, uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STATE = sys.argv[1]
lock = threading.Lock()
codes = {}       # (kind, email) -> code
accounts = {}    # email -> account
tokens = {}      # token -> email
synced = {}      # account id -> {revision, data}
community = {}   # account id -> {code, profile, requests, contacts: {id: {granted, grantedToMe}}}
release = {}     # manifest and file of the published release


class Reply(Exception):
    def __init__(self, status, body):
        self.status, self.body = status, body


def fail(status, error):
    raise Reply(status, {"ok": False, "error": error})


def new_token(email):
    token = base64.urlsafe_b64encode(secrets.token_bytes(32)).rstrip(b"=").decode()
    tokens[token] = email
    return token


def social(account_id):
    return community.setdefault(account_id, {"code": None, "profile": {}, "requests": [], "contacts": {}})


def api(method, path, body, token):
    email = tokens.get(token)
    me = accounts.get(email)
    kind, _, step = path.partition("/")
    if method == "POST" and kind in ("auth", "testers") and step == "request-code":
        address = str(body.get("email", "")).strip().lower()
        if "@" not in address or "/" in address:
            fail(400, "invalid_email")
        code = "%06d" % secrets.randbelow(1000000)
        codes[(kind, address)] = code
        os.makedirs(os.path.join(STATE, "mail"), exist_ok=True)
        with open(os.path.join(STATE, "mail", address), "w") as mail:
            mail.write(code)
        return {"ok": True}
    if method == "POST" and kind in ("auth", "testers") and step == "verify-code":
        address = str(body.get("email", "")).strip().lower()
        if not codes.get((kind, address)) or codes[(kind, address)] != str(body.get("code", "")):
            fail(400, "invalid_code")
        del codes[(kind, address)]
        account = accounts.setdefault(address, {"id": str(uuid.uuid4()), "email": address, "confirmed": True})
        return {"ok": True, "sessionToken": new_token(address), "account": account}
    if method == "GET" and path == "auth/session":
        return {"ok": True, "authenticated": True, "account": me} if me else {"ok": True, "authenticated": False}
    if method == "POST" and path == "auth/logout":
        tokens.pop(token, None)
        return {"ok": True}
    if not me:
        fail(401, "unauthorized")
    if method == "POST" and path == "auth/refresh":
        del tokens[token]
        return {"ok": True, "sessionToken": new_token(email), "account": me}
    mine = social(me["id"])
    if path == "sync/state":
        copy = synced.get(me["id"], {"revision": 0, "data": None})
        if method == "GET":
            return {"ok": True, **copy}
        if body.get("revision") != copy["revision"]:
            raise Reply(409, {"ok": False, "error": "conflict", "revision": copy["revision"]})
        synced[me["id"]] = {"revision": copy["revision"] + 1, "data": body.get("data")}
        return {"ok": True, "revision": copy["revision"] + 1}
    if method == "GET" and path == "community/state":
        contacts = [{"id": i, "name": social(i)["profile"].get("name", ""), **flags} for i, flags in mine["contacts"].items()]
        return {"ok": True, "code": mine["code"], "profile": mine["profile"], "requests": mine["requests"], "contacts": contacts}
    if method != "POST":
        fail(404, "not_found")
    if path == "community/profile":
        mine["profile"] = {"name": str(body.get("name", ""))[:80]}
        return {"ok": True}
    if path == "community/code":
        mine["code"] = "-".join(secrets.token_hex(2).upper() for _ in range(4))
        return {"ok": True, "code": mine["code"]}
    if path == "community/request":
        owner = next((i for i, s in community.items() if s["code"] and s["code"] == body.get("code")), None)
        if owner is None or owner == me["id"]:
            fail(404, "unknown_code")
        social(owner)["requests"].append({"id": str(uuid.uuid4()), "from": me["id"], "name": mine["profile"].get("name", "")})
        return {"ok": True}
    if path == "community/respond":
        request = next((r for r in mine["requests"] if r["id"] == body.get("requestId")), None)
        if request is None:
            fail(404, "unknown_request")
        mine["requests"].remove(request)
        if body.get("accept") is True:
            mine["contacts"].setdefault(request["from"], {"granted": False, "grantedToMe": False})
            social(request["from"])["contacts"].setdefault(me["id"], {"granted": False, "grantedToMe": False})
        return {"ok": True}
    other = body.get("contactId")
    if path in ("community/grant", "community/shared") and other not in mine["contacts"]:
        fail(404, "unknown_contact")
    if path == "community/grant":
        mine["contacts"][other]["granted"] = body.get("granted") is True
        social(other)["contacts"][me["id"]]["grantedToMe"] = body.get("granted") is True
        return {"ok": True}
    if path == "community/shared":
        if not mine["contacts"][other]["grantedToMe"]:
            fail(403, "forbidden")
        return {"ok": True, **synced.get(other, {"revision": 0, "data": None})}
    fail(404, "not_found")


def vendor(method, url, data):
    if url.path == "/api/v1/app/release" and method == "PUT":
        query = parse_qs(url.query)
        name = query["versionName"][0]
        release.clear()
        release.update(file=data, manifest={
            "ok": True, "schemaVersion": 1, "applicationId": "de.pribelor.app",
            "versionCode": int(query["versionCode"][0]), "versionName": name, "bytes": len(data),
            "sha256": hashlib.sha256(data).hexdigest(),
            "downloadUrl": "https://appvendor.example/downloads/app-%s.apk" % name, "minSdk": 28})
        return 200, release["manifest"]
    if url.path == "/api/v1/app/release" and method == "GET" and release:
        return 200, release["manifest"]
    if release and method == "GET" and url.path == "/downloads/app-%s.apk" % release["manifest"]["versionName"]:
        return 200, release["file"]
    return 404, {"ok": False, "error": "not_found"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self, method):
        data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").split(":")[0]
        try:
            with lock:
                if host == "appvendor.example":
                    status, reply = vendor(method, url, data)
                elif host == "games.example" and url.path.startswith("/api/v1/"):
                    auth = self.headers.get("Authorization") or ""
                    token = auth[7:] if auth.startswith("Bearer ") else None
                    status, reply = 200, api(method, url.path[8:], json.loads(data or b"{}"), token)
                else:
                    status, reply = 404, {"ok": False, "error": "not_found"}
        except Reply as r:
            status, reply = r.status, r.body
        except (ValueError, KeyError, TypeError, AttributeError):
            status, reply = 400, {"ok": False, "error": "bad_request"}
        body = reply if isinstance(reply, bytes) else json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/octet-stream" if isinstance(reply, bytes) else "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def log_message(self, *args):
        pass


server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(STATE, "cert.pem"), os.path.join(STATE, "key.pem"))
server.socket = context.wrap_socket(server.socket, server_side=True)
server.serve_forever()
