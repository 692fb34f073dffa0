import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Gives a file an ASCII-only name ("_NNN" char codes, AppUtils.buildPathName) so that a platform
 * that cannot open non-ASCII paths can open it, and puts the old name back on release.
 */
public final class PathEncoder {

	/** The path that was encoded last. */
	public Source source;

	/**
	 * Keeps the path as it was before encoding.
	 */
	public static final class Source {
		private final String path;

		Source(String path) {
			this.path = path;
		}

		/** The original path up to and including its separator number depth (0 = the root). */
		public String getPath(int depth) {
			int end = -1;
			// Example: for "/a/b/c.mp3", depth 0 gives "/" and depth 1 gives "/a/"; asking past
			// the last separator gives the whole path.
			for (int i = 0; i <= depth; i++) {
				int next = path.indexOf('/', end + 1);
				if (next == -1)
					return path;
				end = next;
			}
			return path.substring(0, end + 1);
		}
	}

	/** Makes this the encoder the player uses. */
	public void apply() {
		AppState.pathEncoder = this;
	}

	/** Renames the file to its encoded name and returns that path; on failure the path itself. */
	public String encode(String path) {
		// Recorded before renaming, so close() tries a release even when the rename failed.
		source = new Source(path);
		String encoded = AppUtils.buildPathName(path, true);
		// A path that encoding leaves unchanged needs no rename.
		if (encoded.equals(path) || rename(path, encoded))
			return encoded;
		return path;
	}

	/** Gives an encoded file its original name back. */
	public void release(String encoded) {
		// Nothing is renamed when the encoded path equals the original.
		if (source != null && !encoded.equals(source.path))
			rename(encoded, source.path);
	}

	public void close() {
		if (source != null)
			release(AppUtils.buildPathName(source.path, true));
	}

	private static boolean rename(String from, String to) {
		try {
			FileConnection connection = (FileConnection) Connector.open(AppUtils.toFileUrl(from), Connector.READ_WRITE);
			if (!connection.exists()) {
				connection.close();
				return false;
			}
			// FileConnection.rename takes only a file name, so the file stays in its directory.
			connection.rename(to.substring(to.lastIndexOf('/') + 1));
			connection.close();
			return true;
		} catch (Exception e) {
			// Any failure, including a missing file, is reported as false.
			return false;
		}
	}
}
