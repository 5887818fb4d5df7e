package unnamed;

/** Stand-in for the game renderer's quad: keeps its own copies of the arrays it is given. */
public class Quad {

    public short[] vertices;
    public short[] texCoords;
    public Texture texture;
    public Polyline polyline;
    public Vec3 origin = new Vec3();
    public boolean visible;
    public int depth;

    public Quad(short[] vertices, short[] texCoords, Texture texture) {
        this.vertices = (short[]) vertices.clone();
        this.texCoords = (short[]) texCoords.clone();
        this.texture = texture;
    }
}
