// Stand-in for WinZip-AES AesZipFileEncrypter (de.idyl.winzipaes.AesZipFileEncrypter) under its obfuscated name
// a.a.a.b; hands on to the served de.idyl:winzipaes 1.0.1.
package a.a.a;

import java.io.File;
import java.io.IOException;

import a.a.a.a.e;
import de.idyl.winzipaes.AesZipFileEncrypter;

public class b {
	/** zipAndEncryptAll: copies every entry of the zip in into the zip out, AES-encrypted with password. */
	public static void a(File in, File out, String password, e encrypter) throws IOException {
		AesZipFileEncrypter.zipAndEncryptAll(in, out, password, encrypter);
	}
}
