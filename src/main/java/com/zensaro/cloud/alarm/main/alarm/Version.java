/*
 * Holds one version record (code, name, path, description) taken from upper-case keys of a JSON
 * object. Separately, it looks up the version code installed on the device for a fixed package
 * name through PackageManager.
 */
package com.zensaro.cloud.alarm.main.alarm;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class Version {
    public static final String APP_PACKAGE = "com.zensaro.ring.main";
    public static final int CHECK_UPDATE = 0;
    
    private int versionCode; // 版本号码
    private String name;
    private String path;
    private String description;
    
    public Version(){
    }
    
    public Version(JSONObject jsonObject) {
        init(jsonObject);
    }
    
    /**
     * Returns -1 when the package is not installed, after printing the stack trace.
     */
    public static int getAppVerCode(Context context) {
        int verCode = -1;
        try {
            verCode = context.getPackageManager().  
            getPackageInfo(APP_PACKAGE, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }
    
    public int getVersionCode() {
        return versionCode;
    }
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public String getPath() {
        return path;
    }
    public void setPath(String path) {
        this.path = path;
    }    
    
    private void init(JSONObject jsonObject) {     
        String tmpVersionCode = getKeyValue(jsonObject, "VERSIONCODE");
        // A missing or empty VERSIONCODE gives 0; a value that is not a number makes
        // Integer.parseInt throw NumberFormatException.
        versionCode = (tmpVersionCode != null && !tmpVersionCode.equals(""))?
                      Integer.parseInt(tmpVersionCode) : 0;
        name = getKeyValue(jsonObject, "NAME");
        path = getKeyValue(jsonObject, "PATH");
        description = getKeyValue(jsonObject, "DESCRIPTION");
    }
    
    /**
     * Returns null when the key is absent or getString throws, so name, path and description can
     * be null.
     */
    private String getKeyValue(JSONObject jsonObject, String key){
        String value = null;
        if(jsonObject.has(key)){
            try {
                value = jsonObject.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
