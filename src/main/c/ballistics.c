/*
 * ballistics.c - the native point-mass solver behind NativeBallistics1219.runNative.
 *
 * The bullet is a point mass flown by fourth-order Runge-Kutta steps of about half a foot, in a
 * frame whose x axis runs along the line of sight (tilted up by the incline), y is perpendicular
 * to it in the vertical plane (up), z is horizontal to the right. Drag is a standard drag
 * function (G1 or G7, Cd against Mach) scaled by the ballistic coefficient, or the bullet's own
 * drag table. The rifle is zeroed at 100 yards under the zero conditions, then the shot is flown
 * under the shooting conditions and read at every row, at the target and at each alert limit.
 *
 * Parameters (in the Java order) and how they are read:
 *   dragFunction          7 = G7 standard drag function; any other value = G1. Not used when the
 *                         custom table below has 2 points or more.
 *   retardationStep       unused (the step is fixed at about 0.5 ft of flight).
 *   mach5                 unused.
 *   extraMode             unused.
 *   ballisticCoefficient  G1 or G7 ballistic coefficient, lb/in^2. 0 or less: no drag.
 *   cantAngle             cant of the rifle, degrees; positive = rotated clockwise as the shooter
 *                         sees it (top to the right). The zeroed bore turns with it, and the
 *                         elevation and windage are given along the canted scope's axes (as they
 *                         are dialled), so a cant to the right asks for about elevation x
 *                         sin(cant) of windage left.
 *   bulletDiameter        inches (spin drift, crosswind jump, custom drag table).
 *   sightHeight           sight axis above the bore axis, inches.
 *   useTwistRate          true: spin drift and crosswind jump from twistRate.
 *   twistRate             inches per turn; negative = left-hand twist.
 *   rifleZeroAltitude     altitude where the rifle was zeroed, feet (with shootingAltitude it
 *                         scales atmosphericPressure to the zero, by the standard atmosphere).
 *   temperature           air temperature where the shot is taken, °F.
 *   zeroTemperature       air and ammunition temperature when the rifle was zeroed, °F.
 *   bulletWeight          grains.
 *   muzzleVelocity        fps (when no velocity table is used).
 *   shootingTemperature   ammunition temperature now, °F (read in the velocity table).
 *   trajectoryAngle       incline of the line of sight, degrees, positive uphill.
 *   maxRange              last row at or below this distance, feet.
 *   rangeStep             distance between rows, feet; rows at rangeStep, 2 x rangeStep, ...
 *   distanceToTarget      feet along the line of sight: numeric solution, drop and alerts.
 *   shootingAltitude      altitude where the shot is taken, feet (see rifleZeroAltitude).
 *   mach6                 unused.
 *   atmosphereDensity     air density where the shot is taken, lb/ft^3; above 0 it is used as
 *                         given instead of temperature, atmosphericPressure and dewpoint.
 *   extraValue            vital zone diameter, inches: sets the MVR (max vital range) limit.
 *   extraFactor           lowest velocity wanted, fps: sets the VR (velocity) limit.
 *   extraLimit            lowest energy wanted, ft-lbf: sets the ER (energy) limit.
 *                         Each limit is off when its input is 0 or less.
 *   bcVelocityLength      points of bcVelocity to use (as JS gave it; the array size caps it).
 *   bcDragLength          points of cdDrag to use (likewise).
 *   bcVelocity            custom table: velocities, fps, at the standard 59 °F speed of sound
 *                         (1116.45 fps), so the table is read at the bullet's Mach number.
 *   cdDrag                custom table: the bullet's own drag coefficient at each velocity, with
 *                         bulletDiameter and bulletWeight (not ballisticCoefficient). With 2 or
 *                         more pairs this table replaces G1/G7; between points it is linear, past
 *                         the ends it keeps the end value.
 *   variableWindVelocity  unused (one constant wind).
 *   variableWindAngle     unused.
 *   variableDewpoint      unused (dewpoint is always read).
 *   windVelocity          wind speed, mph.
 *   windAngle             angle between the wind and the line of fire, degrees (0 or 180 = along
 *                         it, 90 = full value); the crosswind is windVelocity x |sin(windAngle)|.
 *   dewpoint              °F, capped at the air temperature; below -112 °F the air is dry.
 *   isInWindLeft          true: the wind comes from the left (blows the bullet right);
 *                         false: from the right.
 *   atmosphericPressure   station pressure where the shot is taken, inHg; 0 or less: the
 *                         standard atmosphere at shootingAltitude.
 *   latitude              degrees, north positive: Coriolis deflection (right in the north),
 *                         horizontal part only, as the direction of fire is not given.
 *   historicalVelocity    true with 2 or more velocity pairs: muzzle velocity is interpolated
 *                         linearly (extrapolated past the ends) in the pairs, at
 *                         shootingTemperature for the shot and at zeroTemperature for the zero.
 *   velocityLevelLocations the pairs' ammunition temperatures, °F.
 *   velocityLevels        the pairs' muzzle velocities, fps.
 *
 * Result (Solution, windAngleUnit_index 0 = mrad):
 *   Rows every rangeStep up to maxRange: distance ft, elevation and windage corrections in mils
 *   (elevation > 0 = dial up, windage > 0 = dial right; see cantAngle), velocity fps, energy ft-lbf, sigFigures 2,
 *   colour index = the type of the last limit passed at or before the row (0 before any):
 *   1 grey past the MVR, 2 red past the ER, 3 yellow past the VR.
 *   drop: inches the bullet is below the line of sight at distanceToTarget.
 *   NumericSolution at distanceToTarget: distance, elevation, windage, velocity, energy, the
 *   highest point above the line of sight up to the target (distance and height, ft), the part of
 *   the windage from spin drift and of the elevation from crosswind jump (mils), time of flight s.
 *   Transitions "MVR", "ER", "VR" at the distance each limit is first passed, when within maxRange,
 *   in order of distance. MVR: where the path first leaves the vital zone (a circle of extraValue
 *   around the line of sight) after having entered it (0 if it never enters). ER and VR: where
 *   energy or velocity first falls below the limit (0 if already below at the muzzle).
 *   AlertSolution(vital, energy, velocity): a limit's distance when distanceToTarget is at or
 *   past it, else -1 (left out of the map).
 *
 * Spin drift (Litz: 1.25 (Sg + 1.2) t^1.83 inches) and crosswind jump (Litz: 0.01 Sg - 0.0024 L
 * + 0.032 MOA per mph, up for a right twist with wind from the left) take Sg from Miller's rule;
 * the bullet length, not given, is estimated as weight / (1500 gr/in^3 x diameter^2), a typical
 * jacketed lead-core bullet.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define GRAVITY 32.174          /* ft/s^2 */
