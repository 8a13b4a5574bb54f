/*
 * Keeps the player's account for a game client: the main user's passport and password, a list of
 * saved accounts, and the login and register flow that loads all game state once the server
 * accepts the user. init must run first; it restores accounts from SharedPreferences, falling back
 * to mirror files under external storage, and it writes whichever copy is missing. login sends the
 * request through RequestController, and this model receives the answer in
 * requestControllerDidReceiveResponse or requestControllerDidFail. Later edits to the name, level
 * or bound email are written to the preferences, to the list, and to the mirror files. UI code
 * hears about results as numbered messages sent through MessageSender.
 */
package com.melverio.game.mcity.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Message;
import android.provider.Settings;

import com.melverio.framework.billing.Base64;
import com.melverio.framework.billing.Base64DecoderException;
import com.melverio.game.mcity.ui.FriendCenterDialog;
import com.melverio.game.mcity.ui.MiracleCityApplication;
import com.melverio.game.util.Utils;

import flex.messaging.io.amf.client.exceptions.ClientStatusException;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserModel extends BaseModel{
	
	/**
	 * Values of _status: set to INITED by init and switchUser, to LOGINING by login, and to FAILED
	 * or SUCEEDED once the login response has been handled.
	 */
	public static final int STATUS_INITED = 0;
	public static final int STATUS_LOGINING = 1;
	public static final int STATUS_LOGIN_FAILED = 2;
	public static final int STATUS_LOGIN_SUCEEDED = 3;
	
	/**
	 * Type codes passed to loginAsync; REGISTER is used only once after generateUser has made new
	 * credentials.
	 */
	private static final int LOGIN_TYPE_LOGIN = 2;
	private static final int LOGIN_TYPE_REGISTER = 1;
	
	/**
	 * Keys shared by the main-user preference entries and by the JSON objects in the saved account
	 * list, so parseUsers and saveUsers read and write the same field names.
	 */
	private static final String USER_PASSPORT_KEY = "pp";
	private static final String USER_PASSWORD_KEY = "pw";
	private static final String USER_LIST_KEY= "list";
	private static final String USER_LEVEL_KEY = "level";
	private static final String USER_NAME_KEY = "name";
	/**
	 * Names of the two mirror files in the game's folder on external storage; USER_FILE holds the
	 * main account and USER_LIST_FILE holds the account list.
	 */
	private static final String USER_LIST_FILE = "ulist";
	private static final String USER_FILE = "usys";
	private static final String USER_FILE_NAME = "user";
	/**
	 * Created lazily by generateUser and kept for later calls.
	 */
	private static Random random;

	private SharedPreferences _preferences;
	/**
	 * Built eagerly, so getInstance never returns null; the private constructor keeps this the
	 * only instance.
	 */
	private static UserModel _instance = new UserModel();
	
	private Context _context;
	
	private User _user;
	
	/**
	 * Stays null until the first account is added; several methods check for null before touching
	 * it.
	 */
	private ArrayList<User> _users;
	
	private int _status;
	
	private static final String LOAD_USER_DATAS = "loadUserDatas";
	
	private static final int BATCH_COMMEND_COUNT = 16;
	
	/**
	 * Makes init run once; a second call with another Context is ignored.
	 */
	private boolean _initedflag = false;
	
	/**
	 * True from the register attempt until switchUser; on a successful login it makes the new
	 * account be saved and skips the announcement request.
	 */
	private boolean _isRegister = false;
	
	/**
	 * Set by generateUser and cleared by the next login, so only the first login after new
	 * credentials are made is sent as a register.
	 */
	private boolean _needRegister = false;
	
	/**
	 * Zero until genVersionCode reads the installed package's versionCode; the update check treats
	 * zero as unknown and skips itself.
	 */
	private int _versionCode = 0;
	
	private RequestController _requestController = RequestController.getInstance();
	
	public static UserModel getInstance(){
		return _instance;
	}
	private UserModel(){
	}
	
	/**
	 * Restore order matters: the account list comes first, then the main account, and only then is
	 * ConfigsModel set up. Each stored copy is checked so that a missing copy gets rebuilt from
	 * the other.
	 */
	public void init(Context context){
		
		if(_initedflag){
			return;
		}
		
		_context = context;
		_preferences = _context.getSharedPreferences(USER_FILE_NAME, Context.MODE_PRIVATE);
		
		String userListString = _preferences.getString(USER_LIST_KEY, null);
		StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory()).append("/").append("melverio/.miraclecity/").append(USER_LIST_FILE);
        String userListFilePath = sb.toString();
		
        // When the list is in preferences, it is parsed and also mirrored to external storage if
        // that file does not exist yet, so a later reinstall can recover it.
        if(userListString != null){
        	parseUsers(userListString);
        	
        	boolean savedToSDCard = checkFileExists(userListFilePath);
        	if(!savedToSDCard){
        		saveUsersToSDCard(userListString);
        	}
        }
        else{
        	// No user list data exists, check the SD Card
        	if(checkFileExists(userListFilePath)){
        		String userListStringFromSD = getUsersStringFromSDCard(userListFilePath);
        		if(userListStringFromSD != null){
        			parseUsers(userListStringFromSD);
        		}
        	}
        }
        //Main User ' s account info
		if(_preferences.contains(USER_PASSPORT_KEY) && _preferences.contains(USER_PASSWORD_KEY)){
			String userName = _preferences.getString(USER_NAME_KEY, "NONAME");
			String passport = _preferences.getString(USER_PASSPORT_KEY, null);
			String password = _preferences.getString(USER_PASSWORD_KEY, null);
			if(passport != null && password != null){
				_user = new User(userName, passport, password);
			}
		}
		
		// Falls back to the mirror file and copies what it finds back into preferences, so the
		// next init reads it straight from preferences.
		if(_user == null){
			// Load User info from the SD Card
			sb.delete(0, sb.length());
			sb.append(Environment.getExternalStorageDirectory()).append("/").append("melverio/.miraclecity/").append(USER_FILE);
			String filePath = sb.toString();
	        if(checkFileExists(filePath)){
	        	_user = getUserFromSDCard(filePath);
	        	if(_user != null){
	        		saveUser();
	        	}
	        }
		}
		
		_status = STATUS_INITED;
		
		ConfigsModel.getInstance().init(context);
		
		_initedflag = true;
	}
	
	/**
	 * Expects a JSON array of objects in the form written by saveUsers. Non-object entries are
	 * skipped, missing strings become "" through optString and a missing level becomes 0. A parse
	 * error stops the loop but keeps the users already added.
	 */
	private void parseUsers(String string){
		try {
			JSONArray jsonArray = new JSONArray(string);
			int len = jsonArray.length();
			for(int i = 0; i < len; ++i){
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				if(jsonObject == null){
					continue;
				}
				String userName = jsonObject.optString(USER_NAME_KEY);
				String passport = jsonObject.optString(USER_PASSPORT_KEY);
				String password = jsonObject.optString(USER_PASSWORD_KEY);
				int level = jsonObject.optInt(USER_LEVEL_KEY);
				
				User user = new User(userName, passport, password);
				user.setLevel(level);
				addUser(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public User getUser(){
		return _user;
	}
	
	/**
	 * Needs init to have set _context, because a missing user is created from the device's
	 * settings. With no user, generateUser sets _needRegister, so this call registers. The answer
	 * arrives later in the controller callbacks.
	 */
	public void login(){
		if(_user == null){
			generateUser(_context);
		}
		int type = LOGIN_TYPE_LOGIN;
		if(_needRegister){
			type = LOGIN_TYPE_REGISTER;
			_isRegister = true;
			_needRegister = false;
		}
		_requestController.loginAsync(this, type, _user.getPassport(), _user.getPassword(), getVersionCode());
		_status = STATUS_LOGINING;
	}
	
	public void changeName(String newname){
		_requestController.sendCommendAsync(this, "User.php", "modifyUserName", new Object[]{newname});
	}
	
	public void changeUserPhoto(int photoId){
		_requestController.sendCommendAsync(this, "User.php", "modifyUseIcon", new Object[]{photoId});
	}
	
	/**
	 * Sends an MD5 hash of the password, and on success unwrapResult stores that same hash from
	 * the request arguments. A saved account therefore holds the hashed form, like the password
	 * generateUser makes.
	 */
	public void addExistAccount(String passport, String password){
		_requestController.sendCommendAsync(this, "User.php", "checkUserAccount", new Object[]{passport, Utils.md5(password)});
	}
	
	public void bindEmail(String account, String password){
		_requestController.sendCommendAsync(this, "User.php", "bindingAccountEmail", new Object[]{account, Utils.md5(password)});
	}
	
	/**
	 * Matching follows List.remove and so User's equals. The list is persisted only when an entry
	 * was actually removed.
	 */
	public boolean removeUser(User user){
		boolean ok = false;
		if(_users != null && _users.remove(user)){
			saveUsers();
			ok = true;
		}
		return ok;
	}
	
	/**
	 * Clears friend caches, makes the chosen account the main one in preferences and in the mirror
	 * file, resets state and logs in again as a plain login.
	 */
	public void switchUser(User user){
		FriendsModel.getInstance().clearCache();
		FriendCenterDialog.resetPage();
		
		saveUser(user);
		saveUserToSDCard(user.getPassport(), user.getPassword(), user.getUserName());
		_user = user;
		_status = STATUS_INITED;
		_isRegister = false;
		login();
	}
	
	public int getStatus(){
		return _status;
	}
	
	public boolean getIsRegister(){
		return _isRegister;
	}
	
	/**
	 * When no list exists yet, the list is created holding the current main user, so callers
	 * always get a list object.
	 */
	public List<User> getUsers(){
		if(_users == null){
			addUser(_user);
		}
		return _users;
	}
	
	protected void getHelpRewards(){
		_requestController.sendCommendAsync(this, "Help.php", "showHelpReward", null);
	}
	
	protected void getAnnounceUrl(){
		_requestController.sendCommendAsync(this, "Announce.php", "getAnnounceUrl", null);
	}
	
	private void checkExtraReward(){
		_requestController.sendCommendAsync(this, "User.php", "checkExtraReward", null);
	}
	
	@Override
	public void requestControllerDidFail(RequestTask task, Exception e) {
		String command = task.command;
		if(command.equals("Login.processLogin")){
			onLoginOrRegisterFailed(ErrorHandler.ERROR_NETWORK_FAIL);
		}
		else if(command.equals(("Command.sendCommand"))){
			String funcionName = (String)task.arguments[5];
			if(funcionName.equals("modifyUserName")){
				onUserNameChangeFailed();
			}
			else if(funcionName.equals("modifyUseIcon")){
				onUserPhotoChangeFailed();
			}
			else if(funcionName.equals("showHelpReward")){
				// silence
			}
			else if(funcionName.equals("getAnnounceUrl")){
				
			}
			else if(funcionName.equals("checkUserAccount")){
				onUserAccountCheckFailed();
			}
			else if(funcionName.equals("bindingAccountEmail")){
				onEmailBindFailed();
			}
		}
	}
	
	@Override
	public void requestControllerDidReceiveResponse(RequestTask task,
			Object[] result, boolean batchFlag) {
		String command = task.command;
		if(command.equals("Login.processLogin")){
			if(result.length < 1){
				ErrorHandler.getInstance().reportClientError(command, ErrorHandler.ERROR_WRONG_RESULT_SIZE, null);
				onLoginOrRegisterFailed(ErrorHandler.ERROR_WRONG_RESULT_SIZE);
			}
			else{
				// A successful login needs exactly six values: error code, user id, session id,
				// best client version, the local timestamp sent with the request, and server time
				// in seconds.
				int errorCode = (Integer)result[0];
				if(errorCode == 0){
					if(result.length != 6){
						ErrorHandler.getInstance().reportClientError(command, ErrorHandler.ERROR_WRONG_RESULT_SIZE, null);
						onLoginOrRegisterFailed(ErrorHandler.ERROR_WRONG_RESULT_SIZE);
					}
					else{
						int userId, sessionId, bestVersion;
						long localTimeStamp, serverTimeStamp;
						userId = Utils.parseInt(result[1]);
						sessionId = Utils.parseInt(result[2]);
						bestVersion = (Integer)result[3];
						localTimeStamp = Utils.parseLong(result[4]);
						serverTimeStamp = Utils.parseLong(result[5]) * 1000;
						
						long now = System.currentTimeMillis();
						
						// Half the round trip is taken off to estimate the local time at which the
						// server took its stamp. Example: sent at 10000 ms, answered at 10400 ms,
						// server 8 s gives 10400 - 200 - 8000 = 2200 ms offset.
						long timeDiff = now - (now - localTimeStamp) / 2 - serverTimeStamp;
						
						RequestController.getInstance().onLoginSucceeded(userId, sessionId);
						RequestController.getInstance().setTimeDifference(timeDiff);
						
						_user.setUserId(userId);
						
						// A fresh registration is saved everywhere. A normal login only rebuilds
						// the mirror file if it has gone missing.
						if(_isRegister){
							saveUser();
							saveUserToSDCard(_user.getPassport(), _user.getPassword(), _user.getUserName());
						}
						else{
							boolean savedToSDCard = checkUserSavedToSDCard();
							if(!savedToSDCard){
								saveUserToSDCard(_user.getPassport(), _user.getPassword(), _user.getUserName());
							}
						}
						
						// Reset Tutorial Steps
						LeadDatasModel.getInstance().resetTutorialProgress();
						
						// Configs and missions must be in place before loadUserDatas hands data to
						// the models; any failure leaves the status at FAILED with no more
						// requests.
						if(!ConfigsModel.getInstance().loadConfigs() || !MissionsModel.getInstance().loadMissions()){
							_status = STATUS_LOGIN_FAILED;
						}
						else if(!loadUserDatas()){
							_status = STATUS_LOGIN_FAILED;
						}
						else{
							// Every map is told its facilities are loaded. Type 1 maps whose
							// miracle is below its maximum level get a blocking castle-mission
							// check, once per such map.
							List<Map> mapList = MapsModel.getInstance().getMapList();
							for(int i = 0; i < mapList.size(); ++i){
								Map map = mapList.get(i);
								map.onFacilitiesAdded();
								if(map.getType() == 1){
									Building castle = map.getMiracle();
									if(castle != null && castle.getLevel() < castle.getConfig().getMaxLevel()){
										checkCastleMissionCondition();
									}
								}
							}
							
							_status = STATUS_LOGIN_SUCEEDED;
							
							// Load Free Crystals Info
							FreeCrystalsModel.getInstance().loadFreeCrystalsList();
							// Load Lucky Wheel Left Count
							GiftsModel.getInstance().loadLuckyWheelLeftCount();
							
							// Request the help rewards of this user
							getHelpRewards();
							
							if(!_isRegister){
								getAnnounceUrl();
							}
							
							checkExtraReward();
							
							// The version code is read again here so the update check below
							// compares the installed version with bestVersion.
							genVersionCode();
							
							// Notify when the com.melverio.game.miraclecity package is installed, otherwise check for a newer version
							if(Utils.isInstalledPackage(_context, "com.melverio.game.miraclecity")){
								ErrorHandler.getInstance().onNotifaction(ErrorHandler.ERROR_OLD_CLIENT_EXISTS, null);
							}
							else if(_versionCode > 0 && _versionCode < bestVersion){
								long lastTipStamp = PreferencesStore.getNewVersionTipStamp();
								long stamp = System.currentTimeMillis();
								if((stamp - lastTipStamp) >= 24*60*60*1000){
									PreferencesStore.saveNewVersionTipStamp(stamp);
									ErrorHandler.getInstance().onNotifaction(ErrorHandler.ERROR_NOT_LATEST_VERSION, null);
								}
							}
						}
					}
				}
				else{
					// Error answers are [code, detail, extras...]; with 5 values, result[1] is the
					// detail and result[2..4] become a 3-element extra array. With just the code,
					// null detail and extras are passed.
					Object[] extraInfo = null;
					if(result.length > 1){
						int len = result.length - 2;
						if(len > 0){
							extraInfo = new Object[len];
							for(int i = 0; i < len; ++i){
								extraInfo[i] = result[i+2];
							}
						}
						ResultUnwrapper.extractErrorCode(command, errorCode, result[1], extraInfo);	
					}
					else{
						ResultUnwrapper.extractErrorCode(command, errorCode, null, null);
					}
					onLoginOrRegisterFailed(errorCode);
				}
			}
		}
		else if(command.equals("Command.sendCommand")){
			// Argument 5 is the function name; without the batch flag the raw result is unwrapped
			// first, and a null from that means failure.
			String functionName = (String)task.arguments[5];
			if(batchFlag){
				unwrapResult(task, result);
			}
			else{
				Object[] data = ResultUnwrapper.getDataFromResult(functionName, result);
				unwrapResult(task, data);
			}
		}
	}
	
	private void genVersionCode(){
		try {
			_versionCode = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the package info the first time, or again while it is still zero; if the package is
	 * not found it keeps returning 0.
	 */
	public int getVersionCode(){
		if(_versionCode <= 0){
			genVersionCode();
		}
		
		return _versionCode;
	}
	
	/**
	 * Every branch reads data[0] as the error code. Arguments 6 and up are the parameters given to
	 * sendCommendAsync, such as the new name, the photo id, or the passport and hashed password.
	 */
	private void unwrapResult(RequestTask task, Object[] data){
		String functionName = (String)task.arguments[5];
		if(functionName.equals("modifyUserName")){
			if(data == null){
				onUserNameChangeFailed();
			}
			else{
				int errorCode = (Integer)data[0];
				if(errorCode == 0){
					// The new name comes from the request, not the response, and is written to the
					// main-user preferences and to the list entry with the same passport.
					String newname = (String)task.arguments[6];
					_user.setUserName(newname);
					saveUserName();
					
					MessageSender.getInstance().sendEmptyMessage(60);
					
					if(_users != null){
						String passport = _user.getPassport();
						boolean changed = false;
						for(int i = 0; i < _users.size(); ++i){
							User user = _users.get(i);
							if(user.getPassport().equals(passport)){
								user.setUserName(newname);
								changed = true;
								break;
							}
						}
						if(changed){
							saveUsers();
						}
					}
				}
				else{
					ErrorHandler.getInstance().onError(functionName, errorCode);
					onUserNameChangeFailed();
				}
			}
		}
		else if(functionName.equals("modifyUseIcon")){
			if(data == null){
				onUserPhotoChangeFailed();
			}
			else{
				int errorCode = (Integer)data[0];
				if(errorCode == 0){
					int photoId = (Integer)task.arguments[6];
					_user.setPhotoId(photoId);
					MessageSender.getInstance().sendEmptyMessage(70);
				}
				else{
					ErrorHandler.getInstance().onError(functionName, errorCode);
					onUserPhotoChangeFailed();
				}
			}
		}
		else if(functionName.equals("showHelpReward")){
			if(data == null){
				
			}
			else{
				int errorCode = (Integer)data[0];
				if(errorCode == 0){
					// data[1] is an array of four-value rows: name, id, quantity and reward. An
					// empty array sends no message.
					Object[] helpRewardsData = (Object[])data[1];
					int len = helpRewardsData.length;
					if(len > 0){
						HelpReward[] helpRewards = new HelpReward[len];
						for(int i =0; i < len; ++i){
							Object[] theData = (Object[])helpRewardsData[i];
							String uname = (String)theData[0];
							int bid = (Integer)theData[1];
							int quantity = (Integer)theData[2];
							int reward = Utils.parseInt(theData[3]);
							helpRewards[i] = new HelpReward(uname, bid, quantity, reward);
						}
						Message msg = Message.obtain();
						msg.what = 74;
						msg.obj = helpRewards;
						MessageSender.getInstance().sendMessage(msg);
					}
				}
				else{
					
				}
			}
		}
		else if(functionName.equals("getAnnounceUrl")){
			if(data == null){
				
			}
			else{
				int errorCode = (Integer)data[0];
				if(errorCode == 0){
					String url = (String)data[1];
					Message msg = Message.obtain();
					msg.what = 500;
					msg.obj = url;
					MessageSender.getInstance().sendMessage(msg);
				}
				else{
					
				}
			}
		}
		else if(functionName.equals("checkExtraReward")){
			if(data == null){
				
			}
			else{
				int errorCode = (Integer)data[0];
				if(errorCode == 0){
					// A reward type of 0 means nothing to show; otherwise message 124 carries the
					// type in arg1 and the server's string, which must not be null.
					int rewardType = (Integer)data[1];
					if(rewardType == 0){
						// No rewards
					}
					else{
						String response = (String)data[2];
						
						if(response != null){
							Message msg = Message.obtain();
							msg.what = 124;
							msg.arg1 = rewardType;
							msg.obj = response;
							MessageSender.getInstance().sendMessage(msg);
						}
					}
				}
				else{
					
				}
			}
		}
		else if(functionName.equals("checkUserAccount")){
			if(data == null){
				onUserAccountCheckFailed();
			}
			else{
				int errorCode = (Integer)data[0];
				if(errorCode == 0){
					// The server returns the account's name and level. Passport and hashed
					// password come from the request and are saved with them as a new list entry.
					String newUserName = (String)data[1];
					int level = (Integer)data[2];
					String passport = (String)task.arguments[6];
					String password = (String)task.arguments[7];
					User user = new User(newUserName, passport, password);
					user.setLevel(level);
					addUser(user);
					saveUsers();
					MessageSender.getInstance().sendEmptyMessage(129);
				}
				else{
					onUserAccountCheckFailed();
				}
			}
		}
		else if(functionName.equals("bindingAccountEmail")){
			if(data == null){
				onEmailBindFailed();
			}
			else{
				int errorCode = (Integer)data[0];
				if(errorCode == 0){
					// The server echoes the old passport. The binding is applied only if it still
					// matches the main user, which guards against the user having been switched in
					// the meantime.
					String oldPassport = (String)data[1];
					if(_user != null && _user.getPassport().equals(oldPassport)){
						String passport = (String)task.arguments[6];
						String password = (String)task.arguments[7];
						_user.bindEmail(passport, password);
						saveUser();
						saveUserToSDCard(_user.getPassport(), _user.getPassword(), _user.getUserName());
						
						// The list is saved again even when no entry matched the old passport.
						if(_users != null){
							for(int i =0; i < _users.size(); ++i){
								User user = _users.get(i);
								if(user.getPassport().equals(oldPassport)){
									user.bindEmail(passport, password);
									break;
								}
							}
							
							saveUsers();
						}
						
						MessageSender.getInstance().sendEmptyMessage(131);
					}
				}
				else{
					ErrorHandler.getInstance().onError(functionName, errorCode);
					onEmailBindFailed();
				}
			}
		}
	}
	
	private void saveUser(){
		saveUser(_user);
	}
	
	/**
	 * Writes name, passport and password in one commit, which blocks until they reach the
	 * preferences file.
	 */
	private void saveUser(User user){
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString(USER_NAME_KEY, user.getUserName());
		editor.putString(USER_PASSPORT_KEY, user.getPassport());
		editor.putString(USER_PASSWORD_KEY, user.getPassword());
		editor.commit();
	}
	
	/**
	 * Creates the game folder if needed and writes three Base64 lines of UTF-8 bytes (passport,
	 * password, name), in the order getUserFromSDCard reads them. I/O errors are only logged.
	 */
	private void saveUserToSDCard(String passport, String password, String name){
		StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory()).append("/").append("melverio/.miraclecity/");
        File sdDir = new File(sb.toString());
        if(sdDir.exists() || sdDir.mkdirs()){
        	sb.append(USER_FILE);
        	byte[] passportBytes = getBytes(passport);
			String encodedPassport = Base64.encode(passportBytes);
			
			byte[] passwordBytes = getBytes(password);
			String encodedPassword = Base64.encode(passwordBytes);
			
			byte[] nameBytes = getBytes(name);
			String encodedName = Base64.encode(nameBytes);
			
        	try{
        		File file = new File(sb.toString());
        		file.createNewFile();
        		BufferedWriter bufWriter = new BufferedWriter(new FileWriter(file));
            	bufWriter.write(encodedPassport);
            	bufWriter.newLine();
            	bufWriter.write(encodedPassword);
            	bufWriter.newLine();
            	bufWriter.write(encodedName);
            	bufWriter.newLine();
            	bufWriter.close();
        	}catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Returns null unless the first two lines decode. A missing third line gives the name
	 * "NONAME". Bytes are turned back into text with new String, which uses the platform's default
	 * charset.
	 */
	private User getUserFromSDCard(String filePath){
		String passport;
		String password;
		String userName;
		passport = password = userName = null;
		try(BufferedReader bufReader = new BufferedReader(new FileReader(filePath))){
			String line = bufReader.readLine();
			if(line != null){
				passport = new String(Base64.decode(line));
			}
			
			line = bufReader.readLine();
			if(line != null){
				password = new String(Base64.decode(line));
			}
			
			line = bufReader.readLine();
			if(line != null){
				userName = new String(Base64.decode(line));
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}
		User user = null;
		if(passport != null && password != null){
			if(userName == null){
				userName = "NONAME";
			}
			user = new User(userName, passport, password);
		}
		return user;
	}
	
	/**
	 * Mirrors the JSON list as one Base64 line. When the folder cannot be created, nothing is
	 * written and no error is raised.
	 */
	private void saveUsersToSDCard(String usersString){
		StringBuilder sb = new StringBuilder();
        sb.append(Environment.getExternalStorageDirectory()).append("/").append("melverio/.miraclecity/");
        File sdDir = new File(sb.toString());
        if(sdDir.exists() || sdDir.mkdirs()){
        	sb.append(USER_LIST_FILE);
			byte[] bytes = getBytes(usersString);
			String encodedsString = Base64.encode(bytes);
			
        	try{
        		File file = new File(sb.toString());
        		file.createNewFile();
        		BufferedWriter bufWriter = new BufferedWriter(new FileWriter(file));
            	bufWriter.write(encodedsString);
            	bufWriter.newLine();
            	bufWriter.close();
        	}catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Reads only the first line and returns null when the file is empty or cannot be read or
	 * decoded.
	 */
	private String getUsersStringFromSDCard(String filePath){
		String usersString = null;
		try(BufferedReader bufReader = new BufferedReader(new FileReader(filePath))){
			String line = bufReader.readLine();
			if(line != null){
				usersString = new String(Base64.decode(line));		
			}
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Base64DecoderException e) {
			e.printStackTrace();
		}
		
		return usersString;
	}
	
	private boolean checkUserSavedToSDCard(){
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory()).append("/").append("melverio/.miraclecity/").append(USER_FILE);
		return checkFileExists(sb.toString());
	}
	
	private boolean checkFileExists(String filePath){
		return new File(filePath).exists();
	}
	
	/**
	 * Uses UTF-8, and falls back to the platform default only if that charset is not available.
	 */
	private byte[] getBytes(String str){
		byte[] bytes;
		try {
			bytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bytes = str.getBytes();
		}
		
		return bytes;
	}
	
	/**
	 * Removes both mirror files and all five preference keys, so the next login starts with no
	 * saved account. Any failure is logged and ignored.
	 */
	private void clearUserAccounts(){
		try{
			StringBuilder sb = new StringBuilder();
	        sb.append(Environment.getExternalStorageDirectory()).append("/").append("melverio/.miraclecity/").append(USER_FILE);
	        File file = new File(sb.toString());
	        file.delete();
			
			sb.delete(0, sb.length());
			sb.append(Environment.getExternalStorageDirectory()).append("/").append("melverio/.miraclecity/").append(USER_LIST_FILE);
			File ulistFile = new File(sb.toString());
			ulistFile.delete();
	        
	        SharedPreferences.Editor editor = _preferences.edit();
			editor.remove(USER_PASSPORT_KEY);
			editor.remove(USER_PASSWORD_KEY);
			editor.remove(USER_LIST_KEY);
			editor.remove(USER_LEVEL_KEY);
			editor.remove(USER_NAME_KEY);
			editor.commit();
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private void saveUserName(){
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString(USER_NAME_KEY, _user.getUserName());
		editor.commit();
	}
	
	private void addUser(User user){
		if(_users == null){
			_users = new ArrayList<User>();
		}
		_users.add(user);
	}
	
	/**
	 * Serialises each account as {pp, pw, name, level}, the format parseUsers reads. It writes
	 * both the preferences copy and the external mirror, and does nothing while no list exists.
	 */
	private void saveUsers(){
		if(_users == null){
			return;
		}
		int size = _users.size();
		JSONArray jsonArray = new JSONArray();
		for(int i = 0; i < size; ++i){
			User user = _users.get(i);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put(USER_PASSPORT_KEY, user.getPassport());
				jsonObject.put(USER_PASSWORD_KEY, user.getPassword());
				jsonObject.put(USER_NAME_KEY, user.getUserName());
				jsonObject.put(USER_LEVEL_KEY, user.getLevel());
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		String string = jsonArray.toString();
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString(USER_LIST_KEY, string);
		editor.commit();
		saveUsersToSDCard(string);
	}
	
	/**
	 * Announces the level in message 22, records a tracking event and updates the matching list
	 * entry. Nothing happens when there is no main user.
	 */
	protected void updateUserLevel(int level){
		if(_user != null){
			_user.setLevel(level);
			Message msg = Message.obtain();
			msg.what = 22;
			msg.arg1 = level;
			MessageSender.getInstance().sendMessage(msg);
			
			MiracleCityApplication.tracker.trackEvent("levelup", String.valueOf(level), "", level);
			if(_users != null){
				String passport = _user.getPassport();
				boolean changed = false;
				for(int i=0; i < _users.size(); ++i){
					User user = _users.get(i);
					if(user.getPassport().equals(passport)){
						user.setLevel(level);
						changed = true;
						break;
					}
				}
				
				if(changed){
					saveUsers();
				}
			}
		}
	}
	
	/**
	 * Fetches all of the user's state in one blocking batch of 16 commands. The index of each
	 * request must match the index used when its data is handed to a model below.
	 */
	private boolean loadUserDatas(){
		Request[] requests = new Request[BATCH_COMMEND_COUNT];
		requests[0] = RequestFactory.get();
		requests[0].init("User.php", "getUserInfo", null);
		
		requests[1] = RequestFactory.get();
		requests[1].init("Map.php", "loadMapInfo", null);
		
		requests[2] = RequestFactory.get();
		requests[2].init("Currency.php", "loadCurrencyInfo", null);
		
		requests[3] = RequestFactory.get();
		requests[3].init("Building.php","loadBuildingList", null);

		requests[4] = RequestFactory.get();
		requests[4].init("Decor.php", "loadDecorList", null);
		
		requests[5] = RequestFactory.get();
		requests[5].init("Farmland.php", "loadFarmlandList", null);
		
		requests[6] = RequestFactory.get();
		requests[6].init("Warehouse.php", "loadWarehouseBuildingList", null);

		requests[7] = RequestFactory.get();
		requests[7].init("Warehouse.php", "loadWarehouseDecorList", null);
		
		requests[8] = RequestFactory.get();
		requests[8].init("Warehouse.php", "loadWarehouseFarmlandList", null);
		
		requests[9] = RequestFactory.get();
		requests[9].init("Material.php", "loadMaterialList", null);
		
		requests[10] = RequestFactory.get();
		requests[10].init("Message.php", "loadMsgList", null);
		
		requests[11] = RequestFactory.get();
		requests[11].init("User.php", "loadNewGlobalData", null);
		
		requests[12] = RequestFactory.get();
		requests[12].init("Gift.php", "showOpenGiftChance", null);
		
		requests[13] = RequestFactory.get();
		requests[13].init("Gift.php", "listFriendGifts", null);
		
		requests[14] = RequestFactory.get();
		requests[14].init("Warehouse.php", "loadWarehouseAvatarList", null);
		
		requests[15] = RequestFactory.get();
		requests[15].init("User.php", "loadNewAllGlobalData", null);
		
		try {
			Object[] result = (Object[]) _requestController.sendBatchCommend(requests);
			Object[] data = ResultUnwrapper.getBatchDataFromResult(LOAD_USER_DATAS, result);
			if(data == null){
				return false;
			}
			else if(data.length != BATCH_COMMEND_COUNT){
				ErrorHandler.getInstance().reportClientError(LOAD_USER_DATAS, ErrorHandler.ERROR_WRONG_BATCH_RESULT_SIZE, null);
				return false;
			}
			// Each batch entry is [function, error code, payload]. After the check, the entry is
			// replaced with its payload so the loaders below get plain data.
			for(int i = 0; i < data.length; ++i){
				Object[] theData = (Object[])data[i];
				String function = (String)theData[0];
				if(theData.length < 3){
					ErrorHandler.getInstance().reportClientError(function, ErrorHandler.ERROR_WRONG_BATCH_RESULT_SIZE, null);
					return false;
				}
				int errorCode = (Integer)theData[1];
				if(errorCode != 0){
					ErrorHandler.getInstance().onError(function, errorCode);
					return false;
				}
				data[i] = theData[2];
			}
			
			// Short-circuit order: the first loader to return false stops the rest. Entries 6–8
			// together make up the warehouse.
			if(!loadUserInfo((Object[])data[0]) 
					|| !MapsModel.getInstance().loadMaps((Object[])data[1]) 
					|| !CurrencyModel.getInstance().loadCurrency((Object[])data[2]) 
					|| !BuildingsModel.getInstance().loadBuildings((Object[])data[3]) 
					|| !DecorsModel.getInstance().loadDecors((Object[])data[4]) 
					|| !FarmlandsModel.getInstance().loadFarmlands((Object[])data[5]) 
					|| !WarehouseModel.getInstance().loadWarehouse((Object[])data[6], (Object[])data[7], (Object[])data[8]) 
					|| !MaterialsModel.getInstance().loadMaterials((Object[])data[9]) 
					|| !MessagesModel.getInstance().loadMessages((Object[])data[10])
					|| !ConfigsModel.getInstance().loadNewTabContent((Object[])data[11])
					|| !GiftsModel.getInstance().loadOpenGiftChance((Object[])data[12])
					|| !GiftsModel.getInstance().loadGifts((Object[])data[13])
					|| !AvatarsModel.getInstance().loadAvatars((Object[])data[14])
					|| !ConfigsModel.getInstance().loadNewAllContent((Object[])data[15])
					){
				return false;
			}
			else{
				return true;
			}
		} catch (ClientStatusException e) {
			ErrorHandler.getInstance().onError(LOAD_USER_DATAS, ErrorHandler.ERROR_NETWORK_FAIL);
			e.printStackTrace();
		} catch (ServerStatusException e) {
			ErrorHandler.getInstance().onError(LOAD_USER_DATAS, ErrorHandler.ERROR_NETWORK_FAIL);
			e.printStackTrace();
		} catch(Exception e){
			e.printStackTrace();
			ErrorHandler.getInstance().reportClientError(LOAD_USER_DATAS, ErrorHandler.ERROR_CLIENT_EXCEPTION, e);
		}
		return false;
	}
	
	/**
	 * Expects [error code, level, xp, happiness array, icon, name], where the happiness array has
	 * four parts. Total happiness is their sum, for example 10+5+3+2 = 20.
	 */
	private boolean loadUserInfo(Object[] data){
		if(data == null){
			return false;
		}
		
		int errorCode = (Integer)data[0];

		if(errorCode != 0){
			ErrorHandler.getInstance().onError("getUserInfo", errorCode);
			return false;
		}
		else{
			int level = (Integer)data[1];
			int xp = Utils.parseInt(data[2]);
			Object[] happiness = (Object[])data[3];
			int userIcon = Utils.parseInt(data[4]);
			String userName = (String)data[5];
			
			int miracleHappiness = (Integer)happiness[0];
			int typeHappiness = (Integer)happiness[1];
			int decorHappiness = (Integer)happiness[2];
			int facilityHappiness = (Integer)happiness[3];
			int totalHappiness = miracleHappiness + typeHappiness + decorHappiness + facilityHappiness;
			
			_user.setLevelAndExp(level, xp);
			_user.setHappiness(totalHappiness, miracleHappiness, typeHappiness, decorHappiness, facilityHappiness);
			_user.setPhotoId(userIcon);
			// Saving the name here keeps the stored main-user name in line with the server's name.
			if(userName != _user.getUserName()){
				_user.setUserName(userName);
				saveUserName();
			}
			return true;
		}
	}
	
	/**
	 * Sends a blocking request; a zero error code marks the castle mission as done. Errors are
	 * reported, not thrown.
	 */
	protected void checkCastleMissionCondition(){
		try {
			Object[] result = (Object[])_requestController.sendCommend("Building.php", "checkCastleMissionCondition", null);
			Object[] data = ResultUnwrapper.getDataFromResult("checkCastleMissionCondition", result);
			if(data != null){
				int errorCode = (Integer)data[0];
				if(errorCode == 0 && _user != null){
					_user.setCastleMissionCompleted(true);
				}
			}
		} catch (ClientStatusException e) {
			e.printStackTrace();
			ErrorHandler.getInstance().onError("checkCastleMissionCondition", ErrorHandler.ERROR_NETWORK_FAIL);
		} catch (ServerStatusException e) {
			e.printStackTrace();
			ErrorHandler.getInstance().onError("checkCastleMissionCondition", ErrorHandler.ERROR_NETWORK_FAIL);
		} catch(Exception e){
			e.printStackTrace();
			ErrorHandler.getInstance().reportClientError("checkCastleMissionCondition", ErrorHandler.ERROR_CLIENT_EXCEPTION, e);
		}
	}
	
	private void onUserNameChangeFailed(){
		MessageSender.getInstance().sendEmptyMessage(61);
	}
	
	private void onUserPhotoChangeFailed(){
		MessageSender.getInstance().sendEmptyMessage(71);
	}
	
	private void onUserAccountCheckFailed(){
		MessageSender.getInstance().sendEmptyMessage(130);
	}
	
	/**
	 * The failure message always carries -2 in arg1.
	 */
	private void onEmailBindFailed(){
		Message msg = Message.obtain();
		msg.what = 132;
		msg.arg1 = -2;
		MessageSender.getInstance().sendMessage(msg);
	}
	
	/**
	 * With no saved passport, a failed register drops the generated user. For passport-format or
	 * passport-taken errors, login is called again, which makes fresh credentials and registers
	 * once more. A network failure keeps the user. A password mismatch wipes every stored account
	 * and starts over with new credentials.
	 */
	private void onLoginOrRegisterFailed(int code){
		_status = STATUS_LOGIN_FAILED;
		String passport = _preferences.getString(USER_PASSPORT_KEY, null);
		if(passport == null && code != ErrorHandler.ERROR_NETWORK_FAIL){
			// No saved passport
			_user = null;
			if(code == ErrorHandler.ERROR_SERVER_USER_PASSPORT_SHORT 
					|| code == ErrorHandler.ERROR_SERVER_USER_PASSPORT_LONG 
					|| code == ErrorHandler.ERROR_SERVER_USER_PASSPORT_EXISTS){
				// Retry register
				login();
			}
		}
		if(code == ErrorHandler.ERROR_SERVER_PASSWORD_NOT_MATCH){
			clearUserAccounts();
			_user = null;
			login();
		}
	}
	
	/**
	 * The passport is the device's android_id setting, when present, followed by a random int. The
	 * password is the MD5 of a random 128-bit number written as a decimal string.
	 */
	private void generateUser(Context context){
		StringBuilder sb = new StringBuilder();
		String android_id = Settings.System.getString(context.getContentResolver(), 
				"android_id");
		if(android_id != null){
			sb.append(android_id);
		}
		if(random == null){
			random = new SecureRandom();
		}
		random.setSeed(System.currentTimeMillis());
		sb.append(random.nextInt());
		String password = Utils.md5(new BigInteger(128, random).toString());

		_user = new User("NONAME", sb.toString(), password);
		_needRegister = true;
	}

}
