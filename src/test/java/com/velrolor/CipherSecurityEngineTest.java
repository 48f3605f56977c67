/*
 * Robolectric tests of the cipher engine singleton, run as two newly registered accounts. They
 * cover symmetric and P7 encryption of buffers and files, random bytes and a digest,
 * password-based encryption, signatures, data envelopes, file envelopes and signatures,
 * format-preserving encryption, and failure cases. Buffer-style calls take a capacity in a
 * one-element int array and write the real length back. File calls work on paths under a temporary
 * folder that JUnit deletes after each test. The assertions expect calls that name no account to
 * act as alice, who logs in after bob.
 */
package com.velrolor;

import com.velrolor.api.FpeBean;
import com.velrolor.api.SecEngineException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.velrolor.SecurityEngineConstant.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CipherSecurityEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Olym_Cipher_SecurityEngine cipher = Olym_Cipher_SecurityEngine.getInstance();
    /**
     * 22 UTF-8 bytes: four 3-byte CJK characters plus 10 ASCII characters.
     */
    private final byte[] text = "统一认证 hello 123".getBytes(StandardCharsets.UTF_8);
    /**
     * One 16-byte key serves both the symmetric and the format-preserving tests.
     */
    private final byte[] key = "0123456789abcdef".getBytes(StandardCharsets.UTF_8);
    private String alice;
    private String bob;

    @Before
    public void setUp() throws Exception {
        // The suffix changes with the clock, so each run registers new accounts. For example, n =
        // 12345678 gives alice 13912345678 and bob 13812345678, both 11 digits starting with 1.
        long n = System.nanoTime() % 100000000L;
        alice = "139" + String.format("%08d", n);
        bob = "138" + String.format("%08d", n);
        // Order matters: alice logs in last, and the unnamed-account assertions rely on that.
        login(bob);
        login(alice);
    }

    /** registers, activates and logs in the account the way the app does */
    private void login(String account) throws Exception {
        Olym_Device_SecurityEngine device = Olym_Device_SecurityEngine.getInstance();
        device.getVerifyCode(account, "Pass1234");
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Scans every captured log message for the account followed by six digits. The last
            // match wins, and with no match the code stays null and is passed on as null.
            Matcher m = Pattern.compile(Pattern.quote(account) + "\\D*(\\d{6})").matcher(item.msg);
            if (m.find()) {
                code = m.group(1);
            }
        }
        device.activeIdentityAndDownload(account, "Pass1234", code);
        device.loginLocalDeviceMultiEx(account, "Pass1234", "", -1);
    }

    private byte[] file(int size) throws Exception {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private byte[] read(String name) throws Exception {
        return Files.readAllBytes(new File(path(name)).toPath());
    }

    @Test
    public void symmetric() throws Exception {
        byte[] out = new byte[64];
        int[] outLen = {out.length};
        // outLen[0] goes in as the buffer capacity and comes back as the ciphertext length.
        cipher.cryptEncrypt(ALG_CIPHER_SM4_CBC, text, text.length, out, outLen, key, key.length);
        byte[] plain = new byte[64];
        int[] plainLen = {plain.length};
        cipher.cryptDecrypt(ALG_CIPHER_SM4_CBC, out, outLen[0], plain, plainLen, key, key.length);
        assertArrayEquals(text, Arrays.copyOf(plain, plainLen[0]));

        byte[] p7 = new byte[128];
        int[] p7Len = {p7.length};
        cipher.p7CryptEncrypt(ALG_CIPHER_AES128_ECB, text, text.length, p7, p7Len, key, key.length);
        cipher.p7CheckData(p7, p7Len[0]);
        // The previous decrypt shrank plainLen[0] to 22, so it is set back to the full 64-byte
        // capacity.
        plainLen[0] = plain.length;
        cipher.p7CryptDecrypt(p7, p7Len[0], plain, plainLen, key, key.length);
        assertArrayEquals(text, Arrays.copyOf(plain, plainLen[0]));

        Files.write(new File(path("a.bin")).toPath(), file(1024));
        cipher.p7CryptEncryptFile(ALG_CIPHER_SM4_CBC, key, key.length, path("a.bin"), path("a.p7"));
        cipher.p7CheckFile(path("a.p7"));
        cipher.p7CryptDecryptFile(key, key.length, path("a.p7"), path("a.out"));
        assertArrayEquals(file(1024), read("a.out"));
        // The unencrypted input is not P7 data, so the check must throw.
        assertThrows(SecEngineException.class, () -> cipher.p7CheckFile(path("a.bin")));
    }

    @Test
    public void randomAndHash() throws Exception {
        byte[] r = new byte[40];
        cipher.sMRand(r, 32);
        assertFalse(Arrays.equals(new byte[32], Arrays.copyOf(r, 32)));
        assertArrayEquals(new byte[8], Arrays.copyOfRange(r, 32, 40));
        byte[] abc = "abc".getBytes(StandardCharsets.US_ASCII);
        // Compares the digest of the three bytes "abc" with a fixed expected hex value.
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                org.bouncycastle.util.encoders.Hex.toHexString(cipher.GenHashData(abc, 3)));
    }

    @Test
    public void passwordBased() throws Exception {
        byte[] salt = "salt1234".getBytes(StandardCharsets.US_ASCII);
        byte[] pwd = "secret".getBytes(StandardCharsets.US_ASCII);
        byte[] iv = new byte[16];
        int[] ivLen = {16};
        byte[] enc = new byte[32];
        // The IV and its length come out of encrypt and must be passed unchanged to decrypt,
        // together with the same salt, iteration count and password; the whole 32-byte buffer is
        // passed as ciphertext.
        cipher.cryptPBEncrypt(text, text.length, salt, salt.length, 1000, 0, pwd, pwd.length, iv, ivLen, enc, enc.length);
        byte[] plain = new byte[32];
        int[] plainLen = {32};
        cipher.cryptPBDecrypt(enc, enc.length, salt, salt.length, 1000, 0, pwd, pwd.length, plain, plainLen, iv, ivLen[0]);
        assertArrayEquals(text, Arrays.copyOf(plain, plainLen[0]));
    }

    @Test
    public void signatures() throws Exception {
        // No account is named, yet the signature verifies as alice.
        byte[] sig = cipher.signData(text, 0);
        cipher.verifySignData(text, text.length, sig, sig.length, alice);

        byte[] ex2 = cipher.cryptSignHashDataEx2(alice, text, text.length, 3, 0);
        assertEquals(0, cipher.cryptVerifySignHashDataEx2(alice, text, text.length, ex2, ex2.length, alice, 3, 0));

        byte[] signed = new byte[512];
        int[] signedLen = {signed.length};
        // signedLen[0] is written back with the signed data's length, which the P7 check then
        // uses.
        cipher.cryptSignDataEx(alice, text, text.length, signed, signedLen);
        cipher.p7CheckData(signed, signedLen[0]);
        byte[] p7 = cipher.cryptSignP7Data(alice, text, text.length, 0);
        cipher.p7CheckData(p7, p7.length);

        // a P7 signature is detached, so data of any size fits; a named key signs as that account,
        // though alice logged in after bob
        byte[] big = file(2000);
        Files.write(new File(path("big.bin")).toPath(), big);
        Files.write(new File(path("big.p7")).toPath(), cipher.cryptSignP7Data(bob, big, big.length, 0));
        assertEquals(bob, cipher.verifySignFile(path("big.bin"), path("big.p7"), bob));
        // Flipping one bit of the data, with the signature file unchanged, must make verification
        // throw.
        big[0] ^= 1;
        Files.write(new File(path("big.bin")).toPath(), big);
        assertThrows(SecEngineException.class, () -> cipher.verifySignFile(path("big.bin"), path("big.p7"), bob));
        byte[] asBob = cipher.cryptSignHashDataEx2(bob, text, text.length, 3, 0);
        assertEquals(0, cipher.cryptVerifySignHashDataEx2(bob, text, text.length, asBob, asBob.length, bob, 3, 0));
        assertThrows(SecEngineException.class,
                () -> cipher.cryptVerifySignHashDataEx2(alice, text, text.length, asBob, asBob.length, alice, 3, 0));
        // An account that never logged in makes signing throw with the engine's not-logged-in
        // message.
        SecEngineException e = assertThrows(SecEngineException.class,
                () -> cipher.cryptSignHashDataEx2("137" + alice.substring(3), text, text.length, 3, 0));
        assertEquals("用户未登录", e.getMessage());

        // The generic variants sign and verify with key index 0 and return 0 on success.
        byte[] gen = cipher.cryptSignDataGeneric(0, text, 0);
        assertEquals(0, cipher.cryptVerifySignDataGeneric(0, text, text.length, gen, gen.length, 0));
        assertEquals(0, cipher.cryptVerifySignDataGenericEx(0, text, text.length, gen, gen.length, 0, 0));
    }

    @Test
    public void dataEnvelopes() throws Exception {
        // The recipient list comes back in the given order, joined by ";". Decryption works
        // because alice is one of the recipients.
        byte[] env = cipher.encryptP7Data(bob + ";" + alice, text, text.length);
        assertEquals(bob + ";" + alice, cipher.getStringRecpList(env, env.length));
        assertArrayEquals(text, cipher.decryptP7Data(env, env.length));

        byte[] exp = cipher.cryptExportData(alice, text, text.length);
        assertArrayEquals(text, cipher.cryptImportData(exp, exp.length));
        // The Ex variant names alice both when exporting and when importing.
        byte[] expEx = cipher.cryptExportDataEx(alice, alice, text, text.length);
        assertArrayEquals(text, cipher.cryptImportDataEx(alice, expEx, expEx.length));

        byte[] out = new byte[1024];
        int[] outLen = {out.length};
        cipher.encryptP7DataEx("", alice, text, text.length, out, outLen);
        byte[] swapped = new byte[1024];
        int[] swappedLen = {swapped.length};
        // Re-addresses alice's envelope to bob: the recipient list then holds only bob, and
        // decryptP7Data, given the copy trimmed to its real length, still recovers the text.
        cipher.exchangeDigitEnvelopeP7Data(bob, out, outLen[0], swapped, swappedLen);
        assertEquals(bob, cipher.getStringRecpList(swapped, swappedLen[0]));
        assertArrayEquals(text, cipher.decryptP7Data(Arrays.copyOf(swapped, swappedLen[0]), swappedLen[0]));

        // Encrypted for bob and signed without a named signer; decryptVerifyData appends the
        // signer's name, expected to be alice.
        byte[] es = cipher.encryptSignData(bob, text, text.length);
        StringBuilder signer = new StringBuilder();
        assertArrayEquals(text, cipher.decryptVerifyData(es, es.length, signer));
        assertEquals(alice, signer.toString());

        byte[] gen = cipher.cryptExportDataGeneric(0, text, text.length, 0);
        assertArrayEquals(text, cipher.cryptImportDataGeneric(0, gen, gen.length, 0));
    }

    @Test
    public void fileEnvelopesAndSignatures() throws Exception {
        byte[] data = file(1024);
        Files.write(new File(path("in.bin")).toPath(), data);
        cipher.encryptP7File(alice + ";" + bob, path("in.bin"), path("in.env"));
        assertEquals(alice + ";" + bob, cipher.getFileRecpList(path("in.env")));
        cipher.decryptP7File(path("in.env"), path("out1"));
        assertArrayEquals(data, read("out1"));

        // The signature is written beside the input, at its path plus ".sig".
        cipher.signFile(alice, 1, path("in.bin"));
        assertEquals(alice, cipher.verifySignFile(path("in.bin"), path("in.bin.sig"), alice));

        cipher.encryptSignFile(path("in.bin"), path("in.es"), bob);
        // decryptVerifyFile returns the signer's name and writes the plaintext to the output path.
        assertEquals(alice, cipher.decryptVerifyFile(path("in.es"), path("out2")));
        assertArrayEquals(data, read("out2"));

        cipher.encryptSignMailFileEx(bob, alice, 7, path("in.bin"), path("in.mail"));
        int[] digest = new int[1];
        assertEquals(alice, cipher.decryptSignMailFileEx(path("in.mail"), path("out3"), digest));
        // The 7 passed when encrypting comes back through digest[0].
        assertEquals(7, digest[0]);
        assertArrayEquals(data, read("out3"));

        // Only an input path is given, so the envelope replaces in.bin in place; it then lists bob
        // and decrypts to the original bytes.
        cipher.encryptP7FileEx("", bob, "", path("in.bin"));
        assertEquals(bob, cipher.getFileRecpList(path("in.bin")));
        cipher.decryptP7File(path("in.bin"), path("out4"));
        assertArrayEquals(data, read("out4"));
    }

    @Test
    public void formatPreserving() throws Exception {
        byte[] card = "6222021234567890123".getBytes(StandardCharsets.US_ASCII);
        for (int alg : new int[]{ALG_SSE_FF1_SM4_ECB, ALG_SSE_FF3_SM4_ECB}) {
            byte[] enc = cipher.cryptFpeEncrypt(card, card.length, key, 16, alg, FPE_INPUT_NUMBER);
            // Both FF1 and FF3 keep the output as 19 digits, differing from the input.
            assertTrue(new String(enc, StandardCharsets.US_ASCII).matches("\\d{19}"));
            assertFalse(Arrays.equals(card, enc));
            assertArrayEquals(card, cipher.cryptFpeDecrypt(enc, enc.length, key, 16, alg, FPE_INPUT_NUMBER));
        }

        List<FpeBean> list = new ArrayList<>();
        String[] values = {"6222021234567890123", "192.168.1.20", "zhang.san@example.com"};
        int[] types = {FPE_INPUT_NUMBER, FPE_INPUT_IPV4, FPE_INPUT_EMAIL_822};
        for (int i = 0; i < 3; i++) {
            FpeBean bean = new FpeBean();
            bean.setFpeformat(types[i]);
            bean.setMsg(values[i].getBytes(StandardCharsets.US_ASCII));
            list.add(bean);
        }
        // Each bean carries its own format type, so one batch call handles a number, an IPv4
        // address and an email address.
        List<FpeBean> enc = cipher.cryptFpeBatchEnc(key, 16, list, ALG_SSE_FF1_AES128_ECB);
        assertEquals(3, enc.size());
        assertTrue(new String(enc.get(1).getMsg(), StandardCharsets.US_ASCII).matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        // The encrypted address keeps its domain part unchanged.
        assertTrue(new String(enc.get(2).getMsg(), StandardCharsets.US_ASCII).endsWith("@example.com"));
        for (int i = 0; i < 3; i++) {
            byte[] msg = enc.get(i).getMsg();
            // Each value is decrypted with the format type read back from the returned bean.
            assertEquals(values[i], new String(cipher.cryptFpeDecrypt(msg, msg.length, key, 16,
                    ALG_SSE_FF1_AES128_ECB, enc.get(i).getFpeformat()), StandardCharsets.US_ASCII));
        }
    }

    @Test
    public void faults() throws Exception {
        // Differs from key only in the case of the last character.
        byte[] wrongKey = "0123456789abcdeF".getBytes(StandardCharsets.UTF_8);
        byte[] p7 = new byte[128];
        int[] p7Len = {p7.length};
        cipher.p7CryptEncrypt(ALG_CIPHER_SM4_CBC, text, text.length, p7, p7Len, key, key.length);
        assertThrows(SecEngineException.class,
                () -> cipher.p7CryptDecrypt(p7, p7Len[0], new byte[128], new int[]{128}, wrongKey, 16));
        byte[] card = "6222021234567890123".getBytes(StandardCharsets.US_ASCII);
        byte[] fpe = cipher.cryptFpeEncrypt(card, card.length, key, 16, ALG_SSE_FF1_SM4_ECB, FPE_INPUT_NUMBER);
        // Format-preserving decryption with a wrong key does not throw; it returns different
        // bytes.
        assertFalse(Arrays.equals(card, cipher.cryptFpeDecrypt(fpe, fpe.length, wrongKey, 16, ALG_SSE_FF1_SM4_ECB, FPE_INPUT_NUMBER)));

        byte[] env = cipher.encryptP7Data(alice, text, text.length);
        // Flipping the last byte of the envelope must make decryption throw.
        env[env.length - 1] ^= 1;
        assertThrows(SecEngineException.class, () -> cipher.decryptP7Data(env, env.length));
        byte[] sig = cipher.signData(text, 0);
        byte[] changed = text.clone();
        changed[0] ^= 1;
        assertThrows(SecEngineException.class, () -> cipher.verifySignData(changed, changed.length, sig, sig.length, alice));
        // Correct data and signature, checked against a different account, must also fail.
        assertThrows(SecEngineException.class, () -> cipher.verifySignData(text, text.length, sig, sig.length, bob));

        // An envelope addressed only to an account that never logged in cannot be opened or
        // imported by alice.
        byte[] other = cipher.encryptP7Data("137" + alice.substring(3), text, text.length);
        assertThrows(SecEngineException.class, () -> cipher.decryptP7Data(other, other.length));
        assertThrows(SecEngineException.class, () -> cipher.cryptImportData(other, other.length));

        // Null input gives null instead of an exception.
        assertNull(cipher.cryptExportData(alice, null, 0));
        assertNull(cipher.cryptImportData(null, 0));
        assertNull(cipher.encryptSignData(alice, null, 0));
        assertNull(cipher.decryptVerifyData(null, 0, new StringBuilder()));
    }
}
