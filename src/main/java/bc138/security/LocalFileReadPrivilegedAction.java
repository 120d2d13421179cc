/*
 * Reads a whole local file into a byte array as a privileged action, returning null and printing a
 * message to standard output when the file does not exist.
 */
package bc138.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivilegedAction;

public class LocalFileReadPrivilegedAction implements PrivilegedAction{

	private String localFileName = null;

	public LocalFileReadPrivilegedAction(String fileName){
		localFileName = fileName;
	}
		
	public Object run(){
		Object ret = null;
		File file= new File(localFileName);
		if(!file.exists()){
			System.out.println("檔案 : "+localFileName+" 不存在, 無法讀取");
		}else{
			// The array is sized from File.length cast to int and filled by a single read call. If
			// opening or reading throws, the array already allocated is still returned.
			int fileLen = (int)file.length();
			InputStream is = null;
			try{
				ret  = new byte[fileLen];
				is = new FileInputStream(file);

				is.read((byte[])ret);
				is.close();
			}catch(Exception e){e.printStackTrace();System.out.println("localFileName :"+localFileName+" error read!");;}
		
		}
		return ret;
	}
}
