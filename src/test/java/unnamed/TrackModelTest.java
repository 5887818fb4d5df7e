/*
 * Loads loop.txt before each test and checks TrackModel against hand-worked numbers for that
 * track. It covers settings and their defaults, cumulative distances, position and direction
 * lookups, projection of world points back onto the track, lap and index lookups, corner sides and
 * the starting grid. The tests that need corner sides or the grid first call computeBoundaries and
 * then buildPointSides.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * The track in loop.txt is a 3400 x 2200 rectangle with its corners cut by 500, run
 * anticlockwise from (1300, 0) and one 800-unit segment past the start; point 4 is raised by 300.
 */
public class TrackModelTest {

    static final long ONE = 1L << 20;
    /**
     * Most distance checks allow a hundredth of a unit. The projection checks allow half a unit.
     */
    static final double TOLERANCE = 0.01;

    Renderer renderer = new Renderer();
    TrackModel track = new TrackModel(new GameContext());

    /**
     * Converts fixed point to units in double, so a fractional result such as 500√2 can be
     * compared.
     */
    static double units(long fixed) {
        return fixed / (double) ONE;
    }

    /**
     * Runs before each test on a fresh track and renderer.
     */
    @Before
    public void load() {
        TrackConfig config = new TrackConfig("/loop.txt");
        track.loadSettings(renderer, config);
        track.loadPoints(config);
        track.loadSurfaces(config);
    }

    @Test
    public void loadSettingsSetsRendererAndTrack() {
        assertEquals(3, renderer.moveSpeed);
        assertEquals(7, renderer.location);
        assertEquals(-100, renderer.srFactor);
        assertEquals(15, renderer.srOffset);
        assertEquals(40, renderer.srMax);
        assertEquals(-40, renderer.srMin);
        assertEquals(255, renderer.bgColor);
        assertEquals(80, renderer.trackScale);
        assertEquals("/dusk.png", Renderer.sky);
        assertEquals(12, track.roadWidth);
        assertEquals(2, track.sideWidth);
        // 524288 is 0.5 in 20-bit fixed point. The default shown below is 1 << 20, which is 1.
        assertEquals(524288, track.sideScale);
        assertEquals(6, track.sideAttack);
        assertEquals(2, track.sideAttackMin);
        assertEquals(3, track.defaultSurface);
        assertFalse(track.pointToPoint);
    }

    @Test
    public void unsetSettingsTakeTheDefaults() {
        track.loadSettings(renderer, new TrackConfig("/bare.txt"));
        assertArrayEquals(new int[] { -128, 20, 48, -48, -1, 100 },
                new int[] { renderer.srFactor, renderer.srOffset, renderer.srMax, renderer.srMin, renderer.bgColor, renderer.trackScale });
        assertEquals(0, track.sideAngle);
        assertEquals(ONE, track.sideScale);
        assertEquals(0, track.defaultSurface);
        assertTrue(track.pointToPoint);
    }

    @Test
    public void loadPointsAccumulatesDistancesAndSubtractsTheGapOnALoop() {
        assertEquals(18, track.distances.length);
        // Points 0 to 3 run (1300,0), (2100,0), (2900,0), (3400,500), giving 800 + 800 + 500√2 =
        // 2307.107.
        assertEquals(1600 + 500 * Math.sqrt(2), units(track.distances[3]), TOLERANCE);
        // The 300 rise at point 4 adds nothing, so distances are measured in x and z only.
        assertEquals(2307.107 + 500 + 500, units(track.distances[5]), TOLERANCE);
        // The perimeter is 11200 - 4 × 1000 + 4 × 707.107 = 10028.427. The points cover that plus
        // the extra 800, and the loop drops the 800 again.
        assertEquals(11028.427 - 800, units(track.trackLength), TOLERANCE);
        assertEquals(track.trackLength / 2, track.halfLength);
    }

    @Test
    public void pointToPointAddsTheGap() {
        TrackModel open = new TrackModel(new GameContext());
        TrackConfig config = new TrackConfig("/bare.txt");
        open.loadSettings(renderer, config);
        open.loadPoints(config);
        assertEquals(500 + 400 + 300, units(open.trackLength), TOLERANCE);
        // A missing section file leaves both arrays null.
        open.loadSurfaces(config);
        assertNull(open.surface1Points);
        assertNull(open.surface1Types);
    }

    @Test
    public void loadSurfacesProjectsEachRecordAndClampsItsType() {
        assertEquals(3, track.surface1Points.length);
        // Surface positions come from projection, hence the wider tolerance.
        assertEquals(400, units(track.surface1Points[0]), 0.5);
        assertEquals(2807.107 + 500 + 200, units(track.surface1Points[1]), 0.5);
        assertEquals(4414.214 + 800 + 400, units(track.surface1Points[2]), 0.5);
        assertArrayEquals(new byte[] { 2, 20, 0 }, track.surface1Types);
        assertNull(track.surface2Points);
        assertNull(track.indicatorTypes);
    }

