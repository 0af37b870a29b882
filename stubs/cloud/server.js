// Stand-in for Tracker's cloud server, on loopback only, state in memory. It serves what the app
// calls (CloudClient, CloudSynchronizer, LibraryV2Sync, CloudActivity, PhoneSettingsActivity,
// AccountLinkActivity, OnlineChat): REST under /api, socket.io at /socket.io/ (npm package
// socket.io) for internet chat and library events, and, in place of the account website, /site/*
// where a person signs in by e-mail, gets a link code for the app's QR scanner and confirms the
// link. For tests, POST /test/drop-next-send {installation} loses that installation's next send
// with its connection, as a dropped link does.
// Start: `node stubs/cloud/server.js [port]` (after `npm ci` in stubs/cloud); it prints
// "listening <port>" (port 0 picks a free one).
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const accounts = new Map();   // email -> account
const sessions = new Map();   // token -> {id, token, account, clientId, selection}
const links = new Map();      // link code -> {code, account, expiresAt, request, confirmation, state, session}
const tickets = new Map();    // realtime ticket -> {session, installation, expiresAt}
const messages = new Map();   // internet chat message id -> message between two installations
const dropping = new Set();   // installations whose next send is lost with their connection (/test/drop-next-send)
let io;

const random = (bytes) => crypto.randomBytes(bytes).toString('base64url');
const now = () => new Date().toISOString();
const clone = (value) => JSON.parse(JSON.stringify(value));
class Refusal extends Error {
  constructor(status, error, code) { super(error); this.status = status; this.code = code; }
}
const refuse = (status, error, code) => { throw new Refusal(status, error, code); };

function account(email, options) {
  if (!accounts.has(email)) accounts.set(email, {
    id: 'u-' + random(9), email, v2: !options.legacy, limitBytes: options.limitBytes || 100 * 1024 * 1024,
    installations: new Set(), files: new Map(), chat: new Map(), peers: new Map(),
    groups: new Map(), geo: new Map(), aliases: { group: [], object: [] },
    maps: new Map(), sources: new Map(), results: new Map(),
  });
  return accounts.get(email);
}

// Paging shared by every list: the cursor is the index of the next item.
function page(items, query, key = 'cursor') {
  const start = Number(query.get(key) || 0), limit = Number(query.get('limit') || 100);
  const end = Math.min(items.length, start + limit);
  return { items: items.slice(start, end), next: end < items.length ? String(end) : null };
}

function usage(owner) {
  let used = JSON.stringify([[...owner.chat.values()], [...owner.groups.values()], [...owner.geo.values()],
    [...owner.sources.values()], [...owner.maps.values()].map((map) => [map.record, map.entries.size])]).length;
  for (const file of owner.files.values()) used += file.data.length;
  return { usedBytes: used, limitBytes: owner.limitBytes, remainingBytes: Math.max(0, owner.limitBytes - used) };
}

function store(owner, data, type, name) {
  if (usage(owner).remainingBytes < data.length) refuse(413, 'Storage limit reached');
  const id = random(18);
  owner.files.set(id, { data, type: type || 'application/octet-stream', name: name || id });
  return { id };
}

function notify(owner, event, body) { if (io) io.to(owner.id).emit(event, body); }

// Legacy library: groups and objects with revisions; a stale expectedRevision gets 409.
function saveLegacy(collection, body, owner, event) {
  const current = collection.get(body.id);
  if ((current ? current.revision : 0) !== Number(body.expectedRevision || 0))
    refuse(409, 'Changed on the server: ' + body.id);
  const item = clone(body);
  for (const key of ['expectedRevision', 'operation', '_mutation', '_dirty', '_owner']) delete item[key];
  item.revision = (current ? current.revision : 0) + 1;
  collection.set(item.id, item);
  notify(owner, event, { id: item.id });
  return item;
}

// Library v2: maps hold the record, theme, view, entries, a change log and the history of every
// version; sources live per account so that linked entries on several maps share one.
const ENTRY_FIELDS = ['titleOverride', 'comment', 'manualStyle', 'marker', 'photos', 'value', 'indicatorId'];
const SOURCE_FIELDS = ['canonicalName', 'originLabel', 'geometry', 'primitive', 'times'];
const emptyTheme = () => ({ mode: 'manual', indicator: null, labelMode: 'name',
  palette: { breaks: [10, 30], colors: ['#fee08b', '#f46d43', '#a50026'] } });
const stamp = (data) => Object.assign(clone(data), { revision: 1, deleted: false, createdAt: now(), updatedAt: now() });
const fields = (object, names) => Object.fromEntries(names.map((name) => [name, object[name] === undefined ? null : object[name]]));

