/*
 * Sends key-cooperation requests as JSON over HTTP and maps the replies onto response classes. One
 * shared instance holds the root directory and the server list, which callers set first; with an
 * empty list every call returns the failure response at once. All calls go through post, which
 * tries the servers in list order and falls back to failure's SAR_FAIL response.
 */
package iie.dcs.securecore.comm;

import com.google.gson.Gson;
import iie.dcs.securecore.comm.response.AuthAppResponse;
import iie.dcs.securecore.comm.response.DecryptResponse;
import iie.dcs.securecore.comm.response.GenKeyResponse;
import iie.dcs.securecore.comm.response.KeyBackupResponse;
import iie.dcs.securecore.comm.response.KeyRecoveryResponse;
import iie.dcs.securecore.comm.response.SignDataResponse;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.utils.LogUtils;

import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServerCooperation
{
	private static final String TAG = "SC-COMM";
	/**
	 * Created lazily; the method is synchronized so that concurrent first calls share one
	 * instance.
	 */
	private static ServerCooperation mInstance = null;
	private final Gson gson = new Gson();
	private String rootDir;
	private List<InetSocketAddress> serverList = List.of();

	public static synchronized ServerCooperation getInstance()
	{
		if (mInstance == null)
			mInstance = new ServerCooperation();
		return mInstance;
	}

	public boolean setRootDir(String dir)
	{
		rootDir = dir;
		// mkdirs gives false for an existing directory, so isDirectory counts that case as
		// success; rootDir is kept even when the result is false.
		return new File(dir).mkdirs() || new File(dir).isDirectory();
	}

	public void setServerInfo(String ip, int port)
	{
		setServerList(List.of(InetSocketAddress.createUnresolved(ip, port)));
	}

	public void setServerList(List<InetSocketAddress> list)
	{
		// An unmodifiable snapshot: later edits to the caller's list have no effect, and null
		// elements throw.
		serverList = List.copyOf(list);
	}

	// posts the named arguments to each server in turn, the first that answers gives the response
	private <T> T post(String op, Class<T> type, String... args)
	{
		Map<String, String> body = new HashMap<String, String>();
		// Arguments are name, value pairs, so "keyID", k gives {"keyID": k}. An odd count throws
		// ArrayIndexOutOfBoundsException before any server is tried, and a repeated name keeps its
		// last value.
		for (int i = 0; i < args.length; i += 2)
			body.put(args[i], args[i + 1]);
		for (InetSocketAddress server : serverList)
		{
			try
			{
				HttpURLConnection conn = (HttpURLConnection) new URL("http://" + server.getHostString() + ":" + server.getPort() + "/" + op).openConnection();
				// Only the connect step is bounded, at 5000 ms; reading uses the connection's
				// default timeout.
				conn.setConnectTimeout(5000);
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream())
				{
					out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
				}
				// Error statuses make getInputStream throw. That, a refused connection or bad JSON
				// is caught below, and the next server is tried.
				try (InputStreamReader in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))
				{
					return gson.fromJson(in, type);
				}
			}
			catch (Exception ex)
			{
				LogUtils.e(TAG, op + ": server " + server + " failed: " + ex);
			}
		}
		return failure(type);
	}

	// a response with status SAR_FAIL
	private <T> T failure(Class<T> type)
	{
		// Gson accepts the unquoted name; every other field keeps its default, null or 0.
		return gson.fromJson("{status:" + ResultCode.SAR_FAIL.value() + "}", type);
	}

	public AuthAppResponse checkAppIDAndToken(String appID, String appSecret, String deviceID)
	{
		AuthAppResponse response = post("auth", AuthAppResponse.class, "appID", appID, "appSecret", appSecret, "deviceID", deviceID);
		if (response.getStatus() == 0L)
		{
			try
			{
				// Writes deviceID to appID.auth under rootDir, replacing any older file. If the
				// write fails, the server's acceptance becomes a failure response.
				Files.writeString(new File(rootDir, appID + ".auth").toPath(), deviceID);
			}
			catch (Exception ex)
			{
				LogUtils.e(TAG, "checkAppIDAndToken: cannot write authorization: " + ex);
				return failure(AuthAppResponse.class);
			}
		}
		return response;
	}

	public GenKeyResponse generateKey(String random, String localPubKey)
	{
		return post("genkey", GenKeyResponse.class, "random", random, "localPubKey", localPubKey);
	}

	public SignDataResponse signData(String keyID, String q)
	{
		return post("sign", SignDataResponse.class, "keyID", keyID, "q", q);
	}

	public DecryptResponse decrypt(String keyID, String cipher)
	{
		return post("decrypt", DecryptResponse.class, "keyID", keyID, "cipher", cipher);
	}

	public KeyBackupResponse backupKey(String keyID, String random)
	{
		return post("backup", KeyBackupResponse.class, "keyID", keyID, "random", random);
	}

	public KeyRecoveryResponse recovery(String keyID)
	{
		return post("recovery", KeyRecoveryResponse.class, "keyID", keyID);
	}
}
