// Stands in for the cloud code of the app's hosted Parse backend: every cloud function the app
// calls, each working on the stored data (Gossip, Comment, Channel, Like, _User).
// No SMS gateway and no chat service here:
//  - sendVerification keeps the code in a Verification object {phone, code} (master key only)
//    and logs it ("[sendVerification] phone=<phone> code=<code>");
//  - sendInvitations / send_invitations keep each invitation in an Invitation object
//    {from, username, phones, language, kind} (master key only);
//  - generateLayerToken signs an identity token (JWT, HS256) with TOKEN_SECRET below.
'use strict';
const crypto = require('crypto');

const TOKEN_SECRET = process.env.GOSSIP_TOKEN_SECRET || 'gossipTokenSecret';
const MASTER = { useMasterKey: true };
const MAX = 1000;

const md5 = (s) => crypto.createHash('md5').update(String(s), 'utf8').digest('hex');
const fail = (message, code = Parse.Error.SCRIPT_FAILED) => { throw new Parse.Error(code, message); };
const masterOnlyAcl = () => new Parse.ACL(); // no public access: master key only

async function caller(request) {
  if (!request.user) fail('a logged-in user is required', Parse.Error.INVALID_SESSION_TOKEN);
  return request.user.fetch(MASTER);
}

const ids = (list) => (Array.isArray(list) ? list : [])
  .map((p) => (p && (p.id || p.objectId)) || (typeof p === 'string' ? p : null))
  .filter(Boolean);

const userPointer = (id) => Parse.User.createWithoutData(id);

// Users included in results (watchers, comment authors) are read with the master key: keep only
// what the app reads from them (username, hashedPhone, facebookId), never authData or the lists.
// The result is rebuilt rather than changed with set(): a changed object would go out as a pointer.
const PRIVATE_USER_FIELDS = ['authData', 'phone', 'email', 'linkedHashs', 'blockedUsers', 'subscribedChannels', 'ACL'];
function withPublicUsers(obj, key) {
  const json = { ...obj.toJSON(), className: obj.className };
  const strip = (u) => (u && u.__type === 'Object'
    ? Object.fromEntries(Object.entries(u).filter(([k]) => !PRIVATE_USER_FIELDS.includes(k)))
    : u);
  json[key] = Array.isArray(json[key]) ? json[key].map(strip) : strip(json[key]);
  return Parse.Object.fromJSON(json);
}

// ---------------------------------------------------------------- gossips

Parse.Cloud.define('call_gossip_get_new', async (request) => {
  const user = await caller(request);
  const known = new Set(user.get('linkedHashs') || []);
  const blocked = ids(user.get('blockedUsers'));
  const q = new Parse.Query('Gossip');
  if (blocked.length) q.notContainedIn('createdBy', blocked.map(userPointer));
  q.descending('createdAt');
  q.limit(MAX);
  const gossips = await q.find(MASTER);
  return gossips.filter((g) => {
    if (ids(g.get('watched')).includes(user.id)) return false;
    const tagged = g.get('linkedUsers') || [];
    return tagged.some((t) => t && Array.isArray(t.phones) && t.phones.some((h) => known.has(h)));
  });
});

Parse.Cloud.define('get_channel_gossip', async (request) => {
  const user = await caller(request);
  const language = request.params.language;
  if (typeof language !== 'string' || !language) fail('language is required');
  const channels = (user.get('subscribedChannels') || []).filter((c) => typeof c === 'string');
  if (!channels.length) return [];
  const q = new Parse.Query('Gossip');
  q.containedIn('channel', channels);
  q.equalTo('language', language); // exact match on Locale.toString(), e.g. "en_US"
  q.descending('createdAt');
  q.limit(MAX);
  return q.find(MASTER);
});

Parse.Cloud.define('call_my_gossip', async (request) => {
  const user = await caller(request);
  const q = new Parse.Query('Gossip');
  q.equalTo('createdBy', user);
  q.include('watched');
  q.descending('createdAt');
  q.limit(MAX);
  return (await q.find(MASTER)).map((g) => withPublicUsers(g, 'watched'));
});

Parse.Cloud.define('gossip_set_watched', async (request) => {
  const user = await caller(request);
  const gossipId = request.params.gossipId;
  if (typeof gossipId !== 'string' || !gossipId) fail('gossipId is required');
  const gossip = await new Parse.Query('Gossip').get(gossipId, MASTER);
  const watchers = ids(gossip.get('watched'));
  if (!watchers.includes(user.id)) {
    gossip.addUnique('watched', userPointer(user.id));
    watchers.push(user.id);
  }
  gossip.set('watchCount', watchers.length);
  await gossip.save(null, MASTER);
  return watchers.length;
});

// ---------------------------------------------------------------- comments

Parse.Cloud.define('get_coments', async (request) => {
  await caller(request);
  const gossipId = request.params.gossip;
  if (typeof gossipId !== 'string' || !gossipId) fail('gossip is required');
  const q = new Parse.Query('Comment');
  q.equalTo('linkedGossip', Parse.Object.extend('Gossip').createWithoutData(gossipId));
  q.include('createdBy');
  q.ascending('createdAt');
  q.limit(MAX);
  return (await q.find(MASTER)).map((c) => withPublicUsers(c, 'createdBy'));
});

Parse.Cloud.define('get_notifications', async (request) => {
  const user = await caller(request);
  const mine = new Parse.Query('Gossip');
  mine.equalTo('createdBy', user);
  mine.limit(MAX);
  const q = new Parse.Query('Comment');
  q.matchesQuery('linkedGossip', mine);
  q.notEqualTo('createdBy', user);
  q.include('linkedGossip');
  q.descending('createdAt');
  q.limit(MAX);
  return q.find(MASTER);
});

