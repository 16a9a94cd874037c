/*
 * Bridges Java callers to a native secure-core library through one shared CoreLib object, whose
 * native methods return long status codes. Most operations are plain native declarations, while
 * the Java methods that need the server split the work into three steps. A native initialize step
 * computes a local secret and a value for the server, a worker thread calls ServerCooperation
 * while the caller waits on a CountDownLatch, and a native integrate step combines the reply with
 * the PIN and the local secret. Every instance method is synchronized on the single instance, so
 * these flows run one at a time and keep the monitor for the whole server round trip. Initialize
 * hands the data directory to the server module before it initializes the native core.
 */
package iie.dcs.securecore;

import iie.dcs.securecore.blob.BlockCipherParam;
import iie.dcs.securecore.blob.ECCCipherBlob;
import iie.dcs.securecore.blob.ECCKeyPairBlob;
import iie.dcs.securecore.blob.ECCPublicKeyBlob;
import iie.dcs.securecore.blob.ECCSignatureBlob;
import iie.dcs.securecore.blob.EnvelopedKeyBlob;
import iie.dcs.securecore.blob.RSAPublicKeyBlob;
import iie.dcs.securecore.comm.KeyInfo;
import iie.dcs.securecore.comm.ServerCooperation;
import iie.dcs.securecore.comm.response.AuthAppResponse;
import iie.dcs.securecore.comm.response.DecryptResponse;
import iie.dcs.securecore.comm.response.GenKeyResponse;
import iie.dcs.securecore.comm.response.KeyBackupResponse;
import iie.dcs.securecore.comm.response.KeyRecoveryResponse;
import iie.dcs.securecore.comm.response.SignDataResponse;
import iie.dcs.securecore.data.ByteArray;
import iie.dcs.securecore.data.FileAttribute;
import iie.dcs.securecore.data.Handle;
import iie.dcs.securecore.data.PINInfo;
import iie.dcs.securecore.data.PLong;
import iie.dcs.securecore.data.ResultCode;
import iie.dcs.utils.LogUtils;
import iie.dcs.utils.StringUtils;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The class is final and its constructor is private, so getInstance is the only way to get an
 * object. The static block at the end loads the native library when the class is initialized,
 * which happens before any native method, init included, can be called.
 */
public final class CoreLib
{
	private static final String TAG = "SC-LIB";
	/**
	 * Lazily created singleton, read and written only inside the class-level lock of getInstance
	 * and never reset, so the native init runs at most once per class loading.
	 */
	private static CoreLib mInstance = null;

	/**
	 * Called only from the constructor, so the native core is set up before the first reference to
	 * the instance leaves getInstance.
	 */
	private synchronized native void init(); // initialize the c++ core

	/**
	 * construct function
	 */
	private CoreLib()
	{
		init();
		LogUtils.i(TAG, "constructed");
	}

	/**
	 * singleton pattern for only one CoreLib
	 */
	public static synchronized CoreLib getInstance()
	{
		// The null check and the assignment both run under the class monitor, so two threads
		// calling at once cannot both construct and run init twice.
		if (mInstance == null)
		{
			LogUtils.i(TAG, "construct new instance of CoreLib");
			mInstance = new CoreLib();
		}
		return mInstance;
	}

	// device management
	public synchronized native long ChangeDevAuthKey(byte[] authKey);
	
