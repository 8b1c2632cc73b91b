/*
 * Represents a 3D line as a base point (px, py, pz) plus a direction (vx, vy, vz). The two-point
 * constructors store the first point and the unnormalized difference to the second point.
 */
package jp.nortatra.math;

public class Line3DFloat
{
    public double px, py, pz;
    public double vx, vy, vz;

    /**
     * Line through the origin, with the direction stored exactly as given.
     */
    public Line3DFloat(double vx, double vy, double vz)
    {
        this.px = 0.0;
        this.py = 0.0;
        this.pz = 0.0;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
    }
    
    public Line3DFloat(double x1, double y1, double z1, 
                       double x2, double y2, double z2)
    {
        this.px = x1;
        this.py = y1;
        this.pz = z1;
        this.vx = x2 - x1;
        this.vy = y2 - y1;
        this.vz = z2 - z1;
    }

    public Line3DFloat(Point3DFloat pt1, Point3DFloat pt2)
    {
        this.px = pt1.x;
        this.py = pt1.y;
        this.pz = pt1.z;
        this.vx = pt2.x - pt1.x;
        this.vy = pt2.y - pt1.y;
        this.vz = pt2.z - pt1.z;
    }
}
