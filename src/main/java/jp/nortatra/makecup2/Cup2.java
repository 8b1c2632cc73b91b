/*
 * Describes a cup as a closed profile for RevolutionThing to spin, keeping depth, mouth diameter,
 * wall thickness and volume consistent. setParameter stores the new sizes before calling getCross,
 * because getCross reads those fields. It then measures the inner cavity from the profile, and
 * when the requested volume has changed it scales depth and radius to match.
 */
package jp.nortatra.makecup2;

import android.util.Log;

import jp.nortatra.makething.ParameterType;
import jp.nortatra.makething.RevolutionThing;

class Cup2 extends RevolutionThing {
    private static final String TAG = "MakeCup2Activity";

    double depth = 70.0; //mm
    double radius = 30.0; //mm
    double thickness = 3.0;
    /**
     * Volume is held in cubic millimetres and shown divided by 1000 as millilitres, so 164000
     * appears as 164.
     */
    double volume = 164000.0;


    @Override
    public Object[][] getParameterList() {
        Object[][] result = {
                {"depth", "70", "mm", ParameterType.INTEGER, 3},
                {"mouth", "60", "mm", ParameterType.INTEGER, 3},
                {"thickness", "3", "mm", ParameterType.INTEGER, 2},
                {"volume", "164", "ml", ParameterType.INTEGER, 4},
        };
        return result;
    }

    @Override
    public String[] getParameter() {
        String[] s = {
                String.format("%.0f", depth),
                String.format("%.0f", radius * 2),
                String.format("%.0f", thickness),
                String.format("%.0f", volume / 1000),
        };
        return s;
    }

    @Override
    public void setParameter(String[] values) {
        // The mouth value is a diameter, so it is halved into a radius; millilitres are multiplied
        // by 1000 into cubic millimetres.
        double d = Integer.parseInt(values[0]);
        double r = Integer.parseInt(values[1]) / 2.0;
        double t = Integer.parseInt(values[2]);
        double v = Integer.parseInt(values[3]) * 1000;

        depth = d;
        radius = r;
        thickness = t;

        double[][] cross = getCross();
        double oldX = 0.0;
        double sv = 0.0;
        // Only segments that run back toward smaller x after the farthest x are summed, so sv ends
        // as the cavity volume. With the defaults, only the inner wall from (73, 30) to (3,
        // 24.491) counts: a frustum about 163800 mm3.
        for (int i = 0; i < cross.length - 1; i++) {
            double start_y = cross[i][1];
            double start_x = cross[i][0];
            double end_y = cross[i + 1][1];
            double end_x = cross[i + 1][0];

            // 回転体の体積：定積分 πf(x)f(x)dx
            if (oldX <= end_x) {
                // 前回のX 以上の場合は基準X を更新して体積をリセット
                oldX = end_x;
                sv = 0.0;
            } else {
                if (start_x != end_x) {
                    double ll = start_x - end_x;
                    double k = (start_y - end_y) / ll;

                    double a = end_y;
                    // This is the integral of π(a + k·x)² from 0 to ll, where a is the radius at
                    // end_x.
                    sv += (1.0 / 3.0 * k * k * ll * ll * ll +
                            k * a * ll * ll + a * a * ll) * Math.PI;
                }
            }
        }
        Log.d(TAG, String.format("srcVolume %.2fmm3 ", sv / 1000.0));

        if (String.format("%.0f", (v / 1000.0)).equals(String.format("%.0f", (volume / 1000.0)))) {
            depth = d;
            radius = r;
            thickness = t;
            volume = sv;

        } else {
            // The cavity depends only on depth and radius, so scaling both by the cube root of
            // v/sv makes it equal v. Asking for 328 ml from the defaults gives a factor near 1.26,
            // a depth of about 88 and a radius of about 38.
            float vv = (float) Math.pow(v / sv, 1.0 / 3.0);
            depth = d * vv;
            radius = r * vv;
            thickness = t;
            volume = v;
        }
        Log.d(TAG, String.format("l:%.2fmm  r:%.2fmm v:%.2fmm3 ", depth, radius, v));
    }

    @Override
    public double[][] getCross() {

        // Points are (axial position, radius). The outer wall runs to the rim at depth+t, then the
        // inner wall runs back to x=t, narrowed by depth*0.0787.
        double t = thickness; //tの幅の調整
        double[][] result = {

                {0.0, 0.0},
                {0.0, radius - depth * 0.0787 + thickness},
                {depth + t, radius + t},
                {depth + t, radius},
                {t, radius - depth * 0.0787},
                {t, 0.0},
        };
        return result;
    }
}
