// Stand-in for the device's "AndroidKeyStore" JCA provider, which this machine lacks and which
// androidx.security:security-crypto (MasterKey, EncryptedSharedPreferences) needs. Keys live in
// memory for the process and are plain AES keys that the JDK's own ciphers accept.
package com.draritia.pppbase.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  public static final String NAME = "AndroidKeyStore";

  // The device's key store: alias to key, for the whole process.
  private static final Map<String, Entry> keys = new LinkedHashMap<>();

  private static final class Entry {
    final Key key;
    final Date created = new Date();

    Entry(Key key) {
      this.key = key;
    }
  }

  private AndroidKeyStoreStandIn() {
    super(NAME, "1.0", "Stand-in for the device's AndroidKeyStore");
    // Only a KeyStore and an AES KeyGenerator are registered. The device's AndroidKeyStore
    // provider also offers key pair generators and other key algorithms, so asking this provider
    // for those fails.
    putService(new Factory(this, "KeyStore", NAME, KeyStoreStandIn.class, KeyStoreStandIn::new));
    putService(new Factory(this, "KeyGenerator", "AES", AesKeyGeneratorStandIn.class,
        AesKeyGeneratorStandIn::new));
  }

  // Registers the provider once for the JVM; later calls do nothing.
  public static synchronized void install() {
    if (Security.getProvider(NAME) == null) {
      Security.addProvider(new AndroidKeyStoreStandIn());
    }
  }

  private static final class Factory extends Service {
    private final Supplier<Object> create;

    Factory(Provider provider, String type, String algorithm, Class<?> implementation,
        Supplier<Object> create) {
      super(provider, type, algorithm, implementation.getName(), null, null);
      this.create = create;
    }

    @Override
    public Object newInstance(Object constructorParameter) {
      return create.get();
    }
  }

  // The key store holds keys only; certificates are not kept.
  static final class KeyStoreStandIn extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {
      if (stream != null) {
        throw new IllegalArgumentException("AndroidKeyStore loads from no stream");
      }
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("AndroidKeyStore cannot be written to a stream");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      synchronized (keys) {
        Entry entry = keys.get(alias);
        return entry == null ? null : entry.key;
      }
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      // Private keys are refused here, while the device's store also keeps private keys together
      // with their certificate chains.
      if (!(key instanceof SecretKey)) {
        throw new KeyStoreException("only secret keys are kept");
      }
      synchronized (keys) {
        keys.put(alias, new Entry(key));
      }
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("encoded keys are not accepted");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert)
        throws KeyStoreException {
      throw new KeyStoreException("certificates are not kept");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      synchronized (keys) {
        keys.remove(alias);
      }
    }

    @Override
    public Enumeration<String> engineAliases() {
      synchronized (keys) {
        return Collections.enumeration(new ArrayList<>(keys.keySet()));
      }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      synchronized (keys) {
        return keys.containsKey(alias);
      }
    }

    @Override
    public int engineSize() {
      synchronized (keys) {
        return keys.size();
      }
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return engineContainsAlias(alias);
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      synchronized (keys) {
        Entry entry = keys.get(alias);
        return entry == null ? null : new Date(entry.created.getTime());
      }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }
  }

  // Generates an AES key for an android.security.keystore.KeyGenParameterSpec and keeps it under
  // the spec's alias. The spec is read through its getters by name, since under Robolectric each
  // sandbox has its own copy of the Android class while this provider is registered once per JVM.
  static final class AesKeyGeneratorStandIn extends KeyGeneratorSpi {
    private static final String SPEC = "android.security.keystore.KeyGenParameterSpec";

    private String alias;
    private int keySize;
    private SecureRandom random;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (params == null || !params.getClass().getName().equals(SPEC)) {
        throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
      }
      String alias;
      int size;
      try {
        alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
        size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
      } catch (ReflectiveOperationException e) {
        throw new InvalidAlgorithmParameterException("unreadable KeyGenParameterSpec", e);
      }
      if (size == -1) {
        size = 128; // the size a spec without one gets for AES
      }
      if (size != 128 && size != 192 && size != 256) {
        throw new InvalidAlgorithmParameterException("unsupported AES key size " + size);
      }
      // Only the alias and key size are kept from the spec; purposes, block modes, paddings and
      // user-authentication settings are not read. The device's store enforces those when the key
      // is used.
      this.alias = alias;
      this.keySize = size;
      this.random = random != null ? random : new SecureRandom();
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    protected void engineInit(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (alias == null) {
        throw new IllegalStateException("not initialized with a KeyGenParameterSpec");
      }
      byte[] material = new byte[keySize / 8];
      random.nextBytes(material);
      // This key exposes its bytes through getEncoded, while a key from the device's store keeps
      // its material inside the store and getEncoded gives none.
      SecretKey key = new SecretKeySpec(material, "AES");
      synchronized (keys) {
        keys.put(alias, new Entry(key));
      }
      return key;
    }
  }
}
