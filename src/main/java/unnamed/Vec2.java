package unnamed;

/** A 2D vector in fixed point; y holds world z. */
public final class Vec2 {

    public long x;
    public long y;

    public Vec2() {
    }

    public Vec2(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public Vec2(Vec2 other) {
        set(other);
    }

    public final void set(long x, long y) {
        this.x = x;
        this.y = y;
    }

    public final void set(Vec2 other) {
        set(other.x, other.y);
    }

    public final void add(Vec2 other) {
        x += other.x;
        y += other.y;
    }

    public final void subtract(Vec2 other) {
        x -= other.x;
        y -= other.y;
    }

    public final void negate() {
        x = -x;
        y = -y;
    }

    /** Sets the length to 1 << 20; a zero vector stays zero. */
    public final void normalize() {
        long len = length();
        if (len != 0L) {
            x = (x << 20) / len;
            y = (y << 20) / len;
        }
    }

    public final long length() {
        return (long) Math.hypot(x, y);
    }

    public final long lengthSq() {
        return MathUtil.multiply(x, x) + MathUtil.multiply(y, y);
    }

    public final long dot(Vec2 other) {
        return MathUtil.multiply(x, other.x) + MathUtil.multiply(y, other.y);
    }

    public final long cross(Vec2 other) {
        return MathUtil.multiply(x, other.y) - MathUtil.multiply(y, other.x);
    }

    /** A new vector turned 90 degrees, from x towards y. */
    public final Vec2 perpendicular() {
        return new Vec2(-y, x);
    }

    /** Keeps the direction and sets the length to len. */
    public final void scale(long len) {
        normalize();
        multiply(len);
    }

    /** Multiplies both parts by the fixed-point factor f. */
    public final void multiply(long f) {
        x = MathUtil.multiply(x, f);
        y = MathUtil.multiply(y, f);
    }
}