	/**
	 * Runs no native step, so the result reflects only the server check. It returns SAR_OK when
	 * the server status is 0, the server's own status when it is non-zero, or
	 * SAR_THREADSYNCHRONIZEERR if the wait is interrupted.
	 */
	public synchronized long DevAuth(String appID, String appSecret, String deviceID)
	{
		LogUtils.i(TAG, "DevAuth: begin");
			
		// A one-element array is used because the anonymous Runnable may only capture effectively
		// final locals. The array reference stays final while its single slot remains writable
		// from the worker thread, and every cooperative method here uses the same pattern.
		long[] rets = {ResultCode.SAR_OK.value()};
		// Count of one: the worker counts down exactly once. CountDownLatch makes the worker's
		// writes before countDown visible to this thread once await returns, so rets[0] can be
		// read safely afterwards.
		CountDownLatch latch = new CountDownLatch(1);
		LogUtils.i(TAG, "DevAuth: try to authenticate with server, appID=" + appID + ", deviceID=" + deviceID);
		
		// The server call runs on its own thread while this thread blocks, and because the method
		// is synchronized the CoreLib monitor stays held until the reply arrives. Other threads
		// calling any synchronized CoreLib method wait meanwhile, and the Runnable itself must
		// never call one, or it would block on this same monitor.
		new Thread(new Runnable(){	
			@Override
			public void run()
			{		
				AuthAppResponse response = ServerCooperation.getInstance().checkAppIDAndToken(appID, appSecret, deviceID); 
				// A status of 0 means success. Any other value is handed to the caller unchanged,
				// so callers may see server-defined codes and not only ResultCode values.
				if(response.getStatus() != 0L)
				{
					rets[0] = response.getStatus();
					LogUtils.e(TAG, "DevAuth: server auth app failed, status=" + Long.toHexString(rets[0]));
				}
				else
					LogUtils.i(TAG, "DevAuth: server auth app successfully");
				
				// Reached on both branches. This is the only call that releases the waiting
				// caller.
				latch.countDown();
			}			
		}).start();

		try
		{
			latch.await();
		} catch (InterruptedException ex)
		{
			ex.printStackTrace();
			// An interrupt replaces whatever status was set, and the method still returns normally
			// with this code.
			rets[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
			LogUtils.e(TAG, "DevAuth: failed in waiting thread synchronize: " + ex.toString());
		}
		
		LogUtils.i(TAG, "DevAuth: complete, result=" + Long.toHexString(rets[0]));
		return rets[0];	
	}
	
	public synchronized native long CheckAuthorization(String appID);

	// application management	
	public synchronized native long CreateApplication(String appName,
			                                          String adminPIN, 
			                                          int adminRights, 
			                                          String userPIN, 
			                                          int userRights,
			                                          int createFlags,
			                                          Handle appHandle);
	
	public synchronized native long EnumApplications(String devName, List<String> appNames);

	public synchronized native long DeleteApplication(String appName);

	public synchronized native long OpenApplication(String appName, Handle appHandle);

	public synchronized native long CloseApplication(long appHandle);
	
	// pin management
	public synchronized native long ChangePIN(long appHandle, 
			                                  long pinType,
			                                  String oldPIN,
			                                  String newPIN,
			                                  PLong retryCount); 

	public synchronized native long GetPINInfo(long appHandle, long pinType, PINInfo pinInfo);

	public synchronized native long VerifyPIN(long appHandle, long pinType, String pin, PLong retryCount);

	public synchronized native long UnlockPIN(long appHandle, 
			                                  String adminPIN, 
			                                  String newPIN,
			                                  PLong retryCount);
	
	public synchronized native long ClearSecureState(long appHandle);
	
	// container management
	public synchronized native long CreateContainer(long appHandle, String containerName, Handle containerHandle);

	public synchronized native long DeleteContainer(long appHandle, String containerName);

	public synchronized native long EnumContainers(long appHandle, List<String> containerNames);
	
	public synchronized native long OpenContainer(long appHandle, String containerName, Handle containerHandle);

	public synchronized native long CloseContainer(long containerHandle);

	public synchronized native long GetContainerType(long containerHandle, PLong containerType);

	// certificate management
	public synchronized native long ImportCertificate(long containerHandle, boolean isSignCertificate, byte[] certificate);

	public synchronized native long ExportCertificate(long containerHandle, boolean isSignCertificate, ByteArray certificate);

	// file management
	public synchronized native long CreateFile(long appHandle,
			                                   String fileName, 
			                                   long readRights,
			                                   long writeRights, 
			                                   long fileSize);

	public synchronized native long DeleteFile(long appHandle, String fileName);
	
	public synchronized native long EnumFiles(long appHandle, List<String> fileNames);
	
	public synchronized native long ReadFile(long appHandle, 
			                                 String fileName,
			                                 long offset, 
											 long size, 
											 ByteArray outData);

	public synchronized native long WriteFile(long appHandle, 
			                                  String fileName, 
			                                  long offset, 
											  byte[] inData, 
											  long size);

	public synchronized native long GetFileInfo(long appHandle, 
			                                    String fileName, 
											    FileAttribute fileInfo);

	// random management
	public synchronized native long GenRandom(byte[] random);

	// rsa key management
	public synchronized native long GenRSAKeyPair(long containerHandle, long keyBits, RSAPublicKeyBlob publicKey);

	public synchronized native long ImportRSAKeyPair(long containerHandle, 
			                                         long keyBits, 
			                                         byte[] encPrivKey, 
													 byte[] signPrivKey);				
	
	public synchronized native long RSASignData(long containerHandle, byte[] data, ByteArray signature);
	
	public synchronized native long RSAVerify(RSAPublicKeyBlob pubKey, byte[] data, byte[] signature);

	public synchronized native long RSAExportSessionKey(long containerHandle,
			                                            long algID, 
			                                            RSAPublicKeyBlob pubKey, 
			                                            byte[] wrappedKey, 
														Handle keyHandle);

	// ecc key management
	public synchronized native long GenECCKeyPair(long containerHandle, long keyBits, ECCPublicKeyBlob publicKey);

	private synchronized native long ImportECCKeyPair(long containerHandle, EnvelopedKeyBlob privKey, byte[] sm4Key); 
	
	// cooperate import ecc key pair with server
	public synchronized long ImportECCKeyPair(long containerHandle, String pin, EnvelopedKeyBlob privKey)
	{
	    LogUtils.i(TAG, "ImportECCKeyPair: begin");
	    long ret = 0L;
	    
	    // 1. check sign key pair existence
	    LogUtils.i(TAG, "ImportECCKeyPair: check sign key pair existence");
	    // Any non-zero status from the native check, whatever it means, is reported as
	    // SAR_KEYNOTFOUNDERR, and nothing is decrypted or imported.
	    ret = CheckKeyPairExistence(containerHandle, true);
	    if(0 != ret)
	    {
	        LogUtils.e(TAG, "ImportECCKeyPair: no sign key pair exist, ret=" + Long.toHexString(ret));
	        return ResultCode.SAR_KEYNOTFOUNDERR.value();
	    }
	    
	    // 2. decrypt sm4 session key by sign private key
	    ByteArray sessionKey = new ByteArray();
	    LogUtils.i(TAG, "ImportECCKeyPair: decrypt sm4 session key by sign private key");
	    // The envelope's ECC cipher blob is opened through DecryptByRootKey, which needs its own
	    // server round trip. Initialize, server and integrate failures there all surface as
	    // SAR_DECRYPTERR, so the underlying code appears only in the log.
	    ret = DecryptByRootKey(pin, privKey.getECCCipherBlob(), sessionKey);
        if(0 != ret)
        {
            LogUtils.e(TAG, "ImportECCKeyPair: failed to decrypt sm4 session key by sign private key, ret=" + Long.toHexString(ret));
            return ResultCode.SAR_DECRYPTERR.value();
        }
	    
	    // 3. import encrypt private key
	    LogUtils.i(TAG, "ImportECCKeyPair: import encrypt private key");
	    // Overload resolution by argument types (long, EnvelopedKeyBlob, byte[]) selects the
	    // private native ImportECCKeyPair, which receives the decrypted session key bytes.
	    ret = ImportECCKeyPair(containerHandle, privKey, sessionKey.getByteArray());
	    LogUtils.i(TAG, "ImportECCKeyPair: complete, ret=" + Long.toHexString(ret));
	    return ret;
	}
	
	// cooperate sign data
	public synchronized long ECCSignData(long containerHandle, String pin, byte[] data, ECCSignatureBlob signature)
	{
	    // Delegates with needHash set to false. ECCHashAndSignData differs only by passing true,
	    // and both return whatever SignData returns.
	    LogUtils.i(TAG, "ECCSignData: begin");
	    long ret = SignData(containerHandle, pin, data, false, signature);
	    LogUtils.i(TAG, "ECCSignData: complete, ret=" + Long.toHexString(ret));
	    return ret;
	}
	
	/**
	 * Not synchronized itself, but both of its callers are, so it always runs with the CoreLib
	 * monitor held. The flow is key check, then native init producing k (kept locally) and q (sent
	 * as hex), then the server's partial signature, then native integrate of pin, k and that part
	 * into signatureBlob.
	 */
	private long SignData(long containerHandle, String pin, byte[] data, boolean needHash, ECCSignatureBlob signatureBlob)
	{
	    LogUtils.i(TAG, "SignData: begin, needHash=" + needHash);
	    
	    long[] rets = {ResultCode.SAR_OK.value()};
	    // The native status is stored only for the log. The caller receives SAR_KEYNOTFOUNDERR for
	    // any non-zero result.
	    if (0 != (rets[0] = CheckKeyPairExistence(containerHandle, true))) // sign key pair not exist
	    {
	        LogUtils.e(TAG, "SignData: sign key pair doesnot exist, ret=" + Long.toHexString(rets[0]));
	        return ResultCode.SAR_KEYNOTFOUNDERR.value();
	    }
	    
	    LogUtils.i(TAG, "SignData: cooperate sign initialize");
	    ByteArray k = new ByteArray();
	    ByteArray q = new ByteArray();
	    // k never leaves this method except into SM2CoSignIntegrate, and q is the only initialize
	    // output sent to the server. Any failure here returns SAR_FAIL, and the native code is
	    // kept only in the log.
	    if (0 != (rets[0] = SM2CoSignInitialize(data, k, q, needHash)))   // SM2 sign initialize failed
	    {
	        LogUtils.e(TAG, "SignData: failed to cooperate sign initialize, ret=" + Long.toHexString(rets[0]));
	        return ResultCode.SAR_FAIL.value();
	    }
	    
	    // get server signature part
	    String keyID = GetRootKeyID();
        String qString = StringUtils.bytesToHexString(q.getByteArray());
        // Filled by the worker only when the server status is 0. It is read after the wait only
        // when rets[0] is still SAR_OK.
        ByteArray serverResultByteArray = new ByteArray();
        
        CountDownLatch latch = new CountDownLatch(1);
        LogUtils.i(TAG, "SignData: try to cooperate signature with server, keyID=" + keyID + ", q=" + qString);
        
        new Thread(new Runnable(){      
            @Override
            public void run()
            {        
               SignDataResponse response = ServerCooperation.getInstance().signData(keyID, qString);
               if(0 != response.getStatus()) // error
               {
                   rets[0] = response.getStatus();
                   LogUtils.e(TAG, "SignData: server sign data failed, ret=" + Long.toHexString(rets[0]));
               }
               else
               {
                   // The server returns its signature part as a hex string, which is decoded to
                   // bytes before the local integrate step uses it.
                   byte[] serverResult = StringUtils.hexStringToBytes(response.getSignature());
                   serverResultByteArray.setByteArray(serverResult);
                   LogUtils.i(TAG, "SignData: server sign data successfully");
               }
               latch.countDown();
            }
            
        }).start();
        
        try
        {
            latch.await();
        } 
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
            rets[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "SignData: failed in waiting thread synchronize: " + ex.toString());
        }
	    
	    // handle success or failure
        if (rets[0] == ResultCode.SAR_OK.value())
        {
            // Integrate runs only after server success. Otherwise rets[0] keeps the server status
            // or the synchronization error, and signatureBlob is not passed to any native code.
            if(0 != (rets[0] = SM2CoSignIntegrate(pin, k.getByteArray(), serverResultByteArray.getByteArray(), signatureBlob)))
                LogUtils.e(TAG, "SignData: failed to integrate server signature result, ret=" + Long.toHexString(rets[0]));
            else
                LogUtils.i(TAG, "SignData: integrate server signature result successfully");
        }
        else
        {
            LogUtils.e(TAG, "SignData: failed to cooperate signature with server, ret=" + Long.toHexString(rets[0]));
        }
        
        LogUtils.i(TAG, "SignData: complete, ret=" + Long.toHexString(rets[0]));
        return rets[0];
	}
	