#define STD_DENSITY 0.0764742   /* lb/ft^3, 59 °F, 29.92 inHg, dry */
#define STD_SOUND 1116.45       /* fps at 59 °F */
#define EARTH_RATE 7.292115e-5  /* rad/s */
#define ZERO_RANGE 300.0        /* ft (100 yd) */
#define STEP_FT 0.5
#define MAX_STEPS 400000
#define MAX_ROWS 5000

typedef struct { double mach, cd; } DragPoint;

/* G1 standard drag function, drag coefficient against Mach number. */
static const DragPoint G1[] = {
  {0.00, 0.2629}, {0.05, 0.2558}, {0.10, 0.2487}, {0.15, 0.2413}, {0.20, 0.2344},
  {0.25, 0.2278}, {0.30, 0.2214}, {0.35, 0.2155}, {0.40, 0.2104}, {0.45, 0.2061},
  {0.50, 0.2032}, {0.55, 0.2020}, {0.60, 0.2034}, {0.70, 0.2165}, {0.725, 0.2230},
  {0.75, 0.2313}, {0.775, 0.2417}, {0.80, 0.2546}, {0.825, 0.2706}, {0.85, 0.2901},
  {0.875, 0.3136}, {0.90, 0.3415}, {0.925, 0.3734}, {0.95, 0.4084}, {0.975, 0.4448},
  {1.00, 0.4805}, {1.025, 0.5136}, {1.05, 0.5427}, {1.075, 0.5677}, {1.10, 0.5883},
  {1.125, 0.6053}, {1.15, 0.6191}, {1.20, 0.6393}, {1.25, 0.6518}, {1.30, 0.6589},
  {1.35, 0.6621}, {1.40, 0.6625}, {1.45, 0.6607}, {1.50, 0.6573}, {1.55, 0.6528},
  {1.60, 0.6474}, {1.65, 0.6413}, {1.70, 0.6347}, {1.75, 0.6280}, {1.80, 0.6210},
  {1.85, 0.6141}, {1.90, 0.6072}, {1.95, 0.6003}, {2.00, 0.5934}, {2.05, 0.5867},
  {2.10, 0.5804}, {2.15, 0.5743}, {2.20, 0.5685}, {2.25, 0.5630}, {2.30, 0.5577},
  {2.35, 0.5527}, {2.40, 0.5481}, {2.45, 0.5438}, {2.50, 0.5397}, {2.60, 0.5325},
  {2.70, 0.5264}, {2.80, 0.5211}, {2.90, 0.5168}, {3.00, 0.5133}, {3.10, 0.5105},
  {3.20, 0.5084}, {3.30, 0.5067}, {3.40, 0.5054}, {3.50, 0.5040}, {3.60, 0.5030},
  {3.70, 0.5022}, {3.80, 0.5016}, {3.90, 0.5010}, {4.00, 0.5006}, {4.20, 0.4998},
  {4.40, 0.4995}, {4.60, 0.4992}, {4.80, 0.4990}, {5.00, 0.4988}
};

