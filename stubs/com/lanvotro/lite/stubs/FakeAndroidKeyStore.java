/*
 * Stand-in for the device's Android Keystore, for tests under Robolectric only (which has none).
 * A JCA provider named "AndroidKeyStore" that keeps software keys in memory: KeyStore, EC key
 * pairs and AES keys made from a KeyGenParameterSpec, under the spec's alias. Keys of the real
 * keystore never leave it; these are ordinary software keys. Call install() before the code
 * under test asks for the keystore.
 */
package com.lanvotro.lite.stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class FakeAndroidKeyStore extends Provider {
    private record Entry(Key key, Certificate certificate) {}

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore (tests only)");
        putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store(entries);
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", EcPairs.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new EcPairs(entries);
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesKeys.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new AesKeys(entries);
            }
        });
    }

    /** Replaces any earlier instance, so each test starts with an empty keystore. */
    public static void install() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new FakeAndroidKeyStore());
    }

    private static final class PublicKeyCertificate extends Certificate {
        private final PublicKey publicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override public byte[] getEncoded() { return publicKey.getEncoded(); }
        @Override public void verify(PublicKey key) {}
        @Override public void verify(PublicKey key, String provider) {}
        @Override public String toString() { return "PublicKeyCertificate(" + publicKey.getAlgorithm() + ")"; }
        @Override public PublicKey getPublicKey() { return publicKey; }
    }

    private static final class EcPairs extends KeyPairGeneratorSpi {
        private final Map<String, Entry> entries;
        private String alias;
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");

        EcPairs(Map<String, Entry> entries) { this.entries = entries; }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec spec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            alias = spec.getKeystoreAlias();
            if (spec.getAlgorithmParameterSpec() != null) curve = spec.getAlgorithmParameterSpec();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC"); // the first software provider: this one is last
                generator.initialize(curve);
                KeyPair pair = generator.generateKeyPair();
                entries.put(alias, new Entry(pair.getPrivate(), new PublicKeyCertificate(pair.getPublic())));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static final class AesKeys extends KeyGeneratorSpi {
        private final Map<String, Entry> entries;
        private String alias;
        private int bits = 256;

        AesKeys(Map<String, Entry> entries) { this.entries = entries; }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec spec)) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) bits = spec.getKeySize();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("KeyGenParameterSpec required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            entries.put(alias, new Entry(key, null));
            return key;
        }
    }

    private static final class Store extends KeyStoreSpi {
        private final Map<String, Entry> entries;

        Store(Map<String, Entry> entries) { this.entries = entries; }

        @Override public Key engineGetKey(String alias, char[] password) { Entry e = entries.get(alias); return e == null ? null : e.key(); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Certificate c = engineGetCertificate(alias); return c == null ? null : new Certificate[] {c}; }
        @Override public Certificate engineGetCertificate(String alias) { Entry e = entries.get(alias); return e == null ? null : e.certificate(); }
        @Override public Date engineGetCreationDate(String alias) { return entries.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { entries.put(alias, new Entry(key, chain == null || chain.length == 0 ? null : chain[0])); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { entries.put(alias, new Entry(null, cert)); }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { Entry e = entries.get(alias); return e != null && e.key() != null; }
        @Override public boolean engineIsCertificateEntry(String alias) { Entry e = entries.get(alias); return e != null && e.key() == null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
