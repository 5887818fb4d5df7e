/*
 * Draws a skid trail as a ring of 16 textured quads registered with a Renderer. Each updateTrail
 * call takes the car position, heading and width, in 20-bit fixed point. On every second accepted
 * step it builds a quad joining the previous and the current side edges. When the ring wraps, the
 * oldest quad is removed from the renderer and replaced. The scratch vectors and the vertex buffer
 * are static, so they are shared by every instance.
 */
package unnamed;

public final class SkidMarks {

    private Quad[] marks = new Quad[16];
    /** Next slot in marks, -1 when a new trail starts */
    private int markIndex;
    private Texture texture;
    private short[] markTexCoords;
    private Vec3 lastPosition;
    private Vec2 lastEdgeA;
    private Vec2 lastEdgeB;

    private static long maxDistance;
    private static long minDistance;
    private static long maxDistanceSq;
    private static long minDistanceSq;
    
    public SkidMarks(String textureName, int x, int y, int width, int height) {
        markTexCoords = new short[12];
        lastPosition = new Vec3();
        lastEdgeA = new Vec2();
        lastEdgeB = new Vec2();
        markIndex = -1;
        texture = Texture.load(textureName);
        // Texture coordinates for two triangles covering the inclusive rectangle from (x, y) to
        // (x+width-1, y+height-1). Their corner order matches the vertex order built in
        // updateTrail.
        markTexCoords[0] = (short) (x + width - 1);
        markTexCoords[1] = (short) (y + height - 1);
        markTexCoords[2] = (short) (x + width - 1);
        markTexCoords[3] = (short) y;
        markTexCoords[4] = (short) x;
        markTexCoords[5] = (short) y;
        markTexCoords[6] = (short) (x + width - 1);
        markTexCoords[7] = (short) (y + height - 1);
        markTexCoords[8] = (short) x;
        markTexCoords[9] = (short) y;
        markTexCoords[10] = (short) x;
        markTexCoords[11] = (short) (y + height - 1);
    }
    
    static {
        // Distances are in 20-bit fixed point, and shifting each product right by 20 keeps the
        // squares in that scale. For example, minDistanceSq is 400 << 20.
        SkidMarks.maxDistance = 100L << 20;
        SkidMarks.minDistance = 20L << 20;
        SkidMarks.maxDistanceSq = SkidMarks.maxDistance * SkidMarks.maxDistance >> 20;
        SkidMarks.minDistanceSq = SkidMarks.minDistance * SkidMarks.minDistance >> 20;
    }

    private static Vec2 tmpDelta = new Vec2();
    private static Vec2 tmpSide = new Vec2();
    private static Vec2 tmpEdgeA = new Vec2();
    private static Vec2 tmpEdgeB = new Vec2();
    private static Vec2 tmpPrevEdgeA = new Vec2();
    private static Vec2 tmpPrevEdgeB = new Vec2();
    private static short[] stripVertices = new short[18];
    
    private int frameCounter;

    public final void updateTrail(Vec3 position, Vec3 direction, long width, Renderer renderer) {
    	/*
    	 * Creates a skid quad between the previous and the current position
    	 * on every second call.
    	 */
        if (markIndex >= 0) {
            tmpDelta.set(position.x - lastPosition.x, position.z - lastPosition.z);
            long distSq;
            // If the car moved less than minDistance since the last stored point, nothing changes,
            // not even frameCounter or the stored edges.
            if ((distSq = tmpDelta.lengthSq()) < minDistanceSq) {
                return;
            }
            if (distSq > maxDistanceSq) {
                // A jump longer than maxDistance breaks the trail. No quad is built on this call,
                // and the next point starts again at slot 0.
                markIndex = -1;
            }
        }
        // The edges sit half the width to each side of the position, across the heading in x/z,
        // and are relative to the current position.
        tmpSide.set(direction.x, direction.z);
        tmpSide.scale(width / 2L);
        tmpSide.set(tmpSide.perpendicular());
        tmpEdgeA.set(tmpSide);
        tmpEdgeB.set(tmpSide);
        tmpEdgeB.negate();
        // The short-circuit means frameCounter only advances while a trail is active, so a quad is
        // added only on odd counts, which is every second accepted step.
        if (markIndex >= 0 && (++frameCounter & 0x1) == 1) {
            tmpPrevEdgeA.set(lastEdgeA);
            // Subtracting the movement delta makes the previous edges relative to the current
            // position, which becomes the quad's origin.
            tmpPrevEdgeA.subtract(tmpDelta);
            tmpPrevEdgeB.set(lastEdgeB);
            tmpPrevEdgeB.subtract(tmpDelta);
            // The six vertices form the triangles (prevB, B, A) and (prevB, A, prevA), with the
            // height fixed at 5. Coordinates are shifted back to whole units before the cast to
            // short.
            stripVertices[0] = (short) (tmpPrevEdgeB.x >> 20);
            stripVertices[1] = 5;
            stripVertices[2] = (short) (tmpPrevEdgeB.y >> 20);
            stripVertices[3] = (short) (tmpEdgeB.x >> 20);
            stripVertices[4] = 5;
            stripVertices[5] = (short) (tmpEdgeB.y >> 20);
            stripVertices[6] = (short) (tmpEdgeA.x >> 20);
            stripVertices[7] = 5;
            stripVertices[8] = (short) (tmpEdgeA.y >> 20);
            stripVertices[9] = (short) (tmpPrevEdgeB.x >> 20);
            stripVertices[10] = 5;
            stripVertices[11] = (short) (tmpPrevEdgeB.y >> 20);
            stripVertices[12] = (short) (tmpEdgeA.x >> 20);
            stripVertices[13] = 5;
            stripVertices[14] = (short) (tmpEdgeA.y >> 20);
            stripVertices[15] = (short) (tmpPrevEdgeA.x >> 20);
            stripVertices[16] = 5;
            stripVertices[17] = (short) (tmpPrevEdgeA.y >> 20);
            // Removing the old quad from the renderer before replacing it keeps at most 16 marks
            // registered.
            if (marks[markIndex] != null) {
                renderer.remove(marks[markIndex]);
            }
            marks[markIndex] = new Quad(stripVertices, markTexCoords, texture);
            marks[markIndex].polyline = new Polyline();
            marks[markIndex].origin.set(position);
            marks[markIndex].visible = true;
            marks[markIndex].depth = 280;
            renderer.add(marks[markIndex]);
        }
        if (markIndex < 0) {
            markIndex = 0;
        } else {
        	markIndex = (markIndex + 1) % marks.length;
        }
        // These are stored even when no quad was built, so the next quad starts from this point.
        lastPosition.set(position);
        lastEdgeA.set(tmpEdgeA);
        lastEdgeB.set(tmpEdgeB);
    }
    
}