function patch(target, changes) {
  let changed = false;
  for (const [key, value] of Object.entries(changes.set || {}))
    if (JSON.stringify(target[key]) !== JSON.stringify(value)) { target[key] = value; changed = true; }
  for (const key of changes.unset || []) {
    const blank = ['comment', 'description', 'originLabel'].includes(key) ? '' : key === 'photos' ? [] : null;
    if (JSON.stringify(target[key]) !== JSON.stringify(blank)) { target[key] = blank; changed = true; }
  }
  if (changed) { target.revision = (target.revision || 1) + 1; target.updatedAt = now(); }
}

function createMap(owner, id, data, view) {
  const map = { record: Object.assign(stamp(data), { id, ownerId: owner.id, role: 'owner' }),
    theme: Object.assign(stamp(emptyTheme()), { mapId: id }), view: view ? Object.assign(stamp(view), { mapId: id }) : null,
    entries: new Map(), seq: 0, log: [], history: [] };
  owner.maps.set(id, map);
  for (const [entity, value] of [['map', map.record], ['theme', map.theme], ['view', map.view]])
    if (value) changed(owner, map, entity, id, value);
  return map;
}

function changed(owner, map, entity, id, value) {
  map.log.push({ seq: ++map.seq, entity, id, revision: value.revision });
  map.history.push({ entity, id, revision: value.revision, at: now(), data: clone(value) });
  notify(owner, 'library.changed', { mapId: map.record.id });
}

function sourceChanged(owner, source, origin) {
  for (const map of owner.maps.values())
    if (map === origin || [...map.entries.values()].some((entry) => entry.sourceId === source.id))
      changed(owner, map, 'source', source.id, source);
}

function liveMap(owner, id) {
  const map = owner.maps.get(id);
  if (!map || map.record.deleted) refuse(404, 'Map not found', 'not_found');
  return map;
}

function based(current, revision) {
  if (!current) refuse(404, 'Not found', 'not_found');
  if ((current.revision || 0) !== Number(revision)) refuse(409, 'Changed on the server by another device', 'revision_conflict');
  return current;
}

function apply(owner, session, op) {
  const entry = (map, id) => map.entries.get(id) || refuse(404, 'Object not found', 'not_found');
  const source = (id) => owner.sources.get(id) || refuse(404, 'Geometry not found', 'not_found');
  if (op.type === 'map.create') {
    if (owner.maps.has(op.mapId)) refuse(409, 'Map already exists', 'exists');
    createMap(owner, op.mapId, { name: op.data.name, description: op.data.description || '' }, op.view);
    session.selection.add(op.mapId);
    return;
  }
  if (op.type === 'entity.restore') {
    const map = owner.maps.get(op.mapId) || refuse(404, 'Map not found', 'not_found');
    const current = op.entity === 'map' ? map.record : op.entity === 'theme' ? map.theme : op.entity === 'view' ? map.view
      : op.entity === 'entry' ? map.entries.get(op.entityId) : owner.sources.get(op.entityId);
    based(current, op.baseRevision);
    const version = map.history.find((item) => item.entity === op.entity && item.id === op.entityId && item.revision === op.version);
    if (!version) refuse(404, 'Version not found', 'not_found');
    const restored = Object.assign(clone(version.data), { revision: current.revision + 1, updatedAt: now() });
    if (op.entity === 'map') map.record = restored;
    else if (op.entity === 'theme') map.theme = restored;
    else if (op.entity === 'view') map.view = restored;
    else if (op.entity === 'entry') map.entries.set(op.entityId, restored);
    else { owner.sources.set(op.entityId, restored); return sourceChanged(owner, restored, map); }
    return changed(owner, map, op.entity, op.entityId, restored);
  }
  const map = liveMap(owner, op.mapId);
  switch (op.type) {
    case 'map.patch': patch(based(map.record, op.baseRevision), op.changes); return changed(owner, map, 'map', op.mapId, map.record);
    case 'map.remove':
      based(map.record, op.baseRevision);
      Object.assign(map.record, { deleted: true, revision: map.record.revision + 1, updatedAt: now() });
      return changed(owner, map, 'map', op.mapId, map.record);
    case 'theme.patch': patch(based(map.theme, op.baseRevision), op.changes); return changed(owner, map, 'theme', op.mapId, map.theme);
    case 'view.set':
      if ((map.view ? map.view.revision : 0) !== Number(op.baseRevision)) refuse(409, 'Changed on the server by another device', 'revision_conflict');
      map.view = Object.assign(stamp(op.data), { mapId: op.mapId, revision: Number(op.baseRevision) + 1 });
      return changed(owner, map, 'view', op.mapId, map.view);
    case 'entry.patch': case 'entry.remove': {
      const current = based(entry(map, op.entryId), op.baseRevision);
      if (op.type === 'entry.remove') Object.assign(current, { deleted: true, revision: current.revision + 1, updatedAt: now() });
      else patch(current, op.changes);
      return changed(owner, map, 'entry', op.entryId, current);
    }
    case 'source.patch': { const current = based(source(op.sourceId), op.baseRevision); patch(current, op.changes); return sourceChanged(owner, current, map); }
  }
  if (map.entries.has(op.entryId)) refuse(409, 'Object already exists', 'exists');
  let created;
  if (op.type === 'object.create') {
    owner.sources.set(op.sourceId, Object.assign(stamp(fields(op.source, SOURCE_FIELDS)), { id: op.sourceId, ownerId: owner.id, sharedSource: false }));
    created = Object.assign(stamp(fields(op.entry, ENTRY_FIELDS)), { sourceId: op.sourceId });
  } else if (op.type === 'entry.link' || op.type === 'object.copy') {
    const from = entry(liveMap(owner, op.fromMapId), op.fromEntryId), origin = based(source(from.sourceId), op.sourceRevision);
    if (op.type === 'entry.link') {
      if (!origin.sharedSource) Object.assign(origin, { sharedSource: true, revision: origin.revision + 1 });
      created = Object.assign(stamp(fields(op.entry, ENTRY_FIELDS)), { sourceId: origin.id });
    } else {
      based(from, op.entryRevision);
      owner.sources.set(op.sourceId, Object.assign(stamp(fields(origin, SOURCE_FIELDS)), { id: op.sourceId, ownerId: owner.id, sharedSource: false }));
      created = Object.assign(stamp(fields(from, ENTRY_FIELDS)), { sourceId: op.sourceId, value: null, indicatorId: null });
    }
  } else refuse(400, 'Unknown operation ' + op.type, 'invalid');
  map.entries.set(op.entryId, Object.assign(created, { id: op.entryId, mapId: op.mapId, sourceOwnerId: owner.id }));
  sourceChanged(owner, owner.sources.get(created.sourceId), map);
  changed(owner, map, 'entry', op.entryId, created);
}

