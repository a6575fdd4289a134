package jfr.pagesucker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jfr.util.Alphabet;
import jfr.util.AlphabetException;
import jfr.util.FileSet;
import jfr.util.ModifiableInteger;
import jfr.util.StringUtils;

/**
 * Maps download targets to local files under per-OS name rules, and decides what happens when the
 * target already exists.
 */
public class FileAccessor {

	public static int max_filename_length;
	public static Alphabet alphabet_illegal_characters;
	public static Alphabet alphabet_dot;

	static {
		try {
			// This runs once at class load, so os_type must be set before FileAccessor is first
			// used. Any os_type other than Macintosh or Windows gets the 12-character limit.
			switch (PageSucker.os_type) {
			case Constants.OS_MACINTOSH:
				max_filename_length = 31;
				alphabet_illegal_characters = new Alphabet(':');
				break;
			case Constants.OS_WINDOWS:
				max_filename_length = 127;
				alphabet_illegal_characters = new Alphabet("\\/:*?\"<>|");
				break;
			default:
				max_filename_length = 12;
				alphabet_illegal_characters = new Alphabet("\\/:*?\"<>|");
				break;
			}
			alphabet_dot = new Alphabet('.');
		} catch (AlphabetException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Creates the parent directories and the file itself, resolving an existing file
	 * according to existing_file_strategy. Synchronized so that two threads do not
	 * create the same file concurrently.
	 */
	public synchronized File createFile(File file, ModifiableInteger existing_file_strategy, FileSet files_in_use)
	throws IOException {
		// Parent directories are made before the exists() check, so the directory is there in
		// every branch below.
		file = createParentDirs(file, (existing_file_strategy.value == Constants.EXISTING_FILE_MODIFY_PREFIX));

		// existing_file_strategy is in/out. The value left in it tells the caller whether the file
		// was claimed (1) or not (2). Strategy 3 returns null, and values outside 1..5 are left as
		// they were.
		if (file.exists()) {
			if (existing_file_strategy.value == Constants.EXISTING_FILE_OVERWRITE) {

				// never claim that a file just downloaded exists again (could happen if it's declared twice in the same page)
				if (files_in_use.contains(file)) {
					existing_file_strategy.value = Constants.EXISTING_FILE_REUSE;
				} else {
					existing_file_strategy.value = Constants.EXISTING_FILE_OVERWRITE;
				}

			} else if (existing_file_strategy.value == Constants.EXISTING_FILE_REUSE) {

				// An empty existing file counts as not yet downloaded, so it is claimed again
				// unless it is in use. A non-empty one keeps value 2 and is not touched.
				if (file.length() == 0) {

					// never claim that a file just downloaded exists again (could happen if it's declared twice in the same page)
					if (files_in_use.contains(file)) {
						existing_file_strategy.value = Constants.EXISTING_FILE_REUSE;
					} else {
						existing_file_strategy.value = Constants.EXISTING_FILE_OVERWRITE;
					}
				}

			} else if (existing_file_strategy.value == Constants.EXISTING_FILE_IGNORE) {
				file = null;
			} else if (existing_file_strategy.value == Constants.EXISTING_FILE_MODIFY_PREFIX) {
				// Both renaming strategies always end at 1, because the bumped name does not exist
				// yet.
				file = bumpRevise(file, true, false);
				existing_file_strategy.value = Constants.EXISTING_FILE_OVERWRITE;
			} else if (existing_file_strategy.value == Constants.EXISTING_FILE_MODIFY_SUFFIX) {
				file = bumpRevise(file, false, false);
				existing_file_strategy.value = Constants.EXISTING_FILE_OVERWRITE;
			}

		} else {
			existing_file_strategy.value = Constants.EXISTING_FILE_OVERWRITE;
		}

		// Only a claimed file goes into files_in_use. This is what makes a second request for the
		// same file in a run come back as 2.
		if (existing_file_strategy.value == Constants.EXISTING_FILE_OVERWRITE) {
			files_in_use.add(file);
			// FileOutputStream truncates an existing file to zero length. Closing it at once
			// leaves an empty placeholder that later exists() checks will see.
			FileOutputStream fos = new FileOutputStream(file); // creates file
			fos.close();
		}

		return file;
	}

	private synchronized File createParentDirs(File in_file, boolean prefix) {
		File dir = in_file;
		String parent_string;
		int path_depth = 0;

		while ((parent_string = dir.getParent()) != null) {
			dir = new File(parent_string);
			path_depth++;
		}

		// A bare file name is returned unchanged and no directory is made.
		if (path_depth == 0) {
			return in_file; // no parent dirs
		}

		String[] dir_names = new String[path_depth];

		dir = in_file;
		int i = path_depth-1;
		while ((parent_string = dir.getParent()) != null) {
			dir = new File(parent_string);
			dir_names[i--] = dir.getName();
		}

		// dir is now the top-most parent, dir_names[0] itself, so the rebuild goes on below it.
		for (i = 1; i < path_depth; i++) {
			dir = new File(dir, dir_names[i]);
		}

		dir.mkdirs();
		return new File(dir, in_file.getName());
	}
	/**
	 * bumps up file/directory name in such a way that it's unique to the system
	 */
	private synchronized File bumpRevise(File original_file, boolean prefix, boolean accept_directories) {
		// With accept_directories true, an existing directory counts as a free name.
		if (!original_file.exists() || (accept_directories && original_file.isDirectory())) {
			return original_file;
		}

		int index = 0;
		String name = original_file.getName();
		String parent = original_file.getParent();
		int dot_index = name.lastIndexOf('.');
		String extension = dot_index == -1 ? "" : name.substring(dot_index);
		String root = dot_index == -1 ? name : name.substring(0, dot_index);
		File f = original_file;
		String number, new_name;
		String[] name_parts = new String[2];

		// The original name is tested first, then index 0, 1, ... For example, suffix mode turns
		// "page.html" into "page~0.html", "page~1.html"; prefix mode gives "0~page.html".
		while (f.exists() && (!accept_directories || !f.isDirectory())) {
			if (prefix) {
				number = new StringBuffer().append(index).append('~').toString();
				new_name = new StringBuffer().append(number).append(name).toString();
				if (new_name.length() > max_filename_length) {

					// name_parts is refilled from root and extension on each pass, so shortening
					// never builds up across indexes.
					name_parts[0] = root;
					name_parts[1] = extension;
					shortenFileName(new_name.length(), name_parts);
					new_name = new StringBuffer().append(number).append(name_parts[0]).append(name_parts[1]).toString();
				}
			} else {
				number = new StringBuffer().append('~').append(index).toString();
				new_name = new StringBuffer().append(root).append(number).append(extension).toString();
				// With a limit of 12, "abcdefghij~0.htm" (16) is 4 over, so the root is cut to
				// "abcdef", giving "abcdef~0.htm".
				if (new_name.length() > max_filename_length) {

					name_parts[0] = root;
					name_parts[1] = extension;
					shortenFileName(new_name.length(), name_parts);
					new_name = new StringBuffer().append(name_parts[0]).append(number).append(name_parts[1]).toString();
				}
			}
			f = new File(parent, new_name);
			index++;
		}
		return f;
	}

	/**
	 * Adapts a file spec to the local file system: cleans up illegal characters and
	 * truncates path components and the filename to the permitted length.
	 */
	public File adaptFileSpecToLocalSystem(File in_file) {
		StringBuffer file_path_buffer;
		String file_path;
		String filename;
		String old_filename;
		String[] file_path_components;
		String[] name_parts = new String[2];
		int last_dot_index;

		/* Split into parent path and filename */
		old_filename = in_file.getName();
		file_path = in_file.getParent();
		/* First, split file_path into component parts */
		file_path_components = StringUtils.tokenizeString(file_path, File.separatorChar);

		/* Clean up each component of file path */
		file_path_buffer = new StringBuffer();
		for (int i = 0; i < file_path_components.length; i++) {
			// An empty token stays empty, so joining it back still writes its separator.
			if (file_path_components[i].length() > 0) {
				file_path_components[i] = alphabet_illegal_characters.clean(file_path_components[i]);

				/* If component "." or empty we gave it the name "untitled" */
				if (file_path_components[i].length() == 0 || file_path_components[i].equals(".")) {
					file_path_components[i] = "untitled";
				}
			}

			// Directory names are simply cut at the limit. Only the file name below keeps its
			// extension when shortened.
			if (file_path_components[i].length() > max_filename_length) {
				file_path_components[i] = file_path_components[i].substring(0, max_filename_length);
			}
			file_path_buffer.append(file_path_components[i]);
			if (i < (file_path_components.length-1)) {
				file_path_buffer.append(File.separatorChar);
			}
		}
		file_path = file_path_buffer.toString();

		/* Clean the filename in itself */
		filename = alphabet_illegal_characters.clean(old_filename, 'x');

		/* Shorten file name if necessary */
		if (filename.length() > max_filename_length) {
			// The extension starts at the last dot, so "a.tar.gz" keeps ".gz". With a limit of 12,
			// "longname12345.html" (18) becomes "longnam.html".
			last_dot_index = filename.lastIndexOf('.');
			name_parts[1] = last_dot_index == -1 ? "" : filename.substring(last_dot_index);
			name_parts[0] = last_dot_index == -1 ? filename : filename.substring(0, last_dot_index);
			shortenFileName(filename.length(), name_parts);
			filename = new StringBuffer().append(name_parts[0]).append(name_parts[1]).toString();
		}

		return new File(file_path, filename);
	}
	// name_parts (root, extension) is modified in place; the root is shortened first, then the extension
	private void shortenFileName(int original_length, String[] name_parts) {
		if (original_length <= max_filename_length) return;

		int subtract_length = original_length-max_filename_length;
		if (name_parts[0].length() > subtract_length) {
			name_parts[0] = name_parts[0].substring(0, name_parts[0].length()-subtract_length);
		} else {
			name_parts[0] = "";

			if (name_parts[1].length() > subtract_length) {
				name_parts[1] = name_parts[1].substring(0, name_parts[1].length()-subtract_length);
			} else {
				name_parts[1] = "";
			}
		}
	}
}
