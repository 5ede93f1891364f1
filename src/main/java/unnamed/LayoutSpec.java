package unnamed;

/**
 * Stores the layout settings of a single component.
 */
public class LayoutSpec {
    /**
     * By default a spec covers one cell at 0,0, with no fill or expand and anchor 0.
     */
    public int width = 1;
    public int height = 1;
    public int x = 0;
    public int y = 0;
    public boolean fill = false;
    public boolean expand = false;
    public int anchor = 0;

    /**
     * Default constructor
     */
    public LayoutSpec() {
        super();
    }

    /**
     * Constructs a new instance of the class
     *
     * @param nuWidth  int width
     * @param nuHeight int height
     * @param nuX      int x position
     * @param nuY      int y position
     * @param nuExpand boolean expand
     * @param nuFill   boolean fill
     * @param nuAnchor anchor
     */
    public LayoutSpec(int nuWidth,
                      int nuHeight,
                      int nuX,
                      int nuY,
                      boolean nuExpand,
                      boolean nuFill,
                      int nuAnchor) {
        // The constructor takes expand before fill, and each is stored into its matching field.
        this.width = nuWidth;
        this.height = nuHeight;
        this.x = nuX;
        this.y = nuY;
        this.fill = nuFill;
        this.expand = nuExpand;
        this.anchor = nuAnchor;
    }
}