function detach(owner, op) {
  const map = liveMap(owner, op.mapId), current = based(map.entries.get(op.entryId), op.baseRevision);
  const origin = based(owner.sources.get(current.sourceId), op.sourceRevision);
  owner.sources.set(op.sourceId, Object.assign(stamp(fields(origin, SOURCE_FIELDS)), { id: op.sourceId, ownerId: owner.id, sharedSource: false }));
  Object.assign(current, { sourceId: op.sourceId, revision: current.revision + 1, updatedAt: now() });
  sourceChanged(owner, owner.sources.get(op.sourceId), map);
  changed(owner, map, 'entry', op.entryId, current);
}

function operation(owner, session, op) {
  if (owner.results.has(op.operationId)) return owner.results.get(op.operationId);
  let result = { operationId: op.operationId, ok: true, status: 200 };
  try {
    if (op.type === 'entry.detach') detach(owner, op);
    else apply(owner, session, op);
  } catch (error) {
    if (!(error instanceof Refusal)) throw error;
    result = { operationId: op.operationId, ok: false, status: error.status, error: error.message, code: error.code };
  }
  if (result.ok) owner.results.set(op.operationId, result);
  return result;
}

function snapshot(owner, map, query) {
  const entries = [...map.entries.values()], part = page(entries, query);
  const sources = [...new Set(part.items.map((entry) => entry.sourceId))]
    .map((id) => Object.assign(clone(owner.sources.get(id)), { editable: true }));
  return { map: map.record, theme: map.theme, view: map.view, entries: part.items, sources,
    changesCursor: String(map.seq), next: part.next };
}

