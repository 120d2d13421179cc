/*
 * Shows a Swing file chooser as a privileged action and returns the chosen path as a String, or
 * null when the user does not approve. Callers pick the kind of dialog with one of the three
 * setters and may set a start folder before calling run. Each setter writes both the mode and the
 * type, so the last one called wins.
 */
package bc138.security;

import java.awt.Component;
import java.io.File;
import java.security.PrivilegedAction;

import javax.swing.JFileChooser;

public class LocalFileChoosePrivilegedAction implements PrivilegedAction {

	private String dialogTitle = null;
	/**
	 * Both zero defaults equal JFileChooser.OPEN_DIALOG and FILES_ONLY, so with no setter called,
	 * run opens a files-only open dialog.
	 */
	private int dialogType = 0;
	private int dialogFileSelectionMode = 0;
	private String defaultPath="";
	private Component parent = null;

	public LocalFileChoosePrivilegedAction(Component parent,String title) {
		this.parent = parent;
		dialogTitle = title;
	}
	
	public void setPathSelectDialog() {
		dialogFileSelectionMode = JFileChooser.DIRECTORIES_ONLY;
		dialogType = JFileChooser.OPEN_DIALOG;
	}
	public void setFileOpenDialog() {
		dialogFileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;
		dialogType = JFileChooser.OPEN_DIALOG;
	}

	public void setFileSaveAsDialog() {
		dialogFileSelectionMode = JFileChooser.FILES_AND_DIRECTORIES;
		dialogType = JFileChooser.SAVE_DIALOG;
	}

	public void setDefaultPath(String path) {
		defaultPath = path;
	}

	public Object run() {
		Object ret = null;
		File file = null;

		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(dialogTitle);
		chooser.setDialogType(dialogType);
		chooser.setFileSelectionMode(dialogFileSelectionMode);
		chooser.setCurrentDirectory(new File(defaultPath));
		// With null as the button text, the approve button uses the chooser's default text for the
		// dialog type.
		int returnVal = chooser.showDialog(parent, null);
		if(returnVal == JFileChooser.APPROVE_OPTION){
			ret = chooser.getSelectedFile().getPath();
		}
		return ret;
	}
}
