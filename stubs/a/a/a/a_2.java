// Stand-in for WinZip-AES AesZipFileDecrypter (de.idyl.winzipaes.AesZipFileDecrypter) under its obfuscated name
// a.a.a.a_2; hands on to the served de.idyl:winzipaes 1.0.1. A wrong password surfaces unchanged as winzipaes'
// java.util.zip.ZipException "wrong password - ...".
package a.a.a;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;

import a.a.a.a.c;
import a.a.a.a.i;
import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.impl.ExtZipEntry;

public class a_2 {
	private final AesZipFileDecrypter zip;

	public a_2(File zipFile, c decrypter) throws IOException {
		zip = new AesZipFileDecrypter(zipFile, decrypter);
	}

	/** getEntryList */
	public List<i> b() throws IOException {
		List<i> entries = new ArrayList<i>();
		for (ExtZipEntry entry : zip.getEntryList())
			entries.add(new i(entry));
		return entries;
	}

	/** getNumberOfEntries */
	public short c() throws IOException {
		return zip.getNumberOfEntries();
	}

	/** extractEntry */
	public void a(i entry, OutputStream out, String password) throws IOException, DataFormatException {
		zip.extractEntry(entry.entry(), out, password);
	}
}