// The account's legacy library becomes v2 maps; aliases tell the app which map, entry and source
// each legacy group and object became.
function upgrade(owner) {
  if (owner.v2) return;
  const mapOf = new Map();
  for (const group of owner.groups.values()) if (!group.deleted) {
    const id = crypto.randomUUID();
    createMap(owner, id, { name: group.name, description: group.description || '' });
    mapOf.set(group.id, id);
    owner.aliases.group.push({ legacyId: group.id, mapId: id });
  }
  for (const object of owner.geo.values()) if (!object.deleted) {
    const groupId = object.groupId || 'default';
    if (!mapOf.has(groupId)) {
      const id = crypto.randomUUID();
      createMap(owner, id, { name: 'Мои геоданные', description: '' });
      mapOf.set(groupId, id);
      owner.aliases.group.push({ legacyId: groupId, mapId: id });
    }
    const map = owner.maps.get(mapOf.get(groupId)), entryId = crypto.randomUUID(), sourceId = object.id;
    const source = Object.assign(stamp({ canonicalName: object.name || 'Объект', originLabel: object.source || '', geometry: object.geometry,
      primitive: null, times: null }), { id: sourceId, ownerId: owner.id, sharedSource: false });
    const entry = Object.assign(stamp({ titleOverride: null, comment: object.description || '',
      manualStyle: { color: object.color || '#c92825', fillOpacity: 0.2, strokeColor: null, strokeOpacity: 1, strokeWidth: 2 },
      marker: { type: 'icon', id: 'map-pin' }, photos: object.photos || [], value: null, indicatorId: null }),
    { id: entryId, mapId: map.record.id, sourceId, sourceOwnerId: owner.id });
    owner.sources.set(sourceId, source);
    map.entries.set(entryId, entry);
    changed(owner, map, 'source', sourceId, source);
    changed(owner, map, 'entry', entryId, entry);
    owner.aliases.object.push({ legacyId: object.id, mapId: map.record.id, entryId, sourceId, legacyRevision: object.revision });
  }
  owner.v2 = true;
}

function library(owner, session, method, parts, query, body) {
  const [first, mapId, what, ...rest] = parts;
  if (first === 'capabilities') return { enabled: owner.v2, readOnly: false, clientId: session.clientId };
  if (first === 'maps' && !mapId) return page([...owner.maps.values()].filter((map) => !map.record.deleted)
    .map((map) => Object.assign(clone(map.record), { selected: session.selection.has(map.record.id) })), query);
  if (first === 'aliases') return page(owner.aliases[query.get('kind')] || [], query);
  if (first === 'selection') {
    liveMap(owner, body.mapId);
    if (body.selected) session.selection.add(body.mapId); else session.selection.delete(body.mapId);
    return { mapId: body.mapId, selected: !!body.selected };
  }
  if (first === 'operations') return { results: body.operations.map((op) => operation(owner, session, op)) };
  if (first === 'trash') return page([...owner.maps.values()].filter((map) => map.record.deleted).map((map) =>
    ({ id: map.record.id, name: map.record.name, updatedAt: map.record.updatedAt, revision: map.record.revision })), query);
  if (first !== 'maps') refuse(404, 'Not found');
  const map = owner.maps.get(mapId) || refuse(404, 'Map not found', 'not_found');
  if (what === 'history') return page([...map.history].reverse().map((item) => ({ entity: item.entity, id: item.id,
    revision: item.revision, at: item.at, restorable: item.revision < versionOf(owner, map, item.entity, item.id) })), query, 'before');
  if (what === 'versions') {
    const [entity, id, revision] = [rest[0], rest[1], Number(rest[2])];
    const version = map.history.find((item) => item.entity === entity && item.id === id && item.revision === revision);
    if (!version) refuse(404, 'Version not found', 'not_found');
    return { entity, id, revision, data: version.data, currentRevision: versionOf(owner, map, entity, id) };
  }
  if (what === 'photos' && method === 'POST') {
    liveMap(owner, mapId);
    const data = Buffer.from(body.data, 'base64');
    if (usage(owner).remainingBytes < data.length) refuse(413, 'Storage limit reached');
    owner.files.set(body.id, { data, type: 'image/jpeg', name: body.id });
    return { id: body.id };
  }
  if (what === 'photos') return owner.files.get(rest[0]) || refuse(404, 'Photo not found');
  liveMap(owner, mapId);
  if (!session.selection.has(mapId)) refuse(409, 'Map is not selected for sync', 'map_not_selected');
  if (what === 'changes') {
    const after = Number(query.get('cursor') || 0), items = map.log.filter((item) => item.seq > after).slice(0, Number(query.get('limit') || 100));
    return { items, cursor: String(items.length ? items[items.length - 1].seq : map.seq) };
  }
  if (what === 'snapshot') return snapshot(owner, map, query);
  refuse(404, 'Not found');
}

function versionOf(owner, map, entity, id) {
  const current = entity === 'map' ? map.record : entity === 'theme' ? map.theme : entity === 'view' ? map.view
    : entity === 'entry' ? map.entries.get(id) : owner.sources.get(id);
  return current ? current.revision : 0;
}

