/*
 * Sends game commands to an AMF gateway, either directly on the caller's thread or through one
 * background thread. That thread queues tasks, merges runs of batchable ones into a single batch
 * call and reports each outcome to the task's observer. Every call carries a six-slot header of
 * user id, session id, client version and a news flag, built by wrapArguments or
 * wrapBatchArguments; the ids stay zero until onLoginSucceeded sets them. The shared AMF
 * connection is opened lazily, and calls on it are serialized by this object's lock.
 * setTimeDifference fixes the server clock offset that the worker uses to trigger daily refreshes
 * when the server's UTC day changes.
 */
package com.melverio.game.mcity.model;

import android.text.format.Time;

import com.melverio.game.util.Utils;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ClientStatusException;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestController {

    public static final String URL = "https://game.example/amfphp/gateway.php";
	public static final String HOST = "http://game.example";
    public static final String IMAGE_UPLOAD_URL = "http://game.example/game/Upload.php";

    public static final String GENERAL_COMMAND = "Command.sendCommand";

    public static final String BATCH_COMMAND = "BatchCommand.sendCommand";
    
    public static final String LOGIN_COMMAND = "Login.processLogin";
    
    /**
     * Minimum gap in milliseconds (one minute) between two outgoing headers that set
     * FLAG_NEED_NEWS.
     */
    private static final int NEW_FLAG_FETCH_INTERVAL = 60 * 1000;

	/**
	 * Created when the class is initialised, which also starts the worker thread through the
	 * constructor.
	 */
	private static RequestController _instance = new RequestController();
		
	/**
	 * Values for header slot 3: FLAG_NEED_NEWS asks for news along with the reply, FLAG_NORMAL
	 * does not.
	 */
	protected final static int FLAG_NORMAL = 0;
	
	protected final static int FLAG_NEED_NEWS = 1;
	
	private RequestThread _requestThread;

	private AMFConnection _amfConnection;

	private boolean _connected;
	
	private int _userId;

	private int _sessionId;

	/**
	 * Size of the fixed header at the start of each wrapped argument array. It holds user id,
	 * session id, version and flag, then command and function for a single call, or the script and
	 * call lists for a batch.
	 */
	protected final static int APPEND_ARGUMENT_LENGTH = 6;
	
	/**
	 * Static and shared by both wrap methods, so the one-minute throttle covers direct, queued and
	 * batched calls alike.
	 */
	private static long _lastFetchNewFlagTime = 0;
	
	private int _versionCode;
	
	/**
	 * Server-side UTC day of month. It stays 0 until setTimeDifference runs, and 0 disables the
	 * worker's daily rollover check.
	 */
	private int _monthDay;
	
	/**
	 * Difference between client and server
	 */
	private long _timeDifference;

	public static RequestController getInstance() {
		return _instance;
	}

	public int getUserId() {
		return _userId;
	}

	public int getSessionId() {
		return _sessionId;
	}

	private RequestController() {
		_requestThread = new RequestThread();
		_requestThread.start();
	}

	/**
	 * Opens the connection only once. After a ClientStatusException, _connected stays false, so
	 * the next call tries again with the same AMFConnection object. The gateway address can be
	 * overridden by the mcity.gateway system property.
	 */
	private synchronized boolean connect() {
		if (!_connected) {
			if (_amfConnection == null) {
				_amfConnection = new AMFConnection();
			}
			try {
				SerializationContext context = new SerializationContext();
				// These SerializationContext flags govern how the gateway's reply is turned into
				// Java objects.
				context.legacyMap = true;
				context.createASObjectForMissingType = true;
				_amfConnection.connect(System.getProperty("mcity.gateway", URL), context);
				_connected = true;
			} catch (ClientStatusException cse) {
				cse.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Synchronized like connect, so the direct methods and the worker thread never use the
	 * connection at the same time. The whole argument array is wrapped as one element, so the
	 * gateway receives it as a single parameter.
	 */
	private synchronized Object call(String command, Object[] arguments)
			throws ClientStatusException, ServerStatusException {
		connect();
		return _amfConnection.call(command, new Object[] { arguments });
	}

	/**
	 * Blocking login. A reply counts as success only when it is a six-element array whose first
	 * entry is 0. Entries 1 and 2 then become the user and session ids used in every later header.
	 */
	public void login(int loginType, String passport, String password, int versionCode)
			throws ClientStatusException, ServerStatusException {
		_versionCode = versionCode;
		long currentTime = System.currentTimeMillis();
		Object[] result = (Object[]) call(LOGIN_COMMAND, new Object[] { loginType, passport, password, versionCode, 
			currentTime, PreferencesStore.getReferrerString()});
		if (result != null && result.length == 6 && (Integer) result[0] == 0) {
			onLoginSucceeded(Utils.parseInt(result[1]), Utils.parseInt(result[2]));
		}
	}

	/**
	 * Queued login: the raw arguments go to the worker unbatched, and the reply is passed to the
	 * observer as it is, without this class setting the ids.
	 */
	public void loginAsync(RequestControllerObserver observer, int loginType, String passport,
			String password, int versionCode) {
		_versionCode = versionCode;
		long currentTime = System.currentTimeMillis();
		_requestThread.addTask(observer, LOGIN_COMMAND,
				new Object[] { loginType, passport, password, versionCode, 
			currentTime, PreferencesStore.getReferrerString()}, false);
	}
	
	/**
	 * Blocking call. Wrapping with normal set to true lets this request carry the news flag when a
	 * minute has passed since the last flagged one.
	 */
	public Object sendCommend(String command, String function,
			Object[] arguments) throws ClientStatusException,
			ServerStatusException {

		Object[] data = wrapArguments(command, function, arguments, true);

		return call(GENERAL_COMMAND, data);
	}

	/**
	 * Queued wrapping uses normal set to false, so the flag is decided at send time. The worker
	 * re-wraps the task first, through sendCommend for a lone task or through wrapBatchArguments
	 * for a batch.
	 */
	public void sendCommendAsync(RequestControllerObserver observer,
			String command, String function, Object[] arguments) {
		Object[] data = wrapArguments(command, function, arguments, false);

		boolean batchFlag = false;
		// Only these six farm, material and building actions may be merged with neighbouring
		// queued tasks into one batch call.
		if(function.equals("harvestBuilding") || function.equals("harvestFarm") || 
				function.equals("harvestMaterial") || function.equals("waterFarm") ||
				function.equals("createFarm") || function.equals("createMaterial")){
			
			batchFlag = true;
		}
		_requestThread.addTask(observer, GENERAL_COMMAND, data, batchFlag);
	}
	
	/**
	 * Stamping the time first makes the check in wrapBatchArguments see a gap near zero. This
	 * batch therefore keeps FLAG_NORMAL, and the throttle restarts from now.
	 */
	public Object sendBatchCommend(Request[] requests) throws ClientStatusException,
			ServerStatusException {

	    _lastFetchNewFlagTime = System.currentTimeMillis();
	    
		Object[] data = wrapBatchArguments(requests);

		return call(BATCH_COMMAND, data);
	}
	
	/**
	 * Builds [userId, sessionId, version, flag, scripts, calls]. Scripts holds each request's php,
	 * and calls holds one array per request with the function first and its arguments after.
	 * Example: requests A.f(1) and B.g() give scripts [A, B] and calls [[f, 1], [g]]. A null or
	 * empty array yields null.
	 */
	private Object[] wrapBatchArguments(Request[] requests) {
		if (requests == null) return null;
		
		int len = requests.length;
		if (len <= 0) return null;
		
		Object[] result = new Object[APPEND_ARGUMENT_LENGTH];
		result[0] = _userId;
		result[1] = _sessionId;
		result[2] = _versionCode;
		result[3] = FLAG_NORMAL;
		
		long current = System.currentTimeMillis();
		if (current - _lastFetchNewFlagTime > NEW_FLAG_FETCH_INTERVAL) {
			result[3] = FLAG_NEED_NEWS;
			_lastFetchNewFlagTime = current;
		}
		
		Object[] phps = new Object[len];
		Object[] reqses = new Object[len];
		for (int i = 0; i < len; i++) {
			phps[i] = requests[i].php;
			
			// A request with null arguments still produces a one-element entry holding just its
			// function.
			int paramLength = 0;
			if (requests[i].arguments != null ) {
			    paramLength = requests[i].arguments.length;
			}
			Object[] reqs = new Object[paramLength + 1];
			reqs[0] = requests[i].function;
			
			for (int j = 0; j < paramLength; j++) {
				reqs[j + 1] = requests[i].arguments[j];
			}
			
			reqses[i] = reqs;
		}

		result[4] = phps;
		result[5] = reqses;

		return result;
	}

	/**
	 * Lays out the header, then command and function in slots 4 and 5, then the caller's arguments
	 * from slot 6. For example, arguments 7 and 8 give an eight-element array ending in 7, 8. A
	 * null arguments array is treated as empty.
	 */
	private Object[] wrapArguments(String command, String function,
			Object[] arguments, boolean normal) {
		int len = 0;
		if (arguments != null ) {
		    len = arguments.length;
		}
		Object[] result = new Object[len + APPEND_ARGUMENT_LENGTH];
		result[0] = _userId;
		result[1] = _sessionId;
		result[2] = _versionCode;
		result[3] = FLAG_NORMAL;
		
		// Only wrapping for an immediate send may set the flag and restart the throttle.
		if(normal){
		    long current = System.currentTimeMillis();
		    if (current - _lastFetchNewFlagTime > NEW_FLAG_FETCH_INTERVAL) {
		        result[3] = FLAG_NEED_NEWS;
		        _lastFetchNewFlagTime = current;
		    }
		}
		
		result[4] = command;
		result[5] = function;

		for (int i = 0; i < len; i++) {
			result[i + APPEND_ARGUMENT_LENGTH] = arguments[i];
		}

		return result;
	}

	/**
	 * Inverse of wrapArguments: reads command and function from slots 4 and 5 and copies any slots
	 * after the header into a new array. That array stays null when there are no extra slots.
	 * Arrays shorter than the header give null.
	 */
	private Request unwrapArguments(Object[] arguments) {
		if (arguments == null ) return null;
		if (arguments.length < APPEND_ARGUMENT_LENGTH) return null;
		
		String command = (String) arguments[4];
		String function = (String) arguments[5];
		
		int len = arguments.length - APPEND_ARGUMENT_LENGTH;
		Object[] args = null;
		if (len > 0) {
    		args = new Object[len];
    
    		for (int i = 0; i < len; i++) {
    			args[i] = arguments[i + APPEND_ARGUMENT_LENGTH];
    		}
		}
		
		// The Request comes from the shared pool and is filled by init, which replaces all three
		// of its fields.
		Request r = RequestFactory.get();
		r.init(command, function, args);
		return r;
	}
	
	/**
	 * Stores the ids that wrapArguments and wrapBatchArguments put in header slots 0 and 1.
	 */
	protected void onLoginSucceeded(int userId, int sessionId) {
		_userId = userId;
		_sessionId = sessionId;
	}
	
	/**
	 * The offset is client time minus server time, since server time is computed as now minus the
	 * offset. The method also records the server's current UTC day of month, which turns on the
	 * worker's rollover check.
	 */
	protected void setTimeDifference(long time) {
	    _timeDifference = time;
	    
	    Time t = new Time();
	    t.set(System.currentTimeMillis() - _timeDifference);
	    t.switchTimezone("UTC");
	    _monthDay = t.monthDay;
	}
	
	protected long getTimeDifference() {
	    return _timeDifference;
	}
	
	/**
	 * Client clock shifted by the stored offset; it equals the client clock while no offset has
	 * been set.
	 */
	public long getServerTime() {
	    return System.currentTimeMillis() - _timeDifference;
	}
	
	/**
	 * Single consumer of the task queue. It handles one task or one batch at a time, so queued
	 * calls reach the gateway in queue order.
	 */
	private class RequestThread extends Thread {

        private BlockingQueue<RequestTask> _queue;
        
        /**
         * Tasks of the pass in progress; the list is cleared at the end of each pass.
         */
        private ArrayList<RequestTask> _tasks;
        
        public RequestThread() {
            _queue = new LinkedBlockingQueue<RequestTask>();
            _tasks = new ArrayList<RequestTask>();
        }

        /**
         * The queue has no set capacity, so put does not normally wait.
         */
        private void addTask(RequestTask task) {
            try {
                _queue.put(task);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        private void addTask(RequestControllerObserver observer, String command,
                Object[] arguments, boolean batchFlag) {
            RequestTask task = RequestTaskFactory.get();
            task.init(observer, command, arguments, batchFlag);
            addTask(task);
        }

        /**
         * Each pass checks for a server day change, waits for a task, gathers any batchable
         * followers, sends one call, notifies the observers and returns the tasks to the pool.
         */
        public void run() {
            while (true) {
                try {
                	
                    // refresh the daily data once the server day changes
                    if (_monthDay != 0) {
                        // This check runs before waiting for the next task. A day change during an
                        // idle wait is therefore acted on only after the task that ends the wait
                        // has been sent. The refresh calls below run on this thread.
                        long serverTime = System.currentTimeMillis() - _timeDifference;
                        Time t = new Time();
                        t.set(serverTime);
                        t.switchTimezone("UTC");
                        int monthDay = t.monthDay;
                        if (monthDay != _monthDay) {
                            FriendsModel.getInstance().clearCache();
                            
                            GiftsModel.getInstance().loadOpenGiftChanceAsync();
                            
                            GiftsModel.getInstance().loadLuckyWheelLeftCount();
                            
                            MissionsModel.getInstance().updateDailyMissions();

                            FreeCrystalsModel.getInstance().loadFreeCrystalsList();
                            
                            
                            // Recording the new day after the refreshes makes them run once per
                            // day change.
                            _monthDay = monthDay;
                        }
                    }
                    
                    RequestTask task = _queue.take();
                    _tasks.add(task);

                    // gather the batchable tasks that follow into one batch
                    if (task.batchFlag) {
                        // Only tasks already in the queue are gathered, using non-blocking peek
                        // and poll. The run stops at the first non-batchable task, which stays
                        // queued for the next pass. A batchable task with nothing batchable after
                        // it is sent alone.
                        RequestTask t = _queue.peek();
                        while (t != null) {
                            if (t.batchFlag) {
                                _tasks.add(_queue.poll());
                                t = _queue.peek();
                            } else {
                                break;
                            }
                        }
                    }

                    int size = _tasks.size();
                    // Count of tasks already handled in the batch loop. The catch blocks start
                    // from it, so tasks completed earlier in the batch are not failed again.
                    // Example: an exception while handling the third of five tasks leaves done at
                    // 2, so the tasks at indexes 2, 3 and 4 get requestControllerDidFail.
                    int done = 0;
                    try {
                        if (size > 1) {
                            Request[] requests = new Request[size];

                            for (int i = 0; i < size; i++) {
                                // Each task's wrapped arguments are unpacked and repacked in batch
                                // form, so the batch header is built now with the current ids and
                                // news flag.
                                requests[i] = RequestController.this
                                        .unwrapArguments(_tasks.get(i).arguments);
                            }
                            Object[] args = wrapBatchArguments(requests);
                            Object resultObj = _instance.call(BATCH_COMMAND, args);

                            Object[] result = ResultUnwrapper.getBatchDataFromResult(BATCH_COMMAND,
                                    (Object[])resultObj);
                            
                            // A null unwrapped result fails every task without an exception. A
                            // result count that differs from the number of tasks is reported once
                            // and also fails every task.
                            if(result == null){
                            	for (int i = 0; i < size; i++) {
                                    task = _tasks.get(i);
                                    task.observer.requestControllerDidFail(task, null);
                                }
                            } else if (result.length != size) {
                                ErrorHandler.getInstance().reportClientError(
                                        BATCH_COMMAND, ErrorHandler.ERROR_WRONG_BATCH_RESULT_SIZE, null);

                                for (int i = 0; i < size; i++) {
                                    task = _tasks.get(i);
                                    task.observer.requestControllerDidFail(task, null);
                                }
                            } else {
                                for (int i = 0; i < size; i++) {
                                    task = _tasks.get(i);

                                    // Each entry must be [function name, error code, payload]. A
                                    // nonzero code goes to ErrorHandler and fails only this task,
                                    // while the other tasks in the batch still get their own
                                    // results.
                                    Object[] data = (Object[]) result[i];

                                    String commdFunc = (String) data[0];

                                    if (data.length != 3) {
                                        ErrorHandler.getInstance().reportClientError(
                                                commdFunc, ErrorHandler.ERROR_WRONG_BATCH_RESULT_SIZE,
                                                null);
                                        task.observer.requestControllerDidFail(task, null);
                                    } else {
                                        int errorCode = (Integer) data[1];
                                        if (errorCode != 0) {
                                            ErrorHandler.getInstance()
                                                    .onError(commdFunc, errorCode);

                                            task.observer.requestControllerDidFail(task, null);
                                        } else {
                                            task.observer.requestControllerDidReceiveResponse(task,
                                                    (Object[]) data[2], true);
                                        }
                                    }
                                    done = i + 1;
                                }
                            }
                        } else {
                            // A single task, batchable or not, is sent alone. General commands are
                            // unpacked and resent through sendCommend, which rebuilds the header
                            // and may set the news flag. Other commands, such as login, go to the
                            // gateway with their arguments unchanged.
                            if (task.command.equals(GENERAL_COMMAND)) {
                                Request request = RequestController.this
                                        .unwrapArguments(task.arguments);

                                Object result = _instance.sendCommend(request.php,
                                        request.function, request.arguments);

                                task.observer.requestControllerDidReceiveResponse(task,
                                        (Object[]) result, false);

                            } else {
                                Object result = _instance.call(task.command, task.arguments);

                                task.observer.requestControllerDidReceiveResponse(task,
                                        (Object[]) result, false);
                            }

                        }
                    } catch (ClientStatusException cse) {
                        cse.printStackTrace();
                        
                        // Picks the name reported with the failure: the command itself for login
                        // or a batch command, the batch command when several tasks were merged,
                        // and otherwise the function name in slot 5 of the wrapped arguments. All
                        // three handlers report ERROR_NETWORK_FAIL whatever the exception type.
                        String function;
                        if (task.command.equals(LOGIN_COMMAND) ||
                        		task.command.equals(BATCH_COMMAND)) {
                        	function = task.command;
                        } else {
                        	function = size > 1 ? BATCH_COMMAND : (String) task.arguments[5];
                        }
                        ErrorHandler.getInstance().onError(function, ErrorHandler.ERROR_NETWORK_FAIL);
                        
                        // Fails only the tasks not yet handled, passing the exception to each
                        // observer.
                        for (int i = done; i < size; i++) {
                            task = _tasks.get(i);
                            task.observer.requestControllerDidFail(task, cse);
                        }
                    } catch (ServerStatusException sse) {
                        sse.printStackTrace();
                        
                        String function;
                        if (task.command.equals(LOGIN_COMMAND) ||
                        		task.command.equals(BATCH_COMMAND)) {
                        	function = task.command;
                        } else {
                        	function = size > 1 ? BATCH_COMMAND : (String) task.arguments[5];
                        }
                        ErrorHandler.getInstance().onError(function, ErrorHandler.ERROR_NETWORK_FAIL);
                        
                        for (int i = done; i < size; i++) {
                            task = _tasks.get(i);
                            task.observer.requestControllerDidFail(task, sse);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        
                        String function;
                        if (task.command.equals(LOGIN_COMMAND) ||
                        		task.command.equals(BATCH_COMMAND)) {
                        	function = task.command;
                        } else {
                        	function = size > 1 ? BATCH_COMMAND : (String) task.arguments[5];
                        }
                        ErrorHandler.getInstance().onError(function, ErrorHandler.ERROR_NETWORK_FAIL);
                        
                        for (int i = done; i < size; i++) {
                            task = _tasks.get(i);
                            task.observer.requestControllerDidFail(task, e);
                        }
                    }

                    // Every task goes back to the pool after its callbacks. An observer must not
                    // keep the RequestTask it was given, since a later call may reuse that object.
                    for (int i = 0; i < size; i++) {
                        RequestTaskFactory.free(_tasks.get(i));
                    }
                    _tasks.clear();

                } catch (InterruptedException e) {
                    // An interrupt while waiting is only logged; the loop continues and the thread
                    // never ends.
                    e.printStackTrace();
                }
            }
        }
	}
}
