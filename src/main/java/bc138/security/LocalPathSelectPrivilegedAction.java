/*
 * Shows a Swing open dialog as a privileged action that accepts only directories, starting in the
 * given folder. It returns the chosen folder's path as a String, or null when the user cancels or
 * the dialog throws.
 */
package bc138.security;

import java.awt.Frame;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

public class LocalPathSelectPrivilegedAction implements PrivilegedAction {

	private String title = null;
    private Frame parent = null;
    private String currentDir=null;

    /**
     * currentDir goes to the JFileChooser constructor, where null means the user's default
     * directory.
     */
    public LocalPathSelectPrivilegedAction(Frame parent,String title,String currentDir) {
		this.parent = parent;
		this.title = title;
        this.currentDir=currentDir;
	}
	
	public Object run() {
        Object ret=null;
		try {
            //以預設路徑開啟選擇視窗
            JFileChooser fileChooser = new JFileChooser(currentDir);
    	
    	    fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        	fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooser.setDialogTitle(title);
            
            int returnVal = fileChooser.showOpenDialog(parent);
        
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                ret = fileChooser.getSelectedFile().getPath();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
		return ret;
	}
}