// Linking the app: the website shows a code as a QR code; the app sends it with its installation
// id and polls with the request id it got back until the person confirms in the browser.
function claim(body) {
  const link = links.get(String(body.code || '').trim()) || refuse(404, 'Unknown link code', 'not_found');
  if (link.state !== 'new') refuse(409, 'Account already linked', 'already_linked');
  if (Date.now() > link.expiresAt) refuse(410, 'The link code expired', 'expired');
  Object.assign(link, { state: 'claimed', request: random(24), installation: body.installation,
    confirmation: String(crypto.randomInt(100000, 1000000)) });
  return { request: link.request, confirmation: link.confirmation, expiresAt: link.expiresAt };
}

function poll(request) {
  const link = [...links.values()].find((item) => item.request === request) || refuse(404, 'Unknown link request', 'not_found');
  if (link.state === 'confirmed') {
    link.state = 'used';
    return { state: 'confirmed', userId: link.account.id, token: link.session.token, email: link.account.email };
  }
  if (link.state === 'used') refuse(409, 'Account already linked', 'already_linked');
  if (Date.now() > link.expiresAt) refuse(410, 'The link code expired', 'expired');
  return { state: 'pending' };
}

function confirm(code) {
  const link = links.get(code) || refuse(404, 'Unknown link code');
  if (link.state !== 'claimed') refuse(409, 'Nothing to confirm: scan the code in the app first');
  if (Date.now() > link.expiresAt) refuse(410, 'The link code expired');
  const session = { id: 's-' + random(9), token: random(32), account: link.account, selection: new Set() };
  session.clientId = 'c-' + session.id;
  sessions.set(session.token, session);
  link.state = 'confirmed';
  link.session = session;
  return { ok: true };
}

function site(method, parts, body) {
  if (parts[0] === 'link' && method === 'POST') {
    const owner = account(String(body.email || ''), body);
    const code = random(12);
    links.set(code, { code, account: owner, state: 'new', expiresAt: Date.now() + 1000 * (body.ttl === undefined ? 600 : Number(body.ttl)) });
    return { code, qr: code, expiresAt: links.get(code).expiresAt };
  }
  if (parts[0] === 'link') {
    const link = links.get(parts[1]) || refuse(404, 'Unknown link code');
    return { code: link.code, state: link.state, confirmation: link.confirmation || null };
  }
  if (parts[0] === 'confirm') return confirm(String(body.code || ''));
  if (parts[0] === 'library-v2') { upgrade(accounts.get(String(body.email)) || refuse(404, 'Unknown account')); return { ok: true }; }
  refuse(404, 'Not found');
}

// A person's page: GET /site/link/<code>.html shows the code for the QR scanner and, once the app
// has scanned it, the number the app shows, with a button that confirms it.
function sitePage(code) {
  const link = links.get(code);
  if (!link) return '<p>Unknown link code</p>';
  return `<h1>Link the Tracker app</h1><p>QR code text: <b>${code}</b></p>` + (link.state === 'claimed'
    ? `<p>The app shows: <b>${link.confirmation}</b></p><form method="post" action="/site/confirm"><input type="hidden" name="code" value="${code}"><button>Confirm</button></form>`
    : `<p>State: ${link.state}</p>`);
}

