#!/usr/bin/env python3
"""Stand-in for the two servers the zoushitu TV app talks to, both on one port:
the app's own API server (auth-host.example, or the fixed IP in legacy mode: api/auth.php,
api/lottery.php, api/fucai.php, api/goals.php, session/create.php, session/poll.php, the phone-side
POST config and its update check, update.apk, api/crash/report.php) and the sports-lottery gateway
(webapi.sporttery.cn: gateway/...).
Answers come only from the JSON files in --data DIR and from request state (see README.md). The
licence part never grants a licence: a new device reads as a first install, a trial request is
refused, and from then on that device reads as "expired". Signature headers are not checked.
Usage: python3 stubs/server.py --port N --data DIR [--state DIR] [--session-ttl S] [--poll-hold S]
"""
import argparse
import json
import os
import secrets
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

TC_TYPES = {"dlt": "dlt", "pl": "pl", "pl3": "pl", "pl5": "pl", "qxc": "qxc"}  # type -> data file
FC_TYPES = {"ssq": "ssq", "fc3d": "fc3d", "qlc": "qlc", "kl8": "kl8"}
LOTTERY_KEYS = {"dlt", "pl", "pl3", "pl5", "qxc", "ssq", "fc3d", "qlc", "kl8", "football",
                "basketball", "goals", "worldcup_tournament"}
BOOL_FIELDS, INT_FIELDS = ("showRecommend", "showMissCount"), ("displayRows",)
STR_FIELDS = ("screenMode", "titleStyle", "rotationMode")
REFUSED = "试用激活失败：这是本地替身授权服务，它不发放任何试用或授权。"
UNLICENSED = "设备未授权：这是本地替身授权服务，它不发放任何授权。"


class BadRequest(Exception):
    pass


class BadData(Exception):
    """A data file that cannot be read or has the wrong shape."""


class State:
    """Devices that asked for a trial, and QR config sessions; one condition guards both."""

    def __init__(self, state_dir, session_ttl):
        self.cond = threading.Condition()
        self.session_ttl = session_ttl
        self.devices_path = os.path.join(state_dir, "devices.json") if state_dir else None
        self.devices = {}   # device_code -> {"trial_requested_at": unix s}
        self.sessions = {}  # session_id -> {"device_code", "app_version_code", "expires_at", "config", "notice", "done"}
        if self.devices_path and os.path.exists(self.devices_path):
            with open(self.devices_path, encoding="utf-8") as f:
                self.devices = json.load(f)  # a corrupt file stops the server, on purpose

    def note_trial_request(self, device_code):
        with self.cond:
            self.devices.setdefault(device_code, {"trial_requested_at": int(time.time())})
            if self.devices_path:
                with open(self.devices_path + ".tmp", "w", encoding="utf-8") as f:
                    json.dump(self.devices, f, indent=1)
                os.replace(self.devices_path + ".tmp", self.devices_path)

    def create_session(self, device_code, app_version_code):
        with self.cond:
            now = time.time()
            for sid in [s for s, v in self.sessions.items() if v["expires_at"] + 600 < now]:
                del self.sessions[sid]  # forget sessions long past their lifetime
            sid = "s_" + secrets.token_hex(12)
            self.sessions[sid] = {"device_code": device_code, "app_version_code": app_version_code,
                                  "expires_at": now + self.session_ttl, "config": None, "notice": None,
                                  "done": False}
            return sid

    def live(self, sid):
        """The session if it exists, is unused and has time left, else None. Hold the lock."""
        s = self.sessions.get(sid)
        return None if s is None or s["done"] or time.time() >= s["expires_at"] else s

    def submit(self, sid, config):
        with self.cond:
            s = self.live(sid)
            if s is not None:
                s["config"] = config
                self.cond.notify_all()
            return s is not None

    def check_update(self, sid, update):
        """The phone asked for an update check: the next poll compares `update` with the TV's app."""
        with self.cond:
            s = self.live(sid)
            if s is not None:
                newer = update["version_code"] > s["app_version_code"]
                s["notice"] = ({"status": "update_available", **update} if newer else
                               {"status": "latest", "message": f"已是最新版本（服务端最新 {update['version_name']}）"})
                self.cond.notify_all()
            return s is not None

    def poll(self, sid, hold):
        """Wait up to `hold` s for a config or a notice: ("applied", cfg), ("update_available" or
        "latest", notice; the session stays live), ("pending", None), ("expired", None)."""
        with self.cond:
            deadline = time.time() + hold
            while True:
                s = self.live(sid)
                if s is None:
                    return "expired", None
                if s["notice"] is not None:
                    notice, s["notice"] = s["notice"], None
                    return notice["status"], notice
                if s["config"] is not None:
                    s["done"] = True  # one config per session; later polls read "expired"
                    return "applied", s["config"]
                left = min(deadline, s["expires_at"]) - time.time()
                if left <= 0:
                    return ("pending" if time.time() < s["expires_at"] else "expired"), None
                self.cond.wait(left)


