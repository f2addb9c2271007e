package jp.obrorex.pachibo;

/**
 * One cell of ImageManager's grid: type 0 is a folder (in the overview, path is the folder's
 * cover image), type 1 is sorted first, and type 2 is an image file.
 */
class FileEntry {
	String path;
	String name;
	int type;
	/**
	 * File.lastModified() in milliseconds; 0 for sub-folders in a listing.
	 */
	long modified;
	boolean selected = false;

	/**
	 * The third argument is 0 at every call site and is not kept.
	 */
	void set(String path, String name, int unused, int type, long modified) {
		this.path = path;
		this.name = name;
		this.type = type;
		this.modified = modified;
	}
}
