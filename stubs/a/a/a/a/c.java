// Stand-in for WinZip-AES AESDecrypterBC (de.idyl.winzipaes.impl.AESDecrypterBC) under its obfuscated name a.a.a.a.c;
// hands on to the served de.idyl:winzipaes 1.0.1, whose BC decrypter throws ZipException("wrong password - ...").
package a.a.a.a;

import de.idyl.winzipaes.impl.AESDecrypterBC;

public class c extends AESDecrypterBC {
}
