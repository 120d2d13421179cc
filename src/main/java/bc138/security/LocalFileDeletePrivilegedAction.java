/*
 * Deletes a local file as a privileged action, returning Boolean true when the file is already
 * absent or File.delete succeeds, and false otherwise.
 */
package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

public class LocalFileDeletePrivilegedAction implements PrivilegedAction{

	private String localFileName = null;

	public LocalFileDeletePrivilegedAction(String fileName){
		localFileName = fileName;
	}
		
	public Object run(){
		Object ret = new Boolean(false);
		File file= new File(localFileName);
		if(!file.exists()){
			ret = new Boolean(true);
		}else{
			ret = new Boolean(file.delete());
		}
		return ret;
	}
}
