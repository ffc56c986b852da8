/*
 * Builds and extracts zip archives for backups. Folder trees and single files are streamed into a
 * ZipFileStream in 4096-byte chunks, and archives are read back through ZipReader into a folder,
 * app-internal storage or a document tree. The three extraction methods check each entry with
 * isInsideFolder and skip any entry whose canonical path leaves the destination. Passwords use the
 * AES zip library: setZipPassword re-encrypts an existing archive through a temporary copy, and
 * extractWithPassword decrypts entry by entry and returns a numeric status. backupFolders reports
 * progress to BackupService and saves a summary through AppUtils after the archive is closed.
 */
package com.valvorio.easybackup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.support.v4.provider.DocumentFile;

import com.valvorio.zip.ZipArchive;
import com.valvorio.zip.ZipEntry;
import com.valvorio.zip.ZipFileStream;
import com.valvorio.zip.ZipReader;
import com.valvorio.easybackup.backuprestore.BackupService;

import de.idyl.winzipaes.AesZipFileDecrypter;
import de.idyl.winzipaes.AesZipFileEncrypter;
import de.idyl.winzipaes.impl.AESDecrypterBC;
import de.idyl.winzipaes.impl.AESEncrypterBC;
import de.idyl.winzipaes.impl.ExtZipEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArchiveUtils
{
	/**
	 * Starts the recursion with an empty root, so the first level is named after dir itself. The
	 * resulting entries are flat file names, except for the mms prefix chosen in zipEntry.
	 */
	public static void zipPath(String dir, String dest) throws IOException
    {
    	FileOutputStream fileStream = new FileOutputStream(dest);
		ZipFileStream outStream = new ZipFileStream(fileStream);
		zipChildren("", dir, outStream);
		outStream.flush();
		outStream.close();
    }
    
    /**
     * rootPath is the chain of folder names above sourcePath, and it is used only for the mms
     * test. Directories recurse through zipChildren; files become one entry each.
     */
    private static void zipEntry(String rootPath, String sourcePath, ZipFileStream outStream) throws IOException
    {        	
        File f = new File(sourcePath);
        
        if(f.isDirectory()) 
        {	//it's a directory
        	zipChildren(rootPath, sourcePath, outStream);
        }
        else
        {
        	//it's a file
        	int bufferLen = 4096;
        	byte[] buffer = new byte[bufferLen];
        	
        	FileInputStream in = new FileInputStream(sourcePath);
        	
        	// This is a substring test on the whole chain. For dir "/x/backup", the file
        	// "/x/backup/mms/a.jpg" arrives with rootPath "backup/mms" and is stored as
        	// "mms/a.jpg". Any ancestor name containing "mms" triggers it too.
        	if(rootPath.contains("mms"))
        	{
        		ZipEntry entry = new ZipEntry("mms" + File.separator + f.getName());
        		outStream.putNextEntry(entry);
        	}
        	else
        	{
        		ZipEntry entry = new ZipEntry(f.getName());
        		outStream.putNextEntry(entry);
        	}
        	
        	int readBytes = 0;
        	try
	    	{
	    		while( (readBytes = in.read(buffer)) > 0) 
	            {
	                outStream.write(buffer, 0, readBytes);
	            }       	        
	    	}
	    	catch(Exception ex)
	    	{
	    		// Any read or write failure is rethrown as IOException, and the finally block
	    		// still closes the input file.
	    		throw new IOException(ex);
	    	}
	    	finally
	    	{
	    		if(in != null)
	    		{
	    			try
	    			{
	    				in.close();
	    			}
	    			catch(Exception ex){}
	    		}
	    	}
        }
    }
    
    private static void zipChildren(String rootPath, String path, ZipFileStream outStream) throws IOException
    {
    	File f = new File(path);
        // path must be a readable directory, because list() returns null otherwise and the loop
        // would throw NullPointerException.
        String files[] = f.list();
        //loop through all files and folders
        for (String file : files)
        {	
        	// An empty root means the first level, so the chain starts with this folder's name
        	// instead of a leading slash.
        	if(rootPath.contentEquals(""))
        		zipEntry(f.getName(), path + "/" + file, outStream);
        	else
        		zipEntry(rootPath + "/" + f.getName(), path + "/" + file, outStream);
        }
    }
    
    /**
     * location is created with a single mkdir, so its parent must already exist. Entries are
     * written in archive order, and the first file that cannot be written closes the reader and
     * throws.
     */
    public static void unzip(String zipfile, String location) throws IOException
	{
		File f = new File(location);
		if(!f.exists())
		{
			f.mkdir();			
		}
		
		FileInputStream fin = new FileInputStream(zipfile);
		ZipReader zin = new ZipReader(fin);
		ZipEntry ze = null;
		while ((ze = zin.getNextEntry()) != null)
		{	
			String entryItemName = location + File.separator + ze.getName();  
			// For example, the entry "../x" under "/data/out" resolves to "/data/x", fails the
			// check and is skipped without writing.
			if(!isInsideFolder(location, entryItemName))
			{
				zin.closeEntry();
				continue;
			}
			// Parents are created for every entry, so a file can be extracted even if the archive
			// has no entry for its folder.
			File dest = new File(new File(entryItemName).getParent());  
			if(!dest.exists())
	        {
	        	dest.mkdirs();
	        }
			if(!ze.isDirectory())
			{
				if(!writeStreamToFile(zin, entryItemName))
				{
					zin.close();
					throw new IOException("Unable to write " + entryItemName);
				}
			}
	        else
	        {
	        	File dir = new File(entryItemName);
	        	dir.mkdir();
	        }
			zin.closeEntry();
		}
		zin.close();
	}
    
    /**
     * Returns 0 on success, 5 for a wrong password and 1 for any other failure. Extraction stops
     * at the first failing entry, and entries already extracted are kept.
     */
    public static int extractWithPassword(String zipFileSrc, String pathTo, String pass)
    {
    	int ret = 0;
	    File zipFile = null;
	    AesZipFileDecrypter zip = null;
	    StringWriter writer = null;
	    boolean createMmsDir = true;
	    String fileName = "";
	    
	    try
	    {
	    	// Create zip 
	    	zipFile=new File(zipFileSrc);
	    	zip = new AesZipFileDecrypter(zipFile,new AESDecrypterBC());
	    	
	    	// Get all headers (maybe it fails)
	    	List<ExtZipEntry> headers = zip.getEntryList();
	    	for(ExtZipEntry fileHeader:headers)
	    	{
	    		fileName = fileHeader.getName();
	    		// fileName is cleared for skipped entries, so the cleanup below never uses the
	    		// name of an entry that was rejected.
	    		if(!isInsideFolder(pathTo, pathTo + "/" + fileName))
	    		{
	    			fileName = "";
	    			continue;
	    		}
	    		// Only the mms subfolder is created here, once, for the first entry whose name
	    		// starts with "mms". Entries in other subfolders need their folder to exist
	    		// already.
	    		if(createMmsDir && fileName.startsWith("mms"))
	    		{
	    			File mmsFolder = new File(pathTo + "/mms");
	    			mmsFolder.mkdir();
	    			createMmsDir = false;
	    		}
	    		// Extract file to given path
	    		zip.extractEntry(fileHeader, new FileOutputStream(new File(pathTo + "/" + fileName)), pass);
	    	}
	    }
	    catch (Exception ex)
	    {
	    	try
	    	{
		    	writer = new StringWriter();
			    ex.printStackTrace(new PrintWriter(writer));
			    String exceptionStr = writer.toString();
			    
			    // The printed trace begins with the thrown exception's class and message. This
			    // therefore matches only a ZipException thrown directly with that message; a
			    // wrapped one yields 1.
			    if (exceptionStr.startsWith("java.util.zip.ZipException: wrong password"))
			    {
			    	// Wrong Password
			    	ret = 5;
			    }
			    else
			    {
			    	// Any other failure, such as a damaged entry or an I/O error
			    	ret = 1;
			    }
			    // Removes the partial output of the entry that was being extracted when the
			    // failure happened.
			    File faileFile = new File(pathTo + "/" + fileName);
			    faileFile.delete();
	    	}
	    	catch(Exception e){}
	    }
	    
	    return (ret);
    }
    
    // Some methods for out stream writting
    public static boolean writeStreamToFile(ZipReader is, String fileName)
    {
    	// Copies the reader's current data until read returns -1. Any exception is swallowed and
    	// reported only as false.
    	boolean ret = false;
    	try 
    	{
    		OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
    		int bufferLen = 4096;
    		byte[] buffer = new byte[bufferLen];
    		int readBytes = 0;
            while ((readBytes = is.read(buffer)) != -1)
            {
                out.write(buffer, 0, readBytes);
            }
            out.close();
            ret = true;
    	} 
    	catch (Exception ex)
	    {
    	}
    	return (ret);
    }
    
    public static boolean writeStreamToDocument(ZipReader is, String fileName, String displayName, Context context)
    {
    	boolean ret = false;
    	try 
    	{
    		File extractedFile = new File(fileName);
    		DocumentFile docFolder = AppUtils.getDocumentFileFor(extractedFile.getParent(), context);
    		DocumentFile currentExtractedFile = docFolder.createFile("*/*", displayName);
    		ContentResolver cr = context.getContentResolver();
    		OutputStream out = cr.openOutputStream(currentExtractedFile.getUri());
    		int bufferLen = 4096;
    		byte[] buffer = new byte[bufferLen];
    		int readBytes = 0;
            while ((readBytes = is.read(buffer)) != -1)
            {
                out.write(buffer, 0, readBytes);
            }
            out.close();
            ret = true;
    	} 
    	catch (Exception ex)
	    {
    	}
    	return (ret);
    }
    
    /**
     * The containment check and directory creation use location, while file bytes go to the app's
     * files directory under the entry name. Write failures there are ignored.
     */
    public static void unzipToInternal(Activity activity, final String zipfile, String location) throws IOException
	{
		FileInputStream fin = new FileInputStream(zipfile);
		ZipReader zin = new ZipReader(fin);
		ZipEntry ze = null;
		while ((ze = zin.getNextEntry()) != null)
		{
			String entryItemName = location + File.separator + ze.getName();  
			if(!isInsideFolder(location, entryItemName))
			{
				zin.closeEntry();
				continue;
			}
			File dest = new File(new File(entryItemName).getParent());
			if(!dest.exists())
	        {
	        	dest.mkdirs();
	        }
			if(!ze.isDirectory())
			{
				writeToInternalFile(activity, zin, ze.getName());
			}
	        else
	        {
	        	File dir = new File(entryItemName);
	        	dir.mkdir();
	        }
			zin.closeEntry();
		}
		zin.close();
	}
    
	private static boolean isInsideFolder(String folder, String path) throws IOException
	{
		// Canonical paths resolve "..", "." and symbolic links, so both sides are compared in
		// their real form.
		String base = new File(folder + File.separator).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		// The trailing separator keeps a sibling from matching. "/data/out2/f" does not start with
		// "/data/out/", even though it starts with "/data/out". The folder itself also counts as
		// inside.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}
	
	/**
	 * Entry names with subfolders need those folders under getFilesDir() to exist. Otherwise
	 * opening the output fails silently.
	 */
	private static void writeToInternalFile(Activity activity, ZipReader zin, String fileName)
	{
		try 
		{
			//destination stream
			OutputStream out = new FileOutputStream(new File(activity.getFilesDir(), fileName));

			//transfer bytes from the input stream to the output stream
			byte[] buf = new byte[4096];
			int len;
			while ((len = zin.read(buf)) != -1)
			{
				out.write(buf, 0, len);
			}
			
			//close streams
			out.close();
			
	    } 
		catch (Exception ex)
		{
	    }
	}
	
	/**
	 * Entry names are prefixed with entryPath. Each directory gets its own entry ending in the
	 * separator and is then recursed into with that name as the new prefix. For example, folder b
	 * holding c.txt gives "b/" then "b/c.txt".
	 */
	public static void zipContents(String srcFolder, String entryPath, ZipFileStream dest) throws IOException
	{
		int len;
		int bufferLen = 4096;
		String node[] = new File(srcFolder).list(), currentFile = "";
		byte[] buffer = new byte[bufferLen];
		FileInputStream fi = null;
		ZipEntry ze = null;
		
		for (int i = 0; i < node.length; i++)
		{
		    currentFile = node[i];
		    File file = new File(srcFolder, currentFile);
		    if(file.isDirectory() == false) 
		    {
		    	//file
		    	buffer = new byte[bufferLen];
		    	fi = new FileInputStream(file);
		    	ze = new ZipEntry(entryPath + file.getName());
		    	dest.putNextEntry(ze);
		    	 
		    	while( (len = fi.read(buffer)) > 0)
		        {
		            dest.write(buffer, 0, len);	            
		        }
		    	
		    	dest.flush();
		    	dest.closeEntry();
		    	
		    	fi.close();
		    }
		    else 
		    {
		    	//directory
		    	ze = new ZipEntry(entryPath + file.getName() + File.separator);
		        dest.putNextEntry(ze);
		        zipContents(file.getPath(), ze.getName(), dest); //recursive call
		    }
		 }
	}
	
    /**
     * An archive counts as valid only if ZipArchive can both open and close it without an
     * exception. A null name gives false.
     */
    public static boolean isValidZip(String fileName)
    {
    	boolean ret = true;
    	ZipArchive zFile = null;
    	if(fileName == null)
    		return (false);
    	
    	try
    	{
    		zFile = new ZipArchive(new File(fileName));    		
    	}
    	catch(Exception ex)
    	{
    		ret = false;
    	}
    	finally
    	{
    		if(zFile != null)
    		{
    			try
    			{
    				zFile.close();
    			}
    			catch(Exception ex)
    			{
    				ret = false;
    			}
    		}
    	}
    	
    	return (ret);
    }
    
    /**
     * Encrypts in place: the archive is verified, renamed to zipTmpFile.zip in the same folder,
     * then re-zipped with AES into the original path. Returns false if it cannot be opened or
     * renamed.
     */
    public static boolean setZipPassword(String zipFilePath, String password)
    {
    	File tmpFile = null;
    	boolean ret = true;
    	ZipArchive zFile = null;
    	if(zipFilePath == null)
    		return (false);
    	
    	try
    	{
    		zFile = new ZipArchive(new File(zipFilePath));
    	}
    	catch(Exception ex)
    	{
    		ret = false;
    	}
    	finally
    	{
    		if(zFile != null)
    		{
    			// File does not lock or something ok, create encrypted copy    			
    			try
    			{
    				zFile.close();
    				File inputZipFile = new File(zipFilePath);
        			tmpFile = new File(inputZipFile.getParent() + "/zipTmpFile.zip");
        			if (inputZipFile.renameTo(tmpFile))
        			{
        				File outputZipFile = new File(zipFilePath);
        				AesZipFileEncrypter.zipAndEncryptAll(tmpFile, outputZipFile, password, new AESEncrypterBC());
        				tmpFile.delete();
        			}
        			else
        			{
        				ret = false;
        			}
    			}
    			catch(Exception ex)
    			{
    				// After the rename, the original path holds only partial output, so that is
    				// deleted and the untouched copy is moved back.
    				ret = false;
    				if(tmpFile != null)
    				{
    					try
    					{
    						if(tmpFile.exists())
    						{
    							File inputZipFile = new File(zipFilePath);
    							inputZipFile.delete();
    							tmpFile.renameTo(inputZipFile);
    						}
    					}
    					catch(Exception exi){}
    				}
    			}
    		}
    	}
    	return (ret);
    }
    
	/**
	 * Each folder is zipped relative to its parent, so its own name leads the entries.
	 * "/sdcard/DCIM/a.jpg" becomes "DCIM/a.jpg".
	 */
	public static void backupFolders(ArrayList<String> folders, String zipPath, Context context) throws IOException
	{
		FileOutputStream fileStream = new FileOutputStream(zipPath);
		ZipFileStream outStream = new ZipFileStream(fileStream);
		boolean ok = true;
		File file = null;
		String folderSource;
		int foldersAdded = 0;
		
		String backupFolders = context.getString(R.string.folders);
		
		Iterator<String> it = folders.iterator();
		while(it.hasNext() == true)
		{
			folderSource = it.next();
			
        	file = new File(folderSource);
        	if(file.isDirectory())
        	{
        		foldersAdded++;
        		// Only directories advance the counter, but the total is the full list size, files
        		// included.
        		BackupService.updateProgress(foldersAdded, folders.size(), backupFolders, context);
				ok = zipDirectoryTree(new File(folderSource), file.getParent(), outStream);
				if(ok == false)
				{
					// The first folder that fails ends the loop, and the summary then records a
					// failure.
					break;
				}
        	}
        	else
        	{
        		// a failure on a single file does not mark the backup as failed
        		zipFile(file.getPath().replaceFirst(file.getParent() + File.separator, ""), file, outStream);
        	}
		}
		
		outStream.flush();
		outStream.close();
		ArrayList<String> backupSumaryText = new ArrayList<String>();
		if(ok == true)
		{
			// The count is the size of the whole list, including plain files.
			backupSumaryText.add("TOTAL_FOLDERS:" + folders.size());
		}
		else
		{
			backupSumaryText.add("TOTAL_FOLDERS:" + context.getString(R.string.failed));
		}
		AppUtils.saveStringList(backupSumaryText, context, "show_backup_sumary");
	}
	
	/**
	 * Returns false when the folder cannot be listed or a file directly in it fails, and true
	 * otherwise, including for an empty folder.
	 */
	private static boolean zipDirectoryTree(File directory, String rootPath, ZipFileStream outputstream) throws IOException
	{
		boolean ok = false;
		File[] children = directory.listFiles();
		if(children == null)
			return (false);
		for(File child:children)
		{
	        if(child.isDirectory() == true)
	        {
	        	// result of subdirectories is not checked
	        	zipDirectoryTree(child, rootPath, outputstream);
	        }
	        else
	        {
	        	// rootPath is stripped from the front, leaving a relative entry name such as
	        	// "DCIM/sub/b.jpg".
	        	ok = zipFile(child.getPath().replaceFirst(rootPath + File.separator, ""), child, outputstream);
	        	
	        	if(ok == false)
	        	{
	        		return (false);
	        	}
	        }
		}
		return (true);
	}
	
	/**
	 * A path containing "/" is used as the entry name; otherwise the bare file name is used.
	 * Opening the input file and starting the entry can throw, but read and write errors only
	 * yield false.
	 */
	private static boolean zipFile(String path, File inputFile, ZipFileStream outputstream) throws IOException
	{
		boolean ret = false;
		int len;
		int bufferLen = 4096;
		byte[] buffer = new byte[bufferLen];
		FileInputStream fi = new FileInputStream(inputFile);
		
		if(path.contains("/"))
		{
			outputstream.putNextEntry(new ZipEntry(path));
		}
		else
		{
			outputstream.putNextEntry(new ZipEntry(inputFile.getName()));
		}
	    
		try
		{
			while( (len = fi.read(buffer)) > 0)
	        {
	            outputstream.write(buffer, 0, len);
	        }
			ret = true;
		}
		catch(Exception ex)
		{
		}
		finally
		{
			if(fi != null)
			{
				try
				{
					fi.close();
				}
				catch(Exception ex){}
			}
		}
		
		return (ret);
	}
}
