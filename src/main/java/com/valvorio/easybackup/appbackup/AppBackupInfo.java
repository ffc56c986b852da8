/*
 * Static helpers for work that needs root. isRooted combines five independent probes: build tags,
 * a known APK file, the which command, su binaries in fixed directories, and installed superuser
 * packages. runCommandForOutput and runAsRoot launch processes, and extractArchive unpacks a
 * gzip-compressed tar into a directory. There is no shared state, and each probe swallows its own
 * exceptions and reports false, so one failing check does not stop the others.
 */
package com.valvorio.easybackup.appbackup;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class AppBackupInfo {

	public static boolean isRooted(Activity activity) {
		// Evaluated left to right with ||, so the first probe that returns true ends the check and
		// later ones, including the process launch in hasWhichSu, are skipped.
		return hasTestKeys() || hasSuperuserApk() || hasWhichSu() || hasSuPaths() || hasSuperUserApp(activity);
	}


	private static boolean hasTestKeys() {  
		String buildTags = android.os.Build.TAGS;  
		return buildTags != null && buildTags.contains("test-keys");  
	}  


	private static boolean hasSuperuserApk() {
		try {
			if (new File("/system/app/Superuser.apk").exists()) {
				return true;
			}
		}
		catch (Exception e) {}
		return false;
	}


	private static boolean hasWhichSu() {
		try {
			String[] cmd = new String[] {"which", "su"};
			ArrayList<String> output = runCommandForOutput(cmd);
			// Only a first output line that starts with a slash and does not contain "not found"
			// counts; empty output, or null from a failed launch, gives false.
			if (output != null) {
				if (output.size() > 0) {
					if (output.get(0).startsWith("/") && !output.get(0).contains("not found")) { 
						return true;
					}
				}
			}
		}
		catch (Exception e) {}
		return false;
	}


	private static boolean hasSuPaths() {
		final String SU_PATHS[] = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/", "/su/bin/"};
		try {
			for (String path : SU_PATHS) {
				// Each directory string ends with a slash, so concatenation forms the path
				// directly, for example "/system/xbin/" + "su" gives "/system/xbin/su".
				if (new File(path + "su").exists()) {
					return true;
				}
			}
		}
		catch (Exception e) {}
		return false;
	}


	private static boolean hasSuperUserApp(Activity activity) {
		final String SU_PACKAGES[] = {"eu.chainfire.supersu", "com.koushikdutta.superuser", "com.noshufou.android.su"};		
		try {			
			for (String app : SU_PACKAGES) {
				if (com.valvorio.easybackup.AppUtils.isPackageInstalled(app, activity)) {
					return true;
				}
			}
		}
		catch (Exception e) {}
		return false;
	}


	/**
	 * Waits for the process to exit before reading its standard output line by line. It returns
	 * null when the launch or wait fails and an empty list when the command printed nothing; only
	 * stdout is read, though all three process streams are closed afterwards.
	 */
	public static ArrayList<String> runCommandForOutput(String[] cmd) { 
		Process p = null;
		ArrayList<String> info = new ArrayList<String>();

		try {
			p = Runtime.getRuntime().exec(cmd);
			p.waitFor();
		}
		catch (Exception e) {
			return null;
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));  
		String zeile;
		try {
			while ((zeile = br.readLine()) != null) {
				info.add(zeile);
			}
		}
		catch (Exception e) {
		}
		finally {
			if (p != null) {
				try {
					p.getOutputStream().close();
					p.getInputStream().close();
					p.getErrorStream().close();
				}
				catch (Exception e) {}
			}
		}
		return info;
	}


	/**
	 * Starts su, writes each command followed by a newline to its stdin, then writes exit, and
	 * returns true only when su exits with status 0; failure to start su or any I/O error gives
	 * false.
	 */
	public static boolean runAsRoot(String[] cmds){
		Process p = null;
		try{
			p = Runtime.getRuntime().exec("su");
		}
		catch (Exception e) {
			return false;
		}
		DataOutputStream os = new DataOutputStream(p.getOutputStream());
		try {
			for (String tmpCmd : cmds) {
				os.writeBytes(tmpCmd + "\n");
				os.flush();
			}
			os.writeBytes("exit\n");
			os.flush();
			
			int waitFor = p.waitFor();
			return (waitFor == 0) ? true : false;
		}
		catch (Exception e) {
		}
		return false;
	}


	public static void extractArchive(File file, File dir) throws IOException {
		// mkdir creates only the last directory level, so the parent of dir has to exist already.
		dir.mkdir();
		InputStream backupDataInputStream = new BufferedInputStream(new FileInputStream(file));
		TarArchiveInputStream backupDataZip = new TarArchiveInputStream(new GzipCompressorInputStream(backupDataInputStream));
		TarArchiveEntry ze;
		String dirPath = dir.getCanonicalPath();

		while ((ze = backupDataZip.getNextEntry()) != null) {
			File newFile = new File(dir, ze.getName());
			String newPath = newFile.getCanonicalPath();
			// Example: with dir /data/x, the entry "../y" resolves to /data/y, which does not
			// start with "/data/x/", so the stream is closed and IOException is thrown, while
			// files written from earlier entries stay on disk. The trailing separator also keeps a
			// sibling such as /data/xy from passing the prefix test.
			if (!newPath.equals(dirPath) && !newPath.startsWith(dirPath + File.separator)) {
				backupDataZip.close();
				throw new IOException("Entry is outside of the target dir: " + ze.getName());
			}

			// Entries that are not directories are written as files in 1024-byte chunks; the rest
			// are created as directories.
			if (!ze.isDirectory()) {
				newFile.getParentFile().mkdirs();
				newFile.createNewFile();
				byte[] buf = new byte[1024];
				OutputStream out = new BufferedOutputStream(new FileOutputStream(newFile));
				int len;
				// read returns only the bytes of the current entry and gives -1 at the end of that
				// entry, so each file receives just its own contents.
				while ((len = backupDataZip.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.close();
			}

			else {
				newFile.mkdirs();
			}
		}

		backupDataZip.close();
	}
}
