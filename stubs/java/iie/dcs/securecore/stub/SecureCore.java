/*
 * Stand-in for the native core of sc-lib: the logic behind CoreLib's native methods, each a static
 * method of the same name and parameters, bound to CoreLib by stubs/sc-lib.c. Crypto by BouncyCastle.
 */
package iie.dcs.securecore.stub;

import static iie.dcs.securecore.data.ResultCode.*;

import iie.dcs.securecore.CoreLib;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.comm.KeyInfo;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.PINInfo;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.utils.LogUtils;
import iie.dcs.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.params.KDFParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

public final class SecureCore
{
	private static final String TAG = "SC-CORE";
	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	static final BigInteger N = SM2.getN();
	static final ECPoint G = SM2.getG();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private static final byte[] USER_ID = "1234567812345678".getBytes(StandardCharsets.UTF_8);

	// thrown to end a call with a result code
	private static final class Failure extends RuntimeException
	{
		final long code;

		Failure(ResultCode result)
		{
			super(result.name());
			code = result.value();
		}
	}

	private static class App implements Serializable
	{
		String[] pins; // 0 admin, 1 user
		long[] maxRetry;
		long[] remainRetry;
		boolean[] changed = new boolean[2];
		Map<String, Container> containers = new LinkedHashMap<String, Container>();
		Map<String, AppFile> files = new LinkedHashMap<String, AppFile>();
		transient long login; // 0x01 admin, 0x10 user
	}

	private static class Container implements Serializable
	{
		long type; // 0 empty, 1 RSA, 2 ECC
		byte[][] certificates = new byte[2][]; // 0 sign, 1 encrypt
		boolean rootKey; // the sign key pair is the root key
		BigInteger encKey;
		KeyPair[] rsaKeys = new KeyPair[2];
	}

	private static class AppFile implements Serializable
	{
		byte[] data;
		long readRights;
		long writeRights;
	}

	private static class State implements Serializable
	{
		byte[] devAuthKey;
		String keyID;
		byte[] rootPubKey; // P
		byte[] localPubKey; // P1
		byte[] random; // rand1‖rand2
		byte[] dataKeyCipher; // the DEK's SM2 ciphertext under P, ECCCIPHERBLOB bytes
		byte[] sealed; // the applications encrypted under the DEK
		LinkedHashMap<String, App> apps = new LinkedHashMap<String, App>();
	}

	private static State state = new State();
	private static byte[] dataKey;
	private static byte[] pendingRandom;
	private static byte[] pendingLocalPubKey;
	private static String dataDir;
	private static String userDir;
	private static final Map<Long, Object> handles = new HashMap<Long, Object>();
	private static long lastHandle = 0;

