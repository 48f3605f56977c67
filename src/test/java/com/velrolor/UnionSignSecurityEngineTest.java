/*
 * Tests the union-sign engine singleton under Robolectric on freshly activated accounts. Most
 * tests first run the login screen's two-step key download, which requests a verify code and then
 * downloads a union private key of a chosen type. They then check the key type, certificate
 * fields, CSR-based certificate requests, SM9 login, hash signing, threshold key sync and key
 * export. The password, account creation and code lookup come from the static helpers of
 * DeviceSecurityEngineTest, so these tests depend on them.
 */
package com.velrolor;

import static com.velrolor.DeviceSecurityEngineTest.PASSWORD;
import static com.velrolor.DeviceSecurityEngineTest.activatedPhone;
import static com.velrolor.DeviceSecurityEngineTest.codeFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrolor.Olym_UnionSign_SecurityEngine.UnionKeyType;
import com.velrolor.api.SecEngineException;
import com.velrolor.auth.model.LoginModel;

import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class UnionSignSecurityEngineTest {

    /**
     * Obtained when each test instance is built; setUp re-initialises it before every test, so no
     * test relies on configuration left by another.
     */
    private final Olym_UnionSign_SecurityEngine union = Olym_UnionSign_SecurityEngine.getInstance();
    private String account;

    @Before
    public void setUp() throws Exception {
        // Both init calls run before activatedPhone, so the new account is created against the
        // engine configured with these two local URLs and device-01.
        union.initSecurityEngine(RuntimeEnvironment.getApplication());
        union.initUnionSignData("https://127.0.0.1:8443", "https://127.0.0.1:8444", "device-01", "phone");
        account = activatedPhone();
    }

    /** the union key download of the login screen: a code by two-factor auth, then the download */
    private void download(UnionKeyType type) throws SecEngineException {
        // The code is requested for device-01, the same device id given to initUnionSignData, and
        // codeFor reads the code back for the download call.
        union.getVerifyCode("device-01", account);
        // The key type chosen by the caller is what getPrvKeyType reports afterwards; the tests
        // below rely on this for SM2 and SM9.
        union.downloadUnionPrvKey(type, account, PASSWORD, codeFor(account), null);
    }

    @Test
    public void sm2UnionKeyComesWithItsCertificate() throws Exception {
        download(UnionKeyType.SM2_PCS_KEY);
        assertEquals(UnionKeyType.SM2_PCS_KEY, union.getPrvKeyType(account));
        // For an SM2 key the private index and the string attribute must be the same value.
        assertEquals(union.getPrivateIndex(account), union.getPrivateStringAttribute(account));
        X509CertificateHolder cert = new X509CertificateHolder(Base64.decode(union.getCertContent()));
        // getRDNs(BCStyle.CN) returns every CN in the subject and index 1 takes the second, so the
        // certificate must carry at least two CN entries with user01 second, or the lookup throws.
        assertEquals("user01", cert.getSubject().getRDNs(BCStyle.CN)[1].getFirst().getValue().toString());
        // The engine's dates are compared as text in this pattern, so they must match the
        // certificate to the second and in this exact format.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(f.format(cert.getNotBefore()), union.getCertStartDate(account));
        assertEquals(f.format(cert.getNotAfter()), union.getCertEndDate(account));
        // getPublicData must decode to the raw subject public key bit string, not to the whole
        // SubjectPublicKeyInfo structure.
        assertArrayEquals(Base64.decode(union.getPublicData()),
                cert.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
    }

    @Test
    public void certificateIsRequestedAndUpdatedFromCsr() throws Exception {
        download(UnionKeyType.SM2_PCS_KEY);
        String csr = union.generateCSR(account, "/C=CN/O=Example Org/CN=" + account);
        // The same subject goes into the CSR and the request; the returned certificate also
        // becomes the engine's current certificate content.
        String cert = union.requestCertificate(account, "/C=CN/O=Example Org/CN=" + account, csr);
        assertEquals(cert, union.getCertContent());
        // A second CSR with a CN-only subject replaces the current certificate, so getCertContent
        // no longer equals the first one.
        union.updateCertificate(union.generateCSR(account, "/CN=" + account), account);
        assertNotEquals(cert, union.getCertContent());
        try {
            // Reusing the first CSR with a subject whose O value differs from the one in that CSR
            // must be refused; the message is compared by exact text.
            union.requestCertificate(account, "/C=CN/O=Other/CN=" + account, csr);
            fail("another subject");
        } catch (SecEngineException e) {
            assertEquals("证书申请无效", e.getMessage());
        }
    }

    @Test
    public void sm9KeysLogInByTheirType() throws Exception {
        download(UnionKeyType.SM9_LITE_KEY);
        assertEquals(UnionKeyType.SM9_LITE_KEY, union.getPrvKeyType(account));
        union.logoutLocalDevice(account);
        // After logout, LoginModel logs in again by the SM9 lite type, which matches the key just
        // downloaded.
        new LoginModel().loginUnionSignDevice(UnionKeyType.SM9_LITE_KEY, account, PASSWORD);
        try {
            // Only an SM9 key is stored for this account, so an SM2 login fails with the engine's
            // no-key message.
            union.loginLocalDevice(UnionKeyType.SM2_PCS_KEY, account, PASSWORD);
            fail("no SM2 key");
        } catch (SecEngineException e) {
            assertEquals("本机没有该账号的密钥", e.getMessage());
        }
        // downloadSM9Private replaces the lite key, and the stored type becomes SM9_PCS_KEY.
        union.downloadSM9Private(account, PASSWORD, codeFor(account));
        assertEquals(UnionKeyType.SM9_PCS_KEY, union.getPrvKeyType(account));
    }

    @Test
    public void hashIsSignedAndVerifiedWithTheSignersIdentity() throws Exception {
        download(UnionKeyType.SM2_PCS_KEY);
        byte[] hash = "3f1a9c0e2b7d4a55".getBytes(StandardCharsets.UTF_8);
        int[] len = new int[1];
        // Size query: with a null output buffer only len[0] is filled with the signature length,
        // which sizes the buffer for the second call.
        union.cryptSignHashData(account, hash, hash.length, null, len, 4);
        byte[] sig = new byte[len[0]];
        union.cryptSignHashData(account, hash, hash.length, sig, len, 4);
        // Returns normally when the signature matches; a mismatch would throw SecEngineException
        // and fail the test.
        union.cryptVerifySignHashData(account, hash, hash.length, sig, len[0], account, 4);
        String other = activatedPhone();
        // Flipping the low bit of the first byte changes the hash, so the signature made above no
        // longer fits it.
        hash[0] ^= 1;
        for (String signer : new String[]{account, other}) {
            // For the signer the altered hash is checked, for the second account the original
            // hash, so its failure can only come from the identity, not the data.
            byte[] data = signer.equals(account) ? hash : "3f1a9c0e2b7d4a55".getBytes(StandardCharsets.UTF_8);
            try {
                union.cryptVerifySignHashData(signer, data, data.length, sig, len[0], signer, 4);
                fail("verified");
            } catch (SecEngineException e) {
                assertEquals("签名验证失败", e.getMessage());
            }
        }
    }

    @Test
    public void dataIsSignedAsTheLoginTestDoes() throws Exception {
        download(UnionKeyType.SM2_PCS_KEY);
        // Passes only if testUnionLogin completes without throwing.
        new LoginModel().testUnionLogin(account);
    }

    @Test
    public void thresholdComponentIsSyncedFromTheKeyHolder() throws Exception {
        // The sync info is colon-separated text: field 0 is the handle read with
        // getThresholdSyncPrivate, field 1 the token passed to downloadPrivateKeyWithToken; the
        // key id is k followed by the account.
        String[] info = new String(union.getThresholdSyncInfo("k" + account), StandardCharsets.UTF_8).split(":");
        try {
            // No key has been taken with the token yet, so reading the sync result must throw the
            // pending message.
            union.getThresholdSyncPrivate(info[0]);
            fail("not taken yet");
        } catch (SecEngineException e) {
            assertEquals("密钥同步尚未完成", e.getMessage());
        }
        // Using the token stores an SM2 key for the account; afterwards the handle resolves to
        // that account.
        union.downloadPrivateKeyWithToken(account, info[1], "1", UnionKeyType.SM2_PCS_KEY);
        assertEquals(account, union.getThresholdSyncPrivate(info[0]));
        assertEquals(UnionKeyType.SM2_PCS_KEY, union.getPrvKeyType(account));
    }

    @Test
    public void privateKeyIsExported() throws Exception {
        download(UnionKeyType.SM2_PCS_KEY);
        File pfx = new File(RuntimeEnvironment.getApplication().getFilesDir(), account + ".pfx");
        // The 16 ASCII bytes are passed with their length; the written file must come out at
        // exactly 32 bytes.
        union.exportPrivateKeyData(account, "0123456789abcdef".getBytes(), 16, pfx.getPath(), "pfx-pass");
        assertEquals(32, pfx.length());
    }
}
