package unnamed;

/** Base of the track classes: keeps the game's context. */
public class TrackBase {

    public GameContext context;

    public TrackBase(GameContext context) {
        this.context = context;
    }
}
