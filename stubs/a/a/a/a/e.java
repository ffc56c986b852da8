// Stand-in for WinZip-AES AESEncrypterBC (de.idyl.winzipaes.impl.AESEncrypterBC) under its obfuscated name a.a.a.a.e;
// hands on to the served de.idyl:winzipaes 1.0.1.
package a.a.a.a;

import de.idyl.winzipaes.impl.AESEncrypterBC;

public class e extends AESEncrypterBC {
}
