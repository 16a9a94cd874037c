/*
 * Stand-in for the native core of sc-lib: the logic behind CoreLib's native methods, each a static
 * method of the same name and parameters, bound to CoreLib by stubs/sc-lib.c. Crypto by BouncyCastle.
 */
package iie.dcs.securecore.stub;

import static iie.dcs.securecore.data.ResultCode.*;

import iie.dcs.securecore.CoreLib;
import iie.dcs.securecore.blob.*;
import iie.dcs.securecore.comm.KeyInfo;
import iie.dcs.securecore.data.*;
import iie.dcs.utils.LogUtils;
import iie.dcs.utils.StringUtils;

import java.io.*;
import java.lang.invoke.MethodType;
import java.lang.reflect.*;
import java.math.BigInteger;
import java.nio.*;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;

import javax.crypto.*;
import javax.crypto.spec.*;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.*;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.agreement.SM2KeyExchange;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.generators.KDF2BytesGenerator;
import org.bouncycastle.crypto.macs.CBCBlockCipherMac;
import org.bouncycastle.crypto.params.*;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.BigIntegers;

/**
 * Emulates the secure core in plain Java: each public static method takes the arguments of the
 * CoreLib native of the same name and returns a ResultCode value, and any failure raised through
 * check as a Failure is turned back into its code by failure(). Applications, containers, PINs and
 * files live in one State object that InitializeJNI reads from securecore.dat in the data
 * directory and Finalize writes back. The data encryption key, the pending root-key values, the
 * login flags and the open handles are held outside that saved state, so they do not survive a
 * restart. Every opened object goes into one handle map under an ever-increasing number, and
 * handle() answers SAR_INVALIDHANDLEERR when the number's object is not of the expected class. For
 * the root key, the client keeps only rand1‖rand2; a PIN turns these into the share d1, which is
 * accepted only when G·d1⁻¹ equals the stored local public key. Cooperative signing and decryption
 * then combine that share with the server's partial results.
 */
