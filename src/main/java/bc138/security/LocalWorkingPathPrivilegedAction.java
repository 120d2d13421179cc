/*
 * Returns the canonical path of the process's current working directory as a privileged action, or
 * an empty string if resolving that path throws.
 */
package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

public class LocalWorkingPathPrivilegedAction implements PrivilegedAction{

	public LocalWorkingPathPrivilegedAction(){
	}
		
	public Object run(){
		Object ret = "";
		File file = null;
		
		try{
			file = new File(".");
			ret = file.getCanonicalPath();
		}catch(Exception e){e.printStackTrace();;}
		return ret;
	}
}
