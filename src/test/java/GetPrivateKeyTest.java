/*
 * Tests a command-line tool that exports a private key from a keystore by starting it in a
 * separate java process and checking its exit status, stdout and stderr. A class-wide temporary
 * folder holds a keystore built once by keytool with an RSA key pair and an AES secret key, and
 * every run writes its output to fresh files there. The run method stores stdout and stderr in
 * fields, so assertions must read them right after each call.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the tool in its own JVM, as its users do, on a keystore made with the JDK's keytool.
 */
public class GetPrivateKeyTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Taken from java.home so keytool and java come from the same JDK that runs the tests.
     */
    private static final String BIN = System.getProperty("java.home") + "/bin/";
    private static String keystore;
    private String out;
    private String err;

    @BeforeClass
    public static void makeKeystore() throws Exception {
        keystore = tmp.getRoot() + "/test.p12";
        keytool("-genkeypair", "-alias", "mykey", "-keyalg", "RSA", "-dname", "CN=test");
        // The secret-key alias gives an entry whose key is not a private key, which
        // keystoreAndKeyErrors relies on.
        keytool("-genseckey", "-alias", "secret", "-keyalg", "AES", "-keysize", "128");
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(BIN + "keytool"));
        command.addAll(Arrays.asList(args));
        // Store password and path go after the caller's arguments, and keytool's output goes to a
        // throwaway file instead of an unread pipe; a non-zero exit fails setup.
        command.addAll(Arrays.asList("-storepass", "changeit", "-keystore", keystore));
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(tmp.newFile()).start().waitFor());
    }

    /** Runs the tool with user.home set to home and returns its exit status. */
    private int run(File home, String... args) throws Exception {
        // The classpath is the directory or jar GetPrivateKey was loaded from, converted through a
        // URI so escaped characters such as spaces decode.
        String classes = new File(GetPrivateKey.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // Setting user.home lets a test point the tool's default keystore location at a temporary
        // folder.
        List<String> command = new ArrayList<>(Arrays.asList(BIN + "java", "-Duser.home=" + home, "-cp", classes, "GetPrivateKey"));
        command.addAll(Arrays.asList(args));
        File o = tmp.newFile();
        File e = tmp.newFile();
        // Separate files keep usage text on stdout apart from error messages on stderr.
        int status = new ProcessBuilder(command).redirectOutput(o).redirectError(e).start().waitFor();
        out = new String(Files.readAllBytes(o.toPath()));
        err = new String(Files.readAllBytes(e.toPath()));
        return status;
    }

    private int export(String alias, String storepass, String keystorename, String keypass, String keyfile) throws Exception {
        return run(tmp.getRoot(), "-alias", alias, "-storepass", storepass, "-keystore", keystorename, "-keypass", keypass, "-keyfile", keyfile);
    }

    private void assertFails(int status, String message) {
        assertEquals(255, status);
        // Passing err as the assertion message shows the tool's stderr when the check fails.
        assertTrue(err, err.contains(message));
        assertFalse(out.contains("key saved"));
    }

    @Test
    public void helpPrintsUsage() throws Exception {
        for (String option : new String[] {"-help", "-h"}) {
            assertEquals(0, run(tmp.getRoot(), option));
            assertTrue(out.contains("getprivatekey arguments"));
        }
    }

    @Test
    public void exportWritesEncodedPrivateKey() throws Exception {
        String keyfile = tmp.getRoot() + "/key.der";
        assertEquals(err, 0, export("mykey", "changeit", keystore, "changeit", keyfile));
        assertTrue(out.contains("key saved in (" + keyfile + ")"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(keystore), "changeit".toCharArray());
        // Comparing against the key's getEncoded bytes shows the file holds the raw encoding with
        // nothing added.
        assertArrayEquals(ks.getKey("mykey", "changeit".toCharArray()).getEncoded(), Files.readAllBytes(new File(keyfile).toPath()));
    }

    @Test
    public void keystoreDefaultsToUserHome() throws Exception {
        File home = tmp.newFolder();
        // No -keystore option is passed below, so success proves the tool read .keystore under
        // user.home.
        Files.copy(new File(keystore).toPath(), new File(home, ".keystore").toPath());
        File keyfile = new File(home, "key.der");
        assertEquals(err, 0, run(home, "-alias", "mykey", "-storepass", "changeit", "-keypass", "changeit", "-keyfile", keyfile.getPath()));
        assertTrue(keyfile.length() > 0);
    }

    @Test
    public void argumentErrorsPrintUsage() throws Exception {
        // Each row starts with the expected stderr text, followed by the arguments; the third row
        // omits -keyfile.
        String[][] cases = {
            {" requires -alias", "-storepass", "changeit", "-keypass", "changeit", "-keyfile", "k.der"},
            {"Illegal parameter", "-alias", "mykey", "-unknown", "x"},
            {"Illegal parameter or parameter is missing", "-alias", "mykey", "-storepass", "changeit", "-keypass", "changeit"},
            // An empty value stays an error when other options follow it.
            {"Illegal parameter or parameter is missing", "-alias", "mykey", "-storepass", "", "-keypass", "changeit", "-keyfile", "k.der"},
        };
        for (String[] c : cases) {
            // copyOfRange drops the expected message and keeps only the arguments.
            assertFails(run(tmp.getRoot(), Arrays.copyOfRange(c, 1, c.length)), c[0]);
            assertTrue(out.contains("getprivatekey arguments"));
        }
    }

    @Test
    public void keystoreAndKeyErrors() throws Exception {
        String missing = tmp.getRoot() + "/missing.p12";
        String empty = tmp.newFile().getPath();
        assertFails(export("mykey", "changeit", missing, "changeit", "k.der"), "Keystore does not exist: " + missing);
        assertFails(export("mykey", "changeit", empty, "changeit", "k.der"), "Keystore exists, but is empty: " + empty);
        assertFails(export("mykey", "wrong", keystore, "changeit", "k.der"), "Keystore could not be loaded");
        // An empty message always matches, so a wrong key password is checked only by status and
        // the missing success line.
        assertFails(export("mykey", "changeit", keystore, "wrong", "k.der"), "");
        assertFails(export("secret", "changeit", keystore, "changeit", "k.der"), "PrivateKey");
    }
}