	public synchronized long ECCHashAndSignData(long containerHandle, String pin, byte[] data, ECCSignatureBlob signature)
	{
	    LogUtils.i(TAG, "ECCHashAndSignData: begin");
        long ret = SignData(containerHandle, pin, data, true, signature);
        LogUtils.i(TAG, "ECCHashAndSignData: complete, ret=" + Long.toHexString(ret));
        return ret;
	}
	
	public synchronized native long ECCVerify(ECCPublicKeyBlob pubKey, byte[] data, ECCSignatureBlob signature);

	public synchronized native long ECCHashAndVerify(ECCPublicKeyBlob pubKey, byte[] data, ECCSignatureBlob signature);
	
	// local decrypt
	public synchronized native long ECCDecrypt(long containerHandle, ECCCipherBlob cipherData, ByteArray plainData);
	
	// cooperate decrypt
	public synchronized long ECCDecryptBySignKeyPair(long containerHandle, String pin, ECCCipherBlob cipherData, ByteArray plainData)
	{
	    LogUtils.i(TAG, "ECCDecryptBySignKeyPair: begin");
        long ret = 0L;
        
        // 1. check sign key pair existence
        LogUtils.i(TAG, "ECCDecryptBySignKeyPair: check sign key pair existence");
        // Unlike ImportECCKeyPair and SignData, this checks the root key and not the container's
        // sign key pair. A failure code is returned unchanged instead of being remapped.
        ret = CheckRootKeyExistence();
        if(0 != ret)
        {
            LogUtils.e(TAG, "ECCDecryptBySignKeyPair: sign key pair not exist, ret=" + Long.toHexString(ret));
            return ret;
        }
        
        // 2. decrypt ECC ciphertext by sign private key
        LogUtils.i(TAG, "ECCDecryptBySignKeyPair: try to decrypt with sign key pair");
        // plainData is passed through to SM2CoDecryptIntegrate, which runs only if initialize and
        // the server step both succeed.
        ret = DecryptByRootKey(pin, cipherData, plainData);
        LogUtils.i(TAG, "ECCDecryptBySignKeyPair: complete, ret=" + Long.toHexString(ret));
        return ret;
	}
	
