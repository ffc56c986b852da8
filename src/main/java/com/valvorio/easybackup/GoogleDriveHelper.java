/*
 * Callers build a credential for an account, make a Drive client from it, and pass that client to
 * each file call. Nothing is cached here, so every method works only on what it is given.
 */
package com.valvorio.easybackup;

import android.content.Context;

import com.google.api.client.googleapis.b.a.b.a.a_2;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Google Drive calls shared by the backup, listing and delete code: the account credential, the Drive
 * client, paged listing, upload or folder creation, and file requests.
 */
public class GoogleDriveHelper {

	// A credential for the Drive scope, signed in as accountName.
	public a_2 getCredential(Context context, String accountName) {
		List<String> scopes = new ArrayList<String>();
		// The credential asks for the full Drive scope and nothing else.
		scopes.add(DriveScopes.DRIVE);
		a_2 credential = a_2.a(context, scopes);
		credential.a(accountName);
		return credential;
	}

	public Drive createDrive(a_2 credential) {
		return new Drive.Builder(
				com.google.api.client.a.a.a.a_2.a(),
				new com.google.api.client.json.a.a_2(),
				credential)
				.setApplicationName("Easy Backup").build();
	}

	// Every file matching the Drive query, following page tokens until the last page.
	public List<File> listFiles(Drive drive, String query) throws IOException {
		List<File> result = new ArrayList<File>();
		Drive.Files.List request = drive.files().list();
		request.setQ(query);
		// Each pass requests the page named by the last token. The loop ends when a response
		// carries no token or an empty one, and every page is collected into the returned list. A
		// query matching nothing gives an empty list.
		do {
			FileList files = request.execute();
			result.addAll(files.getFiles());
			request.setPageToken(files.getNextPageToken());
		} while (request.getPageToken() != null && request.getPageToken().length() > 0);
		return result;
	}

	// Uploads the file at localPath into the folder parentId (the root when null); with a null
	// localPath nothing is uploaded and name is made as a folder (mimeType the folder type).
	public File uploadFile(Drive drive, String name, String description, String parentId, String mimeType, String localPath) throws IOException {
		File metadata = new File();
		metadata.setName(name);
		metadata.setDescription(description);
		metadata.setMimeType(mimeType);
		if (parentId != null)
			metadata.setParents(Arrays.asList(parentId));
		com.google.api.client.b.y content = null;
		// With a null localPath the content stays null and create sends the metadata alone, which
		// with the folder mime type makes a folder.
		if (localPath != null) {
			java.io.File local = new java.io.File(localPath);
			content = new com.google.api.client.b.y(mimeType, new BufferedInputStream(new FileInputStream(local)));
			content.a(local.length());
		}
		return drive.files().create(metadata, content).execute();
	}

	// The file's metadata, or null when it cannot be read.
	public File getFile(Drive drive, String id) {
		try {
			// Any IOException, a missing file included, yields null instead.
			return drive.files().get(id).execute();
		} catch (IOException e) {
			return null;
		}
	}

	// The request whose executeMediaAndDownloadTo downloads the file's content.
	public Drive.Files.Get getFileRequest(Drive drive, String id) {
		// The request is returned unexecuted so the caller chooses how to run it.
		return drive.files().get(id);
	}
}
