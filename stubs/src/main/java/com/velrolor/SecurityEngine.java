// Stand-in for the maker's native engine com.velrolor.SecurityEngine (JNI over libSecurityEngine4j):
// engine start, attributes, device serial, accounts and keys of the IBC key server (SecurityEngineKeys),
// login state and union signing. Crypto members are in SecurityEngineCipher, NTLS members in SecurityEngineNtls.
package com.velrolor;

import org.bouncycastle.asn1.gm.GMObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs the account, key and login flows in process: accounts, sent codes, downloaded-key
 * attributes and the logins are static members of SecurityEngineKeys, read and changed while
 * holding that class's lock, while engine attributes, sync tokens and device serials sit on the
 * singleton. The activation and download methods check the account and its password before any
 * code, then store writes the key type and a running index for the user and re-adds the user to
 * the logins. Signing, verification, CSRs and certificates use BouncyCastle SM2 and SM3 over the
 * key pair SecurityEngineKeys gives for the user, with certificates signed by a CA key pair from
 * the same source. A sync request pairs a random hex token with a keyId until
 * DownloadPrivateKeyWithToken records which account answered it, and GetThresholdSyncPrivate then
 * hands that account out once.
 */
public class SecurityEngine extends SecurityEngineCipher {

    public static final int SM_PRIVATEATTRIBUTE_KEYTYPE = 5;
    public static final int SM_PRIVATEATTRIBUTE_INDEX = 7;
    public static final int SM_PRIVATEATTRIBUTE_STARTTIME = 10;
    public static final int SM_PRIVATEATTRIBUTE_ENDTIME = 11;
    public static final int SM_PRIVATEATTRIBUTE_CERT = 12;
    public static final int SM_GLOBALATTRIBUTE_IBCSERVER = 3;
    public static final int SM_GLOBALATTRIBUTE_NTLS = 40;

    /** errors of the engine and of the key server */
    public static final int SM_ERR_FORBIDDEN = 26;
    public static final int SM_ERR_NO_ACCOUNT = -2001;
    public static final int SM_ERR_PASSWORD = -2002;
    public static final int SM_ERR_CODE = -2003;
    public static final int SM_ERR_REGISTERED = -2004;
    public static final int SM_ERR_NO_PRIVATE = -2006;
    public static final int SM_ERR_NOT_LOGIN = -2007;
    public static final int SM_ERR_VERIFY = -2008;
    public static final int SM_ERR_CERT_REQUEST = -2009;
    public static final int SM_ERR_SYNC_WAIT = -2010;
    public static final int SM_ERR_PARAM = -2011;
    public static final int SM_ERR_NO_ATTRIBUTE = -2012;

    private static final int SIGNATURE_MAX = 72;
    private static final X500Name CA_NAME = new X500Name("CN=SecurityEngine Stand-in CA,O=Velrolor,C=CN");
    private static final AsymmetricCipherKeyPair CA = SecurityEngineKeys.keyPair("\0ca");

    private static SecurityEngine instance;
    private static final Map<Integer, String> globalStrings = new HashMap<>();
    private static final Map<Integer, Integer> globalIntegers = new HashMap<>();

    private final Map<Integer, String> engineStrings = new HashMap<>();
    private final Map<String, String> syncTokens = new HashMap<>();
    private final Map<String, String> deviceSerials = new LinkedHashMap<>();
    /** sync request keyId -> the account whose key came in for it */
    private final Map<String, String> syncedUsers = new HashMap<>();
    private String workDir;
    private int keyIndex;

    private SecurityEngine() { }

    public static synchronized SecurityEngine getInstance() {
        if (instance == null) {
            instance = new SecurityEngine();
        }
        return instance;
    }

