// Stand-in for Google Drive API v3's DriveScopes (com.google.apis:google-api-services-drive).
package com.google.api.services.drive;

public class DriveScopes {

	public static final String DRIVE = "https://www.googleapis.com/auth/drive";
}
