/*
 * Sorts files either by length or by name with directories first; the mode is fixed at
 * construction and read on every compare call.
 */
package com.jalvono.MAndFileBrowser;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {

	public enum Types {NAME, SIZE};
	private Types type;
	
	//Default constructor sorts by name.
	public FileComparator ()
	{
		this(Types.NAME);
	}

	public FileComparator (Types type)
	{
		this.type = type;
	}
	
	@Override
	public int compare(File f1, File f2) 
	{
		int result;
		
		switch (type) {
        case SIZE:
        	// Lengths compare as boxed longs, so no int overflow; File.length() gives 0 for a
        	// missing file, which ties it with empty files.
        	Long f1Length = Long.valueOf(f1.length());
    		Long f2Length = Long.valueOf(f2.length());
            result = f1Length.compareTo(f2Length);
            break;
        case NAME:
        default:
            // Same-kind pairs compare names case-sensitively, so "B" precedes "a"; mixed pairs put
            // the directory first.
            if(f1.isDirectory() && f2.isDirectory())
            {
            	result = f1.getName().compareTo(f2.getName());
            }
            else if(f1.isDirectory() && !f2.isDirectory())
            {
            	result = -1;
            }
            else if(!f1.isDirectory() && f2.isDirectory())
            {
            	result = 1;
            }
            else
            {
            	result = f1.getName().compareTo(f2.getName());
            }
            break;
		}
		return result;
	}
}
