/*
 * Makes sure a local directory path exists as a privileged action, creating any missing parent
 * folders with mkdirs. It returns Boolean true when the path already exists, the mkdirs result
 * otherwise, and null if an exception occurs.
 */
package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

public class LocalPathCreatePrivilegedAction implements PrivilegedAction {

	String pathName = null;

	public LocalPathCreatePrivilegedAction(String pathName) {
		this.pathName = pathName;
	}

	public Object run() {
		Object ret = null;
		File path = null;

		try {
			path = new File(pathName);
			if (path.exists()) {
				ret = new Boolean(true);
			} else {
				ret = new Boolean(path.mkdirs());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
}