public final class SecureCore
{
	private static final String TAG = "SC-CORE";
	private static final X9ECParameters SM2 = GMNamedCurves.getByName("sm2p256v1");
	static final BigInteger N = SM2.getN();
	static final ECPoint G = SM2.getG();
	private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2);
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private static final long SGD_SM4_ECB = 0x401;
	private static final long SGD_SM4_CBC = 0x402;
	private static final byte[] USER_ID = "1234567812345678".getBytes(StandardCharsets.UTF_8);

	// thrown to end a call with a result code
	private static final class Failure extends RuntimeException
	{
		final long code;

		Failure(ResultCode result)
		{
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
		Map<String, App> apps = new LinkedHashMap<String, App>();
	}

	private static State state = new State();
	private static byte[] dataKey;
	private static byte[] pendingRandom;
	private static byte[] pendingLocalPubKey;
	private static String dataDir;
	private static String userDir;
	private static final Map<Long, Object> handles = new HashMap<Long, Object>();
	private static long lastHandle = 0;

	// names, descriptors and type codes (return type first) of CoreLib's natives
	public static String[] natives()
	{
		List<String> list = new ArrayList<String>();
		for (Method method : CoreLib.class.getDeclaredMethods())
		{
			if (!Modifier.isNative(method.getModifiers()))
				continue;
			String codes = method.getReturnType().descriptorString().substring(0, 1);
			for (Class<?> type : method.getParameterTypes())
				codes += type.descriptorString().charAt(0);
			Collections.addAll(list, method.getName(), MethodType.methodType(method.getReturnType(), method.getParameterTypes()).descriptorString(), codes);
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
		state = new State();
		if (file.exists())
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
			{
				state = (State) in.readObject();
			}
		SecureCore.dataDir = dataDir;
		SecureCore.userDir = userDir;
		dataKey = null;
		handles.clear();
		return SAR_OK.value();
	}

	public static void Finalize() throws Exception
	{
		if (dataDir != null)
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dataDir, "securecore.dat"))))
			{
				out.writeObject(state);
			}
		state = new State();
		dataDir = null;
		userDir = null;
		handles.clear();
	}

	public static long CheckCallingAppDirectory(String appDir)
	{
		return appDir.equals(userDir) ? SAR_OK.value() : SAR_FAIL.value();
	}

	public static long ChangeDevAuthKey(byte[] authKey)
	{
		check(authKey.length == 16, SAR_INVALIDPARAMERR);
		state.devAuthKey = authKey.clone();
		return SAR_OK.value();
	}

	public static long CheckAuthorization(String appID)
	{
		return new File(dataDir, appID + ".auth").isFile() ? SAR_OK.value() : SAR_FAIL.value();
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

	// a file whose read or write rights match who is logged in
	private static AppFile file(long appHandle, String fileName, boolean read)
	{
		App app = handle(appHandle, App.class);
		AppFile file = app.files.get(fileName);
		check(file != null, SAR_FILENOTEXIST);
		long rights = read ? file.readRights : file.writeRights;
		check(rights == 0xFF || (rights & app.login) != 0, SAR_USERNOTLOGGEDIN);
		return file;
	}

	// root key, shared with the key cooperation server
	public static long CheckRootKeyExistence()
	{
		return state.keyID != null ? SAR_OK.value() : SAR_KEYNOTFOUNDERR.value();
	}

	public static String GetRootKeyID()
	{
		return state.keyID;
	}

	public static long GetRootKeyInfo(long handle, KeyInfo keybackup)
	{
		check(handles.containsKey(handle), SAR_INVALIDHANDLEERR);
		check(state.keyID != null, SAR_KEYNOTFOUNDERR);
		keybackup.setKeyID(state.keyID);
		keybackup.setRandom(StringUtils.bytesToHexString(state.random));
		keybackup.setClientPubKey(StringUtils.bytesToHexString(state.localPubKey));
		keybackup.setServerPubKey(StringUtils.bytesToHexString(state.rootPubKey));
		return SAR_OK.value();
	}

	public static long GenerateRootKeyLocalPart(String pin, byte[] rand1, byte[] rand2, byte[] localPubKey)
	{
		pendingRandom = Arrays.concatenate(rand1, rand2);
		pendingLocalPubKey = bytes(G.multiply(clientShare(pin, pendingRandom).modInverse(N)));
		System.arraycopy(pendingLocalPubKey, 0, localPubKey, 0, 64);
		return SAR_OK.value();
	}

	public static long GenerateRootKeyWithRandom(String keyID, byte[] serverPubKey)
	{
		ECCCipherBlob blob = new ECCCipherBlob();
		RANDOM.nextBytes(dataKey = new byte[16]);
		encrypt(point(serverPubKey), dataKey, blob);
		state.keyID = keyID;
		state.rootPubKey = serverPubKey.clone();
		state.localPubKey = pendingLocalPubKey;
		state.random = pendingRandom;
		state.dataKeyCipher = buffer(new byte[180]).put(blob.getXCoordinate()).put(blob.getYCoordinate()).put(blob.getHash()).putInt(16).put(blob.getCipher()).array();
		return SAR_OK.value();
	}

	public static long ChangeRootKeyPINWithRandom(String oldPIN, String newPIN, byte[] rand1, byte[] rand2)
	{
		BigInteger share = clientKey(oldPIN);
		RANDOM.nextBytes(rand1);
		System.arraycopy(bytes(share.xor(pinMask(newPIN, rand1))), 0, rand2, 0, 32);
		pendingRandom = Arrays.concatenate(rand1, rand2);
		return SAR_OK.value();
	}

	public static long ChangePINUpdateRootKey()
	{
		state.random = pendingRandom;
		return SAR_OK.value();
	}

	// cooperative signature: e, k1 and Q1 here, the server's r, s2, s3 combined with d1
	public static long SM2CoSignInitialize(byte[] data, ByteArray k, ByteArray q, boolean needHash)
	{
		check(state.keyID != null, SAR_KEYNOTFOUNDERR);
		byte[] e = needHash ? sm3(z(point(state.rootPubKey), USER_ID), data) : data;
		check(e.length == 32, SAR_INDATALENERR);
		BigInteger k1 = random();
		k.setByteArray(bytes(k1));
		q.setByteArray(Arrays.concatenate(bytes(G.multiply(k1)), e));
		return SAR_OK.value();
	}

	public static long SM2CoSignIntegrate(String pin, byte[] k, byte[] serverResult, ECCSignatureBlob signatureBlob)
	{
		BigInteger share = clientKey(pin);
		BigInteger r = number(serverResult, 0);
		BigInteger s = share.multiply(new BigInteger(1, k)).multiply(number(serverResult, 32)).add(share.multiply(number(serverResult, 64))).subtract(r).mod(N);
		signatureBlob.setR(BigIntegers.asUnsignedByteArray(64, r));
		signatureBlob.setS(BigIntegers.asUnsignedByteArray(64, s));
		return SAR_OK.value();
	}

	// cooperative decryption: T1 = k·C1 here, the server's T2 = d2⁻¹·T1 gives (x2, y2) = (k·d1)⁻¹·T2 − C1
	public static long SM2CoDecryptInitialize(byte[] xCoordinate, byte[] yCoordinate, ByteArray k, ByteArray T1)
	{
		BigInteger random = random();
		k.setByteArray(bytes(random));
		T1.setByteArray(bytes(point(xCoordinate, yCoordinate).multiply(random)));
		return SAR_OK.value();
	}

	public static long SM2CoDecryptIntegrate(String pin, byte[] k, ECCCipherBlob cipherBlob, byte[] serverResult, ByteArray plainData)
	{
		BigInteger share = clientKey(pin);
		ECPoint c1 = point(cipherBlob.getXCoordinate(), cipherBlob.getYCoordinate());
		plainData.setByteArray(decrypt(cipherBlob, point(serverResult).multiply(new BigInteger(1, k).multiply(share).modInverse(N)).subtract(c1)));
		return SAR_OK.value();
	}

	// data encryption key
	public static long CheckDataEncryptionKeyStatus()
	{
		return dataKey != null ? SAR_OK.value() : SAR_KEYNOTFOUNDERR.value();
	}

	public static long EraseDataEncryptionKey()
	{
		dataKey = null;
		return SAR_OK.value();
	}

	public static long RecoveryDataEncryptionKeyInitialize(ByteArray k, ByteArray cipher)
	{
		check(state.keyID != null, SAR_KEYNOTFOUNDERR);
		ECCCipherBlob blob = cipherBlob(buffer(state.dataKeyCipher));
		return SM2CoDecryptInitialize(blob.getXCoordinate(), blob.getYCoordinate(), k, cipher);
	}

	public static long RecoveryDataEncryptionKeyIntegrate(String pin, byte[] k, byte[] serverResult)
	{
		ByteArray key = new ByteArray();
		SM2CoDecryptIntegrate(pin, k, cipherBlob(buffer(state.dataKeyCipher)), serverResult, key);
		dataKey = key.getByteArray();
		return SAR_OK.value();
	}

	// ecc keys: a container's sign key pair is the root key
	public static long GenECCKeyPair(long containerHandle, long keyBits, ECCPublicKeyBlob publicKey)
	{
		Container container = handle(containerHandle, Container.class);
		check(keyBits == 256, SAR_INVALIDPARAMERR);
		check(state.keyID != null, SAR_KEYNOTFOUNDERR);
		container.type = 2;
		container.rootKey = true;
		setPublicKey(publicKey, point(state.rootPubKey));
		return SAR_OK.value();
	}

	public static long CheckKeyPairExistence(long containerHandle, boolean isSignKey)
	{
		return key(handle(containerHandle, Container.class), isSignKey) != null ? SAR_OK.value() : SAR_KEYNOTFOUNDERR.value();
	}

	public static long ExportPublicKey(long containerHandle, boolean isSignKey, ByteArray pubKey)
	{
		ECPoint key = key(handle(containerHandle, Container.class), isSignKey);
		check(key != null, SAR_KEYNOTFOUNDERR);
		byte[] xy = bytes(key);
		pubKey.setByteArray(buffer(new byte[132]).putInt(256).put(field(xy, 0)).put(field(xy, 32)).array());
		return SAR_OK.value();
	}

	// a container's sign or encryption public key, null when it has none
	private static ECPoint key(Container container, boolean sign)
	{
		if (sign)
			return container.rootKey && state.keyID != null ? point(state.rootPubKey) : null;
		return container.encKey != null ? G.multiply(container.encKey) : null;
	}

	public static long ECCVerify(ECCPublicKeyBlob pubKey, byte[] data, ECCSignatureBlob signature)
	{
		BigInteger r = new BigInteger(1, signature.getR()), s = new BigInteger(1, signature.getS()), t = r.add(s).mod(N);
		ECPoint point = G.multiply(s).add(point(pubKey).multiply(t)).normalize();
		return s.compareTo(N) < 0 && t.signum() != 0 && r.equals(new BigInteger(1, data).add(point.getAffineXCoord().toBigInteger()).mod(N)) ? SAR_OK.value() : SAR_FAIL.value();
	}

	public static long ECCHashAndVerify(ECCPublicKeyBlob pubKey, byte[] data, ECCSignatureBlob signature)
	{
		return ECCVerify(pubKey, sm3(z(point(pubKey), USER_ID), data), signature);
	}

	public static long ExtECCEncrypt(ECCPublicKeyBlob pubKey, byte[] plainData, ECCCipherBlob cipherData)
	{
		encrypt(point(pubKey), plainData, cipherData);
		return SAR_OK.value();
	}

	// local ecc keys, session keys, block cipher, digest and mac
	public static long GenerateECCKeyPair(ECCKeyPairBlob keyPairBlob)
	{
		BigInteger key = random();
		ECCPublicKeyBlob publicKey = new ECCPublicKeyBlob();
		setPublicKey(publicKey, G.multiply(key));
		keyPairBlob.setPublicKey(publicKey);
		keyPairBlob.setPrivateKey(BigIntegers.asUnsignedByteArray(64, key));
		return SAR_OK.value();
	}

	// ENVELOPEDKEYBLOB: Version‖SymmAlgID‖Bits‖EncryptedPriKey[64]‖ECCPUBLICKEYBLOB‖ECCCIPHERBLOB
	public static long ParseEnvelopedKeyBlob(EnvelopedKeyBlob envelopedKey, byte[] privKey)
	{
		check(privKey.length >= 372, SAR_INDATALENERR);
		ByteBuffer buffer = buffer(privKey);
		ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
		envelopedKey.setVersion(buffer.getInt());
		envelopedKey.setSymmAlgID(buffer.getInt());
		envelopedKey.setBits(buffer.getInt());
		envelopedKey.setEncryptedPriKey(take(buffer, 64));
		pubKey.setBitLen(buffer.getInt());
		pubKey.setXCoordinate(take(buffer, 64));
		pubKey.setYCoordinate(take(buffer, 64));
		envelopedKey.setPubKey(pubKey);
		envelopedKey.setECCCipherBlob(cipherBlob(buffer));
		return SAR_OK.value();
	}

	// the private key is the last 32 bytes of encryptedPriKey, SM4-ECB encrypted
	public static long ImportECCKeyPair(long containerHandle, EnvelopedKeyBlob privKey, byte[] sm4Key) throws Exception
	{
		Container container = handle(containerHandle, Container.class);
		BigInteger key = new BigInteger(1, sm4("ECB/NoPadding", Cipher.DECRYPT_MODE, sm4Key, null).doFinal(privKey.getEncryptedPriKey(), 32, 32));
		check(G.multiply(key).equals(point(privKey.getPubKey())), SAR_INDATAERR);
		container.encKey = key;
		container.type = 2;
		return SAR_OK.value();
	}

	public static long ECCDecrypt(long containerHandle, ECCCipherBlob cipherData, ByteArray plainData)
	{
		plainData.setByteArray(decrypt(handle(containerHandle, Container.class), cipherData));
		return SAR_OK.value();
	}

	public static long ECCExportSessionKey(long containerHandle, long algID, ECCPublicKeyBlob pubKey, ECCCipherBlob wrappedKey, Handle keyHandle)
	{
		handle(containerHandle, Container.class);
		byte[] key = new byte[16];
		RANDOM.nextBytes(key);
		encrypt(point(pubKey), key, wrappedKey);
		return sessionKey(algID, key, keyHandle);
	}

	// key agreement (GM/T 0003.3) with the containers' encryption key pairs
	public static long GenerateAgreementDataWithECC(long containerHandle, long algID, ECCPublicKeyBlob senderTempPubKey, byte[] id, Handle agreementHandle)
	{
		return open(exchange(containerHandle, algID, true, id, senderTempPubKey), agreementHandle);
	}

	public static long GenerateAgreementDataAndKeyWithECC(long containerHandle, long algID, ECCPublicKeyBlob senderPubKey, ECCPublicKeyBlob senderTempPubKey, ECCPublicKeyBlob responderTempPubKey,
			byte[] senderID, byte[] responderID, Handle keyHandle)
	{
		return agreedKey(exchange(containerHandle, algID, false, responderID, responderTempPubKey), senderPubKey, senderTempPubKey, senderID, keyHandle);
	}

	public static long GenerateKeyWithECC(long agreementHandle, ECCPublicKeyBlob responderPubKey, ECCPublicKeyBlob responderTempPubKey, byte[] responderID, Handle keyHandle)
	{
		return agreedKey(handle(agreementHandle, SessionKey.class), responderPubKey, responderTempPubKey, responderID, keyHandle);
	}

	// the container's encryption key pair and a new temporary one, sent out in tempPubKey
	private static SessionKey exchange(long containerHandle, long algorithm, boolean initiator, byte[] id, ECCPublicKeyBlob tempPubKey)
	{
		BigInteger key = handle(containerHandle, Container.class).encKey, temp = random();
		check(key != null, SAR_KEYNOTFOUNDERR);
		SessionKey agreement = new SessionKey();
		agreement.algorithm = algorithm;
		agreement.exchange = new SM2KeyExchange();
		agreement.exchange.init(new ParametersWithID(new SM2KeyExchangePrivateParameters(initiator, new ECPrivateKeyParameters(key, DOMAIN), new ECPrivateKeyParameters(temp, DOMAIN)), id));
		setPublicKey(tempPubKey, G.multiply(temp));
		return agreement;
	}

	// a 128-bit key agreed with the other side's public keys
	private static long agreedKey(SessionKey agreement, ECCPublicKeyBlob pubKey, ECCPublicKeyBlob tempPubKey, byte[] id, Handle keyHandle)
	{
		SM2KeyExchangePublicParameters keys = new SM2KeyExchangePublicParameters(new ECPublicKeyParameters(point(pubKey), DOMAIN), new ECPublicKeyParameters(point(tempPubKey), DOMAIN));
		return sessionKey(agreement.algorithm, agreement.exchange.calculateKey(128, new ParametersWithID(keys, id)), keyHandle);
	}

	public static long ImportSessionKey(long containerHandle, long algID, byte[] wrappedKey, Handle keyHandle)
	{
		Container container = handle(containerHandle, Container.class);
		return sessionKey(algID, decrypt(container, cipherBlob(buffer(wrappedKey))), keyHandle);
	}

	public static long EncryptInit(long keyHandle, BlockCipherParam param) throws Exception
	{
		return cipherInit(keyHandle, param, Cipher.ENCRYPT_MODE);
	}

	public static long Encrypt(long keyHandle, byte[] plainData, ByteArray cipherData) throws Exception
	{
		return crypt(keyHandle, plainData, true, cipherData);
	}

	public static long EncryptUpdate(long keyHandle, byte[] plainData, ByteArray cipherData) throws Exception
	{
		return crypt(keyHandle, plainData, false, cipherData);
	}

	public static long EncryptFinal(long keyHandle, ByteArray encryptedData) throws Exception
	{
		return crypt(keyHandle, new byte[0], true, encryptedData);
	}

	public static long DecryptInit(long keyHandle, BlockCipherParam param) throws Exception
	{
		return cipherInit(keyHandle, param, Cipher.DECRYPT_MODE);
	}

	public static long Decrypt(long keyHandle, byte[] cipherData, ByteArray plainData) throws Exception
	{
		return crypt(keyHandle, cipherData, true, plainData);
	}

	public static long DecryptUpdate(long keyHandle, byte[] cipherData, ByteArray plainData) throws Exception
	{
		return crypt(keyHandle, cipherData, false, plainData);
	}

	public static long DecryptFinal(long keyHandle, ByteArray decryptedData) throws Exception
	{
		return crypt(keyHandle, new byte[0], true, decryptedData);
	}

	// SM3, after Z when a public key and id are given
	public static long DigestInit(long containerHandle, ECCPublicKeyBlob pubKey, byte[] id, Handle hashHandle)
	{
		SM3Digest digest = new SM3Digest();
		if (pubKey != null && id != null)
			digest.update(z(point(pubKey), id), 0, 32);
		return open(digest, hashHandle);
	}

	public static long Digest(long hashHandle, byte[] data, ByteArray hash)
	{
		return feed(hashHandle, data, hash);
	}

	public static long DigestUpdate(long hashHandle, byte[] data)
	{
		return feed(hashHandle, data, null);
	}

	public static long DigestFinal(long hashHandle, ByteArray hash)
	{
		return feed(hashHandle, new byte[0], hash);
	}

	// SM4 CBC-MAC
	public static long MacInit(long keyHandle, BlockCipherParam param, Handle macHandle)
	{
		Mac mac = new CBCBlockCipherMac(new SM4Engine(), 128);
		mac.init(new ParametersWithIV(new KeyParameter(handle(keyHandle, SessionKey.class).key), param.getIv()));
		return open(mac, macHandle);
	}

	public static long Mac(long macHandle, byte[] data, ByteArray mac)
	{
		return feed(macHandle, data, mac);
	}

	public static long MacUpdate(long macHandle, byte[] data)
	{
		return feed(macHandle, data, null);
	}

	public static long MacFinal(long macHandle, ByteArray mac)
	{
		return feed(macHandle, new byte[0], mac);
	}

	private static class SessionKey
	{
		long algorithm;
		byte[] key;
		Cipher cipher;
		SM2KeyExchange exchange; // an agreement's
	}

	private static long sessionKey(long algorithm, byte[] key, Handle keyHandle)
	{
		check(algorithm == SGD_SM4_ECB || algorithm == SGD_SM4_CBC, SAR_NOTSUPPORTYETERR);
		SessionKey sessionKey = new SessionKey();
		sessionKey.algorithm = algorithm;
		sessionKey.key = key;
		return open(sessionKey, keyHandle);
	}

	private static long cipherInit(long keyHandle, BlockCipherParam param, int operation) throws Exception
	{
		SessionKey key = handle(keyHandle, SessionKey.class);
		boolean ecb = key.algorithm == SGD_SM4_ECB;
		key.cipher = sm4((ecb ? "ECB/" : "CBC/") + (param.getPaddingType() == 1 ? "PKCS5Padding" : "NoPadding"), operation, key.key, ecb ? null : param.getIv());
		return SAR_OK.value();
	}

	private static long crypt(long keyHandle, byte[] data, boolean last, ByteArray out) throws Exception
	{
		Cipher cipher = handle(keyHandle, SessionKey.class).cipher;
		byte[] result = last ? cipher.doFinal(data) : cipher.update(data);
		out.setByteArray(result != null ? result : new byte[0]);
		return SAR_OK.value();
	}

	// data into a digest or mac handle, then its result when out is given
	private static long feed(long handle, byte[] data, ByteArray out)
	{
		Object object = handle(handle, Object.class);
		byte[] result = new byte[32];
		if (object instanceof Digest)
			((Digest) object).update(data, 0, data.length);
		else
			handle(handle, Mac.class).update(data, 0, data.length);
		if (out != null)
			out.setByteArray(Arrays.copyOf(result, object instanceof Digest ? ((Digest) object).doFinal(result, 0) : ((Mac) object).doFinal(result, 0)));
		return SAR_OK.value();
	}

	// the plain text of a blob sent to the container's encryption key pair
	private static byte[] decrypt(Container container, ECCCipherBlob blob)
	{
		check(container.encKey != null, SAR_KEYNOTFOUNDERR);
		return decrypt(blob, point(blob.getXCoordinate(), blob.getYCoordinate()).multiply(container.encKey));
	}

	// d1 = (rand2 XOR SM3(pin‖rand1)) mod n
	private static BigInteger clientShare(String pin, byte[] random)
	{
		return new BigInteger(1, Arrays.copyOfRange(random, 32, 64)).xor(pinMask(pin, Arrays.copyOf(random, 32))).mod(N);
	}

	private static BigInteger pinMask(String pin, byte[] rand1)
	{
		return new BigInteger(1, sm3(pin.getBytes(StandardCharsets.UTF_8), rand1));
	}

	// the root key's d1 for a right pin
	private static BigInteger clientKey(String pin)
	{
		check(state.keyID != null, SAR_KEYNOTFOUNDERR);
		BigInteger share = clientShare(pin, state.random);
		check(Arrays.areEqual(bytes(G.multiply(share.modInverse(N))), state.localPubKey), SAR_PININCORRECT);
		return share;
	}

	static BigInteger random()
	{
		return BigIntegers.createRandomInRange(BigInteger.ONE, N.subtract(BigInteger.ONE), RANDOM);
	}

	static byte[] bytes(BigInteger number)
	{
		return BigIntegers.asUnsignedByteArray(32, number);
	}

	// x‖y, 32 bytes each
	static byte[] bytes(ECPoint point)
	{
		point = point.normalize();
		return Arrays.concatenate(point.getAffineXCoord().getEncoded(), point.getAffineYCoord().getEncoded());
	}

	static ECPoint point(byte[] xy)
	{
		return point(Arrays.copyOf(xy, 32), Arrays.copyOfRange(xy, 32, 64));
	}

	private static ECPoint point(ECCPublicKeyBlob blob)
	{
		return point(blob.getXCoordinate(), blob.getYCoordinate());
	}

	private static ECPoint point(byte[] x, byte[] y)
	{
		return SM2.getCurve().validatePoint(new BigInteger(1, x), new BigInteger(1, y));
	}

	static BigInteger number(byte[] bytes, int offset)
	{
		return new BigInteger(1, Arrays.copyOfRange(bytes, offset, offset + 32));
	}

	// a 64-byte blob field holding the 32 bytes at offset
	private static byte[] field(byte[] bytes, int offset)
	{
		return Arrays.concatenate(new byte[32], Arrays.copyOfRange(bytes, offset, offset + 32));
	}

	private static void setPublicKey(ECCPublicKeyBlob blob, ECPoint point)
	{
		byte[] xy = bytes(point);
		blob.setBitLen(256);
		blob.setXCoordinate(field(xy, 0));
		blob.setYCoordinate(field(xy, 32));
	}

	private static byte[] sm3(byte[]... parts)
	{
		SM3Digest digest = new SM3Digest();
		byte[] hash = new byte[32];
		for (byte[] part : parts)
			digest.update(part, 0, part.length);
		digest.doFinal(hash, 0);
		return hash;
	}

	private static byte[] z(ECPoint key, byte[] id)
	{
		return sm3(new byte[] {(byte) (id.length >> 5), (byte) (id.length << 3)}, id, SM2.getCurve().getA().getEncoded(), SM2.getCurve().getB().getEncoded(), bytes(G), bytes(key));
	}

	// SM2 encryption: C1 = k·G, (x2, y2) = k·key, C2 = data XOR KDF(x2‖y2), C3 = SM3(x2‖data‖y2)
	private static void encrypt(ECPoint key, byte[] data, ECCCipherBlob blob)
	{
		BigInteger k = random();
		byte[] c1 = bytes(G.multiply(k)), shared = bytes(key.multiply(k));
		blob.setXCoordinate(field(c1, 0));
		blob.setYCoordinate(field(c1, 32));
		blob.setHash(sm3(Arrays.copyOf(shared, 32), data, Arrays.copyOfRange(shared, 32, 64)));
		blob.setCipher(kdf(shared, data));
	}

	private static byte[] decrypt(ECCCipherBlob blob, ECPoint sharedPoint)
	{
		byte[] shared = bytes(sharedPoint), data = kdf(shared, blob.getCipher());
		check(Arrays.areEqual(sm3(Arrays.copyOf(shared, 32), data, Arrays.copyOfRange(shared, 32, 64)), blob.getHash()), SAR_DECRYPTERR);
		return data;
	}

	private static byte[] kdf(byte[] shared, byte[] data)
	{
		byte[] out = new byte[data.length];
		KDF2BytesGenerator generator = new KDF2BytesGenerator(new SM3Digest());
		generator.init(new KDFParameters(shared, null));
		generator.generateBytes(out, 0, out.length);
		for (int i = 0; i < out.length; i++)
			out[i] ^= data[i];
		return out;
	}

	private static ByteBuffer buffer(byte[] bytes)
	{
		return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] take(ByteBuffer buffer, int length)
	{
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return bytes;
	}

	// ECCCIPHERBLOB: X[64]‖Y[64]‖HASH[32]‖CipherLen‖Cipher
	private static ECCCipherBlob cipherBlob(ByteBuffer buffer)
	{
		ECCCipherBlob blob = new ECCCipherBlob();
		blob.setXCoordinate(take(buffer, 64));
		blob.setYCoordinate(take(buffer, 64));
		blob.setHash(take(buffer, 32));
		blob.setCipher(take(buffer, buffer.getInt()));
		return blob;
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

	private static Cipher sm4(String mode, int operation, byte[] key, byte[] iv) throws Exception
	{
		Cipher cipher = Cipher.getInstance("SM4/" + mode, BC);
		cipher.init(operation, new SecretKeySpec(key, "SM4"), iv != null ? new IvParameterSpec(iv) : null);
		return cipher;
	}
}
