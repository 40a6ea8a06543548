/*
 * Heuristic checks for root, emulator and store installation, each returning a boolean and mapping
 * failures to false. isRooted combines a live su test with a scan of fixed directories, and
 * isEmulator reuses the full DeviceInfoCollector payload.
 */
package app.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.DeviceInfoCollector;

public class DeviceSecurity {
	
	/**
	 * PATH is split on ":". A null PATH throws inside the try and yields false.
	 */
	public static boolean hasSuInPath(){
		try {
		String path = System.getenv("PATH");
		String[] pathArray = path.split(":");
		
		for (String dir : pathArray) {
			File file = new File(dir,"su");
			if (file.exists()) {
				return true;
			}
		}
		} catch (Exception e) {
            e.printStackTrace();
        }
		return false;
	}

	/**
	 * Each directory is checked for a "magisk" entry and then an "su" entry; the first hit returns
	 * true.
	 */
	public static boolean hasSuBinaries() {
		String[] locations = {
    			"/data/local/","/data/local/bin/","/data/local/xbin/","/sbin/","/su/bin/","/system/bin/","/system/bin/.ext/","/system/bin/failsafe/",
                "/system/sd/xbin/","/system/usr/we-need-root/","/system/xbin/","/cache/","/data/","/dev/"
                
        };
		for (String location : locations) {

			File su = new File(location,"magisk");
			if (su.exists()) {
				return true;
			}
			File su_bin = new File(location,"su");
			if (su_bin.exists()) {
				return true;
			}
		}
		return false;

	}	
	
	/**
	 * True when any installer package is recorded for this app, whichever store or tool it is.
	 */
	public static boolean hasInstallerPackage(Context context){
		    PackageManager pm = context.getPackageManager();
		    String installerPackageName = pm.getInstallerPackageName(context.getPackageName());
		    if (installerPackageName == null) {
		        return false;
		    }
		    return true;
	}
	
	public static boolean isRootShellGranted() {
	    String line;
	    BufferedReader dis;
	    boolean isRoot = false;
	    // su is run only if found in PATH. Root counts only when the first output line contains
	    // "uid=0", as in "uid=0(root) gid=0(root)", and the process is destroyed in finally.
	    if (hasSuInPath()) {
			Process process = null;
			try {
				process = Runtime.getRuntime().exec(new String[]{"su", "-c", "id"});
				dis = new BufferedReader(new InputStreamReader(process.getInputStream()));
				if ((line = dis.readLine()) != null &&line.toLowerCase().contains("uid=0")) {
					isRoot = true;
				}
		} catch (Exception e) {
				e.printStackTrace();
		} finally {
				if (process != null) {
					process.destroy();
				}
			}
		}
		return isRoot;
	}
	
	public static boolean isEmulator(Context context){
	// Runs the whole collection, including a Wi-Fi scan request, just to read two fields. If
	// collectAll returned its empty fallback, getJSONObject throws and the result is false.
	JSONObject deviceDetail = DeviceInfoCollector.collectAll(context);
	String host_device,model;
   	   try {
   		   host_device = deviceDetail.getJSONObject("device").getString("device");	
   		   model = deviceDetail.getJSONObject("device").getString("model");
   		   
   		   if(host_device.startsWith("generic") || model.equals("AOSP on IA Emulator")){
   		   	return true;
   		   }
   	    } catch (JSONException e) {
			e.printStackTrace();
		} 
		     return false;		
	}
	
	public static int getDevelopmentSettingsEnabled(Context context) {
        // Falls back to 0 when the setting is absent.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
    }
	
	public static boolean isRooted(){
		// Short-circuits: the directory scan runs only if the su shell test fails.
		return (isRootShellGranted() || hasSuBinaries());
	}
	
	
   public static boolean getDeviceInfo(Context context){
	return isEmulator(context);	
    }
	
   public static boolean isInstalledByStore(Context context){
   	return hasInstallerPackage(context);
   }
  
	
}
