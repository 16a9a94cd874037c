/*
 * Tests CoreLib's local device, application, PIN, container and file calls without a server. Each
 * test starts on a fresh temp directory with Initialize and app "app", whose admin PIN "admin"
 * allows 3 retries and user PIN "user" allows 2, and ends with Finalize. ok and expect compare
 * result codes and are shared with CooperationTest.
 */
package iie.dcs.securecore;

import static iie.dcs.securecore.data.ResultCode.*;
import static org.junit.jupiter.api.Assertions.*;

import iie.dcs.securecore.data.*;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class DeviceTest
{
	final CoreLib lib = CoreLib.getInstance();
	final Handle app = new Handle();
	final PLong retry = new PLong();
	final List<String> names = new ArrayList<String>();
	@TempDir
	Path dir;

	static void ok(long result)
	{
		expect(SAR_OK, result);
	}

	static void expect(ResultCode expected, long result)
	{
		assertEquals(expected.value(), result);
	}

	@BeforeEach
	void initialize()
	{
		ok(lib.Initialize(dir.toString(), "user-dir"));
		ok(lib.CreateApplication("app", "admin", 3, "user", 2, 0, app));
	}

	@AfterEach
	void finish()
	{
		lib.Finalize();
	}

	@Test
	void deviceChecks()
	{
		ok(lib.CheckCallingAppDirectory("user-dir"));
		// Only the directory name given to Initialize passes.
		expect(SAR_FAIL, lib.CheckCallingAppDirectory("other"));
		ok(lib.ChangeDevAuthKey(new byte[16]));
		expect(SAR_INVALIDPARAMERR, lib.ChangeDevAuthKey(new byte[8]));
		byte[] random = new byte[32];
		ok(lib.GenRandom(random));
		// An all-zero result would mean nothing was written; a random 32-byte value is all zero
		// only with negligible chance.
		assertFalse(java.util.Arrays.equals(new byte[32], random));
	}

	@Test
	void applicationsAndStateAcrossRestart()
	{
		expect(SAR_APPLICATIONEXISTS, lib.CreateApplication("app", "a", 3, "u", 3, 0, new Handle()));
		ok(lib.ChangePIN(app.getHandle(), 0, "admin", "admin2", retry));
		lib.Finalize();
		// Reinitializing on the same directory must keep the app and its changed admin PIN, while
		// handles from before the restart become invalid.
		ok(lib.Initialize(dir.toString(), "user-dir"));
		ok(lib.EnumApplications("dev", names));
		assertEquals(List.of("app"), names);
		expect(SAR_INVALIDHANDLEERR, lib.CloseApplication(app.getHandle()));
		ok(lib.OpenApplication("app", app));
		ok(lib.VerifyPIN(app.getHandle(), 0, "admin2", retry));
		ok(lib.CloseApplication(app.getHandle()));
		ok(lib.DeleteApplication("app"));
		expect(SAR_APPLICATIONNOTEXISTS, lib.OpenApplication("app", app));
	}

	@Test
	void pinCountsDownLocksAndUnlocks()
	{
		long h = app.getHandle();
		PINInfo info = new PINInfo();
		// Type 1 is the user PIN with 2 retries: one miss leaves 1, the second locks it, and after
		// that even the right PIN gets SAR_PINLOCKED.
		expect(SAR_PININCORRECT, lib.VerifyPIN(h, 1, "bad", retry));
		assertEquals(1, retry.getValue());
		expect(SAR_PINLOCKED, lib.VerifyPIN(h, 1, "bad", retry));
		expect(SAR_PINLOCKED, lib.VerifyPIN(h, 1, "user", retry));
		// A wrong admin PIN in UnlockPIN costs an admin retry, so type 0 then shows 2 of 3 left
		// and is still the default.
		expect(SAR_PININCORRECT, lib.UnlockPIN(h, "bad", "new", retry));
		ok(lib.GetPINInfo(h, 0, info));
		assertEquals(2, info.getRemainRetryCount());
		assertTrue(info.getDefaultPin());
		ok(lib.UnlockPIN(h, "admin", "new", retry));
		ok(lib.VerifyPIN(h, 1, "new", retry));
		ok(lib.GetPINInfo(h, 1, info));
		assertFalse(info.getDefaultPin());
	}

	@Test
	void containersAndCertificates()
	{
		Handle container = new Handle();
		PLong type = new PLong();
		ByteArray cert = new ByteArray();
		ok(lib.CreateContainer(app.getHandle(), "c", container));
		assertNotEquals(SAR_OK.value(), lib.CreateContainer(app.getHandle(), "c", new Handle()));
		ok(lib.GetContainerType(container.getHandle(), type));
		// A new container with no keys reports type 0.
		assertEquals(0, type.getValue());
		expect(SAR_CERTNOTFOUNDERR, lib.ExportCertificate(container.getHandle(), true, cert));
		ok(lib.ImportCertificate(container.getHandle(), true, new byte[] {1, 2}));
		ok(lib.ExportCertificate(container.getHandle(), true, cert));
		assertArrayEquals(new byte[] {1, 2}, cert.getByteArray());
		ok(lib.CloseContainer(container.getHandle()));
		ok(lib.EnumContainers(app.getHandle(), names));
		assertEquals(List.of("c"), names);
		ok(lib.OpenContainer(app.getHandle(), "c", container));
		ok(lib.DeleteContainer(app.getHandle(), "c"));
		assertNotEquals(SAR_OK.value(), lib.OpenContainer(app.getHandle(), "c", container));
	}

	@Test
	void fileRightsFollowLogin()
	{
		long h = app.getHandle();
		byte[] data = {1, 2, 3};
		ByteArray out = new ByteArray();
		FileAttribute info = new FileAttribute();
		// The size is the last argument, 8, as GetFileInfo confirms; under these rights, writing
		// needs the user login while reading does not.
		ok(lib.CreateFile(h, "f", 0xFF, 0x10, 8));
		expect(SAR_USERNOTLOGGEDIN, lib.WriteFile(h, "f", 2, data, 3));
		ok(lib.VerifyPIN(h, 1, "user", retry));
		ok(lib.WriteFile(h, "f", 2, data, 3));
		// Offset 6 plus 3 bytes ends at 9, past the 8-byte size.
		expect(SAR_INDATALENERR, lib.WriteFile(h, "f", 6, data, 3));
		ok(lib.ClearSecureState(h));
		expect(SAR_USERNOTLOGGEDIN, lib.WriteFile(h, "f", 2, data, 3));
		ok(lib.ReadFile(h, "f", 1, 4, out));
		// The write filled bytes 2 to 4, so reading 4 bytes from offset 1 gives the untouched 0
		// and then 1, 2, 3.
		assertArrayEquals(new byte[] {0, 1, 2, 3}, out.getByteArray());
		ok(lib.GetFileInfo(h, "f", info));
		assertEquals(8, info.getFileSize());
		ok(lib.EnumFiles(h, names));
		assertEquals(List.of("f"), names);
		ok(lib.DeleteFile(h, "f"));
		expect(SAR_FILENOTEXIST, lib.ReadFile(h, "f", 0, 1, out));
	}
}
