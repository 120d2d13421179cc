/*
 * Appends a byte array to a local file as a privileged action, creating the file first when it is
 * missing, and returns Boolean true on success or false when creation, opening or writing fails.
 */
package bc138.security;

import java.io.File;
import java.io.FileOutputStream;
import java.security.PrivilegedAction;

public class LocalFileAppendPrivilegedAction implements PrivilegedAction{

	private String localFileName = null;
	private byte[] localBytes = null;

	public LocalFileAppendPrivilegedAction(String fileName,byte[] bytes){
		localFileName = fileName;
		localBytes = bytes;
	}
		
	public Object run(){
		Object ret = new Boolean(false);
		FileOutputStream fos = null;
		File file =null;
		int step = 0;
		int index = 0;
		boolean hasMore=true;;


		file = new File(localFileName);
		try{
			if(!file.exists() && !file.createNewFile()){
				return ret;
			}
				
			fos = new FileOutputStream(localFileName,true);
			step = 256;
			index = 0;
			hasMore=true;
			while(hasMore){
				// Writes in 256-byte chunks, and the pass that would overrun writes only the
				// remainder: 300 bytes give 256 then 44, while 512 bytes give two full chunks and
				// then a zero-length write.
				if((index+step)>localBytes.length){
					step = localBytes.length%step;
					hasMore =false;
				}
				fos.write(localBytes,index,step);
				index = index+step;
			}
			fos.close();
			
		}catch(Exception e){
			e.printStackTrace();
			return ret;
		}
		ret = new Boolean(true);
		return ret;
	}
}
