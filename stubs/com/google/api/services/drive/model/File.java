// Stand-in for Google Drive API v3's model.File (com.google.apis:google-api-services-drive): a file's
// metadata. Setters return the file, as in the library.
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

import java.util.List;

/**
 * A plain object, not a GenericJson, so it has no clone, set(name, value) or JSON toString as the
 * library's File has.
 */
public class File {

	private String id;
	private String name;
	private String mimeType;
	private String description;
	private List<String> parents;
	private Long size;
	private DateTime createdTime;

	public String getId() {
		return id;
	}

	public File setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public File setName(String name) {
		this.name = name;
		return this;
	}

	public String getMimeType() {
		return mimeType;
	}

	public File setMimeType(String mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public File setDescription(String description) {
		this.description = description;
		return this;
	}

	public List<String> getParents() {
		return parents;
	}

	public File setParents(List<String> parents) {
		this.parents = parents;
		return this;
	}

	// null for folders
	public Long getSize() {
		return size;
	}

	public File setSize(Long size) {
		this.size = size;
		return this;
	}

	public DateTime getCreatedTime() {
		return createdTime;
	}

	public File setCreatedTime(DateTime createdTime) {
		this.createdTime = createdTime;
		return this;
	}
}