    @Test
    public void locatesAndOffsetsPlacesOnTheTrack() {
        Vec3 point = track.locatePosition(400 * ONE, 0);
        assertArrayEquals(new long[] { 1700 * ONE, 0, 0 }, new long[] { point.x, point.y, point.z });
        // Positions wrap: 100 units before the start lie on the segment that closes the loop.
        assertEquals(1200, units(track.locatePosition(-100 * ONE, 0).x), TOLERANCE);
        assertEquals(4, track.findSegment(3000 * ONE, 0));
        // Half way up the raised point's ramp.
        assertEquals(150, units(track.interpolatePosition(track.distances[4] + 250 * ONE, 4).y), TOLERANCE);
        Vec3 direction = track.directionAt(3000 * ONE, 0);
        assertArrayEquals(new long[] { 0, -300 * ONE, 400 * ONE }, new long[] { direction.x, direction.y, direction.z });
        Vec2 normal = track.normalAt(400 * ONE, 0);
        // Vec2's y holds world z, so this normal points towards +z.
        assertTrue(normal.x == 0 && normal.y > 0);
        // Sideways towards +z on the first straight, towards -x on the right side.
        point = track.offsetPointOnTrack(400 * ONE, 3 * ONE, 0);
        assertEquals(1700, units(point.x), TOLERANCE);
        assertEquals(3, units(point.z), TOLERANCE);
        point = track.offsetPointAtIndex(2807 * ONE + 1000 * ONE, 5 * ONE, 5);
        assertEquals(3400 - 5, units(point.x), TOLERANCE);
        Vec3 delta = track.deltaBetween(0, 0, 800 * ONE);
        assertEquals(800, units(delta.x), TOLERANCE);
        // deltaBetween leaves its starting point in sampledPoint as a side effect.
        assertEquals(1300, units(track.sampledPoint.x), TOLERANCE);
        assertEquals(3400 * ONE, track.pointAt(4).x);
        assertEquals(300 * ONE, track.pointY(4));
    }

    @Test
    public void projectsWorldPointsOntoTheTrack() {
        assertEquals(400, units(track.projectOntoTrack(1700 * ONE, 5 * ONE, 0)), 0.5);
        // Found by the full scan from a far hint, on the left side.
        assertEquals(7921.320 + 200, units(track.projectOntoTrack(5 * ONE, 1100 * ONE, 6)), 0.5);
        // Left of the direction of travel is negative, right positive.
        assertEquals(-5, units(track.segmentDistance(1700 * ONE, 5 * ONE, 0)), TOLERANCE);
        assertEquals(5, units(track.signedSegmentDistance(1700 * ONE, -5 * ONE, 0, 0, 100 * ONE, 0)), TOLERANCE);
        // Before the start and past the end the nearest endpoint counts.
        assertEquals(5, units(track.pointSegmentDistance(-3 * ONE, 4 * ONE, 0, 0, 100 * ONE, 0)), TOLERANCE);
        assertEquals(5, units(track.pointSegmentDistance(103 * ONE, -4 * ONE, 0, 0, 100 * ONE, 0)), TOLERANCE);
        assertEquals(4, units(track.pointSegmentDistance(50 * ONE, -4 * ONE, 0, 0, 100 * ONE, 0)), TOLERANCE);
    }

    @Test
    public void looksUpLapsAndSamples() {
        // The lap here is 10228 units, so half is about 5114. From 9000 forward to 100 wraps round
        // in 1328, within half a lap; the reverse takes 8900.
        assertTrue(track.isWithinHalfLap(100 * ONE, 9000 * ONE));
        assertFalse(track.isWithinHalfLap(9000 * ONE, 100 * ONE));
        // Entries sit near 400, 3507 and 5614, so 3000 falls after the first. The hint 2 gives the
        // same answer.
        assertEquals(0, track.findIndex(track.surface1Points, 3000 * ONE, 0));
        assertEquals(0, track.findIndex(track.surface1Points, 3000 * ONE, 2));
        assertEquals(-1, track.findIndex(null, 0, 0));
        assertEquals(20, track.typeAt(track.surface1Types, 1));
        // A null type array gives -1.
        assertEquals(-1, track.typeAt(track.surface2Types, 0));
    }

    @Test
    public void marksTheSideOfEachCorner() {
        assertEquals(8, track.computeBoundaries());
        track.buildPointSides();
        assertArrayEquals(new byte[] { 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0, 0 }, track.pointSides);
        // An S-bend of two 4000-unit curves, whose radii overflow when multiplied.
        track.points = new short[] { 0, 0, 0, 800, 0, 0, 1584, 0, 159, 2321, 0, 471, 3105, 0, 630, 3905, 0, 630, 4705, 0, 630 };
        track.computeBoundaries();
        track.buildPointSides();
        assertArrayEquals(new byte[] { -1, -1, -1, 1, 1, 0, 0 }, track.pointSides);
    }

    @Test
    public void buildsTheGridWithOffsetsTowardsTheCorners() {
        track.computeBoundaries();
        track.buildPointSides();
        track.buildGrid(track.roadWidth << 20, false);
        // Slots are spaced 2000 units apart from the start.
        assertArrayEquals(new long[] { 0, 2000 * ONE, 4000 * ONE, 6000 * ONE, 8000 * ONE, 10000 * ONE }, track.gridPositions);
        for (int idx = 0; idx < 6; idx++) {
            long offset = track.gridOffsets[idx];
            if (idx == 0 || idx == 3 || idx == 4) {
                assertEquals(0, offset);
            } else {
                assertTrue(offset >= -99 * ONE && offset <= -70 * ONE);
            }
        }
        track.buildGrid(track.roadWidth << 20, true);
        // Passing true leaves every offset at zero.
        assertArrayEquals(new long[6], track.gridOffsets);
    }

    @Test
    public void turnsAHeadingIntoItsLocalUpVector() {
        Vec3 heading = new Vec3();
        heading.set(ONE, ONE, 0);
        Vec3 up = track.toLocalPoint(heading);
        // (1, 1, 0) turns 90 degrees in the x–y plane to (-1, 1, 0).
        assertArrayEquals(new long[] { -ONE, ONE, 0 }, new long[] { up.x, up.y, up.z });
    }
}
