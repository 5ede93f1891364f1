/*
 * Hands out a NetService to any code holding this provider.
 */
package unnamed;

import com.obnonor.client.netservice.NetService;

public interface NetServiceProvider {
    NetService getNetService();
}
