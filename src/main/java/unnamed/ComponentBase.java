package unnamed;

/**
 * Token of one timed step of a profiling Registry: returned by Registry.lookup and handed
 * back to Registry.register when the step ends.
 */
public class ComponentBase {
}
