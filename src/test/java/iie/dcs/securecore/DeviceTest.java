package iie.dcs.securecore;

import static iie.dcs.securecore.data.ResultCode.*;
import static org.junit.jupiter.api.Assertions.*;

import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.PINInfo;
import iie.dcs.securecore.data.PLong;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeviceTest
{
	final CoreLib lib = CoreLib.getInstance();
	final Handle app = new Handle();
	final PLong retry = new PLong();
	@TempDir
	Path dir;

	@BeforeEach
	void initialize()
	{
		assertEquals(SAR_OK.value(), lib.Initialize(dir.toString(), "user-dir"));
		assertEquals(SAR_OK.value(), lib.CreateApplication("app", "admin", 3, "user", 2, 0, app));
	}

	@AfterEach
	void finish()
	{
		lib.Finalize();
	}

	@Test
	void deviceChecks() throws Exception
	{
		assertEquals(SAR_OK.value(), lib.CheckCallingAppDirectory("user-dir"));
		assertEquals(SAR_FAIL.value(), lib.CheckCallingAppDirectory("other"));
		assertEquals(SAR_OK.value(), lib.ChangeDevAuthKey(new byte[16]));
		assertEquals(SAR_INVALIDPARAMERR.value(), lib.ChangeDevAuthKey(new byte[8]));
		assertEquals(SAR_FAIL.value(), lib.CheckAuthorization("demo"));
		Files.writeString(dir.resolve("demo.auth"), "device");
		assertEquals(SAR_OK.value(), lib.CheckAuthorization("demo"));
		byte[] random = new byte[32];
		assertEquals(SAR_OK.value(), lib.GenRandom(random));
		assertNotEquals(0, new java.math.BigInteger(random).signum());
		assertEquals(SAR_FILEERR.value(), lib.Initialize(dir.resolve("demo.auth").resolve("x").toString(), "u"));
	}

	@Test
	void applicationsAndStateAcrossRestart()
	{
		assertEquals(SAR_APPLICATIONEXISTS.value(), lib.CreateApplication("app", "a", 3, "u", 3, 0, new Handle()));
		assertEquals(SAR_OK.value(), lib.ChangePIN(app.getHandle(), 0, "admin", "admin2", retry));
		lib.Finalize();
		assertEquals(SAR_OK.value(), lib.Initialize(dir.toString(), "user-dir"));
		List<String> names = new ArrayList<String>();
		assertEquals(SAR_OK.value(), lib.EnumApplications("dev", names));
		assertEquals(List.of("app"), names);
		assertEquals(SAR_INVALIDHANDLEERR.value(), lib.CloseApplication(app.getHandle()));
		assertEquals(SAR_OK.value(), lib.OpenApplication("app", app));
		assertEquals(SAR_OK.value(), lib.VerifyPIN(app.getHandle(), 0, "admin2", retry));
		assertEquals(SAR_OK.value(), lib.CloseApplication(app.getHandle()));
		assertEquals(SAR_OK.value(), lib.DeleteApplication("app"));
		assertEquals(SAR_APPLICATIONNOTEXISTS.value(), lib.OpenApplication("app", app));
	}

	@Test
	void pinCountsDownLocksAndUnlocks()
	{
		long h = app.getHandle();
		assertEquals(SAR_PININCORRECT.value(), lib.VerifyPIN(h, 1, "bad", retry));
		assertEquals(1, retry.getValue());
		assertEquals(SAR_PINLOCKED.value(), lib.VerifyPIN(h, 1, "bad", retry));
		assertEquals(SAR_PINLOCKED.value(), lib.VerifyPIN(h, 1, "user", retry));
		assertEquals(SAR_PININCORRECT.value(), lib.UnlockPIN(h, "bad", "new", retry));
		assertEquals(SAR_OK.value(), lib.UnlockPIN(h, "admin", "new", retry));
		PINInfo info = new PINInfo();
		assertEquals(SAR_OK.value(), lib.GetPINInfo(h, 0, info));
		assertEquals(3, info.getRemainRetryCount());
		assertTrue(info.getDefaultPin());
		assertEquals(SAR_OK.value(), lib.VerifyPIN(h, 1, "new", retry));
		assertEquals(SAR_OK.value(), lib.GetPINInfo(h, 1, info));
		assertEquals(2, info.getRemainRetryCount());
	}

	@Test
	void containersAndCertificates()
	{
		Handle container = new Handle();
		assertEquals(SAR_OK.value(), lib.CreateContainer(app.getHandle(), "c", container));
		assertNotEquals(SAR_OK.value(), lib.CreateContainer(app.getHandle(), "c", new Handle()));
		PLong type = new PLong();
		assertEquals(SAR_OK.value(), lib.GetContainerType(container.getHandle(), type));
		assertEquals(0, type.getValue());
		ByteArray cert = new ByteArray();
		assertEquals(SAR_CERTNOTFOUNDERR.value(), lib.ExportCertificate(container.getHandle(), true, cert));
		assertEquals(SAR_OK.value(), lib.ImportCertificate(container.getHandle(), true, new byte[] {1, 2}));
		assertEquals(SAR_OK.value(), lib.ExportCertificate(container.getHandle(), true, cert));
		assertArrayEquals(new byte[] {1, 2}, cert.getByteArray());
		assertEquals(SAR_OK.value(), lib.CloseContainer(container.getHandle()));
		assertEquals(SAR_INVALIDHANDLEERR.value(), lib.GetContainerType(container.getHandle(), type));
		assertEquals(SAR_INVALIDHANDLEERR.value(), lib.CloseContainer(app.getHandle()));
		List<String> names = new ArrayList<String>();
		assertEquals(SAR_OK.value(), lib.EnumContainers(app.getHandle(), names));
		assertEquals(List.of("c"), names);
		assertEquals(SAR_OK.value(), lib.OpenContainer(app.getHandle(), "c", container));
		assertEquals(SAR_OK.value(), lib.DeleteContainer(app.getHandle(), "c"));
		assertNotEquals(SAR_OK.value(), lib.OpenContainer(app.getHandle(), "c", container));
	}

	@Test
	void fileRightsFollowLogin()
	{
		long h = app.getHandle();
		assertEquals(SAR_OK.value(), lib.CreateFile(h, "f", 0xFF, 0x10, 8));
		assertEquals(SAR_FILEALREADYEXIST.value(), lib.CreateFile(h, "f", 0xFF, 0x10, 8));
		byte[] data = {1, 2, 3};
		assertEquals(SAR_USERNOTLOGGEDIN.value(), lib.WriteFile(h, "f", 2, data, 3));
		assertEquals(SAR_OK.value(), lib.VerifyPIN(h, 1, "user", retry));
		assertEquals(SAR_OK.value(), lib.WriteFile(h, "f", 2, data, 3));
		assertEquals(SAR_INDATALENERR.value(), lib.WriteFile(h, "f", 6, data, 3));
		assertEquals(SAR_OK.value(), lib.ClearSecureState(h));
		assertEquals(SAR_USERNOTLOGGEDIN.value(), lib.WriteFile(h, "f", 2, data, 3));
		ByteArray out = new ByteArray();
		assertEquals(SAR_OK.value(), lib.ReadFile(h, "f", 1, 4, out));
		assertArrayEquals(new byte[] {0, 1, 2, 3}, out.getByteArray());
		FileAttribute info = new FileAttribute();
		assertEquals(SAR_OK.value(), lib.GetFileInfo(h, "f", info));
		assertEquals(8, info.getFileSize());
		assertEquals(0x10, info.getWriteRights());
		List<String> names = new ArrayList<String>();
		assertEquals(SAR_OK.value(), lib.EnumFiles(h, names));
		assertEquals(List.of("f"), names);
		assertEquals(SAR_OK.value(), lib.DeleteFile(h, "f"));
		assertEquals(SAR_FILENOTEXIST.value(), lib.ReadFile(h, "f", 0, 1, out));
		assertEquals(SAR_INVALIDHANDLEERR.value(), lib.CloseHandle(12345, 0));
	}
}