/* G7 standard drag function, drag coefficient against Mach number. */
static const DragPoint G7[] = {
  {0.00, 0.1198}, {0.05, 0.1197}, {0.10, 0.1196}, {0.15, 0.1194}, {0.20, 0.1193},
  {0.25, 0.1194}, {0.30, 0.1194}, {0.35, 0.1194}, {0.40, 0.1193}, {0.45, 0.1193},
  {0.50, 0.1194}, {0.55, 0.1193}, {0.60, 0.1194}, {0.65, 0.1197}, {0.70, 0.1202},
  {0.725, 0.1207}, {0.75, 0.1215}, {0.775, 0.1226}, {0.80, 0.1242}, {0.825, 0.1266},
  {0.85, 0.1306}, {0.875, 0.1368}, {0.90, 0.1464}, {0.925, 0.1660}, {0.95, 0.2054},
  {0.975, 0.2993}, {1.00, 0.3803}, {1.025, 0.4015}, {1.05, 0.4043}, {1.075, 0.4034},
  {1.10, 0.4014}, {1.125, 0.3987}, {1.15, 0.3955}, {1.20, 0.3884}, {1.25, 0.3810},
  {1.30, 0.3732}, {1.35, 0.3657}, {1.40, 0.3580}, {1.50, 0.3440}, {1.55, 0.3376},
  {1.60, 0.3315}, {1.65, 0.3260}, {1.70, 0.3209}, {1.75, 0.3160}, {1.80, 0.3117},
  {1.85, 0.3078}, {1.90, 0.3042}, {1.95, 0.3010}, {2.00, 0.2980}, {2.05, 0.2951},
  {2.10, 0.2922}, {2.15, 0.2892}, {2.20, 0.2864}, {2.25, 0.2835}, {2.30, 0.2807},
  {2.35, 0.2779}, {2.40, 0.2752}, {2.45, 0.2725}, {2.50, 0.2697}, {2.55, 0.2670},
  {2.60, 0.2643}, {2.65, 0.2615}, {2.70, 0.2588}, {2.75, 0.2561}, {2.80, 0.2533},
  {2.85, 0.2506}, {2.90, 0.2479}, {2.95, 0.2451}, {3.00, 0.2424}, {3.10, 0.2368},
  {3.20, 0.2313}, {3.30, 0.2258}, {3.40, 0.2205}, {3.50, 0.2154}, {3.60, 0.2106},
  {3.70, 0.2060}, {3.80, 0.2017}, {3.90, 0.1975}, {4.00, 0.1935}, {4.20, 0.1861},
  {4.40, 0.1793}, {4.60, 0.1730}, {4.80, 0.1672}, {5.00, 0.1618}
};

/* Linear interpolation in a table sorted by mach; the end values hold past the ends. */
static double table_cd(const DragPoint *t, int n, double mach)
{
  int i;
  if (n <= 0) return 0.0;
  if (mach <= t[0].mach) return t[0].cd;
  if (mach >= t[n - 1].mach) return t[n - 1].cd;
  for (i = 1; i < n && t[i].mach < mach; i++) {}
  return t[i - 1].cd + (t[i].cd - t[i - 1].cd) * (mach - t[i - 1].mach) / (t[i].mach - t[i - 1].mach);
}

static int compare_points(const void *a, const void *b)
{
  double d = ((const DragPoint *)a)->mach - ((const DragPoint *)b)->mach;
  return d < 0 ? -1 : (d > 0 ? 1 : 0);
}

/* Linear in the pairs (sorted by x), extrapolated from the end segments. */
static double pairs_at(const DragPoint *t, int n, double x)
{
  int i = 1;
  while (i < n - 1 && t[i].mach < x) i++;
  if (t[i].mach == t[i - 1].mach) return t[i].cd;
  return t[i - 1].cd + (t[i].cd - t[i - 1].cd) * (x - t[i - 1].mach) / (t[i].mach - t[i - 1].mach);
}

typedef struct {
  const DragPoint *table;   /* Cd against Mach */
  int count;
  double dragFactor;        /* deceleration = dragFactor x density x Cd x v^2 */
  double density;           /* lb/ft^3 */
  double sound;             /* fps */
  double gx, gy;            /* gravity in the line-of-sight frame */
  double windZ;             /* crosswind, fps, + = toward the right */
  double coriolis;          /* 2 x earth rate x sin(latitude) */
  double cosIncline, sinIncline;
} Air;

