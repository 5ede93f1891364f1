package unnamed;

/**
 *  Specify which formatting to use when retrieving a value.
 */

public class FormatChoice
{
    /**
     *  Indicate that appropriate formatting should be used.
     */
    public static final FormatChoice USE_FORMATTING = new FormatChoice("use formatting");

    /**
     *  Indicate that no formatting should be used.
     */
    public static final FormatChoice NO_FORMATTING = new FormatChoice("no formatting");

    /**
     *  Create named formatting choice.
     */
    private FormatChoice(String name)
    {
        // The constructor is private, so USE_FORMATTING and NO_FORMATTING are the only instances
        // and can be compared with ==.
        this.text = name;
    }

			
    /**
     *  Return natural language expression of this formatting choice.
     */
    public String getText()
    {
        return text;
    }

	
    /**
     *  String representation
     */
    public String toString()
    {
        // Example: NO_FORMATTING prints as FormatChoice['no formatting'].
        return "FormatChoice['" + getText() + "']";
    }
    

    /**
     *  Internal representation of this formatting choice.
     */
    private String text = null;

} /* class FormatChoice */
