// Critter script: drives one bug at a time across the screen, run by Rhino from CritterBrain.java.

// Coordinates and speeds are in dp, headings in radians (0 = +x, counter-clockwise, y up).
var KINDS = ["ant", "bee", "beetle", "spider", "ladybug"];
var WALK_SPEED = { ant: 30, bee: 20, beetle: 15, spider: 45, ladybug: 20 };
var FLY_SPEED = { bee: 90, beetle: 70, ladybug: 80 };   // only these kinds can fly
var FLEE_SPEED = 220;
var HOP = 15;            // takeoff/land length: at any speed that is one 15/speed s animation cycle
var INSTANT = 1e6;       // speed for steps meant to take no time

var brain = null;                       // the CritterBrain (also the global "app")
var W = 320, H = 480, S = 45;           // screen size and critter size until setResolution
var state = null;                       // null (no bug), "moving" or "fleeing"
var fleeRequested = false;              // tapped: flee once the stopped step reports in
var plan = [];                          // steps still to issue: {x, y, mode, speed, wait}
var x = 0, y = 0, heading = 0;          // where the current step ends, and its heading

function init(a) { brain = a; state = null; fleeRequested = false; plan = []; }

function setResolution(widthDp, heightDp, size) { W = widthDp; H = heightDp; S = size; }

function rand(lo, hi) { return lo + Math.random() * (hi - lo); }

// A point just off edge e (0 left, 1 right, 2 top, 3 bottom), S dp outside the screen.
function edgePoint(e) {
  if (e < 2) { return { x: e === 0 ? -S : W + S, y: rand(0, Math.max(0, H - S)) }; }
  return { x: rand(0, Math.max(0, W - S)), y: e === 2 ? -S : H + S };
}

function makeStep(p, mode, speed, wait) {
  return { x: p.x, y: p.y, mode: mode, speed: speed, wait: wait || 0 };
}

// Adds the steps from a to b: a walk, or for flyers sometimes takeoff, fly and (unless leaving)
// land.
function addLeg(kind, a, b, leaving) {
  var dx = b.x - a.x, dy = b.y - a.y, d = Math.sqrt(dx * dx + dy * dy);
  if (FLY_SPEED[kind] && d > 4 * HOP && Math.random() < 0.35) {
    var ux = dx / d, uy = dy / d;
    plan.push(makeStep({ x: a.x + ux * HOP, y: a.y + uy * HOP }, "takeoff", HOP));
    if (leaving) {
      plan.push(makeStep(b, "fly", FLY_SPEED[kind] * rand(0.8, 1.2)));
    } else {
      plan.push(makeStep({ x: b.x - ux * HOP, y: b.y - uy * HOP }, "fly",
                         FLY_SPEED[kind] * rand(0.8, 1.2)));
      plan.push(makeStep(b, "land", HOP));
    }
  } else {
    plan.push(makeStep(b, "walk", WALK_SPEED[kind] * rand(0.8, 1.2)));
  }
}

// Starts the next step from the current position; zero-length steps keep the current heading.
function issue(s) {
  var dx = s.x - x, dy = s.y - y;
  if (dx !== 0 || dy !== 0) { heading = Math.atan2(-dy, dx); }
  x = s.x; y = s.y;
  brain.step(s.x, s.y, s.mode, s.speed, heading, s.wait);
}

function finish() { state = null; plan = []; brain.kill(); }

function spawn() {
  if (state) { return; }                // a bug is still about; it carries on
  var kind = KINDS[Math.floor(Math.random() * KINDS.length)];
  var start = Math.floor(Math.random() * 4);
  var exit = (start + 1 + Math.floor(Math.random() * 3)) % 4;   // any other edge
  var begin = edgePoint(start), p = begin, n = 2 + Math.floor(Math.random() * 3), i, q;
  plan = [];
  for (i = 0; i < n; i++) {             // a few random points on screen, sometimes pausing there
    q = { x: rand(0, Math.max(0, W - S)), y: rand(0, Math.max(0, H - S)) };
    addLeg(kind, p, q, false);
    if (Math.random() < 0.4) { plan.push(makeStep(q, "stop", INSTANT, rand(0.5, 1.5))); }
    p = q;
  }
  addLeg(kind, p, edgePoint(exit), true);
  x = begin.x; y = begin.y; heading = 0;
  state = "moving";
  brain.spawn(kind, x, y);
  issue(plan.shift());
}

function stepCompleted() {
  if (!state) { return; }               // nothing alive: a late callback
  if (fleeRequested) {
    // The step stopped by the tap has reported in: flee fast straight on along the heading, the
    // line that also runs through wherever the bug was stopped, until just off screen.
    fleeRequested = false;
    state = "fleeing";
    var dx = Math.cos(heading), dy = -Math.sin(heading), t = Infinity;
    if (dx > 1e-9) { t = Math.min(t, (W + S - x) / dx); }
    if (dx < -1e-9) { t = Math.min(t, (-S - x) / dx); }
    if (dy > 1e-9) { t = Math.min(t, (H + S - y) / dy); }
    if (dy < -1e-9) { t = Math.min(t, (-S - y) / dy); }
    t = Math.max(t, 0);
    issue(makeStep({ x: x + dx * t, y: y + dy * t }, "flee", FLEE_SPEED));
    return;
  }
  if (state === "fleeing" || plan.length === 0) { finish(); return; }
  issue(plan.shift());
}

// Java stops the current step right after this and reports it completed, at once or after its
// wait.
function tapped() {
  if (state) { fleeRequested = true; }
}
