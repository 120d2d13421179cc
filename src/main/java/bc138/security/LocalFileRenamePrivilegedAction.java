/*
 * Renames or moves a local file as a privileged action, returning Boolean false when the old path
 * does not exist and otherwise the result of File.renameTo.
 */
package bc138.security;

import java.io.File;
import java.security.PrivilegedAction;

public class LocalFileRenamePrivilegedAction implements PrivilegedAction{

	private String oldFileName = null;
	private String newFileName = null;

	public LocalFileRenamePrivilegedAction(String oFileName, String nFileName){
		oldFileName = oFileName;
		newFileName = nFileName;
	}
		
	public Object run(){
		Object ret = new Boolean(false);
		File nFile= new File(newFileName);
		File oFile= new File(oldFileName);
		
		if(oFile.exists()){
			ret = new Boolean(oFile.renameTo(nFile));
		}
		return ret;
	}
}
