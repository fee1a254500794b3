package unnamed;

/**
 * Each field is null when unknown. A null mode makes both type checks return false.
 */
public final class FileStat {
	public Long size;

	public Integer mode;

	public Long lastModified;

	// file type bits of the mode: directory
	public final boolean isDirectory() {
		Integer mode = this.mode;
		// 16384 is 0x4000, the directory type.
		return mode != null && (mode.intValue() & 0xf000) == 16384;
	}

	// file type bits of the mode: regular file
	public final boolean isRegularFile() {
		Integer mode = this.mode;
		// 32768 is 0x8000, the regular file type.
		return mode != null && (mode.intValue() & 0xf000) == 32768;
	}
}