function api(session, method, parts, query, body, raw, headers) {
  const owner = session.account, [first, second] = parts;
  switch (first) {
    case 'me': return { sessionId: session.id, userId: owner.id, email: owner.email };
    case 'devices':
      if ([...sessions.values()].every((item) => item.account !== owner || item.id !== body.id)) refuse(404, 'Unknown device');
      for (const [token, item] of sessions) if (item.account === owner && item.id === body.id) sessions.delete(token);
      return { ok: true };
    case 'installations':
      if (!/^[a-f0-9]{64}$/.test(String(body.id))) refuse(400, 'Invalid installation id');
      owner.installations.add(body.id);
      // The account's installations learn of a new one as they learn of a contact's presence.
      notify(owner, 'presence', { id: body.id, online: connected(body.id) });
      return { installations: [...owner.installations] };
    case 'identities': return { identities: { installations: [...owner.installations], participant: '' } };
    case 'usage': return usage(owner);
    case 'realtime': {
      if (!/^[a-f0-9]{64}$/.test(String(body.id))) refuse(400, 'Invalid installation id');
      owner.installations.add(body.id);
      const ticket = random(24);
      tickets.set(ticket, { session, installation: body.id, expiresAt: Date.now() + 60000 });
      return { ticket };
    }
    case 'photos':
      if (method === 'POST') return store(owner, Buffer.from(body.data, 'base64'), 'image/jpeg');
      return owner.files.get(second) || refuse(404, 'Photo not found');
    case 'attachments':
      if (method === 'POST') {
        if (!owner.installations.has(query.get('self'))) refuse(400, 'Unknown installation', 'invalid');
        const peer = recipient(owner, query.get('peer'));
        if (Number(headers['x-file-size']) !== raw.length) refuse(400, 'Incomplete upload', 'invalid');
        const file = store(owner, raw, headers['content-type'], decodeURIComponent(headers['x-file-name'] || ''));
        owner.files.get(file.id).peer = peer;
        return file;
      }
      return attachment(owner, second);
    case 'chat': {
      if (method === 'GET') return page([...owner.chat.values()], query, 'after');
      if (body.items.length > 100) refuse(413, 'At most 100 messages at a time');
      if (usage(owner).remainingBytes < JSON.stringify(body.items).length) refuse(413, 'Storage limit reached');
      for (const item of body.items) owner.chat.set(item.id, item);
      return { ok: true };
    }
    case 'groups':
      if (method === 'GET') return { items: [...owner.groups.values()] };
      if (second === 'delete') {
        const group = based(owner.groups.get(body.id), body.expectedRevision);
        Object.assign(group, { deleted: true, revision: group.revision + 1 });
        for (const object of owner.geo.values()) if ((object.groupId || 'default') === body.id)
          Object.assign(object, { groupId: body.targetId || 'default', revision: object.revision + 1 });
        notify(owner, 'groups.changed', { id: body.id });
        return { ok: true };
      }
      return saveLegacy(owner.groups, body, owner, 'groups.changed');
    case 'geo':
      if (method === 'POST') return saveLegacy(owner.geo, body, owner, 'geo.changed');
      if (second) return owner.geo.get(decodeURIComponent(second)) || refuse(404, 'Object not found');
      return { items: [...owner.geo.values()].map((item) => query.get('manifest') ? { id: item.id, revision: item.revision } : item) };
    case 'library': if (second === 'v2') return library(owner, session, method, parts.slice(2), query, body); break;
    case 'online': return online(owner, second, body);
  }
  refuse(404, 'Not found');
}

// Internet chat: messages go between installations of linked accounts (never within one account);
// whoever wrote to an installation, or was told of it by /online/remember, has it as a contact,
// online while one of its sockets is connected. Delivered and read receipts, and live locations,
// change the stored message and every installation of both accounts gets it again.
const ownerOf = (installation) => [...accounts.values()].find((item) => item.installations.has(installation));
const connected = (installation) => !!(io.sockets.adapter.rooms.get(installation) || new Set()).size;
const rooms = (message) => [message.to, ownerOf(message.from).id, ownerOf(message.to).id];

function recipient(owner, peer) {
  if (owner.installations.has(peer)) refuse(403, 'You cannot message your own account', 'self_recipient');
  if (!/^[a-f0-9]{64}$/.test(String(peer)) || !ownerOf(peer)) refuse(404, "The recipient's app isn't linked to an account", 'recipient_unlinked');
  return peer;
}

function attachment(owner, id) {
  for (const account of accounts.values()) {
    const file = account.files.get(id);
    if (file && (account === owner || owner.installations.has(file.peer))) return file;
  }
  refuse(404, 'Attachment not found');
}

function contact(owner, id) {
  const seen = connected(id);
  return { id, name: (owner.peers.get(id) || {}).name || id.slice(0, 12), linked: !!ownerOf(id), online: seen,
    presence_expires_at: seen ? new Date(Date.now() + 65000).toISOString() : null };
}

function presence(installation) {
  for (const owner of accounts.values())
    if (owner.peers.has(installation)) io.to(owner.id).emit('presence', { id: installation, online: connected(installation) });
}

