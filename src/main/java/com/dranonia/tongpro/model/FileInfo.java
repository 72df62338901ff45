package com.dranonia.tongpro.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * Serializable holds only if a non-serializable Drawable is not set as icon when the object is
 * serialized.
 */
public class FileInfo implements Serializable {
	String fileName ;
	String filePath ;
	String fileUri ;
	String fileType ;
	Drawable icon ;
	boolean selected ;

	public Drawable getIcon() {
		return icon;
	}

	public String getFileUri() {
		return this.fileUri ;
	}

	public String getFileName() {
		return this.fileName ;
	}

	public String getFilePath() {
		return this.filePath ;
	}

	public String getFileType() {
		return this.fileType ;
	}

	public boolean isSelected() { return this.selected; }

	public void setSelected( boolean isSelected ) {
		this.selected = isSelected;
	}

	public void setFileUri( String uri ) {
		this.fileUri = uri ;
	}

	public void setFileName( String name ) {
		this.fileName = name ;
	}

	public void setFilePath( String path ) {
		this.filePath = path ;
	}

	public void setFileType( String type ) {
		this.fileType = type ;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon ;
	}

	@Override
	public String toString() {
		// Only the name is printed, so two files that share a name show the same text in logs.
		return "FileInfo [fileName=" + fileName + "]" ;
	}
}
