package com.obnonor.client.printservice;

/**
 * A print service that prints on a local printer, which needs the
 * permission to print from the JVM.
 */
public interface PermissionedPrintService extends PrintService {
}
