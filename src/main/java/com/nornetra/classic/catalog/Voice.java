/*
 * Holds one voice's descriptive strings and works out, once at construction, whether its language
 * package is installed and where its preview audio lives. The preview is either a raw resource id
 * or a URL read from a string resource; each keeps its default when no matching resource exists.
 */
package com.nornetra.classic.catalog;

import android.content.Context;
import android.content.pm.PackageManager;

public class Voice{
	
	private String m_svoxname;
	private String m_publicname;
	private String m_twocharcode;
	private String m_isolang;
	private String m_isocountry;
	private String m_langname;
	private String m_gender;
	private String m_age;
	private String m_pkgname;
	private boolean m_installed;
	private int introResourceId;
	private String introResourceUrl = null;
	public boolean lingware_installed=false;
	
	public Voice(Context context,String svoxname,String publicname,String twocharisolangcode,
			String isolangcode, String isocountrycode,String langname,String gender,String age,String packageName){
	
		// Each argument is copied; a null argument throws NullPointerException here.
		m_svoxname=new String(svoxname);
		m_publicname=new String(publicname);
		m_twocharcode=new String(twocharisolangcode);
		m_isolang=new String(isolangcode);
		m_isocountry=new String(isocountrycode);
		m_langname=new String(langname);
		m_gender=new String(gender);
		m_age=new String(age);
		m_pkgname=new String(packageName);
		// Install state is read once; a voice installed or removed later keeps the old value until
		// a new Voice is built.
		m_installed = isLanguagePackageInstalled(context);
		
		// The package name is lowercased with the default locale to form the resource names for
		// the intro clip and the mp3 string.
		String resourceName = "intro_"+packagename().toLowerCase();
		
		String pack = context.getPackageName();
		try {
			// getIdentifier returns 0 when the raw resource is missing, which VoiceThread treats
			// as no bundled clip.
			introResourceId = context.getResources().getIdentifier( pack + ":raw/" + Catalog.RESOURCE_PREFIX + resourceName, null, null );
			
			resourceName = "mp3_"+packagename().toLowerCase();
			
			int id = context.getResources().getIdentifier( pack + ":string/" + resourceName, null, null );
			// Only a string resource that is found sets the URL; otherwise it stays null.
			if(id != 0){
				introResourceUrl = context.getResources().getString(id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String svoxname(){return m_svoxname;}
	public String publicname(){return m_publicname;}
	public String twocharisocode(){return m_twocharcode;}
	public String isolangcode(){return m_isolang;}
	public String isocountrycode(){return m_isocountry;}
	public String langname(){return m_langname;}
	public String gender(){return m_gender;}
	public String age(){return m_age;}
	public String packagename(){return m_pkgname;}	
	public boolean isInstalled(){return m_installed;}
	public int getIntroResourceId(){ return introResourceId; }
	public String getIntroResourceUrl(){ return introResourceUrl; }
	
	/**
	 * Two voices are equal when both package name and language name match; Voices.removeDuplicates
	 * relies on this through contains.
	 */
	public boolean equals(Object o){
		if(o instanceof Voice){
			Voice v = (Voice) o;
			return v.packagename().equals(packagename()) && v.langname().equals(langname());
		}
		return false;
	}
	
	/**
	 * Installed means the package "com.nornetra.classic.langpack." plus the package name is known to
	 * the PackageManager.
	 */
	private boolean isLanguagePackageInstalled(Context context){
		String packageName = Catalog.BASE_CLASS_NAME + m_pkgname;
		PackageManager packageManager = context.getPackageManager();
		try{
			packageManager.getApplicationInfo(packageName, 0);
		}
    	catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
	
}
