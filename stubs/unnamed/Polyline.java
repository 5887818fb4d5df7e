package unnamed;

/** Stand-in for the game renderer's polyline. */
public class Polyline {
}
