/*
 * Runs the basic flow once against a live cooperation server: initialize in a new temp directory,
 * authorize the device, and make a root key, app, container and 256-bit ECC key pair. It then
 * signs and verifies a message, printing each result code in hex.
 */
package iie.dcs.securecore;

import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.data.Handle;

import java.nio.file.Files;

// Example <server ip> <port> <appID> <appSecret>
public class Example
{
	public static void main(String[] args) throws Exception
	{
		CoreLib lib = CoreLib.getInstance();
		Handle app = new Handle(), container = new Handle();
		ECCPublicKeyBlob pubKey = new ECCPublicKeyBlob();
		ECCSignatureBlob signature = new ECCSignatureBlob();
		byte[] data = "hello securecore".getBytes();
		print("Initialize", lib.Initialize(Files.createTempDirectory("securecore").toString(), "example"));
		// args[0] and args[1] are the server address; with fewer than four arguments the program
		// throws before any request.
		lib.SetServerInfo(args[0], Integer.parseInt(args[1]));
		print("DevAuth", lib.DevAuth(args[2], args[3], "example-device"));
		print("GenerateRootKey", lib.GenerateRootKey("123456"));
		print("CreateApplication", lib.CreateApplication("example", "admin", 5, "user", 5, 0, app));
		print("CreateContainer", lib.CreateContainer(app.getHandle(), "sign", container));
		print("GenECCKeyPair", lib.GenECCKeyPair(container.getHandle(), 256, pubKey));
		print("ECCHashAndSignData", lib.ECCHashAndSignData(container.getHandle(), "123456", data, signature));
		print("ECCHashAndVerify", lib.ECCHashAndVerify(pubKey, data, signature));
		lib.Finalize();
	}

	private static void print(String call, long result)
	{
		// Long.toHexString treats the code as unsigned, so a negative code prints as 16 hex
		// digits.
		System.out.println(call + ": 0x" + Long.toHexString(result));
	}
}