    private static SecurityEngineException error(int status) {
        return new SecurityEngineException(status);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------- engine start and attributes ----------------

    /** the key store lives in dir; global attribute 40 = 1 has the engine reach its servers over NTLS */
    public synchronized void InitSecurityEngine(String dir) throws SecurityEngineException {
        if (empty(dir) || !(new File(dir).isDirectory() || new File(dir).mkdirs())) {
            throw error(SM_ERR_PARAM);
        }
        workDir = dir;
    }

    public static void SetGlobalStringAttribute(int attrId, String value) throws SecurityEngineException {
        synchronized (globalStrings) {
            if (value == null) {
                globalStrings.remove(attrId);
            } else {
                globalStrings.put(attrId, value);
            }
        }
    }

    public static void SetGlobalIntegerAttribute(int attrId, int value) throws SecurityEngineException {
        synchronized (globalIntegers) {
            globalIntegers.put(attrId, value);
        }
    }

    private static int globalInt(int attrId) {
        synchronized (globalIntegers) {
            Integer v = globalIntegers.get(attrId);
            return v == null ? 0 : v;
        }
    }

    public synchronized void SetEngineStringAttribute(int attrId, String value) throws SecurityEngineException {
        engineStrings.put(attrId, value);
    }

    public synchronized String GetEngineStringAttribute(int attrId) throws SecurityEngineException {
        if (attrId == 25 || attrId == 26) {
            String user = SecurityEngineKeys.loggedInUser();
            if (user == null) {
                throw error(SM_ERR_NOT_LOGIN);
            }
            if (attrId == 26) {
                ECPublicKeyParameters pub = (ECPublicKeyParameters) SecurityEngineKeys.keyPair(user).getPublic();
                return Base64.toBase64String(pub.getQ().getEncoded(false));
            }
            return GetPrivateStringAttribute(user, SM_PRIVATEATTRIBUTE_CERT);
        }
        String value = engineStrings.get(attrId);
        if (value == null) {
            throw error(SM_ERR_NO_ATTRIBUTE);
        }
        return value;
    }

    public String GetPrivateStringAttribute(String user, int attrId) throws SecurityEngineException {
        String value = local(user).get(attrId);
        if (value == null) {
            throw error(SM_ERR_NO_ATTRIBUTE);
        }
        return value;
    }

    private static Map<Integer, String> local(String user) throws SecurityEngineException {
        synchronized (SecurityEngineKeys.class) {
            Map<Integer, String> attrs = user == null ? null : SecurityEngineKeys.local.get(user);
            if (attrs == null) {
                throw error(SM_ERR_NO_PRIVATE);
            }
            return attrs;
        }
    }

    // ---------------- device serial ----------------

    /** keeps the device serial and returns its SHA-256, the device hash */
    public synchronized String SetDeviceSerial(String serial, String time, String token) throws SecurityEngineException {
        if (empty(serial) || empty(time) || empty(token)) {
            throw error(SM_ERR_PARAM);
        }
        byte[] in = serial.getBytes(StandardCharsets.UTF_8);
        SHA256Digest d = new SHA256Digest();
        d.update(in, 0, in.length);
        byte[] hash = new byte[32];
        d.doFinal(hash, 0);
        engineStrings.put(23, serial);
        return Hex.toHexString(hash);
    }

    public synchronized void ReportDeviceSerialInfo(String user, String os, String ext, String serial) throws SecurityEngineException {
        account(user);
        if (empty(serial)) {
            throw error(SM_ERR_PARAM);
        }
        deviceSerials.put(user, os + ":" + serial);
    }

    // ---------------- accounts of the key server ----------------

    private static SecurityEngineKeys.Account account(String user) throws SecurityEngineException {
        synchronized (SecurityEngineKeys.class) {
            SecurityEngineKeys.Account a = user == null ? null : SecurityEngineKeys.accounts.get(user);
            if (a == null) {
                throw error(SM_ERR_NO_ACCOUNT);
            }
            if (a.state == SecurityEngineKeys.MEMBER_FORBIDDEN) {
                throw error(SM_ERR_FORBIDDEN);
            }
            return a;
        }
    }

    private static SecurityEngineKeys.Account checked(String user, String password) throws SecurityEngineException {
        SecurityEngineKeys.Account a = account(user);
        if (!SecurityEngineKeys.checkPassword(user, password)) {
            throw error(SM_ERR_PASSWORD);
        }
        return a;
    }

    /** response/status: 0 registered, 1 not registered, 2 forbidden, 3 awaiting activation; type 1 phone, 2 mail */
    public void GetMemberStatusEx(String user, String ext, int[] response, int[] status, int[] type) throws SecurityEngineException {
        if (empty(user)) {
            throw error(SM_ERR_PARAM);
        }
        synchronized (SecurityEngineKeys.class) {
            SecurityEngineKeys.Account a = SecurityEngineKeys.accounts.get(user);
            int state = a == null ? SecurityEngineKeys.MEMBER_NONE : a.state;
            response[0] = state;
            status[0] = state;
            type[0] = user.contains("@") ? 2 : 1;
        }
    }

    private static void register(String user, String password, int state) throws SecurityEngineException {
        if (empty(user) || empty(password)) {
            throw error(SM_ERR_PARAM);
        }
        synchronized (SecurityEngineKeys.class) {
            SecurityEngineKeys.Account a = SecurityEngineKeys.accounts.get(user);
            if (a != null && a.state != SecurityEngineKeys.MEMBER_AWAITING) {
                throw error(a.state == SecurityEngineKeys.MEMBER_FORBIDDEN ? SM_ERR_FORBIDDEN : SM_ERR_REGISTERED);
            }
            SecurityEngineKeys.accounts.put(user, new SecurityEngineKeys.Account(password, state));
            SecurityEngineKeys.sendCode(user);
        }
    }

    /** registers a phone number; it is activated with the SMS code by ActiveIdentityAndDownloadEx */
    public void RegisterMailIdEx(String mobile, String password, String ext) throws SecurityEngineException {
        register(mobile, password, SecurityEngineKeys.MEMBER_AWAITING);
    }

    /** registers a mail account; its key is downloaded with the mailed code */
    public void RegisterMailId(String mail, String password) throws SecurityEngineException {
        register(mail, password, SecurityEngineKeys.MEMBER_REGISTERED);
    }

    /** sends a code to the account; a known account must give its password, a new number gets its activation code */
    public void GetVerifyCode(String user, String password) throws SecurityEngineException {
        if (empty(user)) {
            throw error(SM_ERR_PARAM);
        }
        synchronized (SecurityEngineKeys.class) {
            if (SecurityEngineKeys.accounts.containsKey(user)) {
                checked(user, password);
            }
            SecurityEngineKeys.sendCode(user);
        }
    }

    public void StartTwoFactorAuth(String deviceId, String user, int authType, int sendType, String ext, String ext2) throws SecurityEngineException {
        account(user);
        SecurityEngineKeys.sendCode(user);
    }

    public void ForgetPassword(String user, String ext, int[] remainTimes) throws SecurityEngineException {
        account(user);
        SecurityEngineKeys.sendCode(user);
    }

    public void ResetMemberPwdByAuthCode(String user, String newPassword, int type, String ext, String code) throws SecurityEngineException {
        SecurityEngineKeys.Account a = account(user);
        if (empty(newPassword)) {
            throw error(SM_ERR_PARAM);
        }
        if (!SecurityEngineKeys.takeCode(user, code)) {
            throw error(SM_ERR_CODE);
        }
        synchronized (SecurityEngineKeys.class) {
            a.password = newPassword;
        }
    }

    /** activates a new or registered phone number with its code, then downloads its key */
    public void ActiveIdentityAndDownloadEx(String user, String password, String code, int type) throws SecurityEngineException {
        if (empty(user) || empty(password)) {
            throw error(SM_ERR_PARAM);
        }
        synchronized (SecurityEngineKeys.class) {
            SecurityEngineKeys.Account a = SecurityEngineKeys.accounts.get(user);
            if (a != null) {
                checked(user, password);
            }
            if (!SecurityEngineKeys.takeCode(user, code)) {
                throw error(SM_ERR_CODE);
            }
            if (a == null) {
                a = new SecurityEngineKeys.Account(password, SecurityEngineKeys.MEMBER_REGISTERED);
                SecurityEngineKeys.accounts.put(user, a);
            }
            a.state = SecurityEngineKeys.MEMBER_REGISTERED;
            store(user, "0");
        }
    }

    /**
     * downloads the account's key to this device and logs it in. The code is needed for flag 8 or when one was sent;
     * keyType -2 is the SM2 threshold key ("4"), -9 an SM9 threshold key ("2" PCS / "1" Lite as global attribute 52 says)
     */
    public void DownloadPrivateKey(String user, String password, String scheme, int keyType, int flag, String ext, String code) throws SecurityEngineException {
        synchronized (SecurityEngineKeys.class) {
            SecurityEngineKeys.Account a = checked(user, password);
            if ((flag == 8 || SecurityEngineKeys.codes.containsKey(user) || a.state == SecurityEngineKeys.MEMBER_AWAITING)
                    && !SecurityEngineKeys.takeCode(user, code)) {
                throw error(SM_ERR_CODE);
            }
            a.state = SecurityEngineKeys.MEMBER_REGISTERED;
            store(user, keyType == -2 ? "4" : keyType == -9 ? sm9Type() : "0");
        }
    }

    private static String sm9Type() {
        return globalInt(52) == 1 ? "2" : "1";
    }

    private void store(String user, String type) {
        Map<Integer, String> attrs = new HashMap<>();
        attrs.put(SM_PRIVATEATTRIBUTE_KEYTYPE, type);
        attrs.put(SM_PRIVATEATTRIBUTE_INDEX, String.valueOf(++keyIndex));
        synchronized (SecurityEngineKeys.class) {
            SecurityEngineKeys.keyPair(user);
            SecurityEngineKeys.local.put(user, attrs);
            SecurityEngineKeys.logins.remove(user);
            SecurityEngineKeys.logins.add(user);
        }
    }

    /** downloads the account's threshold component that the key holder sent for a sync request (GetThresholdSyncInfo); type 4 SM2, 2 SM9 PCS, 0 SM9 */
    public synchronized void DownloadPrivateKeyWithToken(String user, String token, String operatorLevel, int type) throws SecurityEngineException {
        account(user);
        if (token == null || !syncTokens.containsKey(token)) {
            throw error(SM_ERR_CODE);
        }
        store(user, type == 4 ? "4" : type == 2 ? "2" : "1");
        syncedUsers.put(syncTokens.get(token), user);
    }

    public synchronized String[] EnumUsers() throws SecurityEngineException {
        synchronized (SecurityEngineKeys.class) {
            return SecurityEngineKeys.local.keySet().toArray(new String[0]);
        }
    }

    public void DeletePrivateKey(String user) throws SecurityEngineException {
        synchronized (SecurityEngineKeys.class) {
            local(user);
            SecurityEngineKeys.local.remove(user);
            SecurityEngineKeys.logins.remove(user);
        }
    }

    // ---------------- login state ----------------

    private static void login(String user, String password, int keyType, boolean multi) throws SecurityEngineException {
        synchronized (SecurityEngineKeys.class) {
            checked(user, password);
            String type = local(user).get(SM_PRIVATEATTRIBUTE_KEYTYPE);
            if ((keyType == -2 && !"4".equals(type)) || (keyType == -9 && !sm9Type().equals(type))) {
                throw error(SM_ERR_NO_PRIVATE);
            }
            if (!multi) {
                SecurityEngineKeys.logins.clear();
            }
            SecurityEngineKeys.logins.remove(user);
            SecurityEngineKeys.logins.add(user);
        }
    }

    /** an empty user only opens the local device */
    public void LoginLocalDevice(int device, String user, String password) throws SecurityEngineException {
        if (!empty(user)) {
            login(user, password, -1, false);
        }
    }

    public void LoginLocalDeviceEx(int device, String user, String password, String scheme, int keyType) throws SecurityEngineException {
        login(user, password, keyType, false);
    }

    public void LoginLocalDeviceMultiEx(int device, String user, String password, String scheme, int keyType) throws SecurityEngineException {
        login(user, password, keyType, true);
    }

    public boolean IsUserLogined(String user) throws SecurityEngineException {
        return SecurityEngineKeys.isLoggedIn(user);
    }

    public void LogoutDevice() throws SecurityEngineException {
        synchronized (SecurityEngineKeys.class) {
            SecurityEngineKeys.logins.clear();
        }
    }

    public void LogoutWithUser(String user) throws SecurityEngineException {
        synchronized (SecurityEngineKeys.class) {
            if (!SecurityEngineKeys.logins.remove(user)) {
                throw error(SM_ERR_NOT_LOGIN);
            }
        }
    }

    private static AsymmetricCipherKeyPair loggedInPair(String user) throws SecurityEngineException {
        local(user);
        if (!SecurityEngineKeys.isLoggedIn(user)) {
            throw error(SM_ERR_NOT_LOGIN);
        }
        return SecurityEngineKeys.keyPair(user);
    }

    // ---------------- union signing ----------------

    private static byte[] sm2Sign(ECPrivateKeyParameters key, byte[] data, int len) throws SecurityEngineException {
        try {
            SM2Signer s = new SM2Signer();
            s.init(true, new ParametersWithRandom(key, SecurityEngineKeys.RANDOM));
            s.update(data, 0, len);
            return s.generateSignature();
        } catch (Exception e) {
            throw error(SM_ERR_PARAM);
        }
    }

    private static boolean sm2Verify(ECPublicKeyParameters key, byte[] data, int len, byte[] sig) {
        SM2Signer s = new SM2Signer();
        s.init(false, key);
        s.update(data, 0, len);
        return s.verifySignature(sig);
    }

    private static ContentSigner signer(final ECPrivateKeyParameters key) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        return new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return new AlgorithmIdentifier(GMObjectIdentifiers.sm2sign_with_sm3);
            }

