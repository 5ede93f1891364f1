package unnamed;

public class ResourceProvider extends Logger
{

    /**
     * Constructor passing the flag on to the superclass
     */
    public ResourceProvider(boolean record)
    {
	super(record);
    }

    /** 
     * Always returns the shared sink
     */
    public Registry logMessage(String message)
    {
	// The message is ignored. Every call returns the same shared sink.
	return defaultSink;
    }

    /////////////
    // Variables
    /////////////
    private static Registry defaultSink = new NullSink();
    
}
