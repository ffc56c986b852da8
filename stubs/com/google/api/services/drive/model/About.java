// Stand-in for Google Drive API v3's model.About with its StorageQuota (com.google.apis:google-api-services-drive).
package com.google.api.services.drive.model;

public class About {

	private StorageQuota storageQuota;

	public StorageQuota getStorageQuota() {
		return storageQuota;
	}

	public About setStorageQuota(StorageQuota storageQuota) {
		this.storageQuota = storageQuota;
		return this;
	}

	/**
	 * Holds only limit and usageInDrive, not the library's usage and usageInDriveTrash.
	 */
	public static class StorageQuota {

		private Long limit;
		private Long usageInDrive;

		public Long getLimit() {
			return limit;
		}

		public StorageQuota setLimit(Long limit) {
			this.limit = limit;
			return this;
		}

		public Long getUsageInDrive() {
			return usageInDrive;
		}

		public StorageQuota setUsageInDrive(Long usageInDrive) {
			this.usageInDrive = usageInDrive;
			return this;
		}
	}
}
