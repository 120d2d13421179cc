/*
 * A Swing file-chooser filter that shows every directory and any file whose name ends with a dot
 * plus one of the given extensions, compared case-insensitively.
 */
package com.welnotix;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * 依副檔名過濾檔案 filter files by extension (目錄一律顯示)
 */
public class ExtensionFileFilter extends FileFilter {

	private String description = null;
	private String[] extensions = null;

	public ExtensionFileFilter(String description, String[] extensions) {
		this.description = description;
		this.extensions = extensions;
	}

	public boolean accept(File file) {
		if (file.isDirectory())
			return true;
		String name = file.getName().toLowerCase();
		for (int i = 0; i < extensions.length; i++) {
			// The dot is required, so the extension "CER" matches "a.cer" and "A.Cer" but not
			// "acer".
			if (name.endsWith("." + extensions[i].toLowerCase()))
				return true;
		}
		return false;
	}

	public String getDescription() {
		return description;
	}
}
