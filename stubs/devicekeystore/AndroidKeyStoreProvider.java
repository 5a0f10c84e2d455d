/*
 * Registers an AndroidKeyStore KeyStore and EC KeyPairGenerator whose entries share one static
 * alias map. Unlike the device keystore, a key is lost when the process ends, and its private part
 * is an ordinary software key from the platform's EC provider.
 */
package devicekeystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the device keystore (a device is not rebuilt): a security provider named
 * AndroidKeyStore with a KeyStore and an EC KeyPairGenerator that take Android's
 * KeyGenParameterSpec. Each key gets a chain of two certificates, signed by a root of this
 * keystore; the leaf carries the attestation challenge in Android's key description extension.
 * Keys are kept in memory; user authentication is left to the biometric prompt.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final ASN1ObjectIdentifier KEY_DESCRIPTION = new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final Map<String, Object[]> entries = new ConcurrentHashMap<>();
    private static KeyPair root;

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "Device keystore stand-in");
        putService(new Entry(this, "KeyStore", "AndroidKeyStore", Store.class, Store::new));
        putService(new Entry(this, "KeyPairGenerator", "EC", Generator.class, Generator::new));
    }

    private static final class Entry extends Service {
        private final Supplier<Object> make;

        Entry(Provider provider, String type, String algorithm, Class<?> implementation, Supplier<Object> make) {
            super(provider, type, algorithm, implementation.getName(), null, null);
            this.make = make;
        }

        @Override
        public Object newInstance(Object parameter) {
            return make.get();
        }
    }

    /** EC keys come from the platform's own provider, whichever comes first. */
    private static KeyPairGenerator ec() throws Exception {
        for (Provider provider : Security.getProviders("KeyPairGenerator.EC")) {
            if (!(provider instanceof AndroidKeyStoreProvider)) return KeyPairGenerator.getInstance("EC", provider);
        }
        throw new NoSuchAlgorithmException("EC");
    }

    private static synchronized X509Certificate[] chain(KeyPair key, byte[] challenge) throws Exception {
        if (root == null) {
            KeyPairGenerator generator = ec();
            // The root is made once per JVM, so every chain ends at it rather than at Google's
            // attestation roots, where a device's chain ends.
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            root = generator.generateKeyPair();
        }
        X500Name issuer = new X500Name("CN=Device keystore stand-in root");
        Date from = new Date(System.currentTimeMillis() - 60_000), to = new Date(System.currentTimeMillis() + 3_600_000);
        JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
        X509Certificate rootCertificate = converter.getCertificate(new JcaX509v3CertificateBuilder(issuer, BigInteger.ONE, from, to, issuer, root.getPublic())
            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(root.getPrivate())));
        // Android's KeyDescription: version, security level, keymaster version and level, challenge,
        // unique id, software and hardware authorization lists.
        ASN1Encodable description = new DERSequence(new ASN1Encodable[] {
            new ASN1Integer(3), new ASN1Enumerated(0), new ASN1Integer(4), new ASN1Enumerated(0),
            new DEROctetString(challenge == null ? new byte[0] : challenge), new DEROctetString(new byte[0]),
            new DERSequence(), new DERSequence() });
        X509Certificate leaf = converter.getCertificate(new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(System.nanoTime()), from, to,
            new X500Name("CN=Android Keystore Key"), key.getPublic())
            .addExtension(KEY_DESCRIPTION, false, description)
            .build(new JcaContentSignerBuilder("SHA256withECDSA").build(root.getPrivate())));
        return new X509Certificate[] { leaf, rootCertificate };
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec parameters, SecureRandom random) {
            spec = (KeyGenParameterSpec) parameters;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = ec();
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                generator.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"));
                KeyPair pair = generator.generateKeyPair();
                // This always stores two certificates, with the challenge or with empty bytes. On
                // a device, a key made without an attestation challenge gets a single self-signed
                // certificate instead.
                entries.put(spec.getKeystoreAlias(), new Object[] { pair.getPrivate(), chain(pair, spec.getAttestationChallenge()), new Date() });
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { Object[] entry = entries.get(alias); return entry == null ? null : (PrivateKey) entry[0]; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { Object[] entry = entries.get(alias); return entry == null ? null : ((Certificate[]) entry[1]).clone(); }
        @Override public Certificate engineGetCertificate(String alias) { Certificate[] chain = engineGetCertificateChain(alias); return chain == null ? null : chain[0]; }
        @Override public Date engineGetCreationDate(String alias) { Object[] entry = entries.get(alias); return entry == null ? null : (Date) entry[2]; }
        /**
         * Android's keystore imports keys through setEntry, but here all three setters throw.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        @Override public int engineSize() { return entries.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate certificate) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