            public OutputStream getOutputStream() {
                return out;
            }

            public byte[] getSignature() {
                try {
                    return sm2Sign(key, out.toByteArray(), out.size());
                } catch (SecurityEngineException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    /** "/C=CN/O=Org/CN=name" or "C=CN,O=Org,CN=name" */
    private static X500Name name(String subject, String user) {
        if (empty(subject)) {
            return new X500Name("CN=" + user);
        }
        if (subject.startsWith("/")) {
            subject = subject.substring(1).replace("/", ",");
        }
        return new X500Name(subject);
    }

    /** a PKCS#10 request (base64 DER) for the user's key, signed SM3withSM2 */
    public String GenerateCSR(String user, String subject) throws SecurityEngineException {
        local(user);
        AsymmetricCipherKeyPair pair = SecurityEngineKeys.keyPair(user);
        try {
            SubjectPublicKeyInfo spki = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic());
            PKCS10CertificationRequest csr = new PKCS10CertificationRequestBuilder(name(subject, user), spki)
                    .build(signer((ECPrivateKeyParameters) pair.getPrivate()));
            return Base64.toBase64String(csr.getEncoded());
        } catch (Exception e) {
            throw error(SM_ERR_PARAM);
        }
    }

    /** the stand-in CA checks the request against the user's identity key and issues a one-year certificate */
    public String RequestCertificate(String user, String subject, String csrInfo) throws SecurityEngineException {
        Map<Integer, String> attrs = local(user);
        X509CertificateHolder cert;
        try {
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.decode(csrInfo));
            ECPublicKeyParameters pub = (ECPublicKeyParameters) PublicKeyFactory.createKey(csr.getSubjectPublicKeyInfo());
            byte[] info = csr.toASN1Structure().getCertificationRequestInfo().getEncoded();
            if (!pub.getQ().equals(((ECPublicKeyParameters) SecurityEngineKeys.keyPair(user).getPublic()).getQ())
                    || !sm2Verify(pub, info, info.length, csr.getSignature())
                    || (subject != null && !name(subject, user).equals(csr.getSubject()))) {
                throw error(SM_ERR_CERT_REQUEST);
            }
            long now = System.currentTimeMillis() / 1000 * 1000;
            cert = new X509v3CertificateBuilder(CA_NAME, new BigInteger(64, SecurityEngineKeys.RANDOM), new Date(now),
                    new Date(now + 365L * 24 * 3600 * 1000), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                    .build(signer((ECPrivateKeyParameters) CA.getPrivate()));
        } catch (SecurityEngineException e) {
            throw e;
        } catch (Exception e) {
            throw error(SM_ERR_CERT_REQUEST);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String content;
        try {
            content = Base64.toBase64String(cert.getEncoded());
        } catch (Exception e) {
            throw error(SM_ERR_CERT_REQUEST);
        }
        synchronized (SecurityEngineKeys.class) {
            attrs.put(SM_PRIVATEATTRIBUTE_STARTTIME, format.format(cert.getNotBefore()));
            attrs.put(SM_PRIVATEATTRIBUTE_ENDTIME, format.format(cert.getNotAfter()));
            attrs.put(SM_PRIVATEATTRIBUTE_CERT, content);
        }
        return content;
    }

    /** renews the certificate of a user that has one */
    public void UpdateCertificate(String csr, String user) throws SecurityEngineException {
        GetPrivateStringAttribute(user, SM_PRIVATEATTRIBUTE_CERT);
        RequestCertificate(user, null, csr);
    }

    /** SM3withSM2 with the logged-in user's key; a null signature buffer only reports the size */
    public void CryptSignHashData(String user, byte[] data, int len, byte[] signature, int[] sigLen, int keyType) throws SecurityEngineException {
        AsymmetricCipherKeyPair pair = loggedInPair(empty(user) ? SecurityEngineKeys.loggedInUser() : user);
        if (signature == null) {
            sigLen[0] = SIGNATURE_MAX;
            return;
        }
        byte[] sig = sm2Sign((ECPrivateKeyParameters) pair.getPrivate(), data, len);
        if (signature.length < sig.length) {
            throw error(SM_ERR_PARAM);
        }
        System.arraycopy(sig, 0, signature, 0, sig.length);
        sigLen[0] = sig.length;
    }

    /** verifies with the identity of username (or user when username is empty) */
    public void CryptVerifySignHashData(String user, byte[] data, int len, byte[] signature, int sigLen, String username, int keyType) throws SecurityEngineException {
        String signer = empty(username) ? user : username;
        if (empty(signer) || signature == null || sigLen > signature.length) {
            throw error(SM_ERR_PARAM);
        }
        ECPublicKeyParameters pub = (ECPublicKeyParameters) SecurityEngineKeys.keyPair(signer).getPublic();
        if (!sm2Verify(pub, data, len, Arrays.copyOf(signature, sigLen))) {
            throw error(SM_ERR_VERIFY);
        }
    }

    /** opens a sync request keyId for the QR code another device scans: "keyId:token" */
    public synchronized byte[] GetThresholdSyncInfo(String keyId) throws SecurityEngineException {
        if (empty(keyId)) {
            throw error(SM_ERR_PARAM);
        }
        byte[] t = new byte[16];
        SecurityEngineKeys.RANDOM.nextBytes(t);
        String token = Hex.toHexString(t);
        syncTokens.put(token, keyId);
        syncedUsers.remove(keyId);
        return (keyId + ":" + token).getBytes(StandardCharsets.UTF_8);
    }

    /** the name of the key that came in for the sync request, once it has */
    public synchronized String GetThresholdSyncPrivate(String requestId) throws SecurityEngineException {
        String user = syncedUsers.remove(requestId);
        if (user == null) {
            throw error(SM_ERR_SYNC_WAIT);
        }
        return user;
    }

    /** writes the private key, SM4-wrapped under SM3(wrapKey || pfxPasswd), to pfxName */
    public void ExportPrivateKeyData(String user, byte[] wrapKey, int wrapKeyLen, String pfxName, String pfxPasswd) throws SecurityEngineException {
        AsymmetricCipherKeyPair pair = loggedInPair(user);
        if (wrapKey == null || wrapKeyLen <= 0 || wrapKeyLen > wrapKey.length || empty(pfxName) || pfxPasswd == null) {
            throw error(SM_ERR_PARAM);
        }
        SM3Digest d = new SM3Digest();
        d.update(wrapKey, 0, wrapKeyLen);
        byte[] p = pfxPasswd.getBytes(StandardCharsets.UTF_8);
        d.update(p, 0, p.length);
        byte[] k = new byte[32];
        d.doFinal(k, 0);
        SM4Engine sm4 = new SM4Engine();
        sm4.init(true, new KeyParameter(k, 0, 16));
        byte[] out = org.bouncycastle.util.BigIntegers.asUnsignedByteArray(32, ((ECPrivateKeyParameters) pair.getPrivate()).getD());
        sm4.processBlock(out, 0, out, 0);
        sm4.processBlock(out, 16, out, 16);
        File file = new File(pfxName);
        if (!file.isAbsolute() && workDir != null) {
            file = new File(workDir, pfxName);
        }
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(out);
        } catch (Exception e) {
            throw error(SM_ERR_PARAM);
        }
    }
}
