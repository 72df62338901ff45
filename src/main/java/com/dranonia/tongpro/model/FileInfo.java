/*
 * A plain holder for one file entry: name, path, date and size as display strings, an icon and a
 * selection flag, each set through its own setter.
 */
package com.dranonia.tongpro.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class FileInfo implements Serializable {
	String fileName ;
	String filePath ;
	String fileDate ;
	String fileSize ;
	/**
	 * `Drawable` does not implement `Serializable`, so Java serialization of this object succeeds
	 * only while `icon` is null.
	 */
	Drawable icon ;
	boolean selected ;

	public Drawable getIcon() {
		return icon;
	}

	public String getFileDate() {
		return this.fileDate ;
	}

	public String getFileName() {
		return this.fileName ;
	}

	public String getFilePath() {
		return this.filePath ;
	}

	public String getFileSize() {
		return this.fileSize ;
	}

	public boolean isSelected() { return this.selected; }

	public void setSelected( boolean isSelected ) {
		this.selected = isSelected;
	}

	public void setFileDate( String date ) {
		this.fileDate = date ;
	}

	public void setFileName( String name ) {
		this.fileName = name ;
	}

	public void setFilePath( String path ) {
		this.filePath = path ;
	}

	public void setFileSize( String size ) {
		this.fileSize = size ;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon ;
	}

	@Override
	public String toString() {
		// Shows only the file name, not path, size or selection.
		return "FileInfo [fileName=" + fileName + "]" ;
	}
}
