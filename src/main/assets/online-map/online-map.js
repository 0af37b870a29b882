// window.trackerMap, which OnlineBasemap and GeoEditorActivity call: draws the two Mapbox raster
// styles that MapResourceCache lets through, shows the state of their tiles with the strings given
// to initialize(), measures geometries and snaps positions to the neighbours from snapIndex().
// Reports back through the AndroidMap bridge.
import { Map } from './maplibre-gl.mjs';

const STYLES = { map: 'outdoors-v12', hybrid: 'satellite-streets-v12' };
// A position within this many CSS pixels of a neighbour's vertex or edge snaps to it.
const SNAP_PIXELS = 20;
const EARTH_RADIUS = 6371008.8;
const status = document.getElementById('status');
let map = null, options = null, mode = 'map', zoom = 0, failure = '', neighbours = [];

function show(text) {
  status.textContent = text;
  status.hidden = !text;
}

function style() {
  const tiles = 'https://api.mapbox.com/styles/v1/mapbox/' + STYLES[mode] + '/tiles/512/{z}/{x}/{y}'
      + (devicePixelRatio > 1 ? '@2x' : '') + '?access_token=' + encodeURIComponent(options.key);
  return {
    version: 8,
    sources: { tiles: { type: 'raster', tiles: [tiles], tileSize: 512, maxzoom: 22 } },
    layers: [{ id: 'tiles', type: 'raster', source: 'tiles' }],
  };
}

function load() {
  failure = '';
  show(options.strings.loading);
  AndroidMap.attribution('© Mapbox · © OpenStreetMap' + (mode === 'hybrid' ? ' · © Maxar' : ''));
}

// Every ring, line or single point of a geometry as a list of positions.
function lines(geometry) {
  switch (geometry && geometry.type) {
    case 'Point': return [[geometry.coordinates]];
    case 'MultiPoint': return geometry.coordinates.map(position => [position]);
    case 'LineString': return [geometry.coordinates];
    case 'MultiLineString': case 'Polygon': return geometry.coordinates;
    case 'MultiPolygon': return geometry.coordinates.flat();
    case 'GeometryCollection': return geometry.geometries.flatMap(lines);
  }
  return [];
}

function radians(degrees) { return degrees * Math.PI / 180; }

function length(line) {
  let sum = 0;
  for (let i = 1; i < line.length; i++) {
    const [lon1, lat1] = line[i - 1].map(radians), [lon2, lat2] = line[i].map(radians);
    const h = Math.sin((lat2 - lat1) / 2) ** 2
        + Math.cos(lat1) * Math.cos(lat2) * Math.sin((lon2 - lon1) / 2) ** 2;
    sum += 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
  }
  return sum;
}

// Area of a ring on the sphere (Chamberlain and Duquette).
function ringArea(ring) {
  let sum = 0;
  for (let i = 0; i < ring.length; i++) {
    const previous = ring[(i + ring.length - 1) % ring.length], next = ring[(i + 1) % ring.length];
    sum += radians(next[0] - previous[0]) * Math.sin(radians(ring[i][1]));
  }
  return Math.abs(sum) * EARTH_RADIUS * EARTH_RADIUS / 2;
}

// The first ring of a polygon is its outline; the others are holes.
function polygonArea(rings) {
  return rings.reduce((sum, ring, index) => sum + (index ? -1 : 1) * ringArea(ring), 0);
}

function number(value, unit) {
  return new Intl.NumberFormat(options.language, {
    style: 'unit', unit, maximumFractionDigits: value < 10 ? 2 : value < 100 ? 1 : 0,
  }).format(value);
}

function distance(meters) {
  return meters < 1000 ? number(meters, 'meter') : number(meters / 1000, 'kilometer');
}

function area(squareMeters) {
  return squareMeters < 10000 ? number(squareMeters, 'meter') + '²'
      : squareMeters < 1e8 ? number(squareMeters / 10000, 'hectare')
      : number(squareMeters / 1e6, 'kilometer') + '²';
}

