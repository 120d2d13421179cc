/*
 * Runs as a thread that copies an input stream into a memory buffer until end of stream; getResult
 * decodes what was read with the platform charset, so it gives the whole output only after the
 * thread finishes.
 */
package bc138.security;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * 讀取執行程序的輸出 read a process's output stream
 */
public class StreamReader extends Thread {

	private InputStream is = null;
	private ByteArrayOutputStream baos = new ByteArrayOutputStream();

	public StreamReader(InputStream is) {
		this.is = is;
	}

	public void run() {
		try {
			byte[] buffer = new byte[256];
			int len = 0;
			while ((len = is.read(buffer)) > 0) {
				baos.write(buffer, 0, len);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getResult() {
		return baos.toString();
	}
}
