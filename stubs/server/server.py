#!/usr/bin/env python3
"""Stand-in for the app's backend server, which is not to be had here (see README, "The stand-in server").

One program on Python's standard library, state in memory. It serves every call the app makes
(api/auth, api/user, api/sync, api/sounds, api/mall, api/points, api/sync/anonymous), the update
JSON with a download, and the points-mall page. Sign-in is a plain stand-in: send-code prints the
code on standard output in place of an SMS. Catalogues are the JSON files beside this one.

    python3 stubs/server/server.py [--port 8765]
"""
import argparse
import datetime
import io
import json
import math
import os
import random
import re
import secrets
import struct
import threading
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
TOKEN_LIFETIME_S = 7200
SHANGHAI = datetime.timezone(datetime.timedelta(hours=8))


def load(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return json.load(f)


class State:
    """Everything the server knows, guarded by one lock."""

    def __init__(self):
        self.lock = threading.Lock()
        self.sounds = load('sounds.json')
        self.products = load('products.json')
        self.update = load('update.json')
        self.codes = {}            # phone -> code
        self.users = {}            # id -> {id, phone, nickname, avatarUrl}
        self.access = {}           # access token -> user id
        self.refresh = {}          # refresh token -> user id
        self.records = {}          # (user id, clientId) -> record
        self.settings = {}         # user id -> {key: value}
        self.balance = {}          # user id -> points
        self.points = []           # {id, userId, type, amount, description, relatedId, createdAt, day}
        self.orders = []
        self.anonymous = {}        # record id -> anonymous record
        self.audio = {}            # record id -> uploaded .wav count

    def issue_tokens(self, user_id):
        access, refresh = secrets.token_hex(16), secrets.token_hex(16)
        self.access[access] = user_id
        self.refresh[refresh] = user_id
        return {'accessToken': access, 'refreshToken': refresh, 'expiresIn': TOKEN_LIFETIME_S}

    def add_points(self, user_id, kind, amount, description, related_id):
        now = datetime.datetime.now(datetime.timezone.utc)
        self.balance[user_id] = self.balance.get(user_id, 0) + (amount if kind == 1 else -amount)
        self.points.append({'id': len(self.points) + 1, 'userId': user_id, 'type': kind, 'amount': amount,
                            'description': description, 'relatedId': related_id or 0,
                            'createdAt': now.strftime('%Y-%m-%dT%H:%M:%S'),
                            'day': datetime.datetime.now(SHANGHAI).date().isoformat()})


def page_of(items, query):
    page = max(1, int(query.get('page', 1)))
    size = max(1, int(query.get('pageSize', 20)))
    return {'list': items[(page - 1) * size:page * size], 'page': page, 'pageSize': size, 'total': len(items)}


def record_fields(r):
    keys = ('clientId', 'startTime', 'endTime', 'durationMinutes', 'apneaCount', 'snoreCount', 'coughCount',
            'talkCount', 'turnCount', 'wakeCount', 'sleepScore', 'isPrivacy')
    return {k: r.get(k) for k in keys}


class Handler(BaseHTTPRequestHandler):
    state = None  # set in main()
    protocol_version = 'HTTP/1.1'

    # ---- plumbing ----
    def send(self, status, body, content_type='application/json; charset=utf-8'):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def ok(self, data=None):
        self.send(200, {'code': 0, 'message': 'ok', 'data': data})

    def fail(self, code, message):
        self.send(200, {'code': code, 'message': message, 'data': None})

    def body_bytes(self):
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def json_body(self):
        raw = self.body_bytes()
        return json.loads(raw) if raw else {}

    def user(self):
        auth = self.headers.get('Authorization', '')
        token = auth[7:] if auth.startswith('Bearer ') else None
        return self.state.access.get(token)

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def do_PUT(self):
        self.route('PUT')

    def route(self, method):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path.rstrip('/')
        for m, pattern, public, handler in ROUTES:
            match = re.fullmatch(pattern, path)
            if m == method and match:
                with self.state.lock:
                    user = self.user()
                    if not public and user is None:
                        return self.send(401, {'code': 401, 'message': 'unauthorized', 'data': None})
                    try:
                        return handler(self, user, query, *match.groups())
                    except (ValueError, KeyError, TypeError) as e:
                        return self.fail(400, 'bad request: %s' % e)
        self.send(404, {'code': 404, 'message': 'not found', 'data': None})

    # ---- auth and user ----
    def send_code(self, user, query):
        phone = self.json_body()['phone']
        code = '%06d' % random.randrange(1000000)
        self.state.codes[phone] = code
        print('SMS code for %s: %s' % (phone, code), flush=True)
        self.ok()

    def login(self, user, query):
        body = self.json_body()
        phone = body.get('phone')
        if not body.get('code') or self.state.codes.get(phone) != body.get('code'):
            return self.fail(1001, '验证码错误')
        del self.state.codes[phone]
        found = next((u for u in self.state.users.values() if u['phone'] == phone), None)
        if found is None:
            found = {'id': len(self.state.users) + 1, 'phone': phone, 'nickname': None, 'avatarUrl': None}
            self.state.users[found['id']] = found
        self.ok(dict(self.state.issue_tokens(found['id']), user=found))

    def refresh_token(self, user, query):
        user_id = self.state.refresh.pop(self.json_body().get('refreshToken'), None)
        if user_id is None:
            return self.send(401, {'code': 401, 'message': 'invalid refresh token', 'data': None})
        for token in [t for t, u in self.state.access.items() if u == user_id]:
            del self.state.access[token]
        self.ok(self.state.issue_tokens(user_id))

    def get_profile(self, user, query):
        self.ok(self.state.users[user])

    def put_profile(self, user, query):
        body = self.json_body()
        for key in ('nickname', 'avatarUrl'):
            if body.get(key) is not None:
                self.state.users[user][key] = body[key]
        self.ok(self.state.users[user])

    # ---- sync ----
    def post_records(self, user, query):
        for r in self.json_body()['records']:
            self.state.records[(user, r['clientId'])] = record_fields(r)
        self.ok()

    def get_records(self, user, query):
        start, end = query['start'], query['end']
        found = [r for (u, _), r in self.state.records.items() if u == user and start <= r['startTime'] <= end]
        self.ok(sorted(found, key=lambda r: r['startTime']))

    def get_settings(self, user, query):
        self.ok(self.state.settings.get(user, {}))

    def post_settings(self, user, query):
        self.state.settings.setdefault(user, {}).update(self.json_body()['settings'])
        self.ok()

    def anonymous_record(self, user, query):
        body = self.json_body()
        record_id = len(self.state.anonymous) + 1
        self.state.anonymous[record_id] = body
        if body.get('userId'):
            self.attach(body['userId'], body)
        self.ok({'recordId': record_id, 'clientId': body['clientId']})

    def attach(self, user_id, r):
        self.state.records[(user_id, r['clientId'])] = record_fields(
            dict(r, sleepScore=r.get('score'), isPrivacy=r.get('privacy')))

    def anonymous_audio(self, user, query, record_id):
        if int(record_id) not in self.state.anonymous:
            return self.fail(404, 'record not found')
        boundary = re.search(r'boundary=("?)([^";]+)\1', self.headers.get('Content-Type', '')).group(2)
        count = 0
        for part in self.body_bytes().split(b'--' + boundary.encode()):
            head = part.split(b'\r\n\r\n', 1)[0].decode('utf-8', 'replace')
            if re.search(r'name="files"', head) and re.search(r'filename="[^"]*\.wav"', head):
                count += 1
        self.state.audio[int(record_id)] = self.state.audio.get(int(record_id), 0) + count
        self.ok({'uploadedCount': count})

    def merge(self, user, query, user_id):
        user_id = int(user_id)
        if user_id not in self.state.users:
            return self.fail(404, 'user not found')
        merged = [r for r in self.state.anonymous.values() if r.get('deviceId') == query.get('deviceId')]
        for r in merged:
            r['userId'] = user_id
            self.attach(user_id, r)
        self.ok({'mergedCount': len(merged)})

    # ---- sounds, mall, points ----
    def sounds(self, user, query):
        found = [s for s in self.state.sounds if s.get('isEnabled', 1)]
        # online sounds: their audio is served by this server, on the host and port the app asked
        found = [dict(s, ossUrl='http://%s/audio/%s' % (self.headers.get('Host'), s['ossFile']))
                 if s.get('ossFile') else s for s in found]
        if query.get('category'):
            found = [s for s in found if s['category'] == query['category']]
        if query.get('keyword'):
            k = query['keyword'].lower()
            found = [s for s in found if k in s['name'].lower() or k in (s.get('nameEn') or '').lower()]
        self.ok(page_of(sorted(found, key=lambda s: s.get('sortOrder', 0)), query))

    def products(self, user, query):
        self.ok(page_of(self.state.products, query))

    def order_list(self, user, query):
        mine = [o for o in self.state.orders if o['userId'] == user]
        if query.get('status'):
            mine = [o for o in mine if o['status'] == int(query['status'])]
        self.ok(page_of(mine[::-1], query))

    def create_order(self, user, query):
        body = self.json_body()
        product = next((p for p in self.state.products if p['id'] == body['productId']), None)
        if product is None:
            return self.fail(2001, '商品不存在')
        if product['stock'] <= 0:
            return self.fail(2002, '库存不足')
        if self.state.balance.get(user, 0) < product['points']:
            return self.fail(2003, '积分不足')
        product['stock'] -= 1
        order_id = len(self.state.orders) + 1
        self.state.add_points(user, 2, product['points'], '兑换 ' + product['name'], order_id)
        now = datetime.datetime.now(SHANGHAI).strftime('%Y-%m-%dT%H:%M:%S')
        order = {'orderId': order_id, 'orderNo': 'SD%08d' % order_id, 'userId': user, 'productId': product['id'],
                 'productName': product['name'], 'productImage': product.get('imageUrl'),
                 'points': product['points'], 'status': 0, 'statusText': '待发货',
                 'receiverName': body.get('receiverName'), 'receiverPhone': body.get('receiverPhone'),
                 'receiverAddr': body.get('receiverAddr'), 'createdAt': now}
        self.state.orders.append(order)
        self.ok(dict(order, balance=self.state.balance[user]))

    def order_detail(self, user, query, order_id):
        order = next((o for o in self.state.orders if o['orderId'] == int(order_id) and o['userId'] == user), None)
        if order is None:
            return self.fail(404, '订单不存在')
        self.ok(dict(order, balance=self.state.balance.get(user, 0)))

    def balance(self, user, query):
        self.ok({'balance': self.state.balance.get(user, 0)})

    def point_records(self, user, query):
        mine = [{k: v for k, v in p.items() if k not in ('userId', 'day')}
                for p in self.state.points if p['userId'] == user]
        self.ok(page_of(mine[::-1], query))

    def earn(self, user, query):
        body = self.json_body()
        today = datetime.datetime.now(SHANGHAI).date().isoformat()
        if any(p['userId'] == user and p['type'] == 1 and p['description'] == body['description']
               and p['day'] == today for p in self.state.points):
            return self.ok({'earned': 0, 'balance': self.state.balance.get(user, 0), 'alreadyEarned': True})
        amount = int(body['amount'])
        if amount <= 0:
            return self.fail(3001, 'amount must be positive')
        self.state.add_points(user, 1, amount, body['description'], body.get('relatedId'))
        self.ok({'earned': amount, 'balance': self.state.balance[user], 'alreadyEarned': False})

    # ---- not through the API envelope ----
    def update_json(self, user, query):
        info = dict(self.state.update)
        info['downloadUrl'] = 'http://%s/download/%s' % (self.headers.get('Host'), info.pop('downloadFile'))
        self.send(200, info)

    def download(self, user, query, name):
        self.send(200, ('stand-in package %s\n' % name).encode(), 'application/vnd.android.package-archive')

    def tone(self, user, query, hertz):
        """The audio of an online sound: a 5 s sine tone at that frequency, 16-bit mono WAV, whole cycles so it loops."""
        rate, out = 22050, io.BytesIO()
        samples = [int(6000 * math.sin(2 * math.pi * int(hertz) * i / rate)) for i in range(rate * 5)]
        with wave.open(out, 'wb') as w:
            w.setnchannels(1)
            w.setsampwidth(2)
            w.setframerate(rate)
            w.writeframes(struct.pack('<%dh' % len(samples), *samples))
        self.send(200, out.getvalue(), 'audio/wav')

    def mall_page(self, user, query):
        with open(os.path.join(HERE, 'mall.html'), 'rb') as f:
            self.send(200, f.read(), 'text/html; charset=utf-8')


ROUTES = [
    ('POST', r'/api/auth/send-code', True, Handler.send_code),
    ('POST', r'/api/auth/login', True, Handler.login),
    ('POST', r'/api/auth/refresh-token', True, Handler.refresh_token),
    ('GET', r'/api/user/profile', False, Handler.get_profile),
    ('PUT', r'/api/user/profile', False, Handler.put_profile),
    ('POST', r'/api/sync/records', False, Handler.post_records),
    ('GET', r'/api/sync/records', False, Handler.get_records),
    ('GET', r'/api/sync/settings', False, Handler.get_settings),
    ('POST', r'/api/sync/settings', False, Handler.post_settings),
    ('POST', r'/api/sync/anonymous/record', True, Handler.anonymous_record),
    ('POST', r'/api/sync/anonymous/record/(\d+)/audio', True, Handler.anonymous_audio),
    ('POST', r'/api/sync/anonymous/merge/(\d+)', True, Handler.merge),
    ('GET', r'/api/sounds', True, Handler.sounds),
    ('GET', r'/api/mall/products', False, Handler.products),
    ('GET', r'/api/mall/orders', False, Handler.order_list),
    ('POST', r'/api/mall/orders', False, Handler.create_order),
    ('GET', r'/api/mall/orders/(\d+)', False, Handler.order_detail),
    ('GET', r'/api/points/balance', False, Handler.balance),
    ('GET', r'/api/points/records', False, Handler.point_records),
    ('POST', r'/api/points/earn', False, Handler.earn),
    ('GET', r'/update.json', True, Handler.update_json),
    ('GET', r'/download/([\w.-]+)', True, Handler.download),
    ('GET', r'/audio/tone-(\d+)\.wav', True, Handler.tone),
    ('GET', r'/mall/index.html', True, Handler.mall_page),
]


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8765)
    args = parser.parse_args()
    Handler.state = State()
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print('Stand-in server on http://127.0.0.1:%d/' % args.port, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
