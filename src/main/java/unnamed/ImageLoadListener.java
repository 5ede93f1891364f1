/*
 * Receives the result of a network request and, when the response carries content, turns the bytes
 * into an AWT image and hands it to the ImageHolder; a failed request only prints its stack trace.
 */
package unnamed;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;

import java.awt.Image;
import java.awt.Toolkit;

class ImageLoadListener implements NetServiceListener {
	private ImageHolder      target;

	
	ImageLoadListener(AbstractNetService service,ImageHolder in) {
		this.owner = service;
		this.target = in;
	}

	public void
	requestCompleted(String req, HttpResponse res) {
		Image img=null;
		// A null response, null content or zero-length content leaves the holder untouched.
		if(res!=null) {
			byte[] content = res.getContent();
			if(content!=null) {
				if(content.length>0) {
					img = Toolkit.getDefaultToolkit().createImage(content);
					target.setImage(img);
				}
			}
		}
	}


	public void
	requestFailed(String url, NetServiceException exc) {
		exc.printStackTrace();
		return;
	}

	private final AbstractNetService owner;
}
