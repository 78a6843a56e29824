package de.bradavio.aps.stub;

import de.bradavio.launcher.api.LauncherConstants;
import de.bradavio.launcher.api.UpdateResult;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.jdkhttp.JdkHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;

/**
 * Stand-in for the practice's server: the launcher service at /aps/rest/launcher over HTTPS (Jersey on the JDK's
 * HttpsServer), with a self-signed certificate, and the files that it offers, made at start from stand-ins: the
 * client (a jar of {@link StandInClient}), a Java runtime archive whose bin/java runs this machine's java, and a
 * launcher installer script that records that it ran. Each file is signed with the development key (dev-key.pem).
 * <p>
 * Usage: ApsServer [PORT [UPDATE_VERSION [OPTIONAL|REQUIRED]]]; files and keystore lie in the folder of the system
 * property aps.dir (default target/aps-server). Only main() announces the service over mDNS.
 */
@Log4j2
public class ApsServer {

    public static final String CONTEXT_PATH = "/aps/rest/launcher";
    static final String CLIENT_JAR = "client.jar";
    static final String JVM_ARCHIVE = "jre.tar.gz";
    static final String INSTALLER = "install.sh";
    static final String CLIENT_VERSION = "1.0.0";
    static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    private static final String KEYSTORE_PASSWORD = "stand-in";

    private final File dir;
    private final String updateVersion;
    private final UpdateResult.Priority updatePriority;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer httpServer;

    public ApsServer(int port, File dir, String updateVersion, UpdateResult.Priority updatePriority) throws Exception {
        this.dir = dir;
        this.updateVersion = updateVersion;
        this.updatePriority = updatePriority;
        Files.createDirectories(dir.toPath().resolve("files"));
        writeClientJar();
        writeJvmArchive();
        Files.writeString(file(INSTALLER).toPath(), "#!/bin/sh\n# stand-in launcher installer: records its arguments beside the update folder\n"
            + "printf '%s\\n' \"$@\" > \"$1/../installer-ran.txt\"\n");
        ResourceConfig config = new ResourceConfig().registerInstances(new LauncherResource(this)).register(JacksonFeature.class);
        httpServer = JdkHttpServerFactory.createHttpServer(URI.create("https://0.0.0.0:" + port + CONTEXT_PATH), config, sslContext(), true);
        log.info("Stand-in server listens on port {}, files in {}.", getPort(), dir.getAbsolutePath());
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 16567;
        String updateVersion = args.length > 1 ? args[1] : null;
        UpdateResult.Priority priority = args.length > 2 ? UpdateResult.Priority.valueOf(args[2]) : UpdateResult.Priority.OPTIONAL;
        ApsServer server = new ApsServer(port, new File(System.getProperty("aps.dir", "target/aps-server")), updateVersion, priority);
        JmDNS jmdns = JmDNS.create(InetAddress.getLocalHost());
        jmdns.registerService(ServiceInfo.create("_https._tcp.local.", LauncherConstants.SERVICE_NAME + " stand-in", server.getPort(), 0, 0,
            Map.of("api-path", CONTEXT_PATH, "protocol", "https")));
        log.info("Announced over mDNS on {}.", jmdns.getInetAddress());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            jmdns.unregisterAllServices();
            server.stop();
        }));
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public HttpServer getHttpServer() {
        return httpServer;
    }

    public List<String> getRequests() {
        return requests;
    }

    String getUpdateVersion() {
        return updateVersion;
    }

    UpdateResult.Priority getUpdatePriority() {
        return updatePriority;
    }

    public void stop() {
        httpServer.stop(0);
    }

    public File file(String name) {
        return new File(dir, "files" + File.separator + name);
    }

    /**
     * The Base64 SHA256withRSA signature of a file, made with the development key.
     */
    public static String sign(File file) {
        try (InputStream in = new FileInputStream(file)) {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(readSigningKey());
            signature.update(in.readAllBytes());
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException("Signing " + file + " failed.", e);
        }
    }

    private static PrivateKey readSigningKey() throws Exception {
        try (InputStream in = ApsServer.class.getResourceAsStream("/dev-key.pem")) {
            String pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "");
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        }
    }

    /**
     * Entries carry fixed times and contents, so an unchanged stand-in gives the same files and signatures at every start.
     */
    private void writeClientJar() throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        String entryName = StandInClient.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(file(CLIENT_JAR).toPath()), manifest);
             InputStream classFile = StandInClient.class.getResourceAsStream("/" + entryName)) {
            JarEntry entry = new JarEntry(entryName);
            entry.setLastModifiedTime(FileTime.fromMillis(0));
            jar.putNextEntry(entry);
            classFile.transferTo(jar);
        }
    }

    /**
     * A runtime whose bin/java runs this machine's java, with 3 MiB of filler in lib/modules so that the download
     * shows progress.
     */
    private void writeJvmArchive() throws IOException {
        byte[] java = ("#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' \"$@\"\n").getBytes(StandardCharsets.UTF_8);
        byte[] modules = new byte[3 * 1024 * 1024];
        new Random(1).nextBytes(modules);
        try (OutputStream out = Files.newOutputStream(file(JVM_ARCHIVE).toPath());
             TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
            addTarEntry(tar, "jre/bin/java", java, 0755);
            addTarEntry(tar, "jre/lib/modules", modules, 0644);
        }
    }

    private static void addTarEntry(TarArchiveOutputStream tar, String name, byte[] content, int mode) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(name);
        entry.setSize(content.length);
        entry.setMode(mode);
        entry.setModTime(0);
        tar.putArchiveEntry(entry);
        tar.write(content);
        tar.closeArchiveEntry();
    }

    private SSLContext sslContext() throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore(new File(dir, "aps-server.p12")), KEYSTORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * The server's key and self-signed certificate (alias aps), made with the JDK's keytool where the file is missing.
     */
    public static KeyStore keyStore(File file) throws Exception {
        if (!file.exists()) {
            // The organisation that APSHostnameVerifier looks for: the first part of the service name.
            String organisation = LauncherConstants.SERVICE_NAME.substring(0, LauncherConstants.SERVICE_NAME.indexOf('_'));
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "aps",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=APS stand-in, O=" + organisation,
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", KEYSTORE_PASSWORD)
                .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the server certificate.");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
        }
        return keyStore;
    }
}
