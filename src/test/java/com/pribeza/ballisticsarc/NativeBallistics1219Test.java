/*
 * Tests NativeBallistics1219.run, a solver taking 41 positional arguments plus a ReactHost.Call,
 * which it resolves with a map of numericSolution, drop, chartData, summary, alertSolution and
 * transitionArray, or rejects. run() builds the base case and applies named overrides, so each
 * test compares against the base elevation or windage rather than fixed answers. The tests cover
 * the base solution, mismatched inputs, custom drag tables, a temperature-to-velocity table, wind,
 * velocity, energy and vital-zone limits, and incline, cant, spin drift, Coriolis and air density.
 */
package com.pribeza.ballisticsarc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeBallistics1219Test {
  private NativeBallistics1219 mModule;

  @Before
  public void setUp() {
    mModule = new ReactHost().module("NativeBallistics1219");
  }

  /** The sanity case of the issue (.308, 175 gr, G1 0.505, 2600 fps) with pairs name, value overriding it. */
  private ReactHost.Call run(Object... overrides) {
    // Insertion order is argument order: v[i] below is read by position, so a new key must be put
    // exactly where run expects it.
    Map<String, Object> a = new LinkedHashMap<>();
    a.put("dragFunction", 1); a.put("retardationStep", 0); a.put("mach5", 0); a.put("extraMode", 0);
    a.put("bc", 0.505); a.put("cant", 0.0); a.put("diameter", 0.308); a.put("sightHeight", 1.5);
    a.put("useTwist", false); a.put("twist", 10.0); a.put("zeroAltitude", 0.0); a.put("temperature", 59.0);
    a.put("zeroTemperature", 59.0); a.put("weight", 175.0); a.put("mv", 2600.0); a.put("shootingTemperature", 59.0);
    a.put("incline", 0.0); a.put("maxRange", 3000.0); a.put("rangeStep", 300.0); a.put("target", 3000.0);
    a.put("altitude", 0.0); a.put("mach6", 0.0); a.put("density", 0.0); a.put("vital", 0.0);
    a.put("minVelocity", 0.0); a.put("minEnergy", 0.0); a.put("bcVelocityCount", 0); a.put("bcDragCount", 0);
    a.put("bcVelocity", JavaOnlyArray.of()); a.put("cdDrag", JavaOnlyArray.of());
    a.put("varWindVelocity", false); a.put("varWindAngle", false); a.put("varDewpoint", false);
    a.put("wind", 0.0); a.put("windAngle", 90.0); a.put("dewpoint", -200.0); a.put("windLeft", true);
    a.put("pressure", 29.92); a.put("latitude", 0.0); a.put("historical", false); a.put("levels", JavaOnlyArray.of());
    for (int i = 0; i < overrides.length; i += 2) {
      // Only existing keys may be overridden, so a misspelt name fails the test instead of adding
      // an entry that shifts every later position.
      assertTrue((String) overrides[i], a.containsKey((String) overrides[i]));
      a.put((String) overrides[i], overrides[i + 1]);
    }
    Object[] v = a.values().toArray();
    ReactHost.Call call = new ReactHost.Call();
    // Each cast follows its default's type, so an override must match it: 5 for bc would throw
    // ClassCastException where 5.0 works.
    mModule.run((int) v[0], (int) v[1], (int) v[2], (int) v[3], (double) v[4], (double) v[5], (double) v[6],
        (double) v[7], (boolean) v[8], (double) v[9], (double) v[10], (double) v[11], (double) v[12],
        (double) v[13], (double) v[14], (double) v[15], (double) v[16], (double) v[17], (double) v[18],
        (double) v[19], (double) v[20], (double) v[21], (double) v[22], (double) v[23], (double) v[24],
        (double) v[25], (int) v[26], (int) v[27], (ReadableArray) v[28], (ReadableArray) v[29],
        (boolean) v[30], (boolean) v[31], (boolean) v[32], (double) v[33], (double) v[34], (double) v[35],
        (boolean) v[36], (double) v[37], (double) v[38], (boolean) v[39], (ReadableArray) v[40], call);
    return call;
  }

  private static ReadableMap numeric(ReactHost.Call call) {
    // Fails with the rejection message when run did not resolve.
    assertTrue(call.message, call.resolved);
    return ((ReadableMap) call.value).getMap("numericSolution");
  }

  private static double elev(ReactHost.Call call) {
    return numeric(call).getDouble("elevationMils");
  }

  private static double wind(ReactHost.Call call) {
    return numeric(call).getDouble("windageMils");
  }

  @Test
  public void solvesTheSanityCase() {
    ReactHost.Call call = run();
    ReadableMap n = numeric(call);
    double e = n.getDouble("elevationMils");
    assertTrue("elevation " + e, e > 10 && e < 11.5);
    double v = n.getDouble("velocityFps");
    assertTrue("velocity " + v, v > 1150 && v < 1350);
    // Energy in ft-lbf is grains times fps squared over 450436: at 1250 fps, 175 grains gives
    // about 607.
    assertEquals(175 * v * v / 450436, n.getDouble("energyFtLb"), 1);
    assertEquals(0, n.getDouble("windageMils"), 1e-9);
    // drop in inches below the line of sight at the target, matching the elevation
    assertEquals(3000 * 12 * Math.tan(e / 1000), ((ReadableMap) call.value).getDouble("drop"), 0.5);
    ReadableArray rows = ((ReadableMap) call.value).getArray("chartData");
    // maxRange 3000 at rangeStep 300 gives 10 rows, from 300 to 3000.
    assertEquals(10, rows.size());
    ReadableArray first = rows.getMap(0).getArray("rowData");
    assertEquals("300.00", first.getString(0));
    // With its U or D marker removed, the zero row's drop cell is zero, right-aligned in six
    // characters.
    assertEquals("  0.00", first.getString(1).replace("U", " ").replace("D", " ")); // the 100 yd zero
    assertEquals("3000.00", rows.getMap(9).getArray("rowData").getString(0));
    assertTrue(((ReadableMap) call.value).getString("summary").startsWith("U "));
    assertEquals(0, ((ReadableMap) call.value).getArray("transitionArray").size());
  }

  @Test
  public void mismatchedBcArraysRejectWithoutSolving() {
    // Two velocities against one drag value must reject before any solving, with code
    // BALLISTICS_ERROR.
    ReactHost.Call call = run("bcVelocityCount", 2, "bcDragCount", 1,
        "bcVelocity", JavaOnlyArray.of(2000.0, 3000.0), "cdDrag", JavaOnlyArray.of(0.3));
    assertFalse(call.resolved);
    assertEquals("BALLISTICS_ERROR", call.code);
  }

  @Test
  public void customDragTableReplacesTheBc() {
    // The bullet's own Cd equal to G1 x form factor (sectional density / BC) reproduces the G1 result.
    double form = 175.0 / 7000 / (0.308 * 0.308) / 0.505;
    // G1 Cd by Mach, turned into fps at 1116.45 per Mach, so Mach 1.0 becomes 1116.45 fps with Cd
    // 0.4805 × 0.522 ≈ 0.251.
    double[][] g1 = {{0.9, 0.3415}, {1.0, 0.4805}, {1.1, 0.5883}, {1.2, 0.6393}, {1.4, 0.6625},
        {1.7, 0.6347}, {2.0, 0.5934}, {2.5, 0.5397}};
    JavaOnlyArray vel = new JavaOnlyArray();
    JavaOnlyArray cd = new JavaOnlyArray();
    JavaOnlyArray cd2 = new JavaOnlyArray();
    // Pushed from Mach 2.5 down, so the table arrives in falling velocity order and must still
    // match the base within 0.15 mil.
    for (int i = g1.length - 1; i >= 0; i--) { // unsorted on purpose
      vel.pushDouble(g1[i][0] * 1116.45);
      cd.pushDouble(g1[i][1] * form);
      cd2.pushDouble(g1[i][1] * form * 2);
    }
    double base = elev(run());
    // The BC is no longer read: a wild one changes nothing.
    double table = elev(run("bc", 5.0, "bcVelocityCount", 8, "bcDragCount", 8, "bcVelocity", vel, "cdDrag", cd));
    assertEquals(base, table, 0.15);
    // Doubling every Cd must add more than 3 mils.
    double doubled = elev(run("bcVelocityCount", 8, "bcDragCount", 8, "bcVelocity", vel, "cdDrag", cd2));
    assertTrue(doubled > base + 3);
    // G7 with the same number is a far slicker bullet.
    assertTrue("'dragFunction', 7 " + elev(run("dragFunction", 7)), elev(run("dragFunction", 7)) < base - 2);
  }

  @Test
  public void velocityTableIsReadAtTheAmmunitionTemperature() {
    // 2700 fps at 99 °F and 2500 fps at 19 °F, listed hot first.
    JavaOnlyArray levels = JavaOnlyArray.of(
        JavaOnlyMap.of("temperatureF", 99.0, "velocityFps", 2700.0),
        JavaOnlyMap.of("temperatureF", 19.0, "velocityFps", 2500.0));
    double base = elev(run());
    // 59 °F lies half way: 2600 fps, whatever muzzleVelocity says.
    assertEquals(base, elev(run("mv", 3100.0, "historical", true, "levels", levels)), 0.01);
    // At 99 °F the table gives 2700 fps, which must need over 0.3 mil less elevation.
    double hot = elev(run("historical", true, "levels", levels, "shootingTemperature", 99.0));
    assertTrue(hot < base - 0.3);
    // Off, or a single pair, the table is not read.
    assertEquals(base, elev(run("levels", levels, "shootingTemperature", 99.0)), 1e-9);
    assertEquals(base, elev(run("historical", true, "shootingTemperature", 99.0,
        "levels", JavaOnlyArray.of(JavaOnlyMap.of("temperatureF", 19.0, "velocityFps", 2000.0)))), 1e-9);
  }

  @Test
  public void windPushesAwayFromItsSide() {
    double left = wind(run("wind", 10.0, "windLeft", true));
    double right = wind(run("wind", 10.0, "windLeft", false));
    // Wind from the left blows the bullet right: hold left (negative), and the mirror from the right.
    assertTrue("left " + left, left < -2.5 && left > -5);
    assertEquals(-left, right, 1e-6);
    // Only the crosswind part counts: at 30 degrees the sine halves the windage. A wind at 270
    // holds the same as one at 90, so the side comes from windLeft, not from the angle.
    assertEquals(left / 2, wind(run("wind", 10.0, "windAngle", 30.0)), 0.01);
    assertEquals(left, wind(run("wind", 10.0, "windAngle", 270.0)), 1e-6);
    // Row 10's windage cell, at index 2, carries an L prefix for a left hold.
    String cell = ((ReadableMap) run("wind", 10.0).value).getArray("chartData").getMap(9)
        .getArray("rowData").getString(2);
    assertTrue(cell, cell.startsWith("L "));
  }

  @Test
  public void limitsGiveAlertsTransitionsAndRowColours() {
    // vital zone 8 in, 1400 fps, 1000 ft-lbf: the vital range ends first, then energy, then velocity.
    ReactHost.Call call = run("vital", 8.0, "minVelocity", 1400.0, "minEnergy", 1000.0);
    ReadableMap result = (ReadableMap) call.value;
    ReadableMap alerts = result.getMap("alertSolution");
    double vital = alerts.getDouble("vitalDistFt");
    double energy = alerts.getDouble("energyDistFt");
    double velocity = alerts.getDouble("velocityDistFt");
    assertTrue(vital + " " + energy + " " + velocity, 300 < vital && vital < energy && energy < velocity);
    ReadableArray transitions = result.getArray("transitionArray");
    assertEquals(3, transitions.size());
    assertEquals("MVR", transitions.getMap(0).getString("type"));
    assertEquals("ER", transitions.getMap(1).getString("type"));
    assertEquals("VR", transitions.getMap(2).getString("type"));
    // Transition distances equal the alert distances, checked here for the ER one.
    assertEquals(energy, transitions.getMap(1).getDouble("distanceFt"), 1e-9);
    ReadableArray rows = result.getArray("chartData");
    for (int i = 0; i < rows.size(); i++) {
      ReadableArray data = rows.getMap(i).getArray("rowData");
      double x = Double.parseDouble(data.getString(0));
      double v = Double.parseDouble(data.getString(3));
      // The velocity cell, at index 3, is under 1400 exactly on rows at or past velocityDistFt.
      assertEquals(x >= velocity, v < 1400);
      // A row takes the colour of the farthest limit it has passed, checked in the order velocity,
      // then energy, then vital; rows before the vital range get an empty string.
      assertEquals(x + "", x >= velocity ? "rgb(255, 255, 128)" : x >= energy ? "rgb(255, 128, 128)"
          : x >= vital ? "rgb(192, 192, 192)" : "", rows.getMap(i).getString("rowBackgroundColor"));
    }
    // A target short of the limits raises no alert, though the chart still shows the transitions.
    ReadableMap near = (ReadableMap) run("vital", 8.0, "minVelocity", 1400.0, "minEnergy", 1000.0,
        "target", vital - 1).value;
    assertFalse(near.getMap("alertSolution").toHashMap().containsKey("vitalDistFt"));
    // alertSolution is entirely empty, not merely without the vital distance.
    assertEquals(0, near.getMap("alertSolution").toHashMap().size());
    assertEquals(3, near.getArray("transitionArray").size());
    // Past maxRange: no transition.
    assertEquals(0, ((ReadableMap) run("minVelocity", 1000.0).value).getArray("transitionArray").size());
  }

  @Test
  public void inclineCantSpinAndCoriolis() {
    double base = elev(run());
    double uphill = elev(run("incline", 30.0));
    // With a base near 10.7, the uphill elevation must land between about 8.6 and 9.6.
    assertTrue(base + " " + uphill, uphill < base * 0.9 && uphill > base * 0.8); // about cos(30°)
    double canted = wind(run("cant", 5.0)); // top to the right: the dialled elevation swings right
    // A base near 10.7 times sin 5°, about 0.087, gives roughly -0.93 mil of windage.
    assertEquals(-base * Math.sin(Math.toRadians(5)), canted, 0.15);
    assertTrue(wind(run("useTwist", true)) < -0.1); // right twist drifts right: hold left
    assertTrue(wind(run("useTwist", true, "twist", -10.0)) > 0.1);
    assertTrue(wind(run("latitude", 45.0)) < -0.02); // northern hemisphere deflects right
    assertTrue(wind(run("latitude", -45.0)) > 0.02);
    assertTrue(elev(run("density", 0.06)) < base - 0.5); // thinner air, as given
    assertTrue(elev(run("temperature", 100.0)) < base - 0.2);
  }
}
