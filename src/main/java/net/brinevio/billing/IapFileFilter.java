/*
 * Selects purchase files by the iap prefix that BillingManager gives them through
 * File.createTempFile.
 */
package net.brinevio.billing;

import java.io.File;
import java.io.FilenameFilter;

final class IapFileFilter implements FilenameFilter {

	@Override
	public final boolean accept(File file, String name) {
		return name.startsWith("iap");
	}

}
