/*
 * Holds a plane as a point (px, py, pz) and a vector (vx, vy, vz). The three-point constructor
 * derives a unit normal from the cross product of the edges leaving pt1. The other constructors
 * only copy or subtract coordinates, without normalizing.
 */
package jp.nortatra.math;

public class Plane3DFloat
{
    public double px, py, pz;
    public double vx, vy, vz;

    public Plane3DFloat(double vx, double vy, double vz)
    {
        this.px = 0.0;
        this.py = 0.0;
        this.pz = 0.0;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
    }
    
    public Plane3DFloat(double x1, double y1, double z1, 
                        double x2, double y2, double z2)
    {
        this.px = x1;
        this.py = y1;
        this.pz = z1;
        this.vx = x2 - x1;
        this.vy = y2 - y1;
        this.vz = z2 - z1;
    }

    public Plane3DFloat(Point3DFloat pt1, Point3DFloat pt2)
    {
        this.px = pt1.x;
        this.py = pt1.y;
        this.pz = pt1.z;
        this.vx = pt2.x - pt1.x;
        this.vy = pt2.y - pt1.y;
        this.vz = pt2.z - pt1.z;
    }

    public Plane3DFloat(Point3DFloat pt1, Point3DFloat pt2, Point3DFloat pt3)
    {
        double vx1 = pt2.x - pt1.x;
        double vy1 = pt2.y - pt1.y;
        double vz1 = pt2.z - pt1.z;
        
        double vx2 = pt3.x - pt1.x;
        double vy2 = pt3.y - pt1.y;
        double vz2 = pt3.z - pt1.z;
        
        // Cross product of (pt2 - pt1) and (pt3 - pt1); for example, edges (1,0,0) and (0,1,0)
        // give (0,0,1).
        double vx = vy1 * vz2 - vz1 * vy2;
        double vy = vz1 * vx2 - vx1 * vz2;
        double vz = vx1 * vy2 - vy1 * vx2;
        
        // Collinear or coincident points make len zero, so the divisions below produce NaN.
        double len = Math.sqrt(vx * vx + vy * vy + vz * vz);
        
        this.px = pt1.x;
        this.py = pt1.y;
        this.pz = pt1.z;
        // The float cast rounds each unit component before it is stored in the double field.
        this.vx = (float) (vx / len);
        this.vy = (float) (vy / len);
        this.vz = (float) (vz / len);
    }
}
