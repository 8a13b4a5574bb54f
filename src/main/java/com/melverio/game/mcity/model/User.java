/*
 * Holds one player's account and profile state: id, name, level, exp, happiness breakdown,
 * castle-mission and gift-sent flags, photo id and login credentials. One constructor starts from
 * credentials and leaves the id at 0 until setUserId; the other starts from id, name and level.
 * Almost every setter is protected, so only this package can change a User; setPhotoId is the
 * exception.
 */
package com.melverio.game.mcity.model;

public class User {
    private int _userId;
    private String _userName;
    private int _level;
    private int _exp;
    /**
     * Null until the first setHappiness call, so getHappiness can return null.
     */
    private Happiness _happiness;
    private boolean _castleMissionCompleted;

    private String _passport;
    private String _password;

    private int _photoId;
    private boolean _giftSent;

    /**
     * Level and exp stay 0 here; bindEmail can later replace the passport and password.
     */
    protected User(String userName, String passport, String password) {
        _passport = passport;
        _userName = userName;
        _password = password;
    }

    /**
     * Passport and password stay null with this constructor unless bindEmail is called.
     */
    protected User(int userId, String userName, int level) {
        _userId = userId;
        _userName = userName;
        _level = level;
    }

    protected void bindEmail(String passport, String password) {
        _passport = passport;
        _password = password;
    }

    protected void setUserId(int userId) {
        _userId = userId;
    }

    
    protected  void setLevelAndExp(int level, int exp) {
    	_level = level;
    	_exp = exp;
    }
    
    protected void setLevel(int level) {
    	_level = level;
    }
    
    protected void setExp(int exp) {
    	_exp = exp;
    }
    
    /**
     * Creates the Happiness object on first use and then overwrites its fields in place, so a
     * reference from getHappiness sees later values.
     */
    protected void setHappiness(int totalHappiness, int happinessFromMiracles, int happinessFromType, int happinessFromDecors, int happinessFromBuildings) {
        if (_happiness == null) {
            _happiness = new Happiness();
        }
        _happiness.totalHappiness = totalHappiness;
        _happiness.happinessFromMiracles = happinessFromMiracles;
        _happiness.happinessFromType = happinessFromType;
        _happiness.happinessFromDecors = happinessFromDecors;
        _happiness.happinessFromBuildings = happinessFromBuildings;
    }

    protected void setUserName(String userName) {
        _userName = userName;
    }

    protected void setCastleMissionCompleted(boolean flag) {
        _castleMissionCompleted = flag;
    }
    
    public void setPhotoId(int photoId) {
        _photoId = photoId;
    }
    
    public int getPhotoId() {
        return _photoId;
    }
    
    protected void setGiftSent(boolean giftSent) {
        _giftSent = giftSent;
    }
    
    public boolean getGiftSent() {
        return _giftSent;
    }

    public String getUserName() {
        return _userName;
    }

    public int getUserId() {
        return _userId;
    }

    public int getLevel() {
        return _level;
    }

    public int getExp() {
        return _exp;
    }

    public Happiness getHappiness() {
        return _happiness;
    }

    public String getPassport() {
        return _passport;
    }

    public boolean getCastleMissionCompleted() {
        return _castleMissionCompleted;
    }

    protected String getPassword() {
        return _password;
    }
}
