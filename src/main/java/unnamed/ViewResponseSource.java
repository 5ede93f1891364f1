package unnamed;

import com.obnonor.client.netservice.HttpResponse;

/**
 * An {@link HttpResponse} that carries an index and gives access to
 * further responses by index.
 */
public interface ViewResponseSource extends HttpResponse {

	/**
	 * Returns the index of this response.
	 */
	public int getIndex();

	/**
	 * Retrieves the response at the requested index.
	 */
	public HttpResponse getChild(int i);
}