// A new message (send) or a live location (location.start) from the installation self; a message
// id that self sent before gets the stored message back, as after a lost reply.
function message(owner, self, body, live) {
  const id = String(body.id || ''), existing = messages.get(id);
  if (existing && existing.from === self) return existing;
  if (existing || !/^[-a-zA-Z0-9_]{8,80}$/.test(id)) refuse(400, 'Invalid message id', 'invalid');
  const peer = recipient(owner, body.peer), text = String(body.text || '');
  const attachments = (body.attachments || []).map((file) => {
    const stored = owner.files.get(file);
    if (!stored || stored.peer !== peer) refuse(404, 'Attachment not found', 'not_found');
    return { id: file, name: stored.name, mime: stored.type, size: stored.data.length };
  });
  if (text.length > 4000) refuse(413, 'The message is too long', 'too_long');
  if (!live && !text && !body.geo && !attachments.length) refuse(400, 'Empty message', 'invalid');
  if (live && ![15, 60].includes(body.minutes)) refuse(400, 'Invalid duration', 'invalid');
  const created = { id, from: self, to: peer, kind: live ? 'live' : body.geo ? (body.shareLocation ? 'location' : 'geo') : attachments.length ? 'media' : 'text',
    text, geo: body.geo || null, attachments, recordedAt: body.recordedAt || null, createdAt: now(), deliveredAt: null, readAt: null };
  if (live) {
    Object.assign(created, { active: true, sequence: -1, updatedAt: now(), stoppedAt: null, expiresAt: new Date(Date.now() + body.minutes * 60000).toISOString() });
    setTimeout(() => stop(created), body.minutes * 60000).unref();
  }
  messages.set(id, created);
  for (const [account, other] of [[owner, peer], [ownerOf(peer), self]]) if (!account.peers.has(other)) {
    account.peers.set(other, { id: other });
    presence(other);
  }
  return created;
}

function stop(live) {
  if (!live.active) return;
  Object.assign(live, { active: false, stoppedAt: now(), updatedAt: now() });
  io.to(rooms(live)).emit('message', live);
}

function receipts(owner, body, read) {
  for (const id of body.ids || []) {
    const item = messages.get(String(id));
    if (!item || !owner.installations.has(item.to)) refuse(404, 'Message not found', 'not_found');
    if (item.deliveredAt && (item.readAt || !read)) continue;
    item.deliveredAt = item.deliveredAt || now();
    if (read) item.readAt = now();
    io.to(rooms(item)).emit('message', item);
  }
}

function point(owner, body) {
  const live = messages.get(String(body.id));
  if (!live || live.kind !== 'live' || !owner.installations.has(live.from)) refuse(404, 'Unknown location share', 'not_found');
  if (!live.active || Date.parse(live.expiresAt) <= Date.now()) refuse(410, 'Location sharing has ended', 'stopped');
  const [lon, lat] = [Number(body.lon), Number(body.lat)];
  if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180)) refuse(400, 'Invalid position', 'invalid');
  if (Number(body.sequence) <= live.sequence) return live;
  const trail = !live.geo ? [] : live.geo.geometry.type === 'Point' ? [live.geo.geometry.coordinates] : live.geo.geometry.coordinates;
  trail.push([lon, lat]);
  live.geo = { color: '#c92825', geometry: trail.length > 1 ? { type: 'LineString', coordinates: trail } : { type: 'Point', coordinates: trail[0] } };
  Object.assign(live, { sequence: Number(body.sequence), recordedAt: body.recordedAt || now(), updatedAt: now() });
  return live;
}

// Internet chat over HTTP (POST with self): peers an installation knows from the radio, contacts,
// history newest first, the account's radio archive of one app chat, sends too large for the
// socket, and library subscriptions.
function online(owner, name, body) {
  const identities = { installations: [...owner.installations], participant: '' };
  if (name === 'remember') {
    for (const peer of body.peers || []) if (!owner.installations.has(peer.id)) owner.peers.set(peer.id, peer);
    return { ok: true };
  }
  if (name === 'contacts') return { items: [...owner.peers.keys()].filter((id) => !owner.installations.has(id)).map((id) => contact(owner, id)), identities };
  const mine = (id) => owner.installations.has(id);
  if (name === 'history') return Object.assign(page([...messages.values()].filter((item) => mine(item.from) && item.to === body.peer
    || item.from === body.peer && mine(item.to)).reverse(), new URLSearchParams({ before: body.before || '' }), 'before'), { identities });
  if (name === 'radio') return page([...owner.chat.values()].filter((item) => item.chat === 'app:' + body.peer && item.source_installation_id && item.destination_installation_id)
    .reverse().map((item) => Object.assign(clone(item), { id: crypto.createHash('sha256').update(item.id).digest('hex').slice(0, 32), sourceId: item.id,
      from: item.source_installation_id, to: item.destination_installation_id, createdAt: item.time, kind: item.geodata ? 'geo' : 'text' })),
  new URLSearchParams({ before: body.before || '' }), 'before');
  if (name === 'send') {
    if (!mine(body.self)) refuse(400, 'Unknown installation', 'invalid');
    const sent = message(owner, body.self, body, false);
    io.to(rooms(sent)).emit('message', sent);
    return sent;
  }
  if (name === 'library.subscribe') { owner.subscriptions = body.mapIds || []; return { ok: true }; }
  refuse(404, 'Not found');
}

