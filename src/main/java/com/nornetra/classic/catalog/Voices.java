/*
 * Static helpers that trim the voice list: one drops repeated voices by Voice.equals, the other
 * removes voices whose package names are listed in the first line of an asset file.
 */
package com.nornetra.classic.catalog;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Voices {

	private static final String VOICE_FILE_NAME = "svoc.dat";
	
	/**
	 * Keeps the first of each group of equal voices in original order; each contains call scans
	 * the result, so cost grows with the square of the size.
	 */
	public static ArrayList<Voice> removeDuplicates(ArrayList<Voice> v){
		ArrayList<Voice> res=new ArrayList<Voice>();
		for (int i=0;i<v.size();++i){
			Voice f = v.get(i);
			if(!res.contains(f)){
				res.add(f);
			}
		}
		return res;
	}
	
	public static void removeIgnored(ArrayList<Voice> v, Context c){
		try {
			// Reads only the first line and splits it on semicolons; field 0 is skipped and each
			// later field names a package to remove.
			InputStreamReader in = new InputStreamReader(c.getAssets().open(VOICE_FILE_NAME));
			BufferedReader reader = new BufferedReader(in);
			String line = reader.readLine();
			String[] fields = line.split(";");
			reader.close();
			
			for (int i=1;i<fields.length;++i){
				// Walks backwards so removing index j does not shift entries not yet checked.
				for (int j=v.size()-1;j>=0;--j){
					if(v.get(j).packagename().equals(fields[i])){
						v.remove(j);
					}
				}	
			}
		} catch (Exception e) {
			// A missing asset or an empty file, where readLine returns null and split throws,
			// lands here before any removal and leaves the list unchanged.
			e.printStackTrace();
		}	
	}
	
}
