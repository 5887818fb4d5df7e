package unnamed;

import java.util.Vector;

/** Stand-in for the game's renderer: keeps the settings, the sky and the quads it is handed. */
public class Renderer {

    public int moveSpeed;
    public int location;
    public int srFactor;
    public int srOffset;
    public int srMax;
    public int srMin;
    public int bgColor;
    public int trackScale;

    public static String sky;

    public Vector quads = new Vector();

    public static void setSky(String path) {
        sky = path;
    }

    public void add(Quad quad) {
        quads.addElement(quad);
    }

    public void remove(Quad quad) {
        quads.removeElement(quad);
    }
}