	public synchronized native long ECCExportSessionKey(long containerHandle,
			                                            long algID, 
			                                            ECCPublicKeyBlob pubKey, 
			                                            ECCCipherBlob wrappedKey, 
			                                            Handle keyHandle);

	public synchronized native long ExtECCEncrypt(ECCPublicKeyBlob pubKey, byte[] plainData, ECCCipherBlob cipherData);

	public synchronized native long GenerateAgreementDataWithECC(long containerHandle, 
			                                                     long algID,
			                                                     ECCPublicKeyBlob senderTempPubKey, 
			                                                     byte[] id, 
			                                                     Handle agreementHandle);
	
	public synchronized native long GenerateAgreementDataAndKeyWithECC(long containerHandle,  // for key agreement
			                                                           long algID,
																       ECCPublicKeyBlob senderPubKey,
																       ECCPublicKeyBlob senderTempPubKey,
																       ECCPublicKeyBlob responderTempPubKey,
																       byte[] senderID, 
																       byte[] responderID, 
																       Handle keyHandle);

	public synchronized native long GenerateKeyWithECC(long agreementHandle,// for key agreement
			                                           ECCPublicKeyBlob responderPubKey,
													   ECCPublicKeyBlob responderTempPubKey,
													   byte[] responderID,
													   Handle keyHandle);

	// export public key
	public synchronized native long ExportPublicKey(long containerHandle, boolean isSignKey, ByteArray pubKey);
	
	/**
	 * Used by ImportECCKeyPair and SignData with isSignKey true. The callers treat 0 as "present"
	 * and any other value as "absent".
	 */
	public synchronized native long CheckKeyPairExistence(long containerHandle, boolean isSignKey); // check the key pair existence
    
	// symmetric key management
	public synchronized native long ImportSessionKey(long containerHandle,
			                                         long algID, 
			                                         byte[] wrappedKey,
			                                         Handle keyHandle);

	// block cipher operation
	public synchronized native long EncryptInit(long keyHandle, BlockCipherParam param);

	public synchronized native long Encrypt(long keyHandle, byte[] plainData, ByteArray cipherData);

	public synchronized native long EncryptUpdate(long keyHandle, byte[] plainData, ByteArray cipherData);

	public synchronized native long EncryptFinal(long keyHandle, ByteArray encryptedData);

	public synchronized native long DecryptInit(long keyHandle, BlockCipherParam param);

	public synchronized native long Decrypt(long keyHandle, byte[] cipherData, ByteArray plainData);

	public synchronized native long DecryptUpdate(long keyHandle, byte[] cipherData, ByteArray plainData);

	public synchronized native long DecryptFinal(long keyHandle, ByteArray decryptedData);

	// hash operation
	public synchronized native long DigestInit(long containerHandle, 
			                                   ECCPublicKeyBlob pubKey, 
											   byte[] id, 
											   Handle hashHandle);
	
	public synchronized native long Digest(long hashHandle, byte[] data, ByteArray hash);

	public synchronized native long DigestUpdate(long hashHandle, byte[] data);

	public synchronized native long DigestFinal(long hashHandle, ByteArray hash);

	// mac operation
	public synchronized native long MacInit(long keyHandle, BlockCipherParam param, Handle macHandle);

	public synchronized native long Mac(long macHandle, byte[] data, ByteArray mac);

	public synchronized native long MacUpdate(long macHandle, byte[] data);

	public synchronized native long MacFinal(long macHandle, ByteArray mac);

	// close handle
	public synchronized native long CloseHandle(long handle, long handleType);
	
	// core lib initialize
    private synchronized native long InitializeJNI(String dataDir, String userDir);
    /**
     * ServerCooperation gets the data directory first. If setRootDir returns false, SAR_FILEERR is
     * returned and InitializeJNI is never called, so the native core stays uninitialized. userDir
     * goes only to the native side.
     */
    public synchronized long Initialize(String dataDir, String userDir)
    {
        // set data dir to server cooperation module
        if(!ServerCooperation.getInstance().setRootDir(dataDir))
            return ResultCode.SAR_FILEERR.value();
        
        // set data dir to core lib
        return InitializeJNI(dataDir, userDir);
    }

