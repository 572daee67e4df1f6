/*
 * Logs the build banner once, then reads the manifest of selected class-path jars and logs each
 * one's Git-Version value. print walks the class path and opens each matching file through
 * FileUtils. It hands the stream to getVersion, which unzips it and passes the manifest entry to
 * _getVersion.
 */
package com.dorsatec;

import com.dorsatec.utils.FileObject;
import com.dorsatec.utils.FileUtils;
import com.dorsatec.utils.Is;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.jar.Manifest;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version {
	private static final Logger log = LoggerFactory.getLogger(Version.class);
	
	public static String version = "Papertrail 8.8.6 b${env.CIRCLE_BUILD_NUM} ";
	private static boolean printed = false;
	
	private Version() {}
	
	/**
	 * Later calls return at once, because printed is set before anything is logged.
	 */
	public static void print() {
	    if(printed)
	        return;
	    printed = true;
		log.warn(version);
		String [] jarPaths = System.getProperty("java.class.path").split(File.pathSeparator);
		for(String jarPath : jarPaths) {
		    // && binds tighter than ||, so any path containing "build" passes. Other paths must
		    // contain "deploy", end in .jar and lack "-api".
		    if(jarPath.contains("build") || jarPath.contains("deploy") && jarPath.endsWith(".jar") && !jarPath.contains("-api")) {
    			try {
    			    File jarFile = new File(jarPath).getCanonicalFile();
    			    if(jarFile.isDirectory())
    			        continue;
    				String version = getVersion(FileUtils.open(jarFile));
    				
    				if(!Is.empty(version))
    					log.info("{} = {}",FilenameUtils.getBaseName(jarFile.getName()), version);
                } catch (IOException e) {
                } 
		    }
        }
	}
	
	
	
	/**
	 * Returns null when no entry matches META-INF/MANIFEST.MF (compared ignoring case). It also
	 * returns null when the manifest has no Git-Version attribute.
	 */
	public static String getVersion(InputStream in) {
		List<FileObject> files = FileUtils.unzip(in);
		
		for(FileObject fo : files) {
			if(fo.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) {
				return _getVersion(fo.getInputStream());
			}
		}
		
		return null;
	}
	
	/**
	 * A manifest that cannot be read surfaces as an unchecked RuntimeException wrapping the
	 * IOException.
	 */
	private static String _getVersion(InputStream in)  {
		try {
			Manifest manifest = new Manifest(in);
			return manifest.getMainAttributes().getValue("Git-Version");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
