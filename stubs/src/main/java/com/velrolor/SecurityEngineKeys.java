// Stand-in for the identity/key service (IBC key server) that the native engine libSecurityEngine4j
// talks to, and for the engine's local key store: an in-memory model of accounts, codes, keys and login.
package com.velrolor;

import android.util.Log;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;

import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class SecurityEngineKeys {
    static final ECDomainParameters SM2;
    static {
        X9ECParameters x9 = GMNamedCurves.getByName("sm2p256v1");
        SM2 = new ECDomainParameters(x9.getCurve(), x9.getG(), x9.getN(), x9.getH());
    }
    static final SecureRandom RANDOM = new SecureRandom();

    /** member states as GetMemberStatusEx reports them */
    static final int MEMBER_REGISTERED = 0, MEMBER_NONE = 1, MEMBER_FORBIDDEN = 2, MEMBER_AWAITING = 3;

    static final class Account {
        String password;
        int state;
        Account(String password, int state) {
            this.password = password;
            this.state = state;
        }
    }

    /** accounts of the key server */
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** the verification codes sent out, by account */
    static final Map<String, String> codes = new LinkedHashMap<>();
    /** every identity's key pair, as the IBC key server derives it */
    private static final Map<String, AsymmetricCipherKeyPair> pairs = new LinkedHashMap<>();
    /** private keys downloaded to this device, with their private attributes */
    static final Map<String, Map<Integer, String>> local = new LinkedHashMap<>();
    /** logged-in users, the last one current */
    static final Set<String> logins = new LinkedHashSet<>();

    private SecurityEngineKeys() { }

    static synchronized AsymmetricCipherKeyPair keyPair(String account) {
        AsymmetricCipherKeyPair pair = pairs.get(account);
        if (pair == null) {
            ECKeyPairGenerator gen = new ECKeyPairGenerator();
            gen.init(new ECKeyGenerationParameters(SM2, RANDOM));
            pair = gen.generateKeyPair();
            pairs.put(account, pair);
        }
        return pair;
    }

    static synchronized String loggedInUser() {
        String last = null;
        for (String user : logins) {
            last = user;
        }
        return last;
    }

    static synchronized boolean isLoggedIn(String account) {
        return account != null && logins.contains(account);
    }

    static synchronized boolean checkPassword(String account, String password) {
        Account a = accounts.get(account);
        return a != null && a.password != null && a.password.equals(password);
    }

    /** makes a new code for the account and sends it, i.e. writes it to the log */
    static synchronized String sendCode(String account) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes.put(account, code);
        Log.i("SecurityEngine", "verify code for " + account + ": " + code);
        return code;
    }

    /** checks the code sent to the account; a used code is gone */
    static synchronized boolean takeCode(String account, String code) {
        String sent = codes.get(account);
        if (sent == null || !sent.equals(code)) {
            return false;
        }
        codes.remove(account);
        return true;
    }
}
