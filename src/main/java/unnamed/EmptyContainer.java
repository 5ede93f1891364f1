package unnamed;

/**
 * Empty subclass of <code>ComponentBase</code>.
 */
public class EmptyContainer extends ComponentBase { }
