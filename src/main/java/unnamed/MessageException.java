package unnamed;

import com.obnonor.exceptions.ObnonorException;

/**
 * Obnonor exception created from a message name and its parameters,
 * without a cause.
 */
public
class MessageException
        extends ObnonorException{

public MessageException(String bname, String[] params) {
    // The Throwable cast selects the constructor that takes a cause, here none.
    super(bname, params, (Throwable) null);
}
}
