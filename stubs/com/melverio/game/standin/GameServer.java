// Stands in for the game's AMF server: an in-memory HTTP gateway on 127.0.0.1 answering Login, Command and BatchCommand calls.
package com.melverio.game.standin;

import com.melverio.game.util.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import flex.messaging.io.MessageIOConstants;
import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.ActionMessage;
import flex.messaging.io.amf.AmfMessageDeserializer;
import flex.messaging.io.amf.AmfMessageSerializer;
import flex.messaging.io.amf.MessageBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class GameServer {

	private static final String GATEWAY_PATH = "/amfphp/gateway.php";

	/** One clientToLog report. */
	public record ClientLog(String function, int errorCode, String model, int sdk, String trace) {}

	private static final int LOGIN_REGISTER = 1;
	private static final int LOGIN_LOGIN = 2;
	private static final int ERROR_CRITICAL = 1;
	private static final int ERROR_SESSION_INVALID = 3;

	private final HttpServer _http;
	private final HashMap<String, City> _byPassport = new HashMap<>();
	private final HashMap<Integer, City> _byUserId = new HashMap<>();
	private final List<ClientLog> _clientLogs = new ArrayList<>();
	private final List<String> _calls = new ArrayList<>();
	private final Random _random = new Random();
	private int _nextUserId = 10001;
	private int _bestVersion = 1;
	private int _minVersion;
	private String _storePackage;
	private boolean _dropLastBatchResult;

	public GameServer(int port) throws IOException {
		_http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_http.createContext("/", this::handle);
	}

	public void start() {
		_http.start();
	}

	public void stop() {
		_http.stop(0);
	}

	public String getGatewayUrl() {
		return getBaseUrl() + GATEWAY_PATH;
	}

	private String getBaseUrl() {
		return "http://127.0.0.1:" + _http.getAddress().getPort();
	}

	String getAnnounceUrl() {
		return getBaseUrl() + "/announce.html";
	}

	String getIconUrl(int cid) {
		return getBaseUrl() + "/icons/free_crystal_" + cid + ".png";
	}

	/** Creates an account with a freshly seeded city, as a registration would; returns its user id. */
	public synchronized int addAccount(String passport, String md5Password, String name, int level) {
		if (_byPassport.containsKey(passport)) {
			throw new IllegalArgumentException("passport taken: " + passport);
		}
		return createAccount(passport, md5Password, name, level).userId;
	}

	/** The account's city, for tests that look at the server's side; null when there is none. */
	public synchronized City getCity(String passport) {
		return _byPassport.get(passport);
	}

	public synchronized List<ClientLog> getClientLogs() {
		return new ArrayList<>(_clientLogs);
	}

	/** The functions called, in order: a single command as its name, a batch as "batch:" and its names joined by commas. */
	public synchronized List<String> getCalls() {
		return new ArrayList<>(_calls);
	}

	/** Login refuses clients older than versionCode with error 5, naming packageName as the one to install. */
	public synchronized void setMinVersion(int versionCode, String packageName) {
		_minVersion = versionCode;
		_storePackage = packageName;
	}

	/** While set, BatchCommand runs every request but leaves the last result out of its answer (a faulty server, for tests). */
	public synchronized void setDropLastBatchResult(boolean drop) {
		_dropLastBatchResult = drop;
	}

	/** The version code login answers as the best one (the client suggests an update when it is older). */
	public synchronized void setBestVersion(int versionCode) {
		_bestVersion = versionCode;
	}

	public static void main(String[] args) throws IOException {
		GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.start();
		System.out.println(server.getGatewayUrl());
	}

	private City createAccount(String passport, String md5Password, String name, int level) {
		int userId = _nextUserId++;
		City city = new City(this, userId, passport, md5Password, name == null ? "Player" + userId : name, level,
				System.currentTimeMillis());
		_byPassport.put(passport, city);
		_byUserId.put(userId, city);
		return city;
	}

	boolean nameTaken(String name, City asker) {
		for (City city : _byUserId.values()) {
			if (city != asker && city.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	void rebind(City city, String passport) {
		_byPassport.remove(city.passport);
		city.passport = passport;
		_byPassport.put(passport, city);
	}

	void log(ClientLog log) {
		_clientLogs.add(log);
	}

	/** Whether the store paid for this signed purchase; billing is not reachable here, so never. */
	protected boolean isPaid(String signature, String signedData) {
		return false;
	}

	int random(int bound) {
		return _random.nextInt(bound);
	}

	private static SerializationContext context() {
		SerializationContext context = new SerializationContext();
		context.legacyCollection = false;
		context.legacyMap = true;
		context.createASObjectForMissingType = true;
		return context;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			ActionMessage request = new ActionMessage();
			AmfMessageDeserializer deserializer = new AmfMessageDeserializer();
			deserializer.initialize(context(), exchange.getRequestBody(), null);
			deserializer.readMessage(request, new ActionContext());

			ActionMessage response = new ActionMessage(MessageIOConstants.AMF3);
			for (int i = 0; i < request.getBodyCount(); i++) {
				MessageBody body = request.getBody(i);
				Object[] args = (Object[]) ((Object[]) body.getData())[0];
				Object result;
				synchronized (this) {
					result = answer(body.getTargetURI(), args, System.currentTimeMillis());
				}
				response.addBody(new MessageBody(body.getResponseURI() + "/onResult", null, result));
			}

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			AmfMessageSerializer serializer = new AmfMessageSerializer();
			serializer.initialize(context(), bytes, null);
			serializer.writeMessage(response);
			exchange.getResponseHeaders().set("Content-Type", MessageIOConstants.AMF_CONTENT_TYPE);
			exchange.sendResponseHeaders(200, bytes.size());
			try (OutputStream out = exchange.getResponseBody()) {
				bytes.writeTo(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private Object[] answer(String target, Object[] args, long now) {
		switch (target) {
		case "Login.processLogin": return login(args, now);
		case "Command.sendCommand": return command(args, now);
		case "BatchCommand.sendCommand": return batch(args, now);
		default: return new Object[] { ERROR_CRITICAL, "unknown target " + target };
		}
	}

	/** args [loginType, passport, password, versionCode, clientTimeMs, referrer]. */
	private Object[] login(Object[] args, long now) {
		int type = Utils.parseInt(args[0]);
		String passport = (String) args[1];
		String password = (String) args[2];
		if (Utils.parseInt(args[3]) < _minVersion) {
			return new Object[] { 5, "client too old", _minVersion, _storePackage,
					"This version is no longer supported. Please install the new version." };
		}
		City city;
		if (type == LOGIN_REGISTER) {
			if (passport == null || passport.isEmpty()) {
				return new Object[] { 10002, "no passport" };
			}
			if (passport.length() < Configs.PASSPORT_MIN) {
				return new Object[] { 10006, "passport too short" };
			}
			if (passport.length() > Configs.PASSPORT_MAX) {
				return new Object[] { 10007, "passport too long" };
			}
			if (_byPassport.containsKey(passport)) {
				return new Object[] { 10003, "passport taken" };
			}
			city = createAccount(passport, password, null, 2);
		} else if (type == LOGIN_LOGIN) {
			city = _byPassport.get(passport);
			if (city == null || !city.password.equals(password)) {
				return new Object[] { 10001, "wrong passport or password" };
			}
		} else {
			return new Object[] { 1003, "unknown login type" };
		}
		city.sessionId = 1 + _random.nextInt((1 << 28) - 2);
		city.referrer = (String) args[5];
		return new Object[] { 0, city.userId, city.sessionId, _bestVersion, args[4], (int) (now / 1000) };
	}

	private City session(Object[] args) {
		City city = _byUserId.get(Utils.parseInt(args[0]));
		if (city == null || city.sessionId == 0 || city.sessionId != Utils.parseInt(args[1])) {
			return null;
		}
		return city;
	}

	/** args [userId, sessionId, versionCode, flag, php, function, args...]. */
	private Object[] command(Object[] args, long now) {
		String php = (String) args[4];
		String function = (String) args[5];
		City city = session(args);
		if (city == null) {
			return new Object[] { ERROR_SESSION_INVALID, php, function, "session invalid" };
		}
		city.beginRequest(now);
		_calls.add(function);
		Object[] data;
		try {
			data = city.call(function, Arrays.copyOfRange(args, 6, args.length), now);
		} catch (City.Refusal refusal) {
			data = refusal.data;
		}
		if (data == null) {
			return new Object[] { ERROR_CRITICAL, php, function, "unknown function" };
		}
		return new Object[] { 0, php, function, data, city.userFlag(), newFlag(city, args[3]) };
	}

	/** args [userId, sessionId, versionCode, flag, phps[], requests[]], each request [function, args...]. */
	private Object[] batch(Object[] args, long now) {
		City city = session(args);
		if (city == null) {
			return new Object[] { ERROR_SESSION_INVALID, "session invalid" };
		}
		city.beginRequest(now);
		Object[] requests = (Object[]) args[5];
		Object[] results = new Object[requests.length];
		StringBuilder names = new StringBuilder("batch:");
		for (int i = 0; i < requests.length; i++) {
			Object[] request = (Object[]) requests[i];
			String function = (String) request[0];
			names.append(i == 0 ? "" : ",").append(function);
			Object[] data;
			int code = 0;
			try {
				data = city.call(function, Arrays.copyOfRange(request, 1, request.length), now);
				if (data == null) {
					code = ERROR_CRITICAL;
					data = new Object[] { code };
				}
			} catch (City.Refusal refusal) {
				code = Utils.parseInt(refusal.data[0]);
				data = refusal.data;
			}
			results[i] = new Object[] { function, code, data };
		}
		_calls.add(names.toString());
		if (_dropLastBatchResult) {
			results = Arrays.copyOf(results, results.length - 1);
		}
		return new Object[] { 0, results, city.userFlag(), newFlag(city, args[3]) };
	}

	/** The event bits go out when the client asks for news (flag 1). */
	private static int newFlag(City city, Object flag) {
		return Utils.parseInt(flag) == 1 ? city.newFlag() : 0;
	}
}
