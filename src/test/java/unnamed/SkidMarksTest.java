/*
 * Drives a skid trail along +x in whole-unit steps and checks the quads it hands to the renderer.
 * It covers their spacing, the trail breaking on a jump and the reuse of a limited set of slots.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class SkidMarksTest {

    static final long ONE = 1L << 20;

    Renderer renderer = new Renderer();
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty renderer and a
     * fresh trail.
     */
    SkidMarks skid = new SkidMarks("/skid.png", 0, 0, 16, 8);

    /** Drives along +x through the given whole-unit x positions, 4 units wide. */
    void drive(int[] xs) {
        Vec3 heading = new Vec3();
        heading.set(ONE, 0, 0);
        for (int n = 0; n < xs.length; n++) {
            Vec3 position = new Vec3();
            position.set(xs[n] * ONE, 0, 0);
            skid.updateTrail(position, heading, 4 * ONE, renderer);
        }
    }

    Quad quad(int index) {
        return (Quad) renderer.quads.elementAt(index);
    }

    @Test
    public void laysAQuadOnEverySecondStep() {
        drive(new int[] { 0, 30, 60, 100, 130 });
        // Five positions give two quads: one laid at 30 for the step from 0, and one laid at 100
        // for the step from 60.
        assertEquals(2, renderer.quads.size());
        // Vertices are relative to the new position: the previous right edge lies a step behind.
        assertArrayEquals(new short[] { -30, 5, -2, 0, 5, -2, 0, 5, 2, -30, 5, -2, 0, 5, 2, -30, 5, 2 }, quad(0).vertices);
        // The second quad spans the 40-unit step from 60 to 100.
        assertEquals(-40, quad(1).vertices[0]);
        assertEquals(30 * ONE, quad(0).origin.x);
        assertArrayEquals(new short[] { 15, 7, 15, 0, 0, 0, 15, 7, 0, 0, 0, 7 }, quad(0).texCoords);
        assertTrue(quad(0).visible);
    }

    @Test
    public void ignoresShortStepsAndStartsANewTrailAfterAJump() {
        drive(new int[] { 0, 10, 200, 230 });
        // The 10-unit step is ignored and the jump to 200 starts a new trail, so only the step
        // from 200 to 230 lays a quad.
        assertEquals(1, renderer.quads.size());
        assertEquals(-30, quad(0).vertices[0]);
    }

    @Test
    public void removesASlotBeforeReusingIt() {
        drive(new int[] { 0, 30 });
        Quad first = quad(0);
        int[] xs = new int[16];
        for (int n = 0; n < xs.length; n++) {
            xs[n] = 60 + n * 30;
        }
        drive(xs);
        // Seventeen positions in all would lay nine quads, but only eight remain, and the oldest
        // one is gone from the renderer.
        assertEquals(8, renderer.quads.size());
        assertFalse(renderer.quads.contains(first));
    }
}
