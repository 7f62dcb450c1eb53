/*
 * Command-line tool that reads one private key from a Java keystore and writes its encoded bytes
 * to a file. main parses flag/value pairs into static fields and validates them. openKeystore then
 * picks the keystore path and calls loadKeyStore, which fills the shared keystore field. main then
 * reads the key for the alias using the key password and writes it out. Usage errors and failures
 * print a message and end the process with exit code -1, while help exits with 0.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

public class GetPrivateKey {

    /**
     * Printed to standard output by usage just before the process exits.
     */
    private static String USAGE =
            "\ngetprivatekey arguments:\n"
            + "information for usage\n"
            + "-help\n"
            + "get private key for alias\n"
            + "-alias <key alias> -storepass <password> -keystore <keystore> -keypass <password>\n"
            + "-keyfile <*.der filename with private key>\n\n";
            
    /**
     * Null means -keystore was not given, and openKeystore then uses the default path.
     */
    private static String keystorename = null;   
    private static char[] storepass = null;
    private static String  alias = null;
    private static char[] keypass = null;
    private static String keyfilename = null;

    /**
     * Set by loadKeyStore and read by main only after openKeystore has returned.
     */
    private static KeyStore keystore = null;
    private static PrivateKey priv;

    /**
     * Never returns to the caller, because usage ends the process.
     */
    private static void  usageError(String message) {
        System.err.println("\n" + message);
        usage(-1);
    }
    
    private static void  usage(int exitcode) {
        System.out.println(USAGE);
        System.exit(exitcode);
    }

    private static void  help() {
        usage(0);
    }

    /**
     * Any failure from getInstance or load comes out as a plain Exception with a fixed message, so
     * callers see only that text.
     */
    public synchronized static void loadKeyStore(InputStream stream, char[] password) throws KeyStoreException, IOException, NoSuchAlgorithmException, Exception {
        try {
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(stream, password); // Keystore password can be null
        } catch (Exception e) {
            throw new Exception("loadKeyStore failed");
        }
    }

    private static void openKeystore() throws Exception {
        File keyStoreFile;
        FileInputStream keyStoreStream;

        if (alias == null) {
            usageError(" requires -alias");
        }

        // Default to the keystore in the user's home directory
        if(keystorename == null) {
            keystorename = System.getProperty("user.home") + File.separator + ".keystore";
        }
        
        try {
            keyStoreFile = new File(keystorename);
            // An existing but empty file is rejected here. A missing file instead fails at the
            // FileInputStream below and is reported as not existing.
            if (keyStoreFile.exists() && keyStoreFile.length() == 0) {
                throw new Exception("Keystore exists, but is empty: " + keystorename);
            } 
            keyStoreStream = new FileInputStream(keyStoreFile);
        } catch (FileNotFoundException fe) {
            throw new Exception("Keystore does not exist: " + keystorename);
        }

        try {
            loadKeyStore(keyStoreStream, storepass);
        } catch (Exception e) {
            throw new Exception("Keystore could not be loaded: " + e.toString());
        } finally {
            // Runs whether or not loading succeeded, and a failed close is ignored so it cannot
            // replace the load result.
            try {
                keyStoreStream.close();
            } catch (java.io.IOException ioe) {
            }
        }
    }    
    
    public static void main(String[] argv) {
        boolean usageerror = false;
        
        if ((argv.length > 0) && (argv[0].equals("-h") || argv[0].equals("-help"))) {
            help();
        }
        
        // Each option takes the next argument as its value through ++ix. For example, "-alias a
        // -keyfile" has length 3, so at ix=2 the check ix+1==3 ends the run because -keyfile has
        // no value.
        for (int ix = 0; ix < argv.length ; ix++) {
            if (ix + 1 == argv.length) {
                usageError("Illegal parameter or parameter is missing");
            }
            if (argv[ix].equals("-keystore")) {
                keystorename = argv[++ix];
                // An empty value is only noted in usageerror, so every pair is still parsed before
                // the combined check below.
                usageerror |= (keystorename.length() == 0);
            } else if (argv[ix].equals("-storepass")) {
                storepass = argv[++ix].toCharArray();
                usageerror |= (storepass.length == 0);
            } else if (argv[ix].equals("-keypass")) {
                keypass = argv[++ix].toCharArray();
                usageerror |= (keypass.length == 0);     
            } else if (argv[ix].equals("-alias")) {
                alias = argv[++ix];
                usageerror |= (alias.length() == 0);     
            } else if (argv[ix].equals("-keyfile")) {
                keyfilename = argv[++ix];
                usageerror |= (keyfilename.length() == 0);
            } else {
                usageError("Illegal parameter");
            }
        }

        if (usageerror == true) {
            usageError("Illegal parameter or parameter is missing");
        }
        
        // Store password, key password and key file are required here. A null keystore name is
        // allowed and means the default, and a missing alias is caught in openKeystore.
        if ((keystorename != null && keystorename.length() == 0) || storepass == null || keypass == null
                || (alias != null && alias.length() == 0) || keyfilename == null || keyfilename.length() == 0) {
            usageError("Illegal parameter or parameter is missing");
        }
               
            try {
                openKeystore();
            } catch (Exception e) {
                System.err.println("\n" + e.getMessage() + "\n");    
                System.exit(-1);
            }

            try {
                // getKey gives null for an unknown alias, which is turned into an error. A
                // non-private key entry fails the cast and is caught below.
                priv = (PrivateKey) keystore.getKey(alias, keypass);
                if (priv == null) {
                    throw new Exception("No key for alias: " + alias);
                }
            } catch (Exception e) {
                System.err.println("\n" + e.getMessage() + "\n"); 
                System.exit(-1);
            }

            // try-with-resources closes the file. FileNotFoundException must be caught before
            // Exception, because Java rejects a subclass catch after its superclass.
            try (FileOutputStream fileOut = new FileOutputStream(keyfilename)) {
                fileOut.write(priv.getEncoded());
            }catch (java.io.FileNotFoundException e) {
                System.err.println("\ncan not create file: " + keyfilename + "\n");   
                System.exit(-1);
            } catch (Exception e) {
                System.err.println("\n" + e.getMessage() + "\n"); 
                System.exit(-1);
            }
            
        // Reached only when every step succeeded, since each failure exits the process.
        System.out.println("\nkey saved in (" + keyfilename + ")\n");        
        
    }
}
