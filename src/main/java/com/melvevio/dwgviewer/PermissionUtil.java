/*
 * Checks whether the activity holds external storage write permission and, if not, asks the user
 * for it with request code P_REQUEST_CODE.
 */
package com.melvevio.dwgviewer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 获取读取文件权限。android6.0设备需要动态加入访问。
 */
public class PermissionUtil {

    public static final int P_REQUEST_CODE = 1;

    /**
     * 检查权限，如果没有权限，则请求
     */
    public static int checkReadPermission(Activity activity) {

        int permission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE); //获取读写SD卡权限

        if (permission != PackageManager.PERMISSION_GRANTED) { // 没有获取
            ActivityCompat.requestPermissions(
                    activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, P_REQUEST_CODE);
        }

        // Returns the status from before the request, since the user's answer arrives later in the
        // activity's permission result callback.
        return permission;
    }
}
