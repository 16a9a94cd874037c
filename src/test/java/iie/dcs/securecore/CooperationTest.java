/*
 * Tests CoreLib's server-assisted operations against an in-process CooperationServer on a loopback
 * port, started once for the class. Each test gets a fresh temp directory. Setup initializes the
 * shared CoreLib there, points it at the server, and makes a root key with PIN "pin", app "app",
 * container "c" and a 256-bit ECC key pair; each test ends with Finalize. Result codes are checked
 * with DeviceTest's ok and expect.
 */
package iie.dcs.securecore;

import static iie.dcs.securecore.DeviceTest.*;
import static iie.dcs.securecore.data.ResultCode.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import iie.dcs.securecore.blob.*;
import iie.dcs.securecore.comm.*;
import iie.dcs.securecore.data.*;
import iie.dcs.securecore.stub.CooperationServer;

import java.net.InetSocketAddress;
import java.nio.*;
import java.nio.file.Path;
import java.util.List;

import javax.crypto.*;
import javax.crypto.spec.*;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class CooperationTest
{
	static HttpServer server;
	final CoreLib lib = CoreLib.getInstance();
	final Handle app = new Handle();
	final Handle container = new Handle();
	final ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
	final ECCSignatureBlob signature = new ECCSignatureBlob();
	/**
	 * out is shared and overwritten by each call that fills it, so a result needed later must be
	 * saved first, as part is.
	 */
	final ByteArray out = new ByteArray();
	final byte[] data = "data to sign".getBytes();
	@TempDir
	Path dir;

	@BeforeAll
	static void startServer() throws Exception
	{
		server = CooperationServer.start(0, "demo:demo-secret");
	}

	@AfterAll
	static void stopServer()
	{
		server.stop(0);
	}

	@BeforeEach
	void rootKeyAndContainer()
	{
		ok(lib.Initialize(dir.toString(), "user"));
		lib.SetServerInfo(server.getAddress().getHostString(), server.getAddress().getPort());
		ok(lib.GenerateRootKey("pin"));
		ok(lib.CreateApplication("app", "admin", 3, "user", 3, 0, app));
		ok(lib.CreateContainer(app.getHandle(), "c", container));
		ok(lib.GenECCKeyPair(container.getHandle(), 256, pubKey));
	}

	@AfterEach
	void finish()
	{
		lib.Finalize();
	}

	@Test
	void serverListAndDevAuth()
	{
		// The first entry points at port 1 rather than the server, so the test expects calls to
		// move on to the second entry.
		lib.SetServerList(List.of(new InetSocketAddress(server.getAddress().getAddress(), 1), server.getAddress()));
		assertNotEquals(SAR_OK.value(), lib.DevAuth("demo", "wrong", "device"));
		assertNotEquals(SAR_OK.value(), lib.CheckAuthorization("demo"));
		ok(lib.DevAuth("demo", "demo-secret", "device"));
		ok(lib.CheckAuthorization("demo"));
	}

	@Test
	void rootKeyAgreesWithServer()
	{
		KeyInfo info = new KeyInfo();
		expect(SAR_INVALIDHANDLEERR, lib.GetRootKeyInfo(9999, info));
		ok(lib.GetRootKeyInfo(app.getHandle(), info));
		// KeyInfo has no equals, so comparing the Gson JSON checks every field in one assert; the
		// server's copy is fetched by the ID CoreLib reports.
		assertEquals(new Gson().toJson(ServerCooperation.getInstance().recovery(lib.GetRootKeyID()).getKey()), new Gson().toJson(info));
	}

	@Test
	void coSignaturesVerify()
	{
		byte[] hash = new byte[32];
		// A 32-byte digest is signed as given; changing its first byte must then make verification
		// return SAR_FAIL.
		ok(lib.ECCSignData(container.getHandle(), "pin", hash, signature));
		ok(lib.ECCVerify(pubKey, hash, signature));
		hash[0] = 1;
		expect(SAR_FAIL, lib.ECCVerify(pubKey, hash, signature));
		ok(lib.ECCHashAndSignData(container.getHandle(), "pin", data, signature));
		ok(lib.ECCHashAndVerify(pubKey, data, signature));
		expect(SAR_PININCORRECT, lib.ECCHashAndSignData(container.getHandle(), "bad", data, signature));
	}

	@Test
	void coDecryptGivesPlainText()
	{
		ECCCipherBlob cipher = new ECCCipherBlob();
		ok(lib.ExtECCEncrypt(pubKey, data, cipher));
		ok(lib.ECCDecryptBySignKeyPair(container.getHandle(), "pin", cipher, out));
		assertArrayEquals(data, out.getByteArray());
		cipher.getCipher()[0] ^= 1;
		expect(SAR_DECRYPTERR, lib.ECCDecryptBySignKeyPair(container.getHandle(), "pin", cipher, out));
	}

	@Test
	void changedPinSigns()
	{
		expect(SAR_PININCORRECT, lib.ChangeRootKeyPIN("bad", "new"));
		ok(lib.ChangeRootKeyPIN("pin", "new"));
		ok(lib.ECCHashAndSignData(container.getHandle(), "new", data, signature));
		ok(lib.ECCHashAndVerify(pubKey, data, signature));
		expect(SAR_PININCORRECT, lib.ECCHashAndSignData(container.getHandle(), "pin", data, signature));
	}

	@Test
	void recoveryRestoresRootKey()
	{
		String keyID = lib.GetRootKeyID();
		ECCPublicKeyBlob recovered = new ECCPublicKeyBlob();
		lib.Finalize();
		ok(lib.Initialize(dir.resolve("fresh").toString(), "user"));
		expect(SAR_KEYNOTFOUNDERR, lib.CheckRootKeyExistence());
		expect(SAR_PININCORRECT, lib.RecoveryRootKey("bad", keyID));
		ok(lib.RecoveryRootKey("pin", keyID));
		ok(lib.CreateApplication("app", "admin", 3, "user", 3, 0, app));
		ok(lib.CreateContainer(app.getHandle(), "c", container));
		// The new pair lands in recovered, yet the signature is checked against pubKey from the
		// first directory, so the test expects recovery to bring back the same signing key.
		ok(lib.GenECCKeyPair(container.getHandle(), 256, recovered));
		ok(lib.ECCHashAndSignData(container.getHandle(), "pin", data, signature));
		ok(lib.ECCHashAndVerify(pubKey, data, signature));
	}

	@Test
	void dataEncryptionKeyErasedAndRecovered()
	{
		ok(lib.CheckDataEncryptionKeyStatus());
		ok(lib.EraseDataEncryptionKey());
		expect(SAR_KEYNOTFOUNDERR, lib.CheckDataEncryptionKeyStatus());
		expect(SAR_PININCORRECT, lib.RecoveryDataEncryptionKey("bad"));
		ok(lib.RecoveryDataEncryptionKey("pin"));
		ok(lib.CheckDataEncryptionKeyStatus());
		// After a restart on the same directory, the data encryption key is reported missing
		// again, so the test expects a recovered key to last only for that session.
		lib.Finalize();
		ok(lib.Initialize(dir.toString(), "user"));
		expect(SAR_KEYNOTFOUNDERR, lib.CheckDataEncryptionKeyStatus());
	}

	// ECCCIPHERBLOB bytes of the key sent to pubKey
	byte[] wrap(ECCPublicKeyBlob pubKey, byte[] key)
	{
		ECCCipherBlob blob = new ECCCipherBlob();
		ok(lib.ExtECCEncrypt(pubKey, key, blob));
		// Layout: X, Y, hash, a 4-byte little-endian key length, then the cipher. The fixed 164
		// bytes are 160 for the coordinates and hash plus 4 for the length. With 64-byte
		// coordinates, a 32-byte hash and a 16-byte key, the result is 180 bytes; larger parts
		// overflow the buffer.
		return ByteBuffer.allocate(164 + key.length).order(ByteOrder.LITTLE_ENDIAN).put(blob.getXCoordinate()).put(blob.getYCoordinate()).put(blob.getHash()).putInt(key.length).put(blob.getCipher()).array();
	}

	@Test
	void envelopeSessionKeysBlockCipherDigestMacAndKeyAgreement() throws Exception
	{
		// an envelope for the container's encryption key pair
		ECCKeyPairBlob pair = new ECCKeyPairBlob();
		EnvelopedKeyBlob envelope = new EnvelopedKeyBlob();
		byte[] key = new byte[16], part;
		ok(lib.GenerateECCKeyPair(pair));
		ECCPublicKeyBlob encKey = pair.getPublicKey();
		Cipher sm4 = Cipher.getInstance("SM4/ECB/NoPadding", new BouncyCastleProvider());
		sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"));
		// Fields in order: version 1, algorithm 0x401, 256 bits, and a 64-byte private key field
		// of 32 zero bytes plus private key bytes 32 to 63 under SM4 with key. Then come bit
		// length 256, X, Y, and key wrapped to pubKey. With 64-byte coordinates that is 12 + 64 +
		// 4 + 128 + 180 = 388 bytes, so the 400-byte buffer ends in 12 zero bytes.
		ByteBuffer bytes = ByteBuffer.allocate(400).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(0x401).putInt(256).put(new byte[32]).put(sm4.doFinal(pair.getPrivateKey(), 32, 32))
				.putInt(256).put(encKey.getXCoordinate()).put(encKey.getYCoordinate()).put(wrap(pubKey, key));
		expect(SAR_INDATALENERR, lib.ParseEnvelopedKeyBlob(envelope, new byte[100]));
		ok(lib.ParseEnvelopedKeyBlob(envelope, bytes.array()));
		// A wrong PIN fails the import as SAR_DECRYPTERR, and the next check shows that no
		// encryption key pair was stored.
		expect(SAR_DECRYPTERR, lib.ImportECCKeyPair(container.getHandle(), "bad", envelope));
		expect(SAR_KEYNOTFOUNDERR, lib.CheckKeyPairExistence(container.getHandle(), false));
		ok(lib.ImportECCKeyPair(container.getHandle(), "pin", envelope));
		ok(lib.ExportPublicKey(container.getHandle(), false, out));
		assertArrayEquals(encKey.getXCoordinate(), Arrays.copyOfRange(out.getByteArray(), 4, 68));
		// session keys
		ECCCipherBlob wrapped = new ECCCipherBlob();
		BlockCipherParam param = new BlockCipherParam();
		Handle known = new Handle(), exported = new Handle(), imported = new Handle(), hash = new Handle(), mac = new Handle();
		lib.GenRandom(key);
		expect(SAR_NOTSUPPORTYETERR, lib.ImportSessionKey(container.getHandle(), 0x403, wrap(encKey, key), known));
		ok(lib.ImportSessionKey(container.getHandle(), 0x402, wrap(encKey, key), known));
		// The key made here comes back only wrapped to encKey. ECCDecrypt unwraps it with the
		// imported pair, and re-importing it gives imported, which must encrypt exactly like
		// exported.
		ok(lib.ECCExportSessionKey(container.getHandle(), 0x402, encKey, wrapped, exported));
		ok(lib.ECCDecrypt(container.getHandle(), wrapped, out));
		ok(lib.ImportSessionKey(container.getHandle(), 0x402, wrap(encKey, out.getByteArray()), imported));
		param.setIv(new byte[16]);
		param.setPaddingType(1);
		sm4 = Cipher.getInstance("SM4/CBC/PKCS5Padding", new BouncyCastleProvider());
		sm4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SM4"), new IvParameterSpec(param.getIv()));
		// Padding type 1 must match PKCS5 padding here, and a 0x402 key must behave as CBC with
		// this zero IV.
		assertArrayEquals(sm4.doFinal(data), encrypt(known.getHandle(), param, data));
		assertArrayEquals(encrypt(exported.getHandle(), param, data), encrypt(imported.getHandle(), param, data));
		ok(lib.DecryptInit(known.getHandle(), param));
		// The Cipher resets after doFinal, so this re-encrypts the 12-byte data to the same 16
		// bytes. DecryptUpdate may hold back output until DecryptFinal, so the two parts are
		// joined before comparing.
		ok(lib.DecryptUpdate(known.getHandle(), sm4.doFinal(data), out));
		part = out.getByteArray();
		ok(lib.DecryptFinal(known.getHandle(), out));
		assertArrayEquals(data, Arrays.concatenate(part, out.getByteArray()));
		param.setPaddingType(0);
		// With padding type 0, a zero IV and 32 zero bytes, part holds two CBC blocks, the first
		// being the cipher of a zero block.
		part = encrypt(known.getHandle(), param, new byte[32]);
		ok(lib.ImportSessionKey(container.getHandle(), 0x401, wrap(encKey, key), imported));
		// The same key imported as 0x401 must give that zero-block cipher as its second block.
		assertArrayEquals(Arrays.copyOf(part, 16), Arrays.copyOfRange(encrypt(imported.getHandle(), param, new byte[32]), 16, 32));
		// data is 12 bytes, not a whole 16-byte block, so with padding type 0 Encrypt returns
		// SAR_INDATALENERR.
		expect(SAR_INDATALENERR, lib.Encrypt(imported.getHandle(), data, out));
		ok(lib.MacInit(known.getHandle(), param, mac));
		ok(lib.MacUpdate(mac.getHandle(), new byte[32]));
		ok(lib.MacFinal(mac.getHandle(), out));
		// The MAC of 32 zero bytes must equal part's second block, which is the last CBC block
		// under the same key and zero IV.
		assertArrayEquals(Arrays.copyOfRange(part, 16, 32), out.getByteArray());
		ok(lib.CloseHandle(mac.getHandle(), 0));
		expect(SAR_INVALIDHANDLEERR, lib.Mac(mac.getHandle(), data, out));
		// A digest set up with the signer's public key and ID, then signed with ECCSignData, must
		// pass ECCHashAndVerify on the raw data, so the test expects both paths to hash the same
		// way.
		ok(lib.DigestInit(container.getHandle(), pubKey, "1234567812345678".getBytes(), hash));
		ok(lib.DigestUpdate(hash.getHandle(), data));
		ok(lib.DigestFinal(hash.getHandle(), out));
		ok(lib.ECCSignData(container.getHandle(), "pin", out.getByteArray(), signature));
		ok(lib.ECCHashAndVerify(pubKey, data, signature));
		ok(lib.DigestInit(container.getHandle(), null, null, hash));
		ok(lib.Digest(hash.getHandle(), new byte[0], out));
		assertEquals("1ab21d8355cfa17f8e61194831e81a8f22bec8c728fefb747ed035eb5082aa2b", iie.dcs.utils.StringUtils.bytesToHexString(out.getByteArray()));
		// key agreement, the container on both sides, IDs key and data
		ECCPublicKeyBlob sponsorTemp = new ECCPublicKeyBlob(), responderTemp = new ECCPublicKeyBlob();
		Handle agreement = new Handle(), responderKey = new Handle(), sponsorKey = new Handle();
		ok(lib.GenerateAgreementDataWithECC(container.getHandle(), 0x401, sponsorTemp, key, agreement));
		// The sponsor's ID is key and the responder's is data; encKey is passed as the other
		// side's public key in both calls.
		ok(lib.GenerateAgreementDataAndKeyWithECC(container.getHandle(), 0x401, encKey, sponsorTemp, responderTemp, key, data, responderKey));
		ok(lib.GenerateKeyWithECC(agreement.getHandle(), encKey, responderTemp, data, sponsorKey));
		assertArrayEquals(part = encrypt(responderKey.getHandle(), param, key), encrypt(sponsorKey.getHandle(), param, key));
		ok(lib.GenerateKeyWithECC(agreement.getHandle(), encKey, responderTemp, key, sponsorKey));
		assertFalse(Arrays.areEqual(part, encrypt(sponsorKey.getHandle(), param, key)));
	}

	byte[] encrypt(long keyHandle, BlockCipherParam param, byte[] data)
	{
		// Each call runs EncryptInit again, so a handle can be reused with a new param; the result
		// is the array out holds after this one Encrypt.
		ok(lib.EncryptInit(keyHandle, param));
		ok(lib.Encrypt(keyHandle, data, out));
		return out.getByteArray();
	}
}
