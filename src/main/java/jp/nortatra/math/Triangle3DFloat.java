/*
 * For each vertex of a triangle, builds a line that starts at the vertex and runs along the unit
 * normal of the plane through all three points.
 */
package jp.nortatra.math;

public class Triangle3DFloat
{

    public Line3DFloat v1, v2, v3;
    
    public Triangle3DFloat(Point3DFloat pt1, Point3DFloat pt2, Point3DFloat pt3)
    {
        // The normal is computed once and shared by all three lines.
        Plane3DFloat plane = new Plane3DFloat(pt1, pt2, pt3);
        this.v1 = new Line3DFloat(pt1.x, pt1.y, pt1.z, 
                pt1.x + plane.vx, pt1.y + plane.vy, pt1.z + plane.vz);
        this.v2 = new Line3DFloat(pt2.x, pt2.y, pt2.z,
                pt2.x + plane.vx, pt2.y + plane.vy, pt2.z + plane.vz);
        this.v3 = new Line3DFloat(pt3.x, pt3.y, pt3.z, 
                pt3.x + plane.vx, pt3.y + plane.vy, pt3.z + plane.vz);
    }
    
}