def parse_config(fields):
    """Phone-side form/JSON fields -> (session_id, {"lottery_key", "style_id", "display"})."""
    def text(name):
        return "" if fields.get(name) is None else str(fields[name]).strip()
    sid, key, style = text("session_id"), text("lottery_key"), text("style_id")
    if not sid or not style:
        raise BadRequest("session_id and style_id are required")
    if key not in LOTTERY_KEYS:
        raise BadRequest("lottery_key must be one of: " + ", ".join(sorted(LOTTERY_KEYS)))
    display = {}
    for name in (n for n in BOOL_FIELDS if text(n)):
        value = text(name).lower()
        if value not in ("true", "false", "1", "0"):
            raise BadRequest(f"{name} must be true or false")
        display[name] = value in ("true", "1")
    for name in (n for n in INT_FIELDS if text(n)):
        try:
            display[name] = int(text(name))
        except ValueError:
            raise BadRequest(f"{name} must be an integer") from None
    display.update({n: text(n) for n in STR_FIELDS if text(n)})
    return sid, {"lottery_key": key, "style_id": style, "display": display}


class Handler(BaseHTTPRequestHandler):
    server_version = "zoushitu-stub/1"

    # ---- plumbing ----
    def send_json(self, status, obj):
        self.send_body(status, json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

    def send_body(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def base_url(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)

    def read_body(self):
        try:
            return self.rfile.read(max(0, int(self.headers.get("Content-Length") or 0)))
        except ValueError:
            raise BadRequest("bad Content-Length") from None

    def read_json(self):
        try:
            return json.loads(self.read_body().decode("utf-8"))
        except ValueError:
            raise BadRequest("body is not valid UTF-8 JSON") from None

    def body_fields(self):
        """A JSON object body, or a form-urlencoded one."""
        if "json" in (self.headers.get("Content-Type") or "").lower():
            obj = self.read_json()
            if not isinstance(obj, dict):
                raise BadRequest("JSON body must be an object")
            return obj
        raw = self.read_body().decode("utf-8", "replace")
        return {k: v[-1] for k, v in parse_qs(raw, keep_blank_values=True).items()}

    def load(self, name):
        """Parsed DIR/<name>, or None if there is no such file."""
        path = os.path.join(self.server.data_dir, name)
        if not os.path.isfile(path):
            return None
        try:
            with open(path, encoding="utf-8") as f:
                return json.load(f)
        except (OSError, ValueError) as e:
            raise BadData(f"{name}: {e}") from None

    def dispatch(self, method):
        url = urlsplit(self.path)
        path = url.path.strip("/")
        self.query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            if (method, path) in ROUTES:
                ROUTES[method, path](self)
            elif any(p == path for _, p in ROUTES):
                self.send_json(405, {"error": "METHOD_NOT_ALLOWED", "message": method + " " + url.path})
            else:
                self.send_json(404, {"error": "NOT_FOUND", "message": url.path})
        except BadRequest as e:
            self.send_json(400, {"error": "BAD_REQUEST", "message": str(e), "success": False})
        except BadData as e:
            self.send_json(500, {"error": "BAD_DATA", "message": str(e)})

    do_GET = lambda self: self.dispatch("GET")  # noqa: E731
    do_POST = lambda self: self.dispatch("POST")  # noqa: E731

    # ---- licence: always refuses ----
    def auth(self):
        dc = self.query.get("device_code", "").strip()
        action = self.query.get("action", "")
        if action == "activate_trial":
            if dc:
                self.server.state.note_trial_request(dc)
            return self.send_json(200, {"success": False, "device_code": dc or None, "license": None,
                                        "message": REFUSED if dc else "试用激活失败：缺少 device_code"})
        if action:
            raise BadRequest(f"unknown action {action!r}")
        if not dc:
            return self.send_json(400, {"error": "MISSING_DEVICE", "message": "缺少 device_code"})
        with self.server.state.cond:
            seen = dc in self.server.state.devices  # asked for a trial (and was refused) before
        self.send_json(200, {
            "success": True, "is_first_install": not seen, "device_code": dc,
            "message": REFUSED if seen else UNLICENSED,
            "wechat_url": self.base_url() + "/img/wechat_qr.png",
            "license": {"status": "expired" if seen else "inactive", "type": None,
                        "expire_time": None, "days_left": 0}})

    # ---- draw history ----
    def draws(self, types):
        t = self.query.get("type", "").strip()
        if t not in types:
            return self.send_json(400, {"error": "BAD_TYPE",
                                        "message": f"type {t!r} is not one of: {', '.join(types)}"})
        self.envelope(t, types[t] + ".json", 50)

    def envelope(self, t, filename, default_limit):
        """Latest `limit` rows of DIR/filename, oldest first, by issue / issue_no / date."""
        raw = self.query.get("limit", "").strip() or str(default_limit)
        if not (raw.isascii() and raw.isdigit()) or int(raw) < 1:
            raise BadRequest("limit must be a positive integer")
        rows = self.load(filename)
        if rows is None:
            return self.send_json(404, {"error": "NO_DATA", "message": f"no data file {filename}"})
        if not isinstance(rows, list) or not all(isinstance(r, dict) for r in rows):
            raise BadData(f"{filename} must hold a JSON list of objects")
        rows = sorted(rows, key=lambda d: str(d.get("issue", d.get("issue_no", d.get("date", "")))))
        rows = rows[-int(raw):]  # the latest `limit`, oldest first
        imgs = [self.base_url() + "/" + p for p in self.load("banner.json") or []]  # the banner's images
        self.send_json(200, {"type": t, "server_time": int(time.time()), "imgs": imgs, "list": rows})

    # ---- QR config sessions ----
    def session_create(self):
        fields = self.body_fields()
        dc = str(fields.get("device_code") or "").strip()
        if not dc:
            return self.send_json(400, {"code": 400, "session_id": None, "config_url": None,
                                        "expires_in": None, "message": "device_code is required"})
        try:
            version_code = int(fields.get("app_version_code") or 0)
        except ValueError:
            raise BadRequest("app_version_code must be an integer") from None
        sid = self.server.state.create_session(dc, version_code)
        self.send_json(200, {"code": 200, "session_id": sid,
                             "config_url": f"{self.base_url()}/config?session_id={sid}",
                             "expires_in": self.server.state.session_ttl, "message": None})

    def session_poll(self):
        status, cfg = self.server.state.poll(self.query.get("session_id", ""), self.server.poll_hold)
        out = {"code": 200, "status": status, "lottery_key": None, "style_id": None,
               "display": None, "message": None}
        self.send_json(200, {**out, **(cfg or {})})

    def config_get(self):
        """What the QR code opens: how to submit (no web page is drawn)."""
        sid = self.query.get("session_id", "")
        with self.server.state.cond:
            s = self.server.state.live(sid)
            left = int(s["expires_at"] - time.time()) if s else 0
        self.send_json(200 if s else 404, {
            "success": bool(s), "session_id": sid, "expires_in": left,
            "submit": "POST /config (form or JSON): session_id, lottery_key, style_id; optional "
                      + ", ".join(BOOL_FIELDS + INT_FIELDS + STR_FIELDS) + "; or session_id, action=check_update"})

    def config_post(self):
        fields = self.body_fields()
        if fields.get("action") == "check_update":
            newest = self.app_update()
            taken = self.server.state.check_update(str(fields.get("session_id") or ""), {
                "apk_url": self.base_url() + "/update.apk", "version_name": str(newest.get("version_name", "")),
                "version_code": newest["version_code"]})
        else:
            sid, cfg = parse_config(fields)
            taken = self.server.state.submit(sid, cfg)
        if not taken:
            return self.send_json(404, {"success": False, "message": "unknown, used or expired session"})
        self.send_json(200, {"success": True})

    # ---- app update: DIR/app_update.json names the newest version and its file ----
    def app_update(self):
        update = self.load("app_update.json")
        if not isinstance(update, dict) or not isinstance(update.get("version_code"), int):
            raise BadData("app_update.json must hold an object with an integer version_code")
        return update

    def update_file(self):
        path = os.path.join(self.server.data_dir, os.path.basename(str(self.app_update().get("file", ""))))
        if not os.path.isfile(path):
            return self.send_json(404, {"error": "NO_FILE", "message": "app_update.json names no file here"})
        with open(path, "rb") as f:
            self.send_body(200, f.read(), "application/vnd.android.package-archive")

    # ---- crash reports ----
    def crash_report(self):
        line = json.dumps(self.read_json(), ensure_ascii=False) + "\n"
        with self.server.state.cond, open(self.server.crash_file, "a", encoding="utf-8") as f:
            f.write(line)
        self.send_json(200, {"success": True})

    # ---- sports-lottery gateway: failures are HTTP 200 with success false ----
    def gateway(self, value, missing):
        if value is None:
            return self.send_json(200, {"success": False, "errorCode": "404", "errorMessage": missing,
                                        "value": None})
        self.send_json(200, {"success": True, "errorCode": "0", "errorMessage": "", "value": value})

    def match_list(self, sport):
        name = sport + ".json"
        data = self.load(name)
        if data is None:
            return self.gateway(None, f"no data file {name}")
        value = dict(data) if isinstance(data, dict) else {"matchInfoList": data}
        groups = value.get("matchInfoList")
        if not isinstance(groups, list) or not all(isinstance(g, dict) for g in groups):
            raise BadData(f"{name} must hold the matchInfoList list or a value object")
        if sport == "basketball":
            value.setdefault("totalCount", sum(len(g.get("subMatchList") or []) for g in groups))
            mtime = os.path.getmtime(os.path.join(self.server.data_dir, name))
            value.setdefault("lastUpdateTime", time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(mtime)))
        self.gateway(value, None)

    def tournament(self):
        code = self.query.get("poolCode", "").strip()
        if not (code.isascii() and code.isalnum()):
            return self.gateway(None, "poolCode is missing or invalid (use CHP or FNL)")
        self.gateway(self.load(f"tournament_{code}.json"), f"no data for poolCode {code}")


ROUTES = {
    ("GET", "api/auth.php"): Handler.auth,
    ("GET", "img/wechat_qr.png"): lambda h: h.send_json(404, {"error": "NO_IMAGE", "message": "no art"}),
    ("GET", "api/lottery.php"): lambda h: h.draws(TC_TYPES),
    ("GET", "api/fucai.php"): lambda h: h.draws(FC_TYPES),
    ("GET", "api/goals.php"): lambda h: h.envelope("goals", "goals.json", 60),
    ("POST", "session/create.php"): Handler.session_create,
    ("GET", "session/poll.php"): Handler.session_poll,
    ("GET", "config"): Handler.config_get,
    ("POST", "config"): Handler.config_post,
    ("GET", "update.apk"): Handler.update_file,
    ("POST", "api/crash/report.php"): Handler.crash_report,
    ("GET", "gateway/uniform/football/getMatchListV1.qry"): lambda h: h.match_list("football"),
    ("GET", "gateway/uniform/basketball/getMatchListV1.qry"): lambda h: h.match_list("basketball"),
    ("GET", "gateway/jc/tournament/getTournCalculatorV1.qry"): Handler.tournament,
}


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the zoushitu app API and the sports gateway.")
    ap.add_argument("--port", type=int, required=True, help="port on 127.0.0.1; 0 picks a free one")
    ap.add_argument("--data", required=True, help="directory holding the sample JSON files")
    ap.add_argument("--state", help="directory for devices.json and crash_reports.jsonl")
    ap.add_argument("--session-ttl", type=int, default=300, help="config session lifetime, s (300)")
    ap.add_argument("--poll-hold", type=float, default=10.0, help="long-poll hold, s (10; under 35)")
    a = ap.parse_args()
    if not os.path.isdir(a.data):
        ap.error(f"--data {a.data} is not a directory")
    if not 0 <= a.poll_hold < 35:
        ap.error("--poll-hold must be from 0 to under 35 s (the app's poll read timeout)")
    if a.session_ttl < 1:
        ap.error("--session-ttl must be positive")
    if a.state:
        os.makedirs(a.state, exist_ok=True)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    srv.data_dir, srv.poll_hold = a.data, a.poll_hold
    srv.state = State(a.state, a.session_ttl)
    srv.crash_file = (os.path.join(a.state, "crash_reports.jsonl") if a.state else
                      os.path.join(tempfile.gettempdir(), "zoushitu_crash_reports.jsonl"))
    print(f"LISTENING {srv.server_port}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
