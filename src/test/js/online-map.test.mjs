// Page check: opens the online basemap page as the Maven build packs it (target/assets) in headless
// Debian Chromium the way OnlineBasemap's WebView serves it: page files from the asset origin,
// Mapbox tiles answered 503 as MapResourceCache answers them with no network, every other request
// blocked. A stand-in AndroidMap records the bridge calls; the page is driven with the scripts
// that OnlineBasemap and GeoEditorActivity evaluate. Run after `mvn test`:
// node --test src/test/js/online-map.test.mjs
import { test } from 'node:test';
import assert from 'node:assert/strict';
import { mkdtempSync, readFileSync } from 'node:fs';
import { tmpdir } from 'node:os';
import { join } from 'node:path';
import { chromium } from 'playwright-core';

const ASSETS = new URL('../../../target/assets/online-map/', import.meta.url);
const TYPES = { js: 'application/javascript', mjs: 'application/javascript', css: 'text/css' };
const TILE = /^\/styles\/v1\/mapbox\/(outdoors-v12|satellite-streets-v12)\/tiles\/512\/[0-9]+\/[0-9]+\/[0-9]+(@2x)?$/;

test('online map page answers OnlineBasemap and GeoEditorActivity', async () => {
  const browser = await chromium.launchPersistentContext(mkdtempSync(join(tmpdir(), 'online-map-')), {
    executablePath: '/usr/bin/chromium', headless: true, args: ['--no-sandbox', '--disable-gpu',
      '--no-first-run', '--disable-background-networking', '--disable-component-update', '--disable-sync'],
  });
  try {
    const tiles = [];
    await browser.route('**/*', route => {
      const url = new URL(route.request().url());
      const file = url.pathname.match(/^\/online-map\/([A-Za-z0-9._-]+)$/);
      if (url.host === 'appassets.androidplatform.net' && file) return route.fulfill({
        contentType: TYPES[file[1].split('.').pop()] || 'text/html',
        body: readFileSync(new URL(file[1], ASSETS)),
      });
      if (url.host !== 'api.mapbox.com') return route.abort();
      tiles.push(url.pathname);
      return route.fulfill({ status: 503, headers: { 'Access-Control-Allow-Origin': '*' }, body: '' });
    });
    const page = browser.pages()[0] || await browser.newPage();
    await page.addInitScript(() => {
      window.calls = [];
      window.AndroidMap = Object.fromEntries(['initialized', 'ready', 'styleReady', 'attribution']
          .map(name => [name, value => calls.push(name + ':' + value)]));
    });
    await page.goto('https://appassets.androidplatform.net/online-map/index.html');
    await page.evaluate(`window.trackerMap.initialize({"key":"YOUR_MAPBOX_ACCESS_TOKEN","mode":"map",
        "language":"en","strings":{"loading":"Loading the map…","denied":"Map access denied",
        "failed":"Couldn't load the map","offline":"Offline: cached map only"},
        "center":[30.3,59.9],"zoom":18,"bearing":0})`);
    await page.waitForFunction(() => calls.includes('ready:map'));
    await page.waitForFunction(() => document.getElementById('status').textContent
        === 'Offline: cached map only');
    assert.ok((await page.evaluate('calls')).includes('initialized:map'));

    const run = async script => JSON.parse(await page.evaluate(script));
    assert.deepEqual(await run('JSON.stringify(window.trackerMap.measure({"type":"LineString",'
        + '"coordinates":[[30,60],[30,60.01]]}))'), { label: '1.11 km' });
    assert.deepEqual(await run('JSON.stringify(window.trackerMap.measure({"type":"Polygon",'
        + '"coordinates":[[[30,60],[30.002,60],[30.002,60.001],[30,60.001],[30,60]]]}))'),
        { label: '1.24 ha · 445 m' });
    // A neighbour vertex 50 m away snaps at zoom 13 (5 m a pixel) and not at zoom 18.
    await page.evaluate('window.trackerMap.snapIndex([{"type":"Point","coordinates":[30.3,59.9]}])');
    assert.deepEqual(await run('JSON.stringify(window.trackerMap.snap(30.3,59.90045))'), [30.3, 59.90045]);
    await page.evaluate('window.trackerMap.camera([30.3000000000,59.9000000000],13.000000000,0.000)');
    assert.deepEqual(await run('JSON.stringify(window.trackerMap.snap(30.3,59.90045))'), [30.3, 59.9]);

    const hybridTile = page.waitForRequest(request => request.url().includes('/satellite-streets-v12/'));
    await page.evaluate('window.trackerMap.mode("hybrid")');
    await hybridTile;
    await page.waitForFunction(() => calls.includes('styleReady:hybrid'));
    assert.ok((await page.evaluate('calls')).includes('attribution:© Mapbox · © OpenStreetMap · © Maxar'));
    assert.ok(tiles.every(path => TILE.test(path)), tiles.join(' '));
  } finally {
    await browser.close();
  }
});