	// core lib finalize
    public synchronized native void Finalize();
	
	// check calling app directory
	public synchronized native long CheckCallingAppDirectory(String appDir);
	
	// local check data encryption key status
	public synchronized native long CheckDataEncryptionKeyStatus();
	
	// cooperate recovery data encryption key
	public synchronized long RecoveryDataEncryptionKey(String pin)
	{
	    // Follows the same initialize, server, integrate shape as DecryptByRootKey, but its native
	    // initialize takes no input. It returns SAR_FAIL if initialize fails, the server or
	    // synchronization status if the round trip fails, or otherwise the native integrate
	    // status.
	    LogUtils.i(TAG, "RecoveryDataEncryptionKey: begin");
	    
	    long[] rets = {ResultCode.SAR_OK.value()};
	    
	    // 1. initialize to recovery data encryption key
	    ByteArray k = new ByteArray();
	    ByteArray T1 = new ByteArray();
	    LogUtils.i(TAG, "RecoveryDataEncryptionKey: initialize to recovery local data encryption key ");
	    // k stays local for the integrate step, and T1 is the only output sent to the server,
	    // hex-encoded. A failed initialize returns SAR_FAIL, and its native code appears only in
	    // the log.
	    rets[0] = RecoveryDataEncryptionKeyInitialize(k, T1);
	    if (ResultCode.SAR_OK.value() != rets[0])  // failed
        {
            LogUtils.e(TAG, "RecoveryDataEncryptionKey: failed to initialize to recovery local data encryption key, ret=" + Long.toHexString(rets[0]));
            return ResultCode.SAR_FAIL.value();
        }
       
        // 2. decrypt data encryption key at server
        String keyID = GetRootKeyID();
        String cipher = StringUtils.bytesToHexString(T1.getByteArray());
        ByteArray serverResultByteArray = new ByteArray();
        
        CountDownLatch latch = new CountDownLatch(1);
        LogUtils.i(TAG, "RecoveryDataEncryptionKey: try to decrypt local data encryption key with server: keyID=" + keyID + ", cihper=" + cipher);
        
        new Thread(new Runnable(){      
            @Override
            public void run()
            {        
                // Uses the same server decrypt request as DecryptByRootKey, identified by the root
                // key ID. The reply's plain field is hex and is decoded before integration.
                DecryptResponse response = ServerCooperation.getInstance().decrypt(keyID, cipher);
                if(response.getStatus() != 0L)
                {
                    rets[0] = response.getStatus();
                    LogUtils.e(TAG, "RecoveryDataEncryptionKey: failed to decrypt with server, ret=" + Long.toHexString(rets[0]));
                }
                else
                {
                    byte[] serverResult = StringUtils.hexStringToBytes(response.getPlain());
                    serverResultByteArray.setByteArray(serverResult);
                    LogUtils.i(TAG, "RecoveryDataEncryptionKey: server decrypt data encryption key successfully");
                }
                latch.countDown();
            }       
        }).start();

        try
        {
            latch.await();
        } 
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
            rets[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "RecoveryDataEncryptionKey: failed in waiting thread synchronize: " + ex.toString());
        }
        
        // 3. integrate local and server result
        if(ResultCode.SAR_OK.value() == rets[0])
        {
            rets[0] = RecoveryDataEncryptionKeyIntegrate(pin, k.getByteArray(), serverResultByteArray.getByteArray());
            LogUtils.i(TAG, "RecoveryDataEncryptionKey: integrate server decrypt result, ret=" + Long.toHexString(rets[0]));
        }
        else
            LogUtils.e(TAG, "RecoveryDataEncryptionKey: failed to decrypt local data encryption key with server,ret=" + Long.toHexString(rets[0]));
        
