package unnamed;

/** Stand-in for the game renderer's texture: keeps its name. */
public class Texture {

    public String name;

    public static Texture load(String name) {
        Texture texture = new Texture();
        texture.name = name;
        return texture;
    }
}
