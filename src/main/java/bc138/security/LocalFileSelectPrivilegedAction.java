/*
 * Shows a Swing open dialog as a privileged action for picking a certificate file with the
 * extension pfx or p12, starting in the given folder. It returns the chosen path as a String, or
 * null when the user cancels or building or showing the dialog throws.
 */
package bc138.security;

import com.welnotix.ExtensionFileFilter;

import java.awt.Frame;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class LocalFileSelectPrivilegedAction implements PrivilegedAction {

	private String title = null;
    private Frame parent = null;
    private String currentDir=null;

    public LocalFileSelectPrivilegedAction(Frame parent,String title,String currentDir) {
		this.title = title;
        this.parent=parent;
        this.currentDir=currentDir;
    }
	
	public Object run() {
        Object ret=null;
		try {
            
            // A null currentDir makes JFileChooser start in the user's default directory.
            JFileChooser fileChooser = new JFileChooser(currentDir);
    	
    	    fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        	fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            fileChooser.setDialogTitle(title);
            // Turning off the accept-all filter leaves the PFX/P12 ExtensionFileFilter added below
            // as the only entry in the chooser's filter list.
            fileChooser.setAcceptAllFileFilterUsed(false);
            
            //Filter 使用 ExtensionFileFilter 類別
            
            FileFilter filter = new ExtensionFileFilter("PFX Files(*.pfx,*.p12)", new String[] {"pfx", "p12"});
            fileChooser.addChoosableFileFilter(filter);
            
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
