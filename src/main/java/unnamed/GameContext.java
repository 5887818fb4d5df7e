package unnamed;

/** The game's context, handed to a track. */
public class GameContext {
}