        LogUtils.i(TAG, "RecoveryDataEncryptionKey: complete, ret=" + Long.toHexString(rets[0]));
        return rets[0];
	}
	
	private synchronized native long RecoveryDataEncryptionKeyInitialize(ByteArray k, ByteArray cipher);
	private synchronized native long RecoveryDataEncryptionKeyIntegrate(String pin, byte[] k, byte[] serverResult);
	
	// erase data encryption key
	public synchronized native long EraseDataEncryptionKey(); 
	
	// set server info
	public synchronized void SetServerInfo(String ip, int port)
	{
	    // Cooperative methods hold CoreLib's monitor for their whole server round trip, so a
	    // change made through this method waits until any running cooperative call has finished.
	    ServerCooperation.getInstance().setServerInfo(ip, port);
	}
	
    // set server list
	public synchronized void SetServerList(List<InetSocketAddress> list)
	{
	    // Synchronized for the same reason as SetServerInfo: the list cannot be replaced through
	    // CoreLib while a cooperative call holds the monitor.
	    ServerCooperation.getInstance().setServerList(list);
	}
	
	// check root key existence
	public synchronized native long CheckRootKeyExistence();
	
	// generate root key
	private synchronized native long GenerateRootKeyLocalPart(String pin, byte[] rand1, byte[] rand2, byte[] localPubKey);
    private synchronized native long GenerateRootKeyWithRandom(String keyID, byte[] serverPubKey);
    
    /**
     * Holder the worker thread writes, because a Runnable cannot assign the caller's locals. Its
     * fields stay null when the server fails and are read only when rets[0] is SAR_OK after the
     * wait.
     */
    private class GenerateKeyResult
    {
        String keyID;
        byte[] serverPubKey;
    }
    
    /**
     * Generates two local randoms, runs the native local part, asks the server for a key ID and
     * server public key, and then completes the root key natively. Any failing step ends the
     * method with that step's status.
     */
    public synchronized long GenerateRootKey(String pin)
    {
        LogUtils.i(TAG, "GenerateRootKey: begin");
        GenerateKeyResult result = new GenerateKeyResult();
        long[] rets = {ResultCode.SAR_OK.value()};
        CountDownLatch latch = new CountDownLatch(1);

        // 1. generate local key and rand
        byte[] rand1 = new byte[32];
        byte[] rand2 = new byte[32];
        // A 64-byte buffer for the native local public key. This is the length RecoveryRootKey
        // requires of the backed-up client key before comparing the two.
        byte[] localPubKey = new byte[64];
        GenRandom(rand1);
        GenRandom(rand2);
        
        String rand1Str = StringUtils.bytesToHexString(rand1);
        String rand2Str = StringUtils.bytesToHexString(rand2);
        LogUtils.i(TAG, "GenerateRootKey: try to generate local key info");
        
        // The local part depends on the PIN and both randoms. The server is contacted only if it
        // returns SAR_OK.
        rets[0] = GenerateRootKeyLocalPart(pin, rand1, rand2, localPubKey);
        if(ResultCode.SAR_OK.value() == rets[0])
        {
            // 2. get key id, server pubkey from server
            LogUtils.i(TAG, "GenerateRootKey: generate local key successfully, localPubKey=" + StringUtils.bytesToHexString(localPubKey));
            final String randomString = rand1Str + rand2Str;
            final String localPubKeyString = StringUtils.bytesToHexString(localPubKey);
            LogUtils.i(TAG, "GenerateRootKey: try to get server key info: localPubKey=" +  localPubKeyString);
           
            new Thread(new Runnable(){              
                @Override
                public void run()
                {        
                    // Sends the concatenated randoms and the local public key. A status of 0
                    // yields the key ID and a hex server public key, which is decoded before being
                    // stored.
                    GenKeyResponse response = ServerCooperation.getInstance().generateKey(randomString, localPubKeyString);
                    if(response.getStatus() != 0L)
                    {
                        rets[0] = response.getStatus();
                        LogUtils.e(TAG, "GenerateRootKey: failed to generate server part root key, ret=" + Long.toHexString(rets[0]));
                    }
                    else
                    {
                        byte[] pubKey = StringUtils.hexStringToBytes(response.getPubKey());
                        result.keyID = response.getKeyID();
                        result.serverPubKey = pubKey;
                        LogUtils.i(TAG, "GenerateRootKey: generate server part root key successfully, keyID=" + result.keyID + ", serverPubKey=" + StringUtils.bytesToHexString(pubKey));
                    }
                    latch.countDown();
                }       
            }).start();

            try
            {
                latch.await();
            } 
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
                rets[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
                LogUtils.e(TAG, "GenerateRootKey: failed in waiting thread synchronize: " + ex.toString());
            }
            
            // 3. local computation with server key info          
            if(ResultCode.SAR_OK.value() == rets[0])
            {
                // Completes the root key natively from the server's key ID and decoded public key,
                // and this status becomes the result.
                rets[0] = GenerateRootKeyWithRandom(result.keyID, result.serverPubKey);
                LogUtils.i(TAG, "GenerateRootKey: local computation with server key info, ret=" + Long.toHexString(rets[0]));
            }
            else
            {
                LogUtils.e(TAG, "GenerateRootKey: failed to get server key info, ret=" + Long.toHexString(rets[0]));
            }
        }
        else
        {
            LogUtils.e(TAG, "GenerateRootKey: failed to generate root key local part, ret=" + Long.toHexString(rets[0]));
        }

        LogUtils.i(TAG, "GenerateRootKey: complete, ret=" + Long.toHexString(rets[0]));
        return rets[0];
    }
    
    // change root key pin
    private synchronized native long ChangeRootKeyPINWithRandom(String oldPIN, String newPIN, byte[] rand1, byte[] rand2);  // do the change of PIN in core and get random
   
    private synchronized native long ChangePINUpdateRootKey(); // update temp root key data to root key
    
    public synchronized long ChangeRootKeyPIN(String oldPIN, String newPIN)
    {
        LogUtils.i(TAG, "ChangeRootKeyPIN: begin");
       
        byte[] rand1 = new byte[32];
        byte[] rand2 = new byte[32];
        long[] rets = {ResultCode.SAR_OK.value()};

        LogUtils.i(TAG, "ChangeRootKeyPIN: change pin in securecore and get new random number");
        // The native call changes the PIN and fills the two 32-byte arrays with new randoms.
        rets[0] = ChangeRootKeyPINWithRandom(oldPIN, newPIN, rand1, rand2);    
        // Read before the PIN-change status is checked, but used only on the success branch for
        // the backup request.
        String keyID = GetRootKeyID();
        
        if (ResultCode.SAR_OK.value() == rets[0])
        {
            CountDownLatch latch = new CountDownLatch(1);
            // Uses the same layout as GenerateRootKey, 32 + 32 bytes concatenated in hex, which
            // RecoveryRootKey splits back at offset 32.
            String random = StringUtils.bytesToHexString(rand1) + StringUtils.bytesToHexString(rand2);
            LogUtils.i(TAG, "ChangeRootKeyPIN: try to backup new random on server, keyID=" + keyID);
            
            new Thread(new Runnable(){              
                @Override
                public void run()
                {        
                    KeyBackupResponse response = ServerCooperation.getInstance().backupKey(keyID, random);
                    if(response.getStatus() != 0L)
                    {
                        rets[0] = response.getStatus();
                        LogUtils.e(TAG, "ChangeRootKeyPIN: failed to backup root key in server, ret=" + Long.toHexString(rets[0]));
                    }
                    else
                        LogUtils.i(TAG, "ChangeRootKeyPIN: backup root key in server successfully");
                    
                    latch.countDown();
                }       
            }).start();

            try
            {
                latch.await();
            } 
            catch (InterruptedException ex)
            {
                ex.printStackTrace();
                rets[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
                LogUtils.e(TAG, "ChangeRootKeyPIN: failed in waiting thread synchronize: " + ex.toString());
            }
            
            // ChangePINUpdateRootKey runs only after the backup status is success. On a server or
            // synchronization failure the method returns that code without calling it.
            if(ResultCode.SAR_OK.value() != rets[0])    // failed
                LogUtils.e(TAG, "ChangeRootKeyPIN: failed to backup key factor on server, ret=" + Long.toHexString(rets[0]));
            else
            {
                // update the root key data
                rets[0] = ChangePINUpdateRootKey();
                LogUtils.i(TAG, "ChangeRootKeyPIN: update temp root key data to root key, ret=" + Long.toHexString(rets[0]));
            }
                
        }
        else
            LogUtils.e(TAG, "ChangeRootKeyPIN: failed to change pin in securecore, ret=" + Long.toHexString(rets[0]));
        
        return rets[0];
    }
    
    // get root key id
    public synchronized native String GetRootKeyID();
    
    // generate ECC key pair
    public synchronized native long GenerateECCKeyPair(ECCKeyPairBlob keyPairBlob);
    
    // parse envelope private key
    public synchronized native long ParseEnvelopedKeyBlob(EnvelopedKeyBlob envelopedKey, byte[] privKey);
    
    // decrypt data by root key
    private synchronized long DecryptByRootKey(String pin, ECCCipherBlob blob, ByteArray plainData)
    {
        // Decrypts an ECC cipher blob in three steps: the native initialize on the blob's point
        // coordinates yields k and T1, the server decrypts hex T1 under the root key ID, and the
        // native integrate combines the PIN, k, the whole blob and the server result into
        // plainData.
        LogUtils.i(TAG, "DecryptByRootKey: begin");
        
        long[] rets = {ResultCode.SAR_OK.value()};
        CountDownLatch latch = new CountDownLatch(1);
        ByteArray k = new ByteArray();
        ByteArray T1 = new ByteArray();
        
        LogUtils.i(TAG, "DecryptByRootKey: cooperate decrypt initialize");
        // Only the blob's x and y coordinates go to initialize, while the whole blob goes to
        // integrate later. An initialize failure returns SAR_FAIL and discards the native code.
        if (0 !=(rets[0] = SM2CoDecryptInitialize(blob.getXCoordinate(), blob.getYCoordinate(), k, T1)))   // SM2 decrypt initialize failed
        {
            LogUtils.e(TAG, "DecryptByRootKey: failed to cooperate decrypt initialize, ret=" + Long.toHexString(rets[0]));
            return ResultCode.SAR_FAIL.value();
        }
        
        // decrypt cooperate with server
        String keyID = GetRootKeyID();
        // T1 is the only initialize output sent to the server, and k stays on this thread.
        String cipher = StringUtils.bytesToHexString(T1.getByteArray());
        ByteArray serverResultByteArray = new ByteArray();
        
        LogUtils.i(TAG, "DecryptByRootKey: try to cooperate decrypt with server, keyID=" + keyID + ", cipher=" + cipher);
        
        new Thread(new Runnable(){      
            @Override
            public void run()
            {        
                DecryptResponse response = ServerCooperation.getInstance().decrypt(keyID, cipher);
                if(response.getStatus() != 0L)
                {
                    rets[0] = response.getStatus();
                    LogUtils.e(TAG, "DecryptByRootKey: failed to cooperate decrypt with server, ret=" + Long.toHexString(rets[0]));
                }
                else
                {
                    byte[] serverResult = StringUtils.hexStringToBytes(response.getPlain());
                    serverResultByteArray.setByteArray(serverResult);
                    LogUtils.i(TAG, "DecryptByRootKey: server decrypt successfully");
                }
                
                latch.countDown();
            }       
        }).start();

        try
        {
            latch.await();
        } 
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
            rets[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "DecryptByRootKey: failed in waiting thread synchronize: " + ex.toString());
        }

        // On server success the integrate step writes the plaintext into plainData and its status
        // is returned. On failure plainData is not passed to any native call.
        if (ResultCode.SAR_OK.value() != rets[0])    // failed
            LogUtils.e(TAG, "DecryptByRootKey: failed to cooperate decrypt with server, ret=" + Long.toHexString(rets[0]));
        else
        {
            // integrate local and server result with pin
            rets[0] = SM2CoDecryptIntegrate(pin, k.getByteArray(), blob, serverResultByteArray.getByteArray(), plainData);
            LogUtils.i(TAG, "DecryptByRootKey: integrate server decrypt result, ret=" + Long.toHexString(rets[0]));
        }
        
        LogUtils.i(TAG, "DecryptByRootKey: complete, ret=" + Long.toHexString(rets[0]));
        return rets[0];
    }
    /**
     * Paired with SM2CoDecryptIntegrate: the k filled here must be passed unchanged to the
     * integrate call for the same blob.
     */
    private synchronized native long SM2CoDecryptInitialize(byte[] xCoordinate, byte[] yCoordinate, ByteArray k, ByteArray T1);
    private synchronized native long SM2CoDecryptIntegrate(String pin, byte[] k, ECCCipherBlob cipherBlob, byte[] serverResult, ByteArray plainData);
    
    // sm2 cooperate sign
    private synchronized native long SM2CoSignInitialize(byte[] data, ByteArray k, ByteArray q, boolean needHash);
    /**
     * Paired with SM2CoSignInitialize: the k it produced and the server's decoded partial result
     * are combined here with the PIN into signatureBlob.
     */
    private synchronized native long SM2CoSignIntegrate(String pin, byte[] k, byte[] serverResult, ECCSignatureBlob signatureBlob);
	
	// get root key information
    public synchronized native long GetRootKeyInfo(long handle, KeyInfo keybackup);
	
	// recovery root key
    public synchronized long RecoveryRootKey(String pin, String keyID)
    {
        // Downloads the backup for keyID, checks the decoded random and client public key lengths,
        // recomputes the local public key from the PIN and the backed-up randoms, and rebuilds the
        // root key only if both keys match. Each failure maps to its own status code.
        long[] rets = {ResultCode.SAR_OK.value()};
        CountDownLatch latch = new CountDownLatch(1);
        // Holder list that lets the worker hand back the KeyInfo. It gains exactly one entry, and
        // only when the server status is 0.
        List<KeyInfo> keyList = new ArrayList<KeyInfo>();
        LogUtils.i(TAG, "RecoveryRootKey: try to download recovery info from server, keyID=" + keyID);

        new Thread(new Runnable(){              
            @Override
            public void run()
            {        
               KeyRecoveryResponse response = ServerCooperation.getInstance().recovery(keyID);
               if(response.getStatus() != 0L)
               {
                   rets[0] = response.getStatus();
                   LogUtils.e(TAG, "RecoveryRootKey: error in key recovery response, ret=" + Long.toHexString(rets[0]));
               }
               else
               {
                   keyList.add(response.getKey());
                   LogUtils.i(TAG, "RecoveryRootKey: get key backup info from server successfully");
               }     
               latch.countDown();
            }
                
        }).start();
        
        try
        {
            latch.await();
        } 
        catch (InterruptedException ex)
        {
            ex.printStackTrace();
            rets[0] = ResultCode.SAR_THREADSYNCHRONIZEERR.value();
            LogUtils.e(TAG, "RecoveryRootKey: failed in waiting thread synchronize: " + ex.toString());
        }
        
        if(rets[0] == ResultCode.SAR_OK.value())
        {
            // Reached only when rets[0] is still SAR_OK. The worker leaves it so only on the
            // branch that adds the key, so index 0 exists here.
            KeyInfo key = keyList.get(0);
            byte[] random = StringUtils.hexStringToBytes(key.getRandom());
            byte[] localPubKey = StringUtils.hexStringToBytes(key.getClientPubKey());
            LogUtils.i(TAG, "RecoveryRootKey: download key from server successfully, try to recovery, localPubKey=" + key.getClientPubKey());
            
            // Both values must decode to 64 bytes, for example the two 32-byte randoms
            // GenerateRootKey sends. Any other length gives SAR_KEYBACKUPDATAERR before any native
            // call.
            if(random.length == 64 && localPubKey.length == 64)
            {
                // regenerate root key
                byte[] serverPubKey = StringUtils.hexStringToBytes(key.getServerPubKey());
                // Bytes 0 to 31 become rand1 and bytes 32 to 63 become rand2, reversing the
                // concatenation done in GenerateRootKey and ChangeRootKeyPIN.
                byte [] rand1 = Arrays.copyOfRange(random, 0, 32);
                byte [] rand2 = Arrays.copyOfRange(random, 32, 64);
                byte[] tempLocalPubKey = new byte[64];
                // The recomputed key goes into a temporary buffer, so a wrong PIN does not alter
                // the downloaded localPubKey used in the comparison.
                rets[0] = GenerateRootKeyLocalPart(pin, rand1, rand2, tempLocalPubKey);

                if(ResultCode.SAR_OK.value() == rets[0])
                {
                    // The code treats a byte-for-byte match with the backed-up client public key
                    // as proof of the PIN. A mismatch returns SAR_PININCORRECT.
                    if (Arrays.equals(localPubKey, tempLocalPubKey))
                    {
                        // Uses the key ID returned by the server in KeyInfo, not the keyID
                        // argument that was sent with the request.
                        rets[0] = GenerateRootKeyWithRandom(key.getKeyID(), serverPubKey);
                        LogUtils.i(TAG, "RecoveryRootKey: generate root key with random, ret=" + Long.toHexString(rets[0]));
                    }
                    else
                    {
                        // key info is correct from server,but local pub key from server is different from computed
                        rets[0] = ResultCode.SAR_PININCORRECT.value();
                        LogUtils.e(TAG, "RecoveryRootKey: local pub key from server is different from computed, pin is invalid");
                    }
                }
                else
                {
                    // generate local key failed
                    rets[0] = ResultCode.SAR_KEYBACKUPDATAERR.value();
                    // The native local-part status is replaced by SAR_KEYBACKUPDATAERR, so even
                    // the logged value is the mapped code.
                    LogUtils.e(TAG, "RecoveryRootKey: failed to generate root key local part, ret=" + Long.toHexString(rets[0]));
                }
            }
            else
            {
                // the hex data length downloaded from server is invalid
                rets[0] = ResultCode.SAR_KEYBACKUPDATAERR.value();
                LogUtils.e(TAG, "RecoveryRootKey: random length=" + random.length + " or localPubKeyLength=" + localPubKey.length +
                        " is invalid, ret=" + Long.toHexString(rets[0]));
            }
        }
        else
            LogUtils.e(TAG, "RecoveryRootKey: error in key recovery response, ret=" + Long.toHexString(rets[0]));
        
        return rets[0];
    }
	
	/**
	 * Runs once when the class is initialized, before getInstance can construct the object and
	 * call init. If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError
	 * and class initialization fails.
	 */
	static
	{
		System.loadLibrary("sc-lib"); // load shared library of the c++ core
	}

}
