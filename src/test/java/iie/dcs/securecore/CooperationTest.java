package iie.dcs.securecore;

import static iie.dcs.securecore.data.ResultCode.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.comm.KeyInfo;
import iie.dcs.securecore.comm.ServerCooperation;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.stub.CooperationServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.PlainDSAEncoding;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.Arrays;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CooperationTest
{
	static HttpServer server;
	final CoreLib lib = CoreLib.getInstance();
	final Handle app = new Handle();
	final Handle container = new Handle();
	final ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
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
		assertEquals(SAR_OK.value(), lib.Initialize(dir.toString(), "user"));
		lib.SetServerInfo(server.getAddress().getHostString(), server.getAddress().getPort());
		assertEquals(SAR_OK.value(), lib.GenerateRootKey("pin"));
		assertEquals(SAR_OK.value(), lib.CreateApplication("app", "admin", 3, "user", 3, 0, app));
		assertEquals(SAR_OK.value(), lib.CreateContainer(app.getHandle(), "c", container));
		assertEquals(SAR_OK.value(), lib.GenECCKeyPair(container.getHandle(), 256, pubKey));
	}

	@AfterEach
	void finish()
	{
		lib.Finalize();
	}

	@Test
	void serverListAndDevAuth() throws Exception
	{
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		lib.SetServerList(List.of(new InetSocketAddress(server.getAddress().getAddress(), closedPort), server.getAddress()));
		assertNotEquals(SAR_OK.value(), lib.DevAuth("demo", "wrong", "device"));
		assertNotEquals(SAR_OK.value(), lib.CheckAuthorization("demo"));
		assertEquals(SAR_OK.value(), lib.DevAuth("demo", "demo-secret", "device"));
		assertEquals(SAR_OK.value(), lib.CheckAuthorization("demo"));
	}

	@Test
	void rootKeyAgreesWithServer()
	{
		assertEquals(SAR_OK.value(), lib.CheckRootKeyExistence());
		KeyInfo info = new KeyInfo();
		assertEquals(SAR_INVALIDHANDLEERR.value(), lib.GetRootKeyInfo(9999, info));
		assertEquals(SAR_OK.value(), lib.GetRootKeyInfo(app.getHandle(), info));
		KeyInfo server = ServerCooperation.getInstance().recovery(lib.GetRootKeyID()).getKey();
		assertEquals(lib.GetRootKeyID(), info.getKeyID());
		assertEquals(server.getRandom(), info.getRandom());
		assertEquals(server.getClientPubKey(), info.getClientPubKey());
		assertEquals(server.getServerPubKey(), info.getServerPubKey());
		ByteArray exported = new ByteArray();
		assertEquals(SAR_OK.value(), lib.ExportPublicKey(container.getHandle(), true, exported));
		assertTrue(info.getServerPubKey().endsWith(iie.dcs.utils.StringUtils.bytesToHexString(Arrays.copyOfRange(exported.getByteArray(), 100, 132))));
	}

	@Test
	void coSignaturesVerify()
	{
		ECCSignatureBlob signature = new ECCSignatureBlob();
		byte[] hash = new byte[32];
		assertEquals(SAR_OK.value(), lib.ECCSignData(container.getHandle(), "pin", hash, signature));
		assertEquals(SAR_OK.value(), lib.ECCVerify(pubKey, hash, signature));
		hash[0] = 1;
		assertEquals(SAR_FAIL.value(), lib.ECCVerify(pubKey, hash, signature));
		assertEquals(SAR_OK.value(), lib.ECCHashAndSignData(container.getHandle(), "pin", data, signature));
		assertEquals(SAR_OK.value(), lib.ECCHashAndVerify(pubKey, data, signature));
		assertTrue(bouncyCastleVerifies(pubKey, data, signature));
		assertEquals(SAR_FAIL.value(), lib.ECCHashAndVerify(pubKey, "other".getBytes(), signature));
		assertEquals(SAR_PININCORRECT.value(), lib.ECCHashAndSignData(container.getHandle(), "bad", data, signature));
	}

	static boolean bouncyCastleVerifies(ECCPublicKeyBlob pubKey, byte[] data, ECCSignatureBlob signature)
	{
		X9ECParameters sm2 = GMNamedCurves.getByName("sm2p256v1");
		SM2Signer signer = new SM2Signer(PlainDSAEncoding.INSTANCE);
		signer.init(false, new ECPublicKeyParameters(sm2.getCurve().validatePoint(new BigInteger(1, pubKey.getXCoordinate()), new BigInteger(1, pubKey.getYCoordinate())), new ECDomainParameters(sm2)));
		signer.update(data, 0, data.length);
		return signer.verifySignature(Arrays.concatenate(Arrays.copyOfRange(signature.getR(), 32, 64), Arrays.copyOfRange(signature.getS(), 32, 64)));
	}

	@Test
	void coDecryptGivesPlainText()
	{
		ECCCipherBlob cipher = new ECCCipherBlob();
		assertEquals(SAR_OK.value(), lib.ExtECCEncrypt(pubKey, data, cipher));
		ByteArray plain = new ByteArray();
		assertEquals(SAR_OK.value(), lib.ECCDecryptBySignKeyPair(container.getHandle(), "pin", cipher, plain));
		assertArrayEquals(data, plain.getByteArray());
		cipher.getCipher()[0] ^= 1;
		assertEquals(SAR_DECRYPTERR.value(), lib.ECCDecryptBySignKeyPair(container.getHandle(), "pin", cipher, plain));
	}

	@Test
	void changedPinSigns()
	{
		ECCSignatureBlob signature = new ECCSignatureBlob();
		assertEquals(SAR_PININCORRECT.value(), lib.ChangeRootKeyPIN("bad", "new"));
		assertEquals(SAR_OK.value(), lib.ChangeRootKeyPIN("pin", "new"));
		assertEquals(SAR_OK.value(), lib.ECCHashAndSignData(container.getHandle(), "new", data, signature));
		assertEquals(SAR_OK.value(), lib.ECCHashAndVerify(pubKey, data, signature));
		assertEquals(SAR_PININCORRECT.value(), lib.ECCHashAndSignData(container.getHandle(), "pin", data, signature));
	}

	@Test
	void recoveryRestoresRootKey()
	{
		String keyID = lib.GetRootKeyID();
		lib.Finalize();
		assertEquals(SAR_OK.value(), lib.Initialize(dir.resolve("fresh").toString(), "user"));
		assertEquals(SAR_KEYNOTFOUNDERR.value(), lib.CheckRootKeyExistence());
		assertEquals(SAR_PININCORRECT.value(), lib.RecoveryRootKey("bad", keyID));
		assertEquals(SAR_OK.value(), lib.RecoveryRootKey("pin", keyID));
		ECCPublicKeyBlob recovered = new ECCPublicKeyBlob();
		assertEquals(SAR_OK.value(), lib.CreateApplication("app", "admin", 3, "user", 3, 0, app));
		assertEquals(SAR_OK.value(), lib.CreateContainer(app.getHandle(), "c", container));
		assertEquals(SAR_OK.value(), lib.GenECCKeyPair(container.getHandle(), 256, recovered));
		assertArrayEquals(pubKey.getXCoordinate(), recovered.getXCoordinate());
		ECCSignatureBlob signature = new ECCSignatureBlob();
		assertEquals(SAR_OK.value(), lib.ECCHashAndSignData(container.getHandle(), "pin", data, signature));
		assertEquals(SAR_OK.value(), lib.ECCHashAndVerify(pubKey, data, signature));
	}

	@Test
	void dataEncryptionKeySealsApplications()
	{
		List<String> names = new ArrayList<String>();
		assertEquals(SAR_OK.value(), lib.CheckDataEncryptionKeyStatus());
		lib.Finalize();
		assertEquals(SAR_OK.value(), lib.Initialize(dir.toString(), "user"));
		assertEquals(SAR_KEYNOTFOUNDERR.value(), lib.CheckDataEncryptionKeyStatus());
		lib.EnumApplications("dev", names);
		assertEquals(List.of(), names);
		assertEquals(SAR_PININCORRECT.value(), lib.RecoveryDataEncryptionKey("bad"));
		assertEquals(SAR_OK.value(), lib.RecoveryDataEncryptionKey("pin"));
		lib.EnumApplications("dev", names);
		assertEquals(List.of("app"), names);
		assertEquals(SAR_OK.value(), lib.EraseDataEncryptionKey());
		names.clear();
		lib.EnumApplications("dev", names);
		assertEquals(List.of(), names);
	}
}
