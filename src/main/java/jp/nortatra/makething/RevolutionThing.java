/*
 * Turns a 2D profile into a closed triangle mesh by rotating it a full turn in 360 one-degree
 * steps. Each profile point is (height, radius): height becomes y, and the radius is spread over x
 * and z by cosine and sine. Subclasses supply only getCross, and getModel calls it afresh, so the
 * mesh follows the subclass's current fields.
 */
package jp.nortatra.makething;

import java.util.ArrayList;
import java.util.List;

import jp.nortatra.math.Point3DFloat;
import jp.nortatra.math.Triangle3DFloat;

/**
 * 軸を中心にして断面を回転する Thing
 */
public abstract class RevolutionThing implements Thing {
    /**
     * 断面の図を表しデータを取得する.
     * [[x1,y1],[x2,y2],[x3,y3]...]
     * @return 断面の座標列
     */
    abstract protected double[][] getCross();

    /**
     * STLデーターを断面からの計算で求める.
     * @return 3D モデル
     */
    @Override
    public List<Triangle3DFloat> getModel() {
        double[][] cross = getCross();

        List<Triangle3DFloat> list = new ArrayList<>();

        for( int i=0; i<360; i++ ) {
            // Step i spans i and i+1 degrees in radians; at i = 90, a1 is π/2, so radii point
            // along +z.
            double a1 = Math.PI * 2 * i / 360.0;
            double cos1 = Math.cos(a1);
            double a2 = Math.PI * 2 * (i+1) / 360.0;
            double cos2 = Math.cos(a2);
            double sin1 = Math.sin(a1);
            double sin2 = Math.sin(a2);
            /**
             * 回転体、四角にする v1 v2 v3 v4
             *
             */
            Point3DFloat v1 = new Point3DFloat(0.0,0.0,0.0);
            Point3DFloat v2 = new Point3DFloat(0.0,0.0,0.0);
            Point3DFloat v3 = new Point3DFloat(0.0,0.0,0.0);
            Point3DFloat v4 = new Point3DFloat(0.0,0.0,0.0);
            // A segment starting on the axis (radius exactly 0) makes one triangle out from the
            // axis, and one ending on the axis makes one triangle closing onto it; any other
            // segment makes a quad split into two triangles. Cup2's profile gives 1+2+2+2+1 = 8
            // triangles per step, 2880 in all.
            for( int pi=0; pi<cross.length-1; pi++ ) {

                if(0.0==cross[pi][1]) {
                    v1.x=0.0;
                    v1.y=cross[pi][0];
                    v1.z=0.0;
                    v2.x=cross[pi+1][1] * cos1;
                    v2.y=cross[pi+1][0];
                    v2.z=cross[pi+1][1] * sin1;
                    v3.x=cross[pi+1][1] * cos2;
                    v3.y=cross[pi+1][0];
                    v3.z=cross[pi+1][1] * sin2;

                    list.add( new Triangle3DFloat(v1,v2,v3 ));
                } else if(0.0==cross[pi+1][1]) {
                    v1.x=cross[pi][1] * cos2;
                    v1.y=cross[pi][0];
                    v1.z=cross[pi][1] * sin2;
                    v2.x=cross[pi][1] * cos1;
                    v2.y=cross[pi][0];
                    v2.z=cross[pi][1] * sin1;
                    v3.x=0.0;
                    v3.y=cross[pi+1][0];
                    v3.z=0.0;

                    list.add( new Triangle3DFloat(v1,v2,v3 ));
                } else {
                    v1.x=cross[pi][1] * cos1;
                    v1.y=cross[pi][0];
                    v1.z=cross[pi][1] * sin1;
                    v2.x=cross[pi+1][1] * cos1;
                    v2.y=cross[pi+1][0];
                    v2.z=cross[pi+1][1] * sin1;
                    v3.x=cross[pi+1][1] * cos2;
                    v3.y=cross[pi+1][0];
                    v3.z=cross[pi+1][1] * sin2;
                    v4.x=cross[pi][1] * cos2;
                    v4.y=cross[pi][0];
                    v4.z=cross[pi][1] * sin2;

                    list.add( new Triangle3DFloat(v1,v2,v3 ));
                    list.add( new Triangle3DFloat(v3,v4,v1 ));
                }
            }
        }
        return list;
    }

}
