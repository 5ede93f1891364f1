/*
 * Wraps a MessageFormat built from the template; toString formats with no arguments, so
 * placeholders such as {0} stay literal.
 */
package unnamed;

import com.obnonor.client.resource.StringResource;

import java.text.MessageFormat;

public class MessageTemplate implements StringResource
{
	private MessageFormat formatter;
	public String format(Object[] args)
	{
		return formatter.format(args);
	}

	public String toString()
	{
		return formatter.format(new String[] {});
	}

	public MessageTemplate(String template)
	{
		this.formatter = new MessageFormat(template);
	}

}