// Web Mercator pixels at the camera's zoom, in the 512-pixel tile scale the map uses.
function pixel([lon, lat]) {
  const size = 512 * 2 ** zoom, sin = Math.sin(radians(lat));
  return [(lon + 180) / 360 * size, (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size];
}

function position([x, y]) {
  const size = 512 * 2 ** zoom;
  return [x / size * 360 - 180, Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))) * 180 / Math.PI];
}

window.trackerMap = {
  initialize(given) {
    options = given;
    mode = given.mode === 'hybrid' ? 'hybrid' : 'map';
    zoom = given.zoom;
    load();
    try {
      map = new Map({
        container: 'map', style: style(), center: given.center, zoom: given.zoom,
        bearing: given.bearing, interactive: false, attributionControl: false, fadeDuration: 0,
      });
    } catch (error) {
      // No WebGL: the page still measures and snaps.
      show(given.strings.failed);
    }
    if (map) {
      map.on('load', () => AndroidMap.ready(mode));
      map.on('style.load', () => AndroidMap.styleReady(mode));
      // 401 and 403 come from a refused key; MapResourceCache answers 503 when neither the
      // network nor its cache has the tile.
      map.on('error', event => {
        const code = event.error && event.error.status;
        failure = code === 401 || code === 403 ? options.strings.denied
            : code === 503 ? options.strings.offline : options.strings.failed;
        show(failure);
      });
      map.on('idle', () => show(failure));
    }
    AndroidMap.initialized(mode);
  },

  mode(name) {
    mode = name === 'hybrid' ? 'hybrid' : 'map';
    load();
    if (map) map.setStyle(style());
  },

  camera(center, cameraZoom, bearing) {
    zoom = cameraZoom;
    if (!map) return;
    map.resize();
    map.jumpTo({ center, zoom: cameraZoom, bearing });
  },

  retry() {
    load();
    if (map) map.setStyle(style(), { diff: false });
  },

  measure(geometry) {
    const type = geometry && geometry.type;
    if (type === 'LineString' || type === 'MultiLineString')
      return { label: distance(lines(geometry).reduce((sum, line) => sum + length(line), 0)) };
    if (type === 'Polygon' || type === 'MultiPolygon') {
      const polygons = type === 'Polygon' ? [geometry.coordinates] : geometry.coordinates;
      return { label: area(polygons.reduce((sum, rings) => sum + polygonArea(rings), 0)) + ' · '
          + distance(lines(geometry).reduce((sum, line) => sum + length(line), 0)) };
    }
    return { label: '' };
  },

  snapIndex(geometries) {
    neighbours = geometries.flatMap(lines);
  },

  // The nearest neighbour vertex within SNAP_PIXELS, else the nearest point on an edge, else the
  // position itself.
  snap(lon, lat) {
    const target = pixel([lon, lat]);
    let best = null, bestDistance = SNAP_PIXELS;
    for (const line of neighbours) for (const vertex of line) {
      const [x, y] = pixel(vertex), d = Math.hypot(x - target[0], y - target[1]);
      if (d < bestDistance) { best = [vertex[0], vertex[1]]; bestDistance = d; }
    }
    if (best) return best;
    for (const line of neighbours) for (let i = 1; i < line.length; i++) {
      const a = pixel(line[i - 1]), b = pixel(line[i]);
      const dx = b[0] - a[0], dy = b[1] - a[1], squared = dx * dx + dy * dy;
      const t = squared ? Math.max(0, Math.min(1,
          ((target[0] - a[0]) * dx + (target[1] - a[1]) * dy) / squared)) : 0;
      const point = [a[0] + t * dx, a[1] + t * dy];
      const d = Math.hypot(point[0] - target[0], point[1] - target[1]);
      if (d < bestDistance) { best = position(point); bestDistance = d; }
    }
    return best || [lon, lat];
  },
};
