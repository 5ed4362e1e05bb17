// Stands in for Facebook's Graph API, which can't be had here, for the app's Facebook SDK 3.23.1:
// HTTPS on 127.0.0.1:8443, reached as graph.facebook.test (the app's facebook_domain setting is
// "facebook.test:8443"; stubs/start-servers makes the certificate and the hosts entry).
// It answers GET [/v2.2]/me and [/v2.2]/me/friends for the user whose access_token is sent, from
// the users it is given by POST /users {token, id, name, friends: [{id, name}]} (kept in memory).
// Anything else gets a Graph error. GET /health answers when the server is up.
'use strict';
const fs = require('fs');
const https = require('https');
const path = require('path');

const HOST = process.env.GRAPH_HOST || '127.0.0.1';
const PORT = Number(process.env.GRAPH_PORT || 8443);
const users = new Map(); // access token -> {id, name, friends}

const send = (res, status, body) => {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
};
const fail = (res, message, type = 'GraphMethodException', code = 100) =>
  send(res, 400, { error: { message, type, code } });

function addUser(req, res) {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    let user;
    try { user = JSON.parse(body); } catch (e) { return fail(res, 'body must be JSON'); }
    if (!user.token || !user.id) return fail(res, 'token and id are required');
    const friends = (user.friends || []).map((f) => ({ id: String(f.id), name: f.name }));
    users.set(user.token, { id: String(user.id), name: user.name || '', friends });
    console.log(`[users] ${user.id} with ${friends.length} friends`);
    send(res, 200, { ok: true });
  });
}

const options = {
  pfx: fs.readFileSync(path.join(__dirname, 'run', 'server.p12')),
  passphrase: 'graphstub',
};
https.createServer(options, (req, res) => {
  const url = new URL(req.url, 'https://graph');
  const route = url.pathname.replace(/^\/v\d+\.\d+/, '').replace(/\/$/, '');
  console.log(`${req.method} ${url.pathname}`);
  if (req.method === 'GET' && route === '/health') return send(res, 200, { ok: true });
  if (req.method === 'POST' && route === '/users') return addUser(req, res);
  if (req.method !== 'GET' || (route !== '/me' && route !== '/me/friends')) {
    return fail(res, `Unsupported request: ${req.method} ${url.pathname}`);
  }
  const user = users.get(url.searchParams.get('access_token'));
  if (!user) return fail(res, 'Invalid OAuth access token.', 'OAuthException', 190);
  if (route === '/me') return send(res, 200, { id: user.id, name: user.name });
  send(res, 200, { data: user.friends, summary: { total_count: user.friends.length } });
}).listen(PORT, HOST, () => console.log(`Graph stand-in on https://${HOST}:${PORT}`));
