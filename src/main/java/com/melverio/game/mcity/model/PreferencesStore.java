/*
 * Keeps a few game settings in static fields that mirror the private "data" SharedPreferences
 * file. loadPreferences reads them all once, the getters return the cached copies, and each save
 * method updates the cache and writes that key back only when the value changes. loadPreferences
 * has to run before any save that goes through the helpers without a Context parameter, because it
 * stores the Context they use. Every write uses commit, so it finishes synchronously on the
 * calling thread.
 */
package com.melverio.game.mcity.model;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesStore {

    protected static final String DATA_FILE_NAME = "data";

    protected static final String DATA_ANIM_KEY = "anim";

    protected static final String DATA_HAS_FRIEND_KEY = "has_friend";
    
    protected static final String DATA_LAST_STAMP_KEY = "last_stamp";
    
    protected static final String DATA_FREE_CRYSTALS_TIP_STAMP_KEY = "free_crystals_tip_stamp";
    
    protected static final String DATA_REFERRER_STRING_KEY = "ref";
    
    /**
     * Context captured by the first loadPreferences call. The boolean and long save helpers and
     * the three-argument string helper open the file through it.
     */
    private static Context _context;
    
    private static boolean _anim;
    
    private static boolean _hasFriend;
    
    private static long _newVersionTipStamp;
        
    private static long _freeCrystalsTipStamp;
    
    private static String _referrerString = "";
    
    private static String _leadDataMids;
    
    /**
     * Set after the first load, so later loadPreferences calls, even with another Context, neither
     * reread the file nor replace _context.
     */
    private static boolean _isConfigLoaded = false;
    
    /**
     * Defaults apply when a key is absent, as on a first run: animation on, no friend flag, both
     * stamps 0 and an empty referrer.
     */
    public static void loadPreferences(Context context) {
        if (!_isConfigLoaded) {
            _context = context;
            
            SharedPreferences settings = context.getSharedPreferences(DATA_FILE_NAME, Context.MODE_PRIVATE);
            
            _hasFriend = settings.getBoolean(DATA_HAS_FRIEND_KEY, false);
            _anim = settings.getBoolean(DATA_ANIM_KEY, true);
            _newVersionTipStamp = settings.getLong(DATA_LAST_STAMP_KEY, 0);
            _freeCrystalsTipStamp = settings.getLong(DATA_FREE_CRYSTALS_TIP_STAMP_KEY, 0);
            _referrerString = settings.getString(DATA_REFERRER_STRING_KEY, "");
            
            _isConfigLoaded = true;
        }
    }
    
    public static boolean getHasFriend() {
        return _hasFriend;
    }
    
    public static boolean getAnim() {
        return _anim;
    }
    
    public static long getNewVersionTipStamp() {
        return _newVersionTipStamp;
    }
    
    public static long getFreeCrystalsTipStamp() {
        return _freeCrystalsTipStamp;
    }
    
    public static String getReferrerString() {
        return _referrerString;
    }
    
    public static String getLeadDataMids() {
    	return _leadDataMids;
    }
    
    /**
     * The comparison skips the disk write when the value is unchanged; each save method below
     * follows the same pattern.
     */
    public static void saveAnim(boolean anim) {
        if (_anim != anim) {
            _anim = anim;
            savePreference(DATA_FILE_NAME, DATA_ANIM_KEY, _anim);
        }
    }
    
    protected static void saveHasFriend(boolean hasFriend) {
        if (_hasFriend != hasFriend) {
            _hasFriend = hasFriend;
            savePreference(DATA_FILE_NAME, DATA_HAS_FRIEND_KEY, _hasFriend);
        }
    }
    
    public static void saveNewVersionTipStamp(long stamp) {
        if (_newVersionTipStamp != stamp) {
            _newVersionTipStamp = stamp;
            savePreference(DATA_FILE_NAME, DATA_LAST_STAMP_KEY, _newVersionTipStamp);
        }
    }
    
    public static void saveFreeCrystalsTipStamp(long stamp) {
        if (_freeCrystalsTipStamp != stamp) {
            _freeCrystalsTipStamp = stamp;
            savePreference(DATA_FILE_NAME, DATA_FREE_CRYSTALS_TIP_STAMP_KEY, _freeCrystalsTipStamp);
        }
    }
    
    /**
     * Takes its own Context and passes it to the four-argument helper, so this write does not
     * depend on loadPreferences having stored _context.
     */
    public static void saveReferrerString(Context context, String referrerString) {
        if (!_referrerString.equals(referrerString)) {
            _referrerString = referrerString;
            savePreference(context, DATA_FILE_NAME, DATA_REFERRER_STRING_KEY, referrerString);
        }
    }
    
    /**
     * Delegates using the Context stored by loadPreferences.
     */
    protected static void savePreference(String fileName, String key, String value) {
        savePreference(_context, fileName, key, value);
    }
    
    /**
     * Opens the named file in private mode, puts one string and commits it; each call is a
     * separate commit.
     */
    protected static void savePreference(Context context, String fileName, String key, String value) {
        SharedPreferences settings = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    private static void savePreference(String fileName, String key, boolean value) {
        SharedPreferences settings = _context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    private static void savePreference(String fileName, String key, long value) {
        SharedPreferences settings = _context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }
}
