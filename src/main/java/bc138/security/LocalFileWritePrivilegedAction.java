/*
 * Writes a byte array to a new local file as a privileged action, returning Boolean true after the
 * write, and false when the file already exists or the write throws.
 */
package bc138.security;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

public class LocalFileWritePrivilegedAction implements PrivilegedAction{

	private String localFileName = null;
	private byte[] localBytes = null;

	public LocalFileWritePrivilegedAction(String fileName, byte[] bytes){
		localFileName = fileName;
		localBytes = bytes;
	}
		
	public Object run(){
		Object ret = new Boolean(false);
		FileOutputStream fos = null;
		File file =null;
		
		file = new File(localFileName);
		// An existing file is left untouched, so this action creates files and never overwrites
		// them.
		if(!file.exists()){
			try{
				fos = new FileOutputStream(localFileName);
				fos.write(localBytes);
				fos.close();
			}catch(Exception e){
				e.printStackTrace();
				return ret;
			}
			ret = new Boolean(true);
		}
		return ret;
	}
}