static void accel(const Air *a, const double *s, double *d)
{
  double rx = s[3], ry = s[4], rz = s[5] - a->windZ;
  double v = sqrt(rx * rx + ry * ry + rz * rz);
  double k = a->dragFactor * a->density * table_cd(a->table, a->count, v / a->sound) * v;
  d[0] = s[3];
  d[1] = s[4];
  d[2] = s[5];
  d[3] = -k * rx + a->gx;
  d[4] = -k * ry + a->gy;
  d[5] = -k * rz + a->coriolis * (s[3] * a->cosIncline - s[4] * a->sinIncline);
}

/* One trajectory sample: position (ft), velocity (fps), time (s). */
typedef struct { double x, y, z, v, t; } Sample;

/* Flies from s (x, y, z, vx, vy, vz) until x reaches xEnd; calls visit(prev, next) each step. */
typedef void (*Visit)(void *ctx, const Sample *p, const Sample *n);

static double fly(const Air *a, double *s, double xEnd, Visit visit, void *ctx)
{
  double t = 0.0, k1[6], k2[6], k3[6], k4[6], tmp[6];
  int i, step;
  Sample prev, next;
  prev.x = s[0]; prev.y = s[1]; prev.z = s[2];
  prev.v = sqrt(s[3] * s[3] + s[4] * s[4] + s[5] * s[5]);
  prev.t = 0.0;
  for (step = 0; step < MAX_STEPS && s[0] < xEnd && s[3] > 1.0; step++) {
    double dt = STEP_FT / prev.v;
    accel(a, s, k1);
    for (i = 0; i < 6; i++) tmp[i] = s[i] + 0.5 * dt * k1[i];
    accel(a, tmp, k2);
    for (i = 0; i < 6; i++) tmp[i] = s[i] + 0.5 * dt * k2[i];
    accel(a, tmp, k3);
    for (i = 0; i < 6; i++) tmp[i] = s[i] + dt * k3[i];
    accel(a, tmp, k4);
    for (i = 0; i < 6; i++) s[i] += dt / 6.0 * (k1[i] + 2 * k2[i] + 2 * k3[i] + k4[i]);
    t += dt;
    next.x = s[0]; next.y = s[1]; next.z = s[2];
    next.v = sqrt(s[3] * s[3] + s[4] * s[4] + s[5] * s[5]);
    next.t = t;
    if (!(next.v > 0.0)) break;
    if (visit) visit(ctx, &prev, &next);
    prev = next;
  }
  return t;
}

/* Air density, lb/ft^3, from °F, inHg and dewpoint °F. */
static double air_density(double tempF, double pressureInHg, double dewpointF)
{
  double tk = (tempF - 32.0) * 5.0 / 9.0 + 273.15;
  double p = pressureInHg * 3386.389, e = 0.0;
  double td = (fmin(dewpointF, tempF) - 32.0) * 5.0 / 9.0;
  if (td > -80.0) e = 610.78 * pow(10.0, 7.5 * td / (td + 237.3));
  return ((p - e) / (287.058 * tk) + e / (461.495 * tk)) * 0.0624280;
}

static double std_pressure(double altitudeFt)
{
  return 29.92126 * pow(1.0 - 6.87559e-6 * altitudeFt, 5.25588);
}

static double sound_speed(double tempF)
{
  return 49.0223 * sqrt(tempF + 459.67);
}

/* What the shot visit collects. */
typedef struct {
  double spinFactor;        /* spin drift, ft = spinFactor x t^1.83 */
  double weight;            /* grains */
  double vitalRadius, minVelocity, minEnergy;   /* limits, ft / fps / ft-lbf; <= 0: off */
  int inZone;
  double limitAt[4];        /* [1] MVR, [2] ER, [3] VR; -1 = not passed */
  double target;            /* distanceToTarget */
  int haveTarget;
  Sample atTarget;
  double maxOrdX, maxOrdY;
  double *rowX;             /* row distances, filled in order */
  Sample *rows;
  int rowCount, rowDone;
} Shot;

static double energy(double weight, double v)
{
  return weight * v * v / (2.0 * GRAVITY * 7000.0);
}

static Sample lerp(const Sample *p, const Sample *n, double f)
{
  Sample s;
  s.x = p->x + (n->x - p->x) * f;
  s.y = p->y + (n->y - p->y) * f;
  s.z = p->z + (n->z - p->z) * f;
  s.v = p->v + (n->v - p->v) * f;
  s.t = p->t + (n->t - p->t) * f;
  return s;
}

