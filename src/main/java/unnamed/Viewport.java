package unnamed;

/**
 * View size of the game screen. GameScreen builds one and drops it; the size is kept in its own
 * fixed-point fields, so nothing is stored here.
 */
public class Viewport
{
    /**
     * Width and height are ignored; building one changes nothing.
     */
    public Viewport(int width, int height)
    {
    }
}
