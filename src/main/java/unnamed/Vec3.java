/*
 * Holds a 3D vector of fixed-point longs, changed in place by set, subtract and cross, with
 * distance taken in double.
 */
package unnamed;

/** A 3D vector in fixed point. */
public final class Vec3 {

    public long x;
    public long y;
    public long z;

    public Vec3() {
    }

    public Vec3(Vec3 other) {
        set(other);
    }

    public final void set(long x, long y, long z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vec3 other) {
        set(other.x, other.y, other.z);
    }

    public final void subtract(Vec3 other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
    }

    /**
     * Squaring in double keeps large fixed-point differences from overflowing a long. The result
     * stays in the same fixed-point units.
     */
    public final long distanceTo(Vec3 other) {
        double dx = x - other.x;
        double dy = y - other.y;
        double dz = z - other.z;
        return (long) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Sets this to the cross product this x v and returns this. */
    public final Vec3 cross(Vec3 v) {
        set(MathUtil.multiply(y, v.z) - MathUtil.multiply(z, v.y),
                MathUtil.multiply(z, v.x) - MathUtil.multiply(x, v.z),
                MathUtil.multiply(x, v.y) - MathUtil.multiply(y, v.x));
        // All three arguments were computed from the old x, y and z before set wrote any of them.
        // Returning this lets calls chain.
        return this;
    }
}