static void pass_limit(Shot *sh, int type, double before, double after, const Sample *p, const Sample *n)
{
  /* before/after: how far inside the limit the bullet is (> 0 inside). */
  if (sh->limitAt[type] >= 0 || after >= 0) return;
  sh->limitAt[type] = before <= 0 ? p->x : p->x + (n->x - p->x) * before / (before - after);
}

static void shot_visit(void *ctx, const Sample *p, const Sample *n)
{
  Shot *sh = ctx;
  if (p->x == 0.0) {
    if (sh->minVelocity > 0 && p->v < sh->minVelocity) sh->limitAt[3] = 0.0;
    if (sh->minEnergy > 0 && energy(sh->weight, p->v) < sh->minEnergy) sh->limitAt[2] = 0.0;
  }
  if (sh->vitalRadius > 0 && sh->limitAt[1] < 0) {
    double rp = sh->vitalRadius - hypot(p->y, p->z), rn = sh->vitalRadius - hypot(n->y, n->z);
    if (sh->inZone) pass_limit(sh, 1, rp, rn, p, n);
    else if (rn >= 0) sh->inZone = 1;
  }
  if (sh->minVelocity > 0)
    pass_limit(sh, 3, p->v - sh->minVelocity, n->v - sh->minVelocity, p, n);
  if (sh->minEnergy > 0)
    pass_limit(sh, 2, energy(sh->weight, p->v) - sh->minEnergy, energy(sh->weight, n->v) - sh->minEnergy, p, n);
  if (n->x <= sh->target && n->y > sh->maxOrdY) {
    sh->maxOrdY = n->y;
    sh->maxOrdX = n->x;
  }
  if (!sh->haveTarget && n->x >= sh->target) {
    sh->atTarget = lerp(p, n, (sh->target - p->x) / (n->x - p->x));
    sh->haveTarget = 1;
  }
  while (sh->rowDone < sh->rowCount && n->x >= sh->rowX[sh->rowDone]) {
    sh->rows[sh->rowDone] = lerp(p, n, (sh->rowX[sh->rowDone] - p->x) / (n->x - p->x));
    sh->rowDone++;
  }
}

typedef struct { double target, y; int done; } ZeroProbe;

static void zero_visit(void *ctx, const Sample *p, const Sample *n)
{
  ZeroProbe *z = ctx;
  if (!z->done && n->x >= z->target) {
    z->y = p->y + (n->y - p->y) * (z->target - p->x) / (n->x - p->x);
    z->done = 1;
  }
}

static double zero_height(const Air *a, double v0, double h, double angle)
{
  double s[6] = {0.0, -h, 0.0, v0 * cos(angle), v0 * sin(angle), 0.0};
  ZeroProbe z = {ZERO_RANGE, 0.0, 0};
  fly(a, s, ZERO_RANGE + 1.0, zero_visit, &z);
  return z.done ? z.y : -1e9;
}

/* Bore angle above the line of sight (rad) that puts the path on it at ZERO_RANGE. */
static double zero_angle(const Air *a, double v0, double h)
{
  double angle = atan(h / ZERO_RANGE);
  int i;
  for (i = 0; i < 12; i++) {
    double y = zero_height(a, v0, h, angle);
    if (y < -1e8) break;
    angle -= y / ZERO_RANGE;
    if (fabs(y) < 1e-6) break;
  }
  return angle;
}

static void set_drag(Air *a, const DragPoint *custom, int customCount, int dragFunction,
                     double bc, double diameterIn, double weightGr)
{
  if (customCount >= 2) {
    a->table = custom;
    a->count = customCount;
    /* rho Cd pi d^2 / (8 m), d in ft, m in lb */
    a->dragFactor = weightGr > 0 ? M_PI * (diameterIn / 12.0) * (diameterIn / 12.0) / (8.0 * weightGr / 7000.0) : 0.0;
  } else {
    a->table = dragFunction == 7 ? G7 : G1;
    a->count = dragFunction == 7 ? (int)(sizeof G7 / sizeof G7[0]) : (int)(sizeof G1 / sizeof G1[0]);
    /* rho Cd pi / (8 x 144 x BC), BC in lb/in^2 */
    a->dragFactor = bc > 0 ? M_PI / (1152.0 * bc) : 0.0;
  }
}

static double *read_array(JNIEnv *env, jdoubleArray array, int *count)
{
  double *values;
  *count = array ? (*env)->GetArrayLength(env, array) : 0;
  values = malloc(sizeof(double) * (*count > 0 ? *count : 1));
  if (values && *count > 0) (*env)->GetDoubleArrayRegion(env, array, 0, *count, values);
  return values;
}

