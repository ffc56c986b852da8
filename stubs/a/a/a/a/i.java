// Stand-in for WinZip-AES ExtZipEntry (de.idyl.winzipaes.impl.ExtZipEntry) under its obfuscated name a.a.a.a.i:
// a java.util.zip.ZipEntry copied from the served winzipaes 1.0.1 entry, which it keeps for extraction.
package a.a.a.a;

import java.util.zip.ZipEntry;

import de.idyl.winzipaes.impl.ExtZipEntry;

public class i extends ZipEntry {
	private final ExtZipEntry entry;

	public i(ExtZipEntry entry) {
		super(entry);
		this.entry = entry;
	}

	/** isEncrypted */
	public boolean c() {
		return entry.isEncrypted();
	}

	/** The winzipaes entry this one was copied from, for a.a.a.a_2 to extract. */
	public ExtZipEntry entry() {
		return entry;
	}
}
