/*
 * Unit tests for Cup2, built from four parameter strings: depth 70, mouth 60, thickness 3 and
 * volume 164. One test checks that the swept model has the expected triangle count and that its
 * edges pair up into a closed, consistently wound surface. The other checks the computed cavity
 * volume and that the parameters read back unchanged.
 */
package jp.nortatra.makecup2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.nortatra.math.Line3DFloat;
import jp.nortatra.math.Triangle3DFloat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Cup2Test {
    private static Cup2 cup(String... values) {
        Cup2 cup = new Cup2();
        cup.setParameter(values);
        return cup;
    }

    private static String key(Line3DFloat v) {
        // Adding 0.0 turns -0.0 into 0.0, and the replace catches tiny negatives that still print
        // as -0.000000, so coincident vertices map to one key.
        return String.format("%.6f %.6f %.6f", v.px + 0.0, v.py + 0.0, v.pz + 0.0).replace("-0.000000", "0.000000");
    }

    /** Each directed edge must meet its reverse exactly once: the sweep gives a closed, consistently wound solid. */
    @Test
    public void sweepMakesAClosedSolidWithOneTriangleAStepAtTheAxis() {
        List<Triangle3DFloat> model = cup("70", "60", "3", "164").getModel();
        // Eight triangles for each of 360 steps, 2880 in all.
        assertEquals(360 * (1 + 2 + 2 + 2 + 1), model.size());
        assertEquals("the bottom faces down, so every face faces out", -1.0, model.get(0).v1.vy, 1e-6);
        Map<String, Integer> edges = new HashMap<>();
        for (Triangle3DFloat t : model) {
            Line3DFloat[] v = {t.v1, t.v2, t.v3};
            for (int i = 0; i < 3; i++) {
                // Counts each directed edge by its rounded end points, following the winding v1 to
                // v2 to v3 and back to v1.
                edges.merge(key(v[i]) + " > " + key(v[(i + 1) % 3]), 1, Integer::sum);
            }
        }
        for (Map.Entry<String, Integer> e : edges.entrySet()) {
            String[] ends = e.getKey().split(" > ");
            assertEquals(e.getKey(), Integer.valueOf(1), e.getValue());
            // A missing reverse edge gives null here, which fails just as a count above one does.
            assertEquals(e.getKey(), Integer.valueOf(1), edges.get(ends[1] + " > " + ends[0]));
        }
    }

    /** The inner cavity is a frustum from the mouth radius down to r - 0.0787 depth, h = depth. */
    @Test
    public void unchangedVolumeKeepsTheShapeAndTakesTheInnerVolume() {
        Cup2 cup = cup("70", "60", "3", "164");
        double r = 30.0, b = 30.0 - 70.0 * 0.0787;
        // With b = 30 - 5.509 = 24.491 this is about 163,800, close to 1000 times the 164 passed
        // as the volume.
        assertEquals(Math.PI * 70.0 / 3.0 * (r * r + r * b + b * b), cup.volume, 1e-6);
        assertArrayEquals(new String[]{"70", "60", "3", "164"}, cup.getParameter());
    }
}