#define NB "com/pribeza/ballisticsarc/nativeballistics/"

JNIEXPORT jobject JNICALL Java_com_pribeza_ballisticsarc_NativeBallistics1219_runNative(
    JNIEnv *env, jobject self,
    jint dragFunction, jint retardationStep, jint mach5, jint extraMode,
    jdouble ballisticCoefficient, jdouble cantAngle, jdouble bulletDiameter, jdouble sightHeight,
    jboolean useTwistRate, jdouble twistRate, jdouble rifleZeroAltitude, jdouble temperature,
    jdouble zeroTemperature, jdouble bulletWeight, jdouble muzzleVelocity, jdouble shootingTemperature,
    jdouble trajectoryAngle, jdouble maxRange, jdouble rangeStep, jdouble distanceToTarget,
    jdouble shootingAltitude, jdouble mach6, jdouble atmosphereDensity, jdouble extraValue,
    jdouble extraFactor, jdouble extraLimit, jint bcVelocityLength, jint bcDragLength,
    jdoubleArray bcVelocity, jdoubleArray cdDrag, jboolean variableWindVelocity,
    jboolean variableWindAngle, jboolean variableDewpoint, jdouble windVelocity, jdouble windAngle,
    jdouble dewpoint, jboolean isInWindLeft, jdouble atmosphericPressure, jdouble latitude,
    jboolean historicalVelocity, jdoubleArray velocityLevelLocations, jdoubleArray velocityLevels)
{
  int nVel, nCd, nLoc, nLev, customCount, pairCount, i, k, typeOrder[3];
  double *vel = read_array(env, bcVelocity, &nVel), *cd = read_array(env, cdDrag, &nCd);
  double *loc = read_array(env, velocityLevelLocations, &nLoc), *lev = read_array(env, velocityLevels, &nLev);
  DragPoint *custom = NULL, *pairs = NULL;
  Air zeroAir, air;
  Shot sh = {0};
  double h = sightHeight / 12.0, v0 = muzzleVelocity, vZero = muzzleVelocity;
  double pressure, zeroPressure, angle, cant, incline, s[6], sg = 0.0, lengthCal = 0.0;
  double spinSign = twistRate < 0 ? -1.0 : 1.0, crosswind, cwj = 0.0, xEnd;
  jclass rowC, trC, nsC, asC, solC;
  jmethodID rowInit, trInit, nsInit, asInit, solInit;
  jobjectArray rowArray, trArray;
  jobject result = NULL;

  (void)self; (void)retardationStep; (void)mach5; (void)extraMode; (void)mach6;
  (void)variableWindVelocity; (void)variableWindAngle; (void)variableDewpoint;

  if (!vel || !cd || !loc || !lev) goto done;

  /* Custom drag table: velocities read as Mach at the standard speed of sound. */
  customCount = bcVelocityLength < bcDragLength ? bcVelocityLength : bcDragLength;
  if (customCount > nVel) customCount = nVel;
  if (customCount > nCd) customCount = nCd;
  if (customCount < 0) customCount = 0;
  if (customCount >= 2) {
    custom = malloc(sizeof(DragPoint) * customCount);
    if (!custom) goto done;
    for (i = 0; i < customCount; i++) {
      custom[i].mach = vel[i] / STD_SOUND;
      custom[i].cd = cd[i];
    }
    qsort(custom, customCount, sizeof(DragPoint), compare_points);
  }

  /* Velocity table: temperature -> muzzle velocity. */
  pairCount = nLoc < nLev ? nLoc : nLev;
  if (historicalVelocity && pairCount >= 2) {
    pairs = malloc(sizeof(DragPoint) * pairCount);
    if (!pairs) goto done;
    for (i = 0; i < pairCount; i++) {
      pairs[i].mach = loc[i];
      pairs[i].cd = lev[i];
    }
    qsort(pairs, pairCount, sizeof(DragPoint), compare_points);
    v0 = pairs_at(pairs, pairCount, shootingTemperature);
    vZero = pairs_at(pairs, pairCount, zeroTemperature);
  }

  /* The zero: 100 yd, flat, still air, under the zero conditions. */
  pressure = atmosphericPressure > 0 ? atmosphericPressure : std_pressure(shootingAltitude);
  zeroPressure = pressure * std_pressure(rifleZeroAltitude) / std_pressure(shootingAltitude);
  set_drag(&zeroAir, custom, custom ? customCount : 0, dragFunction, ballisticCoefficient, bulletDiameter, bulletWeight);
  zeroAir.density = air_density(zeroTemperature, zeroPressure, dewpoint);
  zeroAir.sound = sound_speed(zeroTemperature);
  zeroAir.gx = 0.0;
  zeroAir.gy = -GRAVITY;
  zeroAir.windZ = 0.0;
  zeroAir.coriolis = 0.0;
  zeroAir.cosIncline = 1.0;
  zeroAir.sinIncline = 0.0;
  angle = vZero > 0 ? zero_angle(&zeroAir, vZero, h) : 0.0;

  /* The shot. */
  air = zeroAir;
  air.density = atmosphereDensity > 0 ? atmosphereDensity : air_density(temperature, pressure, dewpoint);
  air.sound = sound_speed(temperature);
  incline = trajectoryAngle * M_PI / 180.0;
  air.cosIncline = cos(incline);
  air.sinIncline = sin(incline);
  air.gx = -GRAVITY * air.sinIncline;
  air.gy = -GRAVITY * air.cosIncline;
  crosswind = windVelocity * fabs(sin(windAngle * M_PI / 180.0));
  air.windZ = (isInWindLeft ? 1.0 : -1.0) * crosswind * 5280.0 / 3600.0;
  air.coriolis = 2.0 * EARTH_RATE * sin(latitude * M_PI / 180.0);

  sh.weight = bulletWeight;
  sh.vitalRadius = extraValue > 0 ? extraValue / 24.0 : 0.0;
  sh.minVelocity = extraFactor;
  sh.minEnergy = extraLimit;
  for (i = 0; i < 4; i++) sh.limitAt[i] = -1.0;
  sh.target = distanceToTarget > 0 ? distanceToTarget : 0.0;
  sh.maxOrdY = -1e9;

  if (useTwistRate && twistRate != 0 && bulletDiameter > 0 && bulletWeight > 0 && v0 > 0) {
    double d = bulletDiameter, lengthIn = bulletWeight / (1500.0 * d * d);
    double twistCal = fabs(twistRate) / d;
    lengthCal = lengthIn / d;
    sg = 30.0 * bulletWeight / (twistCal * twistCal * d * d * d * lengthCal * (1.0 + lengthCal * lengthCal));
    sg *= cbrt(v0 / 2800.0) * (air.density > 0 ? STD_DENSITY / air.density : 1.0);
    sh.spinFactor = spinSign * 1.25 * (sg + 1.2) / 12.0;
    /* Jump up (MOA per mph) for a right twist with wind from the left; as a correction, down. */
    cwj = -(0.01 * sg - 0.0024 * lengthCal + 0.032) * 0.2908882 * spinSign
          * (air.windZ * 3600.0 / 5280.0);
  }

  sh.rowCount = 0;
  if (rangeStep > 0 && maxRange >= rangeStep) {
    double count = floor(maxRange / rangeStep + 1e-9);
    sh.rowCount = count > MAX_ROWS ? MAX_ROWS : (int)count;
  }
  sh.rowX = malloc(sizeof(double) * (sh.rowCount > 0 ? sh.rowCount : 1));
  sh.rows = malloc(sizeof(Sample) * (sh.rowCount > 0 ? sh.rowCount : 1));
  if (!sh.rowX || !sh.rows) goto done;
  for (i = 0; i < sh.rowCount; i++) sh.rowX[i] = (i + 1) * rangeStep;

  cant = cantAngle * M_PI / 180.0;
  s[0] = 0.0;
  s[1] = -h * cos(cant);
  s[2] = -h * sin(cant);
  s[3] = v0 * cos(angle);
  s[4] = v0 * sin(angle) * cos(cant);
  s[5] = v0 * sin(angle) * sin(cant);
  xEnd = fmax(maxRange, sh.target) + 1.0;
  if (sh.target == 0.0) {
    sh.atTarget.x = 0.0; sh.atTarget.y = s[1]; sh.atTarget.z = s[2]; sh.atTarget.v = v0; sh.atTarget.t = 0.0;
    sh.haveTarget = v0 > 0;
  }
  if (v0 > 0) fly(&air, s, xEnd, shot_visit, &sh);
  if (sh.vitalRadius > 0 && !sh.inZone && v0 > 0) sh.limitAt[1] = 0.0;

  /* Build the Java objects. */
  rowC = (*env)->FindClass(env, NB "Row");
  trC = (*env)->FindClass(env, NB "TransitionRow");
  nsC = (*env)->FindClass(env, NB "NumericSolution");
  asC = (*env)->FindClass(env, NB "AlertSolution");
  solC = (*env)->FindClass(env, NB "Solution");
  if (!rowC || !trC || !nsC || !asC || !solC) goto done;
  rowInit = (*env)->GetMethodID(env, rowC, "<init>", "(DDDDDII)V");
  trInit = (*env)->GetMethodID(env, trC, "<init>", "(ID)V");
  nsInit = (*env)->GetMethodID(env, nsC, "<init>", "(DDDDDDDDDD)V");
  asInit = (*env)->GetMethodID(env, asC, "<init>", "(DDD)V");
  solInit = (*env)->GetMethodID(env, solC, "<init>",
      "([L" NB "Row;D[L" NB "TransitionRow;L" NB "NumericSolution;L" NB "AlertSolution;I)V");
  if (!rowInit || !trInit || !nsInit || !asInit || !solInit) goto done;

  /* Transitions within maxRange, by distance. */
  k = 0;
  for (i = 1; i <= 3; i++)
    if (sh.limitAt[i] >= 0 && sh.limitAt[i] <= maxRange) typeOrder[k++] = i;
  for (i = 1; i < k; i++) {
    int t = typeOrder[i], j = i;
    while (j > 0 && sh.limitAt[typeOrder[j - 1]] > sh.limitAt[t]) { typeOrder[j] = typeOrder[j - 1]; j--; }
    typeOrder[j] = t;
  }
  trArray = (*env)->NewObjectArray(env, k, trC, NULL);
  if (!trArray) goto done;
  for (i = 0; i < k; i++) {
    jobject tr = (*env)->NewObject(env, trC, trInit, typeOrder[i], sh.limitAt[typeOrder[i]]);
    if (!tr) goto done;
    (*env)->SetObjectArrayElement(env, trArray, i, tr);
    (*env)->DeleteLocalRef(env, tr);
  }

  rowArray = (*env)->NewObjectArray(env, sh.rowDone, rowC, NULL);
  if (!rowArray) goto done;
  for (i = 0; i < sh.rowDone; i++) {
    Sample *r = &sh.rows[i];
    double z = r->z + sh.spinFactor * pow(r->t, 1.83);
    int colour = 0, j;
    double last = -1.0;
    for (j = 0; j < k; j++)
      if (sh.limitAt[typeOrder[j]] <= r->x && sh.limitAt[typeOrder[j]] >= last) {
        colour = typeOrder[j];
        last = sh.limitAt[typeOrder[j]];
      }
    double e = -atan2(r->y, r->x) * 1000.0 + cwj + 0.0, w = -atan2(z, r->x) * 1000.0 + 0.0;
    jobject row = (*env)->NewObject(env, rowC, rowInit, r->x, e * cos(cant) + w * sin(cant),
        w * cos(cant) - e * sin(cant), r->v, energy(bulletWeight, r->v), 2, colour);
    if (!row) goto done;
    (*env)->SetObjectArrayElement(env, rowArray, i, row);
    (*env)->DeleteLocalRef(env, row);
  }

  {
    Sample *t = &sh.atTarget;
    int have = sh.haveTarget;
    double spin = have ? sh.spinFactor * pow(t->t, 1.83) : 0.0;
    double x = t->x > 0 ? t->x : 1.0;
    double elev = have && t->x > 0 ? -atan2(t->y, x) * 1000.0 + cwj : 0.0;
    double wind = have && t->x > 0 ? -atan2(t->z + spin, x) * 1000.0 + 0.0 : 0.0;
    double spinMils = have && t->x > 0 ? -atan2(spin, x) * 1000.0 + 0.0 : 0.0;
    double drop = have ? -t->y * 12.0 : 0.0;
    jobject ns, as, trOut;
    if (!have || sh.maxOrdY < -1e8) { sh.maxOrdX = 0.0; sh.maxOrdY = have ? t->y : 0.0; }
    ns = (*env)->NewObject(env, nsC, nsInit, sh.target, elev * cos(cant) + wind * sin(cant),
        wind * cos(cant) - elev * sin(cant), have ? t->v : 0.0,
        have ? energy(bulletWeight, t->v) : 0.0, sh.maxOrdX, sh.maxOrdY, spinMils,
        have && t->x > 0 ? cwj : 0.0, have ? t->t : 0.0);
    as = (*env)->NewObject(env, asC, asInit,
        sh.limitAt[1] >= 0 && sh.limitAt[1] <= sh.target ? sh.limitAt[1] : -1.0,
        sh.limitAt[2] >= 0 && sh.limitAt[2] <= sh.target ? sh.limitAt[2] : -1.0,
        sh.limitAt[3] >= 0 && sh.limitAt[3] <= sh.target ? sh.limitAt[3] : -1.0);
    if (!ns || !as) goto done;
    trOut = trArray;
    result = (*env)->NewObject(env, solC, solInit, rowArray, drop, trOut, ns, as, 0);
  }

done:
  free(vel); free(cd); free(loc); free(lev); free(custom); free(pairs);
  free(sh.rowX); free(sh.rows);
  return result;
}
