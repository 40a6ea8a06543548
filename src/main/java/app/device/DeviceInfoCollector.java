/*
 * Gathers device, app, telephony and Wi-Fi facts into one nested JSONObject: collectAll calls each
 * build method in turn and adds root and developer-settings flags from DeviceSecurity. Hardware
 * and app identifiers (serial, Android ID, IMEI, ICCID, signing certificate) are stored only as
 * Base64 SHA-256 hashes made by sha256Base64. Permission checks and SDK-level branches decide
 * which fields appear. The static webViewInfo object is shared across calls and is sent unchanged
 * under "webView".
 */
package app.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.ContextCompat;
import app.security.DeviceSecurity;
import net.NetworkUtils;

public class DeviceInfoCollector {
	
    /**
     * Created empty by getWebViewInfo on first use if nothing has set it, so collectAll never
     * sends a null "webView" entry.
     */
    public static JSONObject webViewInfo;
	
	
	/**
	 * Hashes the UTF-8 bytes of the input with SHA-256 and encodes the 32-byte digest as 44 Base64
	 * characters without line breaks. If the encoding or the algorithm is unavailable, it logs and
	 * returns the empty string instead of throwing.
	 */
	public static String sha256Base64(String in) {
        String out = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] raw = digest.digest(in.getBytes("UTF-8"));
            out = Base64.encodeToString(raw, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            Log.w("HI", e);
        } catch (NoSuchAlgorithmException e) {
            Log.w("HI", e);
        }
        return out;
    }


    public static JSONObject getWebViewInfo() {
        if (webViewInfo == null) {
            webViewInfo = new JSONObject();
        }
        return webViewInfo;
    }	


	/**
	 * Any exception thrown by the permission check is swallowed and reported as not granted.
	 */
	public static boolean hasPermission(Context context, String permission) {
        try {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }
	
	
	/**
	 * accumulate on a new key stores the value, but accumulating again on an existing key turns
	 * that entry into a JSONArray, which happens here for "product" and "display". A null value
	 * leaves the key out.
	 */
	public static JSONObject buildDeviceInfo(Context context) throws JSONException{
		
	        JSONObject d = new JSONObject();
	        d.accumulate("board", Build.BOARD);
	        d.accumulate("brand", Build.BRAND);
	        d.accumulate("device", Build.DEVICE);
	        d.accumulate("display", Build.DISPLAY);
	        d.accumulate("hardware", Build.HARDWARE);
	        d.accumulate("host", Build.HOST);
	        d.accumulate("id", Build.ID);
	        d.accumulate("manufacturer", Build.MANUFACTURER);
	        d.accumulate("model", Build.MODEL);
	        d.accumulate("product", Build.PRODUCT);
	        d.accumulate("fingerprint", Build.FINGERPRINT);
	        String serial = null;
	        // Below API 28 the serial is read directly from Build. At API 28 Build.getSerial is
	        // used only with READ_PHONE_STATE granted. Above 28 the serial stays null.
	        if (Build.VERSION.SDK_INT < 28) {
	            serial = Build.SERIAL;
	        } else if (Build.VERSION.SDK_INT == 28) {
	            if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	                serial = Build.getSerial();
	            }
	        }

	        // A missing serial or the "unknown" placeholder becomes null, so the "serial" key is
	        // omitted rather than a placeholder being hashed.
	        if (serial == null || serial.equalsIgnoreCase(Build.UNKNOWN)) {
	            serial = null;
	        } else {
	            serial = sha256Base64(serial);
	        }
	        d.accumulate("serial", serial);
	        d.accumulate("tags", Build.TAGS);
	        d.accumulate("bootloader", Build.BOOTLOADER);
	        String codename = Build.VERSION.CODENAME;
	        // Second value under "product", so that entry becomes an array of Build.PRODUCT
	        // followed by the codename.
	        d.accumulate("product", codename);
	        d.accumulate("type", Build.TYPE);

	        JSONObject vers = new JSONObject();
	        vers.accumulate("codename", codename);
	        vers.accumulate("incremental", Build.VERSION.INCREMENTAL);
	        vers.accumulate("release", Build.VERSION.RELEASE);

	        int sdk_int = Build.VERSION.SDK_INT;
	        vers.accumulate("sdk", sdk_int);
	        // -1 marks the preview SDK as unavailable below API 23, and baseos and securitypatch
	        // get empty strings there, so the version object keeps the same keys on every level.
	        int previewSDK = -1;
	        if (sdk_int >= 23) {
	            vers.accumulate("baseos", Build.VERSION.BASE_OS);
	            vers.accumulate("securitypatch", Build.VERSION.SECURITY_PATCH);
	            previewSDK = Build.VERSION.PREVIEW_SDK_INT;
	        } else {
	            vers.accumulate("baseos", "");
	            vers.accumulate("securitypatch", "");
	        }
	        vers.accumulate("previewSDK", previewSDK);
	        d.accumulate("version", vers);

	        d.accumulate("debuggerConnected", android.os.Debug.isDebuggerConnected());
	        d.accumulate("radioVersion", Build.getRadioVersion());
	        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	        Display display = wm.getDefaultDisplay();

	        if (Build.VERSION.SDK_INT >= 17) {   // JB42 
	            // Second value under "display", so that entry becomes an array of Build.DISPLAY
	            // and the default display's name.
	            d.accumulate("display", display.getName());
	        }

	        JSONArray abis = null;
	        // From API 21 all supported ABIs are listed in the platform's order; older levels fall
	        // back to the two legacy single-ABI fields.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 21
	            abis = new JSONArray();
	            for (String value : Build.SUPPORTED_ABIS) {
	                abis.put(value);
	            }
	        } else {
	            abis = new JSONArray();
	            abis.put(Build.CPU_ABI);
	            abis.put(Build.CPU_ABI2);
	        }
	        d.accumulate("abis", abis);
	       
	        String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	        // The Android ID is stored only as its hash.
	        d.accumulate("androidid", DeviceInfoCollector.sha256Base64(androidid));
	        try {
	            // System.getProperty can throw a SecurityException; any exception here records
	            // "unknown" instead.
	            d.accumulate("os_version", System.getProperty("os.version"));
	        } catch (Exception e) {
	            d.accumulate("os_version", "unknown");
	        }
	        
	        return d; 

	}
	

	/**
	 * Reads this app's own package record. If the lookup fails, the empty object is returned.
	 * Install and update times are converted from epoch milliseconds to Date objects through one
	 * reused Calendar.
	 */
	public static JSONObject buildAppInfo(Context context) throws JSONException{
		
		JSONObject p = new JSONObject();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS
                            | PackageManager.GET_META_DATA
                            | PackageManager.GET_SIGNATURES);
	        Calendar cal = Calendar.getInstance();
	        cal.setTimeInMillis(pInfo.firstInstallTime);
	        Date installDate = cal.getTime();
	        cal.setTimeInMillis(pInfo.lastUpdateTime);
	        Date updateDate = cal.getTime();
	        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());           
            // Can have multiple signatures per app
	        final Signature[] signatures = pInfo.signatures;
            // Only the first signature is used; its toCharsString hex form is hashed, so the same
            // signing certificate always yields the same "certificate" value.
            Signature signature = signatures[0];
            p.accumulate("packageName", pInfo.packageName);
            p.accumulate("versionCode", pInfo.versionCode);
            p.accumulate("versionName", pInfo.versionName);
            p.accumulate("installDate", installDate);
            p.accumulate("updateDate", updateDate);
            p.accumulate("installerName", installerPackageName);
            if (signature!=null) {
            	p.accumulate("certificate",DeviceInfoCollector.sha256Base64(signature.toCharsString()));
            } else {
            	p.accumulate("certificate", null);
            }                               	
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("HI", e);
        }     
        return p;
	} 
	 	

	public static JSONObject buildTelephonyInfo(Context context) throws JSONException{	
	
		int sdk = Build.VERSION.SDK_INT;
        // From API 23 READ_PHONE_STATE must be granted at runtime. Without it the result is only
        // {"available": false}.
        boolean canGetIds = false;
        if (sdk < 23) {
            canGetIds = true;
        } else {
            canGetIds = (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
        }

        JSONObject telephony = new JSONObject();
        if (canGetIds) {
        	telephony.accumulate("available", true);
            TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = null;

            // Below 23 the single device ID is used; 23–25 join getDeviceId per slot; 26–28 join
            // getImei per slot. With two slots "111" and "222", imei becomes "111222" before
            // hashing. A null slot makes the whole value null so the key is omitted, and above 28
            // no branch runs and imei stays null.
            if (sdk < 23) {
                imei = manager.getDeviceId();
            } else {
                if (23 <= sdk && sdk < 26) {
                    for (int i = 0; i < manager.getPhoneCount(); i++) {
                        String imeiSlot = manager.getDeviceId(i);
                        if (imeiSlot == null) {
                            // a missing slot id discards the whole value
                            imei = null;
                            break;
                        }
                        if (imei == null) {
                            imei = imeiSlot;
                        } else {
                            imei += imeiSlot;
                        }
                    }
                }else if (26 <= sdk && sdk <= 28) {
                    for (int i = 0; i < manager.getPhoneCount(); i++) {
                        String imeiSlot = manager.getImei(i);
                        if (imeiSlot == null) {
                            // a missing slot id discards the whole value
                            imei = null;
                            break;
                        }
                        if (imei == null) {
                            imei = imeiSlot;
                        } else {
                            imei += imeiSlot;
                        }
                    }
                }
            }

            telephony.accumulate("imei", imei != null ? sha256Base64(imei) : null);

            // The ICCID is read only up to API 28. A null read is hashed as the empty string, so
            // the key is always present in that range.
            if (Build.VERSION.SDK_INT <=28){
                String raw = manager.getSimSerialNumber();
                if (raw == null) {
                    raw = "";
                }
                telephony.accumulate("iccid", sha256Base64(raw));
            
            }
            
            
            telephony.accumulate("simOperator", manager.getSimOperator());

            // The network operator string is MCC then MNC: "310260" gives mcc 310 and mnc 260. An
            // empty string skips both keys.
            String operator = manager.getNetworkOperator();
            if (!operator.isEmpty()) {
                telephony.accumulate("mcc", Integer.parseInt(operator.substring(0, 3)));
                telephony.accumulate("mnc", Integer.parseInt(operator.substring(3)));
            }

            telephony.accumulate("networkOperatorName", manager.getNetworkOperatorName());
            telephony.accumulate("networkCountryIso", manager.getNetworkCountryIso());
            
            
        } else {
        	telephony.accumulate("available", false);
        }
        return telephony;    
	
	}
	 

	/**
	 * Wi-Fi details require ACCESS_FINE_LOCATION from API 23. Without it only {"available": false}
	 * is returned.
	 */
	public static JSONObject buildWifiInfo(Context context) throws JSONException {
		boolean canGetIds = false;
        if (Build.VERSION.SDK_INT < 23) {
            canGetIds = true;
        } else {                
                        canGetIds = (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        }

	        JSONObject mWifiInfo = new JSONObject();
	        if (canGetIds) {
	            mWifiInfo.accumulate("available", true);
	            WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

	            List<ScanResult> scanResults = null;
	            // A scan is requested only with CHANGE_WIFI_STATE. startScan is asynchronous, so
	            // getScanResults returns whatever results the system already holds, which may come
	            // from an earlier scan.
	            if (hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE)) {
	                mWifiManager.startScan();
	                scanResults = mWifiManager.getScanResults();
	            } 
	            WifiInfo wInfo = mWifiManager.getConnectionInfo();

	            JSONObject wJsonInfo = new JSONObject();    
		        SupplicantState mSupplicantState = wInfo.getSupplicantState();
		        // Only the COMPLETED supplicant state counts as connected; any other state records
		        // connected false without address fields.
		        if (mSupplicantState == SupplicantState.COMPLETED) {
		            DhcpInfo mPhoneNetworkInfo = mWifiManager.getDhcpInfo();

		            try {
		                wJsonInfo.accumulate("connected", true);
		                wJsonInfo.accumulate("ssid", wInfo.getSSID());
		                wJsonInfo.accumulate("ipAddress", NetworkUtils.toInetAddress(wInfo.getIpAddress()).getHostAddress());
		                wJsonInfo.accumulate("dbm", wInfo.getRssi());
		                wJsonInfo.accumulate("apMacAddr", wInfo.getBSSID());

		                int netmask = NetworkUtils.getSubnetMask(wInfo.getIpAddress());
		                int broadcast = mPhoneNetworkInfo.ipAddress & netmask | ~netmask;
	                    wJsonInfo.accumulate("netmask", NetworkUtils.toInetAddress(netmask).getHostAddress());
	                    wJsonInfo.accumulate("broadcastAddr", NetworkUtils.toInetAddress(broadcast).getHostAddress());
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
		        } else {
			        wJsonInfo.accumulate("connected", false);
		        }
		        mWifiInfo.accumulate("current", wJsonInfo);

	            // "scanned" is either an array of networks or the string "Not Allowed" when no
	            // scan permission was held.
	            if (scanResults != null) {
	                JSONArray params = new JSONArray();
	                final int size = scanResults.size();
	                for (int i = 0; i < size; ++i) {
	                    ScanResult result = scanResults.get(i);
	                    JSONObject r = new JSONObject();
	                    r.accumulate("bssid", result.BSSID);
	                    r.accumulate("ssid", result.SSID);
	                    r.accumulate("dbm", result.level);
	                    if (Build.VERSION.SDK_INT >= 23) {
	                        r.accumulate("opName", result.operatorFriendlyName);
	                        r.accumulate("venueName", result.venueName);
	                    }
	                    params.put(r);
	                }
	                mWifiInfo.accumulate("scanned", params);                       
	            } else {
	                mWifiInfo.accumulate("scanned", "Not Allowed");
	            }
	        } else {
	            mWifiInfo.accumulate("available", false);
	        }
		return mWifiInfo;				
	}
	
		
	
    /**
     * Any exception from any section discards all of them and returns an empty object, so callers
     * see either the full payload or nothing.
     */
    public static JSONObject collectAll(Context context) {
        try {
            JSONObject params = new JSONObject();
            params.accumulate("version", 1);
            params.accumulate("platform", "android");
            params.accumulate("device", buildDeviceInfo(context));
            params.accumulate("process", buildAppInfo(context));
            params.accumulate("telephony", buildTelephonyInfo(context));
            params.accumulate("wifi",buildWifiInfo(context));
            params.accumulate("webView", getWebViewInfo());
            // isRooted can start a su process, so this call may block while that shell runs.
            params.accumulate("root", DeviceSecurity.isRooted());
            params.accumulate("dev_enabled",DeviceSecurity.getDevelopmentSettingsEnabled(context));
            
            return params;
        } catch (Exception e) {
        	Log.w("HI", e);
        	return new JSONObject();
        }
    }

}