const server = http.createServer((request, response) => {
  const chunks = [];
  request.on('data', (chunk) => chunks.push(chunk));
  request.on('end', () => {
    const url = new URL(request.url, 'http://localhost'), raw = Buffer.concat(chunks);
    const parts = url.pathname.split('/').filter(Boolean), method = request.method;
    const send = (status, value) => {
      if (value && value.data instanceof Buffer) {
        response.writeHead(status, { 'Content-Type': value.type, 'Content-Length': value.data.length });
        return response.end(value.data);
      }
      const text = typeof value === 'string' ? value : JSON.stringify(value);
      response.writeHead(status, { 'Content-Type': typeof value === 'string' ? 'text/html; charset=utf-8' : 'application/json' });
      response.end(text);
    };
    try {
      const json = (request.headers['content-type'] || '').startsWith('application/json') && raw.length ? JSON.parse(raw) : {};
      if ((request.headers['content-type'] || '').startsWith('application/x-www-form-urlencoded'))
        Object.assign(json, Object.fromEntries(new URLSearchParams(raw.toString())));
      if (parts[0] === 'site' && parts[1] === 'link' && (parts[2] || '').endsWith('.html')) return send(200, sitePage(parts[2].slice(0, -5)));
      if (parts[0] === 'site') return send(200, site(method, parts.slice(1), json));
      if (parts.join('/') === 'test/drop-next-send') { dropping.add(json.installation); return send(200, { ok: true }); }
      if (parts[0] !== 'api') refuse(404, 'Not found');
      if (parts[1] === 'link') return send(200, method === 'POST' ? claim(json) : poll(parts[2]));
      const session = sessions.get((request.headers.authorization || '').replace(/^Bearer /, ''));
      if (!session) refuse(401, 'Sign in again: this device is not linked');
      send(200, api(session, method, parts.slice(1), url.searchParams, json, raw, request.headers));
    } catch (error) {
      if (!(error instanceof Refusal)) console.error(error);
      // The chat's refusals say that the server did not take the message (accepted: false).
      const chat = error instanceof Refusal && ['online', 'attachments'].includes(parts[1]);
      send(error.status || 500, Object.assign({ error: error.message, code: error.code }, chat ? { accepted: false, error_code: error.code } : {}));
    }
  });
});

io = new Server(server, { path: '/socket.io/' });
io.use((socket, next) => {
  const ticket = tickets.get(socket.handshake.auth && socket.handshake.auth.ticket);
  tickets.delete(socket.handshake.auth && socket.handshake.auth.ticket);
  if (!ticket || Date.now() > ticket.expiresAt || !sessions.has(ticket.session.token)) return next(new Error('invalid ticket'));
  socket.data = ticket;
  next();
});
// Each event's ack: {ok, data} or {ok: false, error, error_code, accepted: false} when refused.
function answer(socket, event, work) {
  socket.on(event, (body, ack) => {
    let reply;
    try { reply = { ok: true, data: work(socket.data.session.account, socket.data.installation, body || {}) }; }
    catch (error) {
      if (!(error instanceof Refusal)) console.error(error);
      reply = Object.assign({ ok: false, error: error.message }, error instanceof Refusal ? { error_code: error.code, accepted: false } : {});
    }
    if (typeof ack === 'function') ack(reply);
  });
}

io.on('connection', (socket) => {
  const self = socket.data.installation;
  socket.join(socket.data.session.account.id);
  socket.join(self);
  presence(self);
  socket.on('disconnect', () => presence(self));
  // A send that the test dropped is lost with the connection: no reply, nothing stored.
  socket.use(([event], next) => (event === 'send' && dropping.delete(self) ? socket.disconnect(true) : next()));
  for (const [event, live] of [['send', false], ['location.start', true]]) answer(socket, event, (owner, from, body) => {
    const created = message(owner, from, body, live);
    socket.to(rooms(created)).emit('message', created);
    return created;
  });
  answer(socket, 'delivered', (owner, from, body) => receipts(owner, body, false));
  answer(socket, 'read', (owner, from, body) => receipts(owner, body, true));
  answer(socket, 'location.point', (owner, from, body) => {
    const live = point(owner, body);
    socket.to(rooms(live)).emit('message', live);
  });
  answer(socket, 'location.stop', (owner, from, body) => {
    const live = messages.get(String(body.id));
    if (!live || live.kind !== 'live' || !owner.installations.has(live.from)) refuse(404, 'Unknown location share', 'not_found');
    stop(live);
  });
});

server.listen(Number(process.argv[2] || 0), '127.0.0.1', () => console.log('listening ' + server.address().port));
