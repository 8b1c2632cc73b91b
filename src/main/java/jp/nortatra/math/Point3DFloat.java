/*
 * Holds a mutable 3D point and measures the Euclidean distance to another point.
 */
package jp.nortatra.math;

public class Point3DFloat
{

    public double x, y, z;

    public Point3DFloat(double x, double y, double z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double distance(Point3DFloat pt2)
    {
        // For example, (0,0,0) to (1,2,2) gives sqrt(9) = 3.
        double dx = pt2.x - this.x;
        double dy = pt2.y - this.y;
        double dz = pt2.z - this.z;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
}