// ---------------------------------------------------------------- contacts

Parse.Cloud.define('user_add_hashs', async (request) => {
  const user = await caller(request);
  const hashs = request.params.hashs;
  if (!Array.isArray(hashs)) fail('hashs must be a list');
  const clean = [...new Set(hashs.filter((h) => typeof h === 'string' && h))];
  if (clean.length) {
    user.addAllUnique('linkedHashs', clean);
    await user.save(null, MASTER);
  }
  return (user.get('linkedHashs') || []).length;
});

Parse.Cloud.define('get_known_users', async (request) => {
  const user = await caller(request);
  const hashs = user.get('linkedHashs') || [];
  if (!hashs.length) return [];
  const q = new Parse.Query(Parse.User);
  q.containedIn('hashedPhone', hashs);
  q.select('hashedPhone');
  q.limit(Math.max(hashs.length, 100));
  const users = await q.find(MASTER);
  const found = new Set(users.map((u) => u.get('hashedPhone')));
  return hashs.filter((h) => found.has(h));
});

// ---------------------------------------------------------------- channels

async function changeSubscription(request, subscribe) {
  const user = await caller(request);
  const { channel } = request.params;
  if (typeof channel !== 'string' || !channel) fail('channel is required');
  await new Parse.Query('Channel').get(channel, MASTER); // throws OBJECT_NOT_FOUND if unknown
  if (subscribe) user.addUnique('subscribedChannels', channel);
  else user.remove('subscribedChannels', channel);
  await user.save(null, MASTER);
  return `${subscribe ? 'subscribed to' : 'unsubscribed from'} ${channel}`;
}
Parse.Cloud.define('subscribe_to_channel', (request) => changeSubscription(request, true));
Parse.Cloud.define('unsubscribe_to_channel', (request) => changeSubscription(request, false));

// ---------------------------------------------------------------- phone verification

const E164 = /^\+[1-9]\d{6,14}$/;

Parse.Cloud.define('sendVerification', async (request) => {
  const phone = request.params.phone;
  if (typeof phone !== 'string' || !E164.test(phone)) fail('phone must be in E.164 form, e.g. +33612345678');
  // one pending code per phone; codes are unique among pending ones (validation finds by code alone)
  const old = await new Parse.Query('Verification').equalTo('phone', phone).find(MASTER);
  await Parse.Object.destroyAll(old, MASTER);
  let code;
  for (;;) {
    code = String(crypto.randomInt(0, 10000)).padStart(4, '0');
    const clash = await new Parse.Query('Verification').equalTo('code', code).first(MASTER);
    if (!clash) break;
  }
  const v = new Parse.Object('Verification');
  v.set({ phone, code });
  v.setACL(masterOnlyAcl());
  await v.save(null, MASTER);
  console.log(`[sendVerification] phone=${phone} code=${code}`);
  return { status: 'OK' };
});

Parse.Cloud.define('validateAndConnect', async (request) => {
  const code = request.params.connectNumber;
  if (typeof code !== 'string' || !code) fail('connectNumber is required', Parse.Error.VALIDATION_ERROR);
  const v = await new Parse.Query('Verification').equalTo('code', code).first(MASTER);
  if (!v) fail('wrong or expired code', Parse.Error.VALIDATION_ERROR);
  const phone = v.get('phone');
  await v.destroy(MASTER); // consume the code

  const password = crypto.randomBytes(24).toString('hex');
  let user = await new Parse.Query(Parse.User).equalTo('phone', phone).first(MASTER);
  if (!user) {
    user = new Parse.User();
    user.set('username', phone);
  }
  user.set('password', password);
  user.set('phone', phone);
  user.set('hashedPhone', md5(phone));
  await user.save(null, MASTER);
  const session = await Parse.User.logIn(user.get('username'), password);
  return { token: session.getSessionToken() };
});

// ---------------------------------------------------------------- invitations

async function keepInvitation(request, kind) {
  const user = await caller(request);
  const { username, phones, language } = request.params;
  if (!Array.isArray(phones) || !phones.length) fail('phones must be a non-empty list');
  const inv = new Parse.Object('Invitation');
  inv.set({ from: user, username: username == null ? '' : String(username), phones, language: language == null ? '' : String(language), kind });
  inv.setACL(masterOnlyAcl());
  await inv.save(null, MASTER);
  console.log(`[${kind}] from=${user.id} to ${phones.length} contact(s) language=${language}`);
  return `invitation ${inv.id} kept for ${phones.length} contact(s)`;
}
Parse.Cloud.define('sendInvitations', (request) => keepInvitation(request, 'sendInvitations'));
Parse.Cloud.define('send_invitations', (request) => keepInvitation(request, 'send_invitations'));

// ---------------------------------------------------------------- chat identity token

const b64url = (v) => Buffer.from(typeof v === 'string' ? v : JSON.stringify(v)).toString('base64url');

Parse.Cloud.define('generateLayerToken', async (request) => {
  const user = await caller(request);
  const { nonce } = request.params;
  if (typeof nonce !== 'string' || !nonce) fail('nonce is required');
  const userID = request.params.userID != null ? String(request.params.userID) : user.id;
  const now = Math.floor(Date.now() / 1000);
  const head = b64url({ typ: 'JWT', alg: 'HS256' });
  const body = b64url({ iss: 'gossip', prn: userID, nce: nonce, iat: now, exp: now + 600 });
  const sig = crypto.createHmac('sha256', TOKEN_SECRET).update(`${head}.${body}`).digest('base64url');
  return `${head}.${body}.${sig}`;
});
