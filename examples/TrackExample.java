/*
 * Runs the track pipeline on a config resource and prints what each stage produced: the renderer
 * settings, the track length, the six section tables, the corner sides and the grid slots. It then
 * does a few position lookups, lays a lap of skid marks and lists the pause menu. Every position
 * is a long in 20-bit fixed point and is printed in whole units by shifting right by 20. The
 * TrackModel calls run in the same order the tests use: settings, points and surfaces, then
 * boundaries, point sides and the grid.
 */
import unnamed.*;

/**
 * Does the calling program's part: loads a track, looks places up on it, lays skid marks along it
 * and shows the pause menu. Run after the build:
 * java -cp target/classes:examples examples/TrackExample.java [/config-resource]
 */
public class TrackExample {

    /**
     * One whole unit in the 20-bit fixed point that every position and length here uses.
     */
    static final long ONE = 1L << 20;

    static String point(Vec3 p) {
        // The arithmetic shift rounds down, so -1.5 units (-3 << 19) prints as -2, not -1.
        return "(" + (p.x >> 20) + ", " + (p.y >> 20) + ", " + (p.z >> 20) + ")";
    }

    public static void main(String[] args) {
        GameContext context = new GameContext();
        Renderer renderer = new Renderer();
        TrackModel track = new TrackModel(context);
        TrackConfig config = new TrackConfig(args.length > 0 ? args[0] : "/oval.txt");

        track.loadSettings(renderer, config);
        track.loadPoints(config);
        track.loadSurfaces(config);
        track.computeBoundaries();
        track.buildPointSides();
        // The grid call takes its width in fixed point, so the whole-unit roadWidth is shifted up:
        // 12 becomes 12582912.
        track.buildGrid(track.roadWidth << 20, false);
        System.out.println("renderer: moveSpeed " + renderer.moveSpeed + ", srFactor " + renderer.srFactor
                + ", srOffset " + renderer.srOffset + ", srMax " + renderer.srMax + ", srMin " + renderer.srMin
                + ", bgColor " + renderer.bgColor + ", trackScale " + renderer.trackScale + ", sky " + Renderer.sky);
        System.out.println("trackLength " + (track.trackLength >> 20));
        // The two tables run in step, each section's positions beside its types. A section with no
        // data is null in both arrays, as TrackModelTest shows, and the inner loop's null test
        // skips it.
        long[][] sections = { track.surface1Points, track.surface2Points, track.lightLine1Points,
                track.lightLine2Points, track.showLinePoints, track.indicatorPoints };
        byte[][] types = { track.surface1Types, track.surface2Types, track.lightLine1Types,
                track.lightLine2Types, track.showLineTypes, track.indicatorTypes };
        for (int s = 0; s < sections.length; s++) {
            for (int n = 0; sections[s] != null && n < sections[s].length; n++) {
                System.out.println("section " + s + ": position " + (sections[s][n] >> 20) + ", type " + types[s][n]);
            }
        }
        StringBuffer sides = new StringBuffer("pointSides");
        for (int n = 0; n < track.pointSides.length; n++) {
            sides.append(' ').append(track.pointSides[n]);
        }
        System.out.println(sides);
        for (int n = 0; n < track.gridPositions.length; n++) {
            System.out.println("grid " + (track.gridPositions[n] >> 20) + ", offset " + (track.gridOffsets[n] >> 20)
                    + ", at " + point(track.offsetPointOnTrack(track.gridPositions[n], track.gridOffsets[n], 0)));
        }

        long position = track.trackLength / 3;
        System.out.print("at " + (position >> 20) + ": " + point(track.locatePosition(position, 0)));
        // The Vec3 copy constructor gives world its own fields.
        Vec3 world = new Vec3(track.offsetPointOnTrack(position, 10 * ONE, 0));
        System.out.println(", 10 units aside: " + point(world));
        // As in TrackModelTest, projecting a point offset sideways from the track gives back close
        // to its distance along the track.
        System.out.println("projected back: " + (track.projectOntoTrack(world.x, world.z, 0) >> 20));
        System.out.println("within half a lap of the start: " + track.isWithinHalfLap(position, 0));
        int segment = track.findSegment(position, 0);
        System.out.println("local up of segment " + segment + ": " + point(track.toLocalPoint(new Vec3(track.segmentDirection(segment)))));

        SkidMarks skid = new SkidMarks("/skid.png", 0, 0, 16, 16);
        // Steps of 30 units, which is long enough that SkidMarksTest sees a quad laid on every
        // second step.
        for (long at = 0; at < track.trackLength; at += 30 * ONE) {
            Vec3 heading = new Vec3(track.directionAt(at, 0));
            skid.updateTrail(new Vec3(track.locatePosition(at, 0)), heading, 4 * ONE, renderer);
        }
        System.out.println("skid quads: " + renderer.quads.size());

        PauseMenu menu = new PauseMenu(config, config, new String[] { "Paused" }, new int[] { 0 });
        for (int n = 0; n < PauseMenu.menuItems.length; n++) {
            System.out.println("menu: " + PauseMenu.menuItems[n][0]);
        }
        // 83450 prints as 01:23:45, which is what PauseMenuTest expects.
        System.out.println("race time: " + menu.formatTime(83450));
    }
}
