/*
 * Process-wide holder for the server host, a set of fixed key names, screen measurements and the
 * login session saved on the device. getSelf returns one instance created up front. The cookie and
 * the user details are saved as strings in one private preferences file, "my_storage", and read
 * back as null when absent. deleteUserDetails logs out of Facebook and removes both entries in a
 * single commit.
 */
package com.norlarel.brandcreator.Singleton;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import com.facebook.login.LoginManager;

public class MySingleton {
    /**
     * Created when the class loads, so getSelf needs no locking and returns the same object on
     * every call.
     */
    private static MySingleton self = new MySingleton();
    public final String strApiHostName = "https://app.brandhost.example/";
    /**
     * Fixed string names, most with a matching "_update" variant; nothing in this class reads
     * them.
     */
    public final String strConvoTitle = "landing_title";
    public final String strConvoTitleUpdate = "landing_title_update";
    public final String strVideoTimeLimit = "resp_time";
    public final String strVideoTimeLimitUpdate = "resp_time_update";
    public final String strStarterTitle = "stvid_title";
    public final String strStarterTitleUpdate = "stvid_title_update";
    public final String strStarterDescription = "stvid_desc";
    public final String strStarterDescriptionUpdate = "stvid_desc_update";
    public final String strStarterVideo = "stvid_media";
    public final String strStarterVideoUpdate = "stvid_media_update";
    public final String strThumbImage = "stvid_thumbnail";

    /**
     * These start at zero; nothing in this class sets them, so readers see zero until other code
     * assigns them.
     */
    public Point csPoint = new Point();
    public int iContentHeight = 0;
    public int iScreenHeight = 0;
    public int iScreenWidth = 0;


    private MySingleton(){
    }
    public static MySingleton getSelf()
    {
        return self;
    }

    public void storeCookies(Context context, final String cookie)
    {
        if(context != null && cookie != null) {
            SharedPreferences preferences = context.getSharedPreferences("my_storage", Context.MODE_PRIVATE);
            // commit writes synchronously; a null context or cookie skips the write and leaves any
            // earlier cookie in place.
            preferences.edit().putString("cookie", cookie).commit();
        }
    }
    public String getStoredCookies(Context context)
    {
        // Stays null when the context is null or no cookie was stored, so callers must handle
        // null.
        String cookieHead = null;
        if(context != null){
            SharedPreferences preferences = context.getSharedPreferences("my_storage", Context.MODE_PRIVATE);
            if(preferences.contains("cookie")){
                cookieHead = preferences.getString("cookie",null);
            }
        }
        return cookieHead;
    }
    public void storeUserDetails(Context context, final String userDetails){
        if(context != null && userDetails != null) {
            SharedPreferences preferences = context.getSharedPreferences("my_storage", Context.MODE_PRIVATE);
            preferences.edit().putString("user_data", userDetails).commit();
        }
    }
    public String getUserDetails(Context context){
        String userData = null;
        if(context != null){
            SharedPreferences preferences = context.getSharedPreferences("my_storage", Context.MODE_PRIVATE);
            if(preferences.contains("user_data")){
                userData = preferences.getString("user_data",null);
            }
        }
        return userData;
    }
    public void deleteUserDetails(Context context){
        if(context != null){
            // Facebook logout happens first, so the SDK session ends even when no local data is
            // stored.
            LoginManager.getInstance().logOut();
            SharedPreferences preferences = context.getSharedPreferences("my_storage", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            if(preferences.contains("user_data")){
                edit.remove("user_data");
            }
            if(preferences.contains("cookie")){
                edit.remove("cookie");
            }
            // Both removals go out in one synchronous write, so the cookie and the user data are
            // cleared together.
            edit.commit();
        }
    }
}