	// names, descriptors and type codes (return type first) of CoreLib's natives that this class has
	public static String[] natives()
	{
		List<String> list = new ArrayList<String>();
		for (Method method : CoreLib.class.getDeclaredMethods())
		{
			if (!Modifier.isNative(method.getModifiers()))
				continue;
			try
			{
				SecureCore.class.getDeclaredMethod(method.getName(), method.getParameterTypes());
			}
			catch (NoSuchMethodException ex)
			{
				continue;
			}
			String codes = method.getReturnType().descriptorString().substring(0, 1);
			for (Class<?> type : method.getParameterTypes())
				codes += type.descriptorString().charAt(0);
			Collections.addAll(list, method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()).toMethodDescriptorString(), codes);
		}
		return list.toArray(new String[0]);
	}

	// the result code of a call that threw
	public static long failure(Throwable ex)
	{
		if (ex instanceof Failure)
			return ((Failure) ex).code;
		LogUtils.e(TAG, "call failed: " + ex);
		return ex instanceof IllegalBlockSizeException ? SAR_INDATALENERR.value() : SAR_FAIL.value();
	}

	public static void init()
	{
		LogUtils.i(TAG, "init");
	}

	// device management
	public static long InitializeJNI(String dataDir, String userDir) throws Exception
	{
		File file = new File(dataDir, "securecore.dat");
		check(file.getParentFile().isDirectory(), SAR_FILEERR);
		state = file.exists() ? (State) deserialize(Files.readAllBytes(file.toPath())) : new State();
		SecureCore.dataDir = dataDir;
		SecureCore.userDir = userDir;
		dataKey = null;
		handles.clear();
		return SAR_OK.value();
	}

	public static void Finalize() throws Exception
	{
		seal();
		if (dataDir != null)
			Files.write(new File(dataDir, "securecore.dat").toPath(), serialize(state));
		state = new State();
		dataDir = null;
		userDir = null;
		handles.clear();
	}

	public static long CheckCallingAppDirectory(String appDir)
	{
		return userDir != null && userDir.equals(appDir) ? SAR_OK.value() : SAR_FAIL.value();
	}

	public static long ChangeDevAuthKey(byte[] authKey)
	{
		check(authKey.length == 16, SAR_INVALIDPARAMERR);
		state.devAuthKey = authKey.clone();
		return SAR_OK.value();
	}

	public static long CheckAuthorization(String appID)
	{
		return dataDir != null && new File(dataDir, appID + ".auth").isFile() ? SAR_OK.value() : SAR_FAIL.value();
	}

	public static long GenRandom(byte[] random)
	{
		RANDOM.nextBytes(random);
		return SAR_OK.value();
	}

	public static long CloseHandle(long handle, long handleType)
	{
		return handles.remove(handle) != null ? SAR_OK.value() : SAR_INVALIDHANDLEERR.value();
	}

	// application management
	public static long CreateApplication(String appName, String adminPIN, int adminRights, String userPIN, int userRights, int createFlags, Handle appHandle)
	{
		check(!state.apps.containsKey(appName), SAR_APPLICATIONEXISTS);
		App app = new App();
		app.pins = new String[] {adminPIN, userPIN};
		app.maxRetry = new long[] {adminRights, userRights};
		app.remainRetry = app.maxRetry.clone();
		state.apps.put(appName, app);
		return open(app, appHandle);
	}

	public static long EnumApplications(String devName, List<String> appNames)
	{
		appNames.addAll(state.apps.keySet());
		return SAR_OK.value();
	}

	public static long DeleteApplication(String appName)
	{
		return state.apps.remove(appName) != null ? SAR_OK.value() : SAR_APPLICATIONNOTEXISTS.value();
	}

	public static long OpenApplication(String appName, Handle appHandle)
	{
		App app = state.apps.get(appName);
		return app != null ? open(app, appHandle) : SAR_APPLICATIONNOTEXISTS.value();
	}

	public static long CloseApplication(long appHandle)
	{
		handle(appHandle, App.class);
		return CloseHandle(appHandle, 0);
	}

	// pin management
	public static long VerifyPIN(long appHandle, long pinType, String pin, PLong retryCount)
	{
		App app = handle(appHandle, App.class);
		check(pinType == 0 || pinType == 1, SAR_INVALIDPARAMERR);
		int type = (int) pinType;
		if (app.remainRetry[type] > 0 && app.pins[type].equals(pin))
		{
			app.remainRetry[type] = app.maxRetry[type];
			app.login = type == 0 ? 0x01 : 0x10;
			return SAR_OK.value();
		}
		if (app.remainRetry[type] > 0)
			app.remainRetry[type]--;
		retryCount.setValue(app.remainRetry[type]);
		return app.remainRetry[type] > 0 ? SAR_PININCORRECT.value() : SAR_PINLOCKED.value();
	}

	public static long ChangePIN(long appHandle, long pinType, String oldPIN, String newPIN, PLong retryCount)
	{
		long ret = VerifyPIN(appHandle, pinType, oldPIN, retryCount);
		if (ret == SAR_OK.value())
			setPIN(handle(appHandle, App.class), (int) pinType, newPIN);
		return ret;
	}

	public static long GetPINInfo(long appHandle, long pinType, PINInfo pinInfo)
	{
		App app = handle(appHandle, App.class);
		check(pinType == 0 || pinType == 1, SAR_INVALIDPARAMERR);
		pinInfo.setMaxRetryCount(app.maxRetry[(int) pinType]);
		pinInfo.setRemainRetryCount(app.remainRetry[(int) pinType]);
		pinInfo.setDefaultPin(!app.changed[(int) pinType]);
		return SAR_OK.value();
	}

	public static long UnlockPIN(long appHandle, String adminPIN, String newPIN, PLong retryCount)
	{
		long ret = VerifyPIN(appHandle, 0, adminPIN, retryCount);
		if (ret == SAR_OK.value())
			setPIN(handle(appHandle, App.class), 1, newPIN);
		return ret;
	}

	private static void setPIN(App app, int type, String pin)
	{
		app.pins[type] = pin;
		app.changed[type] = true;
		app.remainRetry[type] = app.maxRetry[type];
	}

	public static long ClearSecureState(long appHandle)
	{
		handle(appHandle, App.class).login = 0;
		return SAR_OK.value();
	}

	// container management
	public static long CreateContainer(long appHandle, String containerName, Handle containerHandle)
	{
		App app = handle(appHandle, App.class);
		check(!app.containers.containsKey(containerName), SAR_FAIL);
		Container container = new Container();
		app.containers.put(containerName, container);
		return open(container, containerHandle);
	}

	public static long DeleteContainer(long appHandle, String containerName)
	{
		return handle(appHandle, App.class).containers.remove(containerName) != null ? SAR_OK.value() : SAR_INVALIDPARAMERR.value();
	}

	public static long EnumContainers(long appHandle, List<String> containerNames)
	{
		containerNames.addAll(handle(appHandle, App.class).containers.keySet());
		return SAR_OK.value();
	}

	public static long OpenContainer(long appHandle, String containerName, Handle containerHandle)
	{
		Container container = handle(appHandle, App.class).containers.get(containerName);
		return container != null ? open(container, containerHandle) : SAR_INVALIDPARAMERR.value();
	}

	public static long CloseContainer(long containerHandle)
	{
		handle(containerHandle, Container.class);
		return CloseHandle(containerHandle, 0);
	}

	public static long GetContainerType(long containerHandle, PLong containerType)
	{
		containerType.setValue(handle(containerHandle, Container.class).type);
		return SAR_OK.value();
	}

	// certificate management
	public static long ImportCertificate(long containerHandle, boolean isSignCertificate, byte[] certificate)
	{
		handle(containerHandle, Container.class).certificates[isSignCertificate ? 0 : 1] = certificate.clone();
		return SAR_OK.value();
	}

	public static long ExportCertificate(long containerHandle, boolean isSignCertificate, ByteArray certificate)
	{
		certificate.setByteArray(handle(containerHandle, Container.class).certificates[isSignCertificate ? 0 : 1]);
		return certificate.getByteArray() != null ? SAR_OK.value() : SAR_CERTNOTFOUNDERR.value();
	}

	// file management
	public static long CreateFile(long appHandle, String fileName, long readRights, long writeRights, long fileSize)
	{
		App app = handle(appHandle, App.class);
		check(!app.files.containsKey(fileName), SAR_FILEALREADYEXIST);
		AppFile file = new AppFile();
		file.data = new byte[(int) fileSize];
		file.readRights = readRights;
		file.writeRights = writeRights;
		app.files.put(fileName, file);
		return SAR_OK.value();
	}

	public static long DeleteFile(long appHandle, String fileName)
	{
		return handle(appHandle, App.class).files.remove(fileName) != null ? SAR_OK.value() : SAR_FILENOTEXIST.value();
	}

	public static long EnumFiles(long appHandle, List<String> fileNames)
	{
		fileNames.addAll(handle(appHandle, App.class).files.keySet());
		return SAR_OK.value();
	}

	public static long ReadFile(long appHandle, String fileName, long offset, long size, ByteArray outData)
	{
		AppFile file = file(appHandle, fileName, true);
		check(offset >= 0 && size >= 0 && offset <= file.data.length, SAR_INDATALENERR);
		outData.setByteArray(Arrays.copyOfRange(file.data, (int) offset, (int) Math.min(offset + size, file.data.length)));
		return SAR_OK.value();
	}

	public static long WriteFile(long appHandle, String fileName, long offset, byte[] inData, long size)
	{
		AppFile file = file(appHandle, fileName, false);
		check(offset >= 0 && size >= 0 && size <= inData.length && offset + size <= file.data.length, SAR_INDATALENERR);
		System.arraycopy(inData, 0, file.data, (int) offset, (int) size);
		return SAR_OK.value();
	}

	public static long GetFileInfo(long appHandle, String fileName, FileAttribute fileInfo)
	{
		AppFile file = handle(appHandle, App.class).files.get(fileName);
		check(file != null, SAR_FILENOTEXIST);
		fileInfo.setFileName(fileName);
		fileInfo.setFileSize(file.data.length);
		fileInfo.setReadRights(file.readRights);
		fileInfo.setWriteRights(file.writeRights);
		return SAR_OK.value();
	}

	// a file whose read or write rights, 0x00 never, 0x01 admin, 0x10 user, 0xFF anyone, match who is logged in
	private static AppFile file(long appHandle, String fileName, boolean read)
	{
		App app = handle(appHandle, App.class);
		AppFile file = app.files.get(fileName);
		check(file != null, SAR_FILENOTEXIST);
		long rights = read ? file.readRights : file.writeRights;
		check(rights == 0xFF || (rights & app.login) != 0, SAR_USERNOTLOGGEDIN);
		return file;
	}

	private static void check(boolean condition, ResultCode result)
	{
		if (!condition)
			throw new Failure(result);
	}

	private static long open(Object object, Handle handle)
	{
		handles.put(++lastHandle, object);
		handle.setHandle(lastHandle);
		return SAR_OK.value();
	}

	private static <T> T handle(long handle, Class<T> type)
	{
		Object object = handles.get(handle);
		check(type.isInstance(object), SAR_INVALIDHANDLEERR);
		return type.cast(object);
	}

	private static byte[] serialize(Object object) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes))
		{
			out.writeObject(object);
		}
		return bytes.toByteArray();
	}

	private static Object deserialize(byte[] bytes) throws Exception
	{
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)))
		{
			return in.readObject();
		}
	}

	// the applications go under the DEK and out of memory
	private static void seal() throws Exception
	{
		if (dataKey != null)
		{
			state.sealed = sm4(Cipher.ENCRYPT_MODE, dataKey, serialize(state.apps));
			state.apps = new LinkedHashMap<String, App>();
			dataKey = null;
		}
	}

	private static byte[] sm4(int mode, byte[] key, byte[] data) throws Exception
	{
		Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", BC);
		cipher.init(mode, new SecretKeySpec(key, "SM4"));
		return cipher.doFinal(data);
	}
}
