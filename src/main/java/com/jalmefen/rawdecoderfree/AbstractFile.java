/*
 * Pairs a file with the label shown for it. The constructors take the label as given, or use the
 * bare file name or the absolute path, and equality looks only at the file.
 */
package com.jalmefen.rawdecoderfree;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AbstractFile {
	private final File file;
	private final String name;
	
	public AbstractFile(File file, String name) {
		this.file = file;
		this.name = name;
	}

	public AbstractFile(String path) {
		this.file = new File(path);
		this.name = file.getName();
	}
	
	public AbstractFile(File file, boolean absoluteName) {
		this.file = file;
		if(absoluteName) {
			this.name = file.getAbsolutePath();
		} else {
			this.name = file.getName();
		}
	}

	public File getFile() {
		return file;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns null for a null array. Otherwise each entry is labelled with its bare name, in array
	 * order.
	 */
	public static List<AbstractFile> fromArray(File [] fileArray) {
		if(fileArray == null) {
			return null;
		}
		
		List<AbstractFile> abstractFiles = new ArrayList<AbstractFile>(fileArray.length);
		for(File file : fileArray) {
			abstractFiles.add(new AbstractFile(file, false));
		}
		
		return abstractFiles;
	}

	/**
	 * Two entries are equal when they stand for the same file, whatever their labels.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof AbstractFile && file.equals(((AbstractFile) other).file);
	}

	/**
	 * Hashes only the file, so it agrees with equals for entries whose labels differ.
	 */
	@Override
	public int hashCode() {
		return file.hashCode();
	}
	
	
}
