/*
 * Orders files by last-modified time, oldest first.
 */
package net.brinevio.billing;

import java.io.File;
import java.util.Comparator;

final class FileDateComparator implements Comparator {

	@Override
	public final int compare(Object obj0, Object obj1) {
		File file0 = (File) obj0;
		File file1 = (File) obj1;
		// Returns only the sign, since casting the long difference to int could overflow.
		long diff = file0.lastModified() - file1.lastModified();
		return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
	}

}
