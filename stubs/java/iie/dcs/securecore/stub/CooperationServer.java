/*
 * Stand-in for the key cooperation server: keeps the server share d2 of each SM2 root key in memory and
 * answers ServerCooperation's calls on the loopback address. Run: CooperationServer <port> <appID:secret>...
 */
package iie.dcs.securecore.stub;

import static iie.dcs.securecore.data.ResultCode.*;
import static iie.dcs.securecore.stub.SecureCore.*;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import iie.dcs.securecore.comm.KeyInfo;
import iie.dcs.utils.LogUtils;
import iie.dcs.utils.StringUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Serves each request on the loopback address by taking the operation from the URI path after its
 * leading slash, reading the body as a JSON map of strings, and replying with HTTP 200 and a JSON
 * object whose status field holds a result code value. A synchronized answer method keeps the key
 * records and their d2 shares in in-memory maps, so a restart loses every key.
 */
public final class CooperationServer
{
	private static final String TAG = "SC-SERVER";
	private static final Gson GSON = new Gson();
	private final Map<String, String> secrets = new HashMap<String, String>();
	private final Map<String, KeyInfo> keys = new HashMap<String, KeyInfo>();
	private final Map<String, BigInteger> shares = new HashMap<String, BigInteger>(); // d2 by keyID

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		LogUtils.i(TAG, "listening on " + server.getAddress());
	}

	// a server on the port (0 for any free one) for the apps given as appID:secret
	public static HttpServer start(int port, String... apps) throws IOException
	{
		CooperationServer cooperation = new CooperationServer();
		for (String app : apps)
			cooperation.secrets.put(app.split(":", 2)[0], app.split(":", 2)[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange ->
		{
			Map<String, String> in = GSON.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Map.class);
			Map<String, Object> out = new HashMap<String, Object>();
			out.put("status", cooperation.answer(exchange.getRequestURI().getPath().substring(1), in, out));
			byte[] body = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	private synchronized long answer(String op, Map<String, String> in, Map<String, Object> out)
	{
		if (op.equals("auth"))
			return in.get("appSecret") != null && in.get("appSecret").equals(secrets.get(in.get("appID"))) ? SAR_OK.value() : SAR_FAIL.value();
		if (op.equals("genkey"))
		{
			// P = d2⁻¹·P1 − G
			BigInteger share = random();
			KeyInfo key = new KeyInfo();
			key.setKeyID(UUID.randomUUID().toString());
			key.setRandom(in.get("random"));
			key.setClientPubKey(in.get("localPubKey"));
			key.setServerPubKey(hex(bytes(point(StringUtils.hexStringToBytes(in.get("localPubKey"))).multiply(share.modInverse(N)).subtract(G))));
			keys.put(key.getKeyID(), key);
			shares.put(key.getKeyID(), share);
			out.put("keyID", key.getKeyID());
			out.put("pubKey", key.getServerPubKey());
			return SAR_OK.value();
		}
		KeyInfo key = keys.get(in.get("keyID"));
		if (key == null)
			return SAR_KEYNOTFOUNDERR.value();
		BigInteger share = shares.get(key.getKeyID());
		switch (op)
		{
			case "sign":
				// q = Q1‖e; (x1, ·) = k3·Q1 + k2·G, r = (e + x1) mod n, s2 = d2·k3, s3 = d2·(r + k2)
				byte[] q = StringUtils.hexStringToBytes(in.get("q"));
				BigInteger k2 = random(), k3 = random();
				BigInteger x1 = number(bytes(point(q).multiply(k3).add(G.multiply(k2))), 0);
				BigInteger r = number(q, 64).add(x1).mod(N);
				out.put("signature", hex(bytes(r)) + hex(bytes(share.multiply(k3).mod(N))) + hex(bytes(share.multiply(r.add(k2)).mod(N))));
				return SAR_OK.value();
			case "decrypt":
				out.put("plain", hex(bytes(point(StringUtils.hexStringToBytes(in.get("cipher"))).multiply(share.modInverse(N)))));
				return SAR_OK.value();
			case "backup":
				key.setRandom(in.get("random"));
				return SAR_OK.value();
			case "recovery":
				out.put("key", key);
				return SAR_OK.value();
			default:
				return SAR_NOTSUPPORTYETERR.value();
		}
	}

	private static String hex(byte[] bytes)
	{
		return StringUtils.bytesToHexString(bytes);
	}
}
