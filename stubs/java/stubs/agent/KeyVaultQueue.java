/*
 * Stand-in for the Windows key vault behind the agent's "[local]KeyVault" queue, which no
 * registry serves. It answers every message NativeKeyVault sends with real cryptography (the
 * JDK's, and BouncyCastle to build certificates) and keeps its keys, data and certificates in
 * the file named by the system property stubs.keyvault.file (in memory only without it).
 * Like the installation, it provisions the keys named in the system property stubs.keyvault.keys
 * (comma-separated) when it loads its state: each one it doesn't hold yet is added as a 256-bit key.
 */
package stubs.agent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import com.vmware.vdi.orchestratorj.keyvault.KeyVaultBinaryUtils;

import net.calvero.workspace.windowsagent.orchestrator.PropertyBag;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class KeyVaultQueue implements Agent.BuiltIn {
   public static final String FILE_PROPERTY = "stubs.keyvault.file";
   public static final String KEYS_PROPERTY = "stubs.keyvault.keys";

   private static final int NOT_FOUND = 0x80090016;
   private static final int NOT_EXPORTABLE = 0x8009000B;
   private static final String DEFAULT_STORE = "MY";
   private static final Pattern GENERATION = Pattern.compile("(.*[^#])#(\\d+)");
   private static final String[] MODES = { null, "CBC", "ECB", "OFB", "CFB", "CTS" };

   /** One generation of a key or data item. */
   private static class Item implements Serializable {
      String kind;
      int bits;
      byte[] secret;
      byte[] publicKey;
      List<String> dependsOn = new ArrayList<String>();
      Transform transform;
   }

   /** A KeyVaultTransform bag: mode, padding, IV and salt. */
   private static class Transform implements Serializable {
      int mode = 1;
      int padding = 0;
      byte[] iv;
      byte[] salt;
   }

   private static class Certificate implements Serializable {
      byte[] der;
      byte[] privateKey;
      String friendlyName;
      String store;
   }

   private static class State implements Serializable {
      Map<String, List<Item>> items = new LinkedHashMap<String, List<Item>>();
      List<Certificate> certificates = new ArrayList<Certificate>();
   }

   private final SecureRandom random = new SecureRandom();
   private State state;

   @Override
   public synchronized byte[] handle(String method, PropertyBag request, PropertyBag response, byte[] binary)
         throws Exception {
      if (state == null) {
         state = load();
         for (String key : System.getProperty(KEYS_PROPERTY, "").split(",")) {
            if (!key.isBlank() && !state.items.containsKey(key.trim())) {
               added(new PropertyBag(), key.trim(), secretItem("key", 256, null));
            }
         }
      }
      byte[] answer = dispatch(method, request, response, binary);
      save();
      return answer;
   }

   private byte[] dispatch(String method, PropertyBag request, PropertyBag response, byte[] binary)
         throws Exception {
      String name = request.get("name", null);
      switch (method) {
         case "init":
         case "finish":
            return null;
         case "clear":
            int count = 0;
            for (List<Item> generations : state.items.values()) {
               count += generations.size();
            }
            state.items.clear();
            response.addInt("count", count);
            return null;
         case "latest":
            response.addInt("gen", generations(parse(name)[0]).size());
            return null;
         case "exist":
            find(name);
            return null;
         case "list":
            List<String> names = new ArrayList<String>();
            for (Map.Entry<String, List<Item>> entry : state.items.entrySet()) {
               for (int gen = 1; gen <= entry.getValue().size(); gen++) {
                  if (name == null || name.equals(entry.getKey())) {
                     names.add(entry.getKey() + "#" + gen);
                  }
               }
            }
            response.addInt("count", names.size());
            response.add("names", String.join(", ", names));
            return null;
         case "info":
            Item info = find(name);
            response.add("name", parse(name)[0]);
            response.add("type", info.kind);
            response.addInt("keyLength", info.bits);
            response.addInt("gen", generation(name));
            return null;
         case "addMaster":
            return added(response, name, secretItem("master", 256, null));
         case "addContext":
            return added(response, name, secretItem("context", request.getInt("length", 128), null));
         case "addKey":
            return added(response, name, secretItem("key", request.getInt("length", 256), request.get("encipherName", null)));
         case "addKeyPair":
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(request.getInt("length", 2048), random);
            KeyPair pair = generator.generateKeyPair();
            Item keyPair = secretItem("keyPair", request.getInt("length", 2048), request.get("encipherName", null));
            keyPair.secret = pair.getPrivate().getEncoded();
            keyPair.publicKey = pair.getPublic().getEncoded();
            return added(response, name, keyPair);
         case "deriveKey":
            String master = resolve(request.get("deriveFromKey", null));
            String context = resolve(request.get("context", null));
            Item derived = new Item();
            derived.kind = "derived";
            derived.bits = 256;
            derived.secret = hmac("HmacSHA256", find(master).secret, find(context).secret);
            derived.dependsOn.addAll(Arrays.asList(master, context));
            return added(response, name, derived);
         case "remove":
            return remove(name, request.getBool("checkDependents", false), response);
         case "encipher":
            return encipher(resolve(name), binary, transform(request.getBag("transform")));
         case "decipher":
            return decipher(find(name), binary, transform(request.getBag("transform")));
         case "encipherWithDerivedKey":
            byte[] salt = new byte[request.getInt("saltLength", 8)];
            random.nextBytes(salt);
            response.addBinary("salt", salt);
            return withDerivedKey(Cipher.ENCRYPT_MODE, request, salt, binary);
         case "decipherWithDerivedKey":
            return withDerivedKey(Cipher.DECRYPT_MODE, request, request.getBinaryByteArray("salt"), binary);
         case "putData":
            String encipherName = resolve(request.get("encipherName", null));
            Item data = new Item();
            data.kind = "data";
            data.transform = transform(request.getBag("transform"));
            data.secret = encipher(encipherName, binary, data.transform);
            data.dependsOn.add(encipherName);
            return added(response, name, data);
         case "getData":
            Item stored = find(name);
            return decipher(find(stored.dependsOn.get(0)), stored.secret, stored.transform);
         case "getRandom":
            byte[] bytes = new byte[binary != null ? binary.length : request.getInt("length", 0)];
            random.nextBytes(bytes);
            return bytes;
         case "setRandomSeed":
            random.setSeed(binary);
            return null;
         default:
            return certificates(method, request, response, binary);
      }
   }

   // ---- Keys and data ----

   /** [name, generation or null] of a name that may end in #gen. */
   private static String[] parse(String name) throws Agent.Failure {
      if (name == null) {
         throw new Agent.Failure(NOT_FOUND, "No name given");
      }
      Matcher m = GENERATION.matcher(name);
      return m.matches() ? new String[] { m.group(1), m.group(2) } : new String[] { name, null };
   }

   private List<Item> generations(String name) {
      List<Item> generations = state.items.get(name);
      return generations == null ? new ArrayList<Item>() : generations;
   }

   private int generation(String name) throws Agent.Failure {
      String[] parsed = parse(name);
      return parsed[1] != null ? Integer.parseInt(parsed[1]) : generations(parsed[0]).size();
   }

   /** name#gen of the generation a name selects: its own, or the latest. */
   private String resolve(String name) throws Agent.Failure {
      find(name);
      return parse(name)[0] + "#" + generation(name);
   }

   private Item find(String name) throws Agent.Failure {
      List<Item> generations = generations(parse(name)[0]);
      int gen = generation(name);
      if (gen < 1 || gen > generations.size()) {
         throw new Agent.Failure(NOT_FOUND, "Not found: " + name);
      }
      return generations.get(gen - 1);
   }

   private Item secretItem(String kind, int bits, String encipherName) throws Agent.Failure {
      Item item = new Item();
      item.kind = kind;
      item.bits = bits;
      item.secret = new byte[bits / 8];
      random.nextBytes(item.secret);
      if (encipherName != null) {
         item.dependsOn.add(resolve(encipherName));
      }
      return item;
   }

   private byte[] added(PropertyBag response, String name, Item item) throws Agent.Failure {
      if (name == null) {
         throw new Agent.Failure(0, "No name given");
      }
      state.items.computeIfAbsent(name, n -> new ArrayList<Item>()).add(item);
      response.addInt("gen", state.items.get(name).size());
      return null;
   }

   private byte[] remove(String name, boolean checkDependents, PropertyBag response) throws Agent.Failure {
      List<Item> generations = state.items.get(name);
      if (generations == null) {
         throw new Agent.Failure(NOT_FOUND, "Not found: " + name);
      }
      if (checkDependents) {
         for (Map.Entry<String, List<Item>> entry : state.items.entrySet()) {
            for (Item item : entry.getValue()) {
               for (String dependency : item.dependsOn) {
                  if (!entry.getKey().equals(name) && parse(dependency)[0].equals(name)) {
                     throw new Agent.Failure(0, name + " has dependents: " + entry.getKey());
                  }
               }
            }
         }
      }
      state.items.remove(name);
      response.addInt("count", generations.size());
      return null;
   }

   private static Transform transform(PropertyBag bag) {
      if (bag == null) {
         return null;
      }
      Transform transform = new Transform();
      transform.mode = bag.getInt("KP_MODE", 1);
      transform.padding = bag.getInt("KP_PADDING", 0);
      transform.iv = bag.getBinaryByteArray("KP_IV");
      transform.salt = bag.getBinaryByteArray("KP_SALT");
      return transform;
   }

   /**
    * Enciphers with the named key. The vault's own format, used without a transform, is a 4-byte
    * key check, the IV, then AES/CBC/PKCS5Padding cipher text. With a transform its mode and
    * padding apply; the IV comes first in the output only when the transform gives none.
    */
   private byte[] encipher(String name, byte[] data, Transform transform) throws Exception {
      Item key = find(name);
      if (key.publicKey != null) {
         Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key.publicKey)));
         return rsa.doFinal(data);
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      if (transform == null) {
         out.write(check(key.secret));
      }
      Cipher cipher = aes(key, transform);
      byte[] iv = transform != null ? transform.iv : null;
      if (iv == null && cipher.getBlockSize() > 0 && !mode(transform).equals("ECB")) {
         iv = new byte[16];
         random.nextBytes(iv);
         out.write(iv);
      }
      cipher.init(Cipher.ENCRYPT_MODE, secretKey(key, transform), iv == null ? null : new IvParameterSpec(iv, 0, 16));
      out.write(cipher.doFinal(pad(data, transform)));
      return out.toByteArray();
   }

   private byte[] decipher(Item key, byte[] data, Transform transform) throws Exception {
      if (key.publicKey != null) {
         Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
         rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key.secret)));
         return rsa.doFinal(data);
      }
      int offset = 0;
      if (transform == null) {
         if (data.length < 4 || !Arrays.equals(check(key.secret), Arrays.copyOf(data, 4))) {
            throw new Agent.Failure(0, "Data was not enciphered with this key");
         }
         offset = 4;
      }
      byte[] iv = transform != null ? transform.iv : null;
      if (iv == null && !mode(transform).equals("ECB")) {
         iv = Arrays.copyOfRange(data, offset, offset + 16);
         offset += 16;
      }
      Cipher cipher = aes(key, transform);
      cipher.init(Cipher.DECRYPT_MODE, secretKey(key, transform), iv == null ? null : new IvParameterSpec(iv, 0, 16));
      return unpad(cipher.doFinal(data, offset, data.length - offset), transform);
   }

   private static String mode(Transform transform) {
      return transform == null ? "CBC" : MODES[transform.mode];
   }

   private static Cipher aes(Item key, Transform transform) throws Exception {
      String padding = transform == null || transform.padding == 1 ? "PKCS5Padding" : "NoPadding";
      return Cipher.getInstance("AES/" + mode(transform) + "/" + padding);
   }

   private static Key secretKey(Item key, Transform transform) throws Exception {
      byte[] secret = key.secret;
      if (transform != null && transform.salt != null) {
         secret = Arrays.copyOf(hmac("HmacSHA256", secret, transform.salt), secret.length);
      }
      return new SecretKeySpec(secret, "AES");
   }

   /** Random padding ends in the count of padding bytes; zero padding fills with zeros. */
   private byte[] pad(byte[] data, Transform transform) {
      if (transform == null || (transform.padding != 2 && transform.padding != 3)) {
         return data;
      }
      int count = transform.padding == 2 ? 16 - data.length % 16 : (16 - data.length % 16) % 16;
      byte[] padded = Arrays.copyOf(data, data.length + count);
      if (transform.padding == 2) {
         byte[] filler = new byte[count - 1];
         random.nextBytes(filler);
         System.arraycopy(filler, 0, padded, data.length, filler.length);
         padded[padded.length - 1] = (byte) count;
      }
      return padded;
   }

   private static byte[] unpad(byte[] data, Transform transform) {
      if (transform != null && transform.padding == 2 && data.length > 0) {
         return Arrays.copyOf(data, data.length - (data[data.length - 1] & 0xff));
      }
      int end = data.length;
      while (transform != null && transform.padding == 3 && end > 0 && data[end - 1] == 0) {
         end--;
      }
      return Arrays.copyOf(data, end);
   }

   private static byte[] check(byte[] secret) throws Exception {
      return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 4);
   }

   private static byte[] hmac(String algorithm, byte[] key, byte[] data) throws Exception {
      Mac mac = Mac.getInstance(algorithm);
      mac.init(new SecretKeySpec(key, algorithm));
      return mac.doFinal(data);
   }

   /** PBKDF2 with HMAC-hashAlgorithm over the named key's bytes. */
   private static byte[] pbkdf2(String hashAlgorithm, byte[] key, byte[] salt, int iterations, int length)
         throws Exception {
      String algorithm = "Hmac" + hashAlgorithm;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int block = 1; out.size() < length; block++) {
         byte[] u = hmac(algorithm, key, ByteBuffer.allocate(salt.length + 4).put(salt).putInt(block).array());
         byte[] t = u.clone();
         for (int i = 1; i < iterations; i++) {
            u = hmac(algorithm, key, u);
            for (int j = 0; j < t.length; j++) {
               t[j] ^= u[j];
            }
         }
         out.write(t);
      }
      return Arrays.copyOf(out.toByteArray(), length);
   }

   /** AES-256 key and IV from PBKDF2; without a transform, CBC with no padding (length-preserving). */
   private byte[] withDerivedKey(int opmode, PropertyBag request, byte[] salt, byte[] data) throws Exception {
      byte[] material = pbkdf2(request.get("hashAlgorithm", "SHA1"), find(request.get("name", null)).secret, salt,
            request.getInt("iterations", 1), 48);
      Item key = new Item();
      key.secret = Arrays.copyOf(material, 32);
      Transform transform = transform(request.getBag("transform"));
      if (transform == null) {
         transform = new Transform();
      }
      if (transform.iv == null) {
         transform.iv = Arrays.copyOfRange(material, 32, 48);
      }
      Cipher cipher = aes(key, transform);
      cipher.init(opmode, secretKey(key, transform), mode(transform).equals("ECB") ? null : new IvParameterSpec(transform.iv, 0, 16));
      return opmode == Cipher.ENCRYPT_MODE ? cipher.doFinal(pad(data, transform)) : unpad(cipher.doFinal(data), transform);
   }

   // ---- Certificates ----

   private byte[] certificates(String method, PropertyBag request, PropertyBag response, byte[] binary)
         throws Exception {
      String friendlyName = request.get("friendlyName", null);
      String store = request.get("storeName", null);
      switch (method) {
         case "AddSelfSignedCertificate":
            return addSelfSigned(request, friendlyName, store == null ? DEFAULT_STORE : store);
         case "getCertificateChain":
            List<Certificate> named = named(friendlyName, store);
            if (request.getBool("countOnly", false)) {
               int valid = 0;
               for (Certificate cert : named) {
                  valid += isTimeValid(x509(cert)) ? 1 : 0;
               }
               response.addInt("certsChecked", named.size());
               response.addInt("certsValid", valid);
               response.addInt("certsTimeInvalid", named.size() - valid);
               return null;
            }
            Certificate chosen = select(named, request.getInt("selectionMode", 0));
            if (chosen == null) {
               throw new Agent.Failure(NOT_FOUND, "No certificate named " + friendlyName);
            }
            return Agent.bytes(blob(chain(x509(chosen))));
         case "getEndEntityCertificates":
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            for (Certificate cert : named(friendlyName, store)) {
               certs.add(x509(cert));
            }
            return Agent.bytes(KeyVaultBinaryUtils.renderAsCertificateBlob(certs.toArray(new X509Certificate[0])));
         case "getCertificateKey":
            Certificate owner = request.getBool("binaryIsCert", false)
                  ? byCertificate(binary, store) : byIssuerAndSerial(request, binary, store);
            if (owner.privateKey == null) {
               throw new Agent.Failure(NOT_EXPORTABLE, "Private key is not exportable");
            }
            return owner.privateKey;
         case "removeCertificate":
            state.certificates.remove(byIssuerAndSerial(request, binary, store));
            return null;
         case "setFriendlyName":
            byIssuerAndSerial(request, binary, store).friendlyName = request.get("newFriendlyName", null);
            return null;
         case "purgeInvalidCertificates":
            for (Certificate cert : named(friendlyName, store)) {
               if (!isTimeValid(x509(cert))) {
                  state.certificates.remove(cert);
               }
            }
            return null;
         case "exportCertificates":
            return export(request, named(friendlyName, store));
         case "importCertificates":
            X509Certificate[] imported = KeyVaultBinaryUtils.bytesToCertificateChain(ByteBuffer.wrap(binary));
            for (X509Certificate cert : imported) {
               Certificate entry = new Certificate();
               entry.der = cert.getEncoded();
               entry.store = isSelfSigned(cert) ? "ROOT" : "CA";
               state.certificates.add(entry);
            }
            response.addInt("count", imported.length);
            return null;
         case "validateCertificateChain":
            validate(KeyVaultBinaryUtils.bytesToCertificateChain(ByteBuffer.wrap(binary)),
                  request.get("hostName", null), response);
            return null;
         default:
            throw new Agent.Failure(0, "Unknown key vault message: " + method);
      }
   }

   private byte[] addSelfSigned(PropertyBag request, String friendlyName, String store) throws Exception {
      if (request.getBool("overwriteExisting", false)) {
         state.certificates.removeAll(named(friendlyName, store));
      }
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(request.getInt("keyLength", 2048), random);
      KeyPair pair = generator.generateKeyPair();
      X500Name subject = new X500Name("CN=" + request.get("name", ""));
      long now = System.currentTimeMillis();
      Date notAfter = new Date(now + request.getInt("lifeTime", 365) * 86400000L);
      String algorithm = "1.2.840.113549.1.1.5".equals(request.get("algorithm", null)) ? "SHA1withRSA" : "SHA256withRSA";
      X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
            new BigInteger(64, random), new Date(now - 60000), notAfter, subject, pair.getPublic())
            .build(new JcaContentSignerBuilder(algorithm).build(pair.getPrivate())));
      Certificate entry = new Certificate();
      entry.der = cert.getEncoded();
      entry.privateKey = pair.getPrivate().getEncoded();
      entry.friendlyName = friendlyName;
      entry.store = store;
      state.certificates.add(entry);
      return entry.der;
   }

   private List<Certificate> named(String friendlyName, String store) {
      List<Certificate> named = new ArrayList<Certificate>();
      for (Certificate cert : state.certificates) {
         if (friendlyName != null && friendlyName.equals(cert.friendlyName)
               && (store == null ? DEFAULT_STORE : store).equals(cert.store)) {
            named.add(cert);
         }
      }
      return named;
   }

   /** FirstValid (0), LatestExpiry (1) or EarliestStart (2), among valid ones while there are any. */
   private static Certificate select(List<Certificate> named, int mode) throws Exception {
      List<Certificate> valid = new ArrayList<Certificate>();
      for (Certificate cert : named) {
         if (isTimeValid(x509(cert))) {
            valid.add(cert);
         }
      }
      Certificate chosen = null;
      for (Certificate cert : valid.isEmpty() ? named : valid) {
         if (chosen == null
               || (mode == 1 && x509(cert).getNotAfter().after(x509(chosen).getNotAfter()))
               || (mode == 2 && x509(cert).getNotBefore().before(x509(chosen).getNotBefore()))) {
            chosen = cert;
         }
      }
      return chosen;
   }

   /** The certificate, then its issuers as far as the vault holds them. */
   private List<X509Certificate> chain(X509Certificate head) throws Exception {
      List<X509Certificate> chain = new ArrayList<X509Certificate>();
      chain.add(head);
      X509Certificate issuer;
      while (!isSelfSigned(head) && (issuer = issuer(head, new ArrayList<X509Certificate>())) != null) {
         chain.add(issuer);
         head = issuer;
      }
      return chain;
   }

   private X509Certificate issuer(X509Certificate cert, List<X509Certificate> given) throws Exception {
      List<X509Certificate> candidates = new ArrayList<X509Certificate>(given);
      for (Certificate held : state.certificates) {
         candidates.add(x509(held));
      }
      for (X509Certificate candidate : candidates) {
         if (candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && signedBy(cert, candidate)) {
            return candidate;
         }
      }
      return null;
   }

   private static boolean signedBy(X509Certificate cert, X509Certificate issuer) {
      try {
         cert.verify(issuer.getPublicKey());
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static boolean isSelfSigned(X509Certificate cert) {
      return cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()) && signedBy(cert, cert);
   }

   private static boolean isTimeValid(X509Certificate cert) {
      try {
         cert.checkValidity();
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   private static X509Certificate x509(Certificate cert) throws Exception {
      return KeyVaultBinaryUtils.bytesToCertificate(ByteBuffer.wrap(cert.der));
   }

   private static ByteBuffer blob(List<X509Certificate> chain) throws Exception {
      return KeyVaultBinaryUtils.renderAsCertificateBlob(chain.toArray(new X509Certificate[0]));
   }

   private Certificate byCertificate(byte[] der, String store) throws Exception {
      for (Certificate cert : state.certificates) {
         if (Arrays.equals(der, cert.der) && (store == null || store.equals(cert.store))) {
            return cert;
         }
      }
      throw new Agent.Failure(NOT_FOUND, "Certificate not found");
   }

   private Certificate byIssuerAndSerial(PropertyBag request, byte[] serial, String store) throws Exception {
      X500Principal issuer = new X500Principal(request.get("issuerName", ""));
      BigInteger number = KeyVaultBinaryUtils.createBigInteger(ByteBuffer.wrap(serial), serial.length);
      for (Certificate cert : state.certificates) {
         X509Certificate x509 = x509(cert);
         if (x509.getIssuerX500Principal().equals(issuer) && x509.getSerialNumber().equals(number)
               && (store == null || store.equals(cert.store))) {
            return cert;
         }
      }
      throw new Agent.Failure(NOT_FOUND, "Certificate not found: " + issuer + " #" + number);
   }

   /** PKCS#12 whose password is the hex of PBKDF2 over the named key, salted with the friendly name. */
   private byte[] export(PropertyBag request, List<Certificate> named) throws Exception {
      String friendlyName = request.get("friendlyName", "");
      byte[] derived = pbkdf2(request.get("hashAlgorithm", "SHA1"), find(request.get("name", null)).secret,
            friendlyName.getBytes(StandardCharsets.UTF_8), request.getInt("iterations", 1), 32);
      char[] password = new BigInteger(1, derived).toString(16).toCharArray();
      java.security.KeyStore p12 = java.security.KeyStore.getInstance("PKCS12");
      p12.load(null, null);
      int index = 0;
      for (Certificate cert : named) {
         X509Certificate[] chain = chain(x509(cert)).toArray(new X509Certificate[0]);
         String alias = friendlyName + "-" + index++;
         if (cert.privateKey != null) {
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(cert.privateKey));
            p12.setKeyEntry(alias, key, password, chain);
         } else {
            p12.setCertificateEntry(alias, chain[0]);
         }
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      p12.store(out, password);
      return out.toByteArray();
   }

   /**
    * Checks dates, host name and trust (a self-signed root in the vault's ROOT store, imported)
    * and answers as the Windows chain engine does: reasons, error and info bits.
    */
   private void validate(X509Certificate[] given, String hostName, PropertyBag response) throws Exception {
      X509Certificate head = given[0];
      List<String> endReasons = new ArrayList<String>();
      List<String> chainReasons = new ArrayList<String>();
      int endError = 0, chainError = 0, policyError = 0;
      if (!isTimeValid(head)) {
         endReasons.add(head.getNotAfter().before(new Date()) ? "expired" : "notYetValid");
         endError |= 0x1;
      }
      if (hostName != null && !matchesHost(head, hostName)) {
         endReasons.add("nameMismatch");
         policyError = 0x800B010F;
      }
      X509Certificate cert = head;
      List<X509Certificate> pool = Arrays.asList(given);
      while (!isSelfSigned(cert)) {
         X509Certificate issuer = issuer(cert, pool);
         if (issuer == null) {
            chainReasons.add("partialChain");
            chainError |= 0x10000;
            break;
         }
         if (!isTimeValid(issuer) && !chainReasons.contains("expired")) {
            chainReasons.add("expired");
            chainError |= 0x1;
         }
         cert = issuer;
      }
      if (isSelfSigned(cert) && !isTrusted(cert)) {
         chainReasons.add("noTrust");
         chainError |= 0x20;
      }
      boolean ok = endReasons.isEmpty() && chainReasons.isEmpty();
      response.add("result", ok ? "OK" : "FAILED");
      response.add("endEntityReasons", String.join(", ", endReasons));
      response.add("chainReasons", String.join(", ", chainReasons));
      response.addInt("endErrorCode", endError);
      response.addInt("endInfoCode", isSelfSigned(head) ? 0x8 : 0);
      response.addInt("chainErrorCode", chainError);
      response.addInt("chainInfoCode", 0);
      response.addInt("policyErrorCode", policyError);
      response.addBool("selfSigned", isSelfSigned(head));
   }

   private boolean isTrusted(X509Certificate root) throws Exception {
      for (Certificate cert : state.certificates) {
         if ("ROOT".equals(cert.store) && Arrays.equals(cert.der, root.getEncoded())) {
            return true;
         }
      }
      return false;
   }

   private static boolean matchesHost(X509Certificate cert, String hostName) throws Exception {
      List<String> names = new ArrayList<String>();
      for (String rdn : cert.getSubjectX500Principal().getName().split(",")) {
         if (rdn.startsWith("CN=")) {
            names.add(rdn.substring(3));
         }
      }
      if (cert.getSubjectAlternativeNames() != null) {
         for (List<?> san : cert.getSubjectAlternativeNames()) {
            if (Integer.valueOf(2).equals(san.get(0))) {
               names.add((String) san.get(1));
            }
         }
      }
      for (String name : names) {
         if (name.equalsIgnoreCase(hostName) || (name.startsWith("*.")
               && hostName.toLowerCase().endsWith(name.substring(1).toLowerCase()))) {
            return true;
         }
      }
      return false;
   }

   // ---- The vault file ----

   private static State load() throws Exception {
      String file = System.getProperty(FILE_PROPERTY);
      if (file == null || !new File(file).exists() || new File(file).length() == 0) {
         return new State();
      }
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
         return (State) in.readObject();
      }
   }

   private void save() throws Exception {
      String file = System.getProperty(FILE_PROPERTY);
      if (file != null) {
         try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(state);
         }
      }
   }
}
