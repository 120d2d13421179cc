/*
 * Reports as a privileged action whether a local path exists, returning the File.exists result as
 * a Boolean.
 */
package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

public class LocalFileExistPrivilegedAction implements PrivilegedAction{

	private String localFileName = null;

	public LocalFileExistPrivilegedAction(String fileName){
		localFileName = fileName;
	}
		
	public Object run(){
		Object ret = new Boolean(false);
		File file= new File(localFileName);
		ret = new Boolean(file.exists());
		return ret;
	}
}
