/*
 * Exercises FileList: building a list from a directory tree, comparing an old tree with a new one
 * so each entry gets an operation, ordering the entries, and filtering, extracting and splitting
 * them by operation or service. Every tree is built in a temporary folder, and compare() gives two
 * tests the same result to work on.
 */
package pl.welrelix.dlibra.updating.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileListTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates parent directories first, so nested paths such as sub/moved.txt can be written; the
	 * text is stored as UTF-8.
	 */
	private File write(File home, String path, String text) throws IOException {
		File file = new File(home, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	/**
	 * Renders each entry as its operation, relative path and, when set, destination path, in list
	 * order.
	 */
	private List<String> describe(FileList list) {
		List<String> result = new ArrayList<String>();
		for (FileSignature fs : list.getFiles()) {
			result.add(fs.getOperation() + " " + fs.getRelativePath()
					+ (fs.getDestinationPath() == null ? "" : " " + fs.getDestinationPath()));
		}
		return result;
	}

	/**
	 * The old tree has a changed a.txt, an unchanged same.txt, gone.txt, and sub/moved.txt whose
	 * content reappears in the new tree as other/moved.txt; the new tree also adds added.txt.
	 */
	private FileList compare() throws IOException {
		File oldHome = tmp.newFolder("old");
		write(oldHome, "a.txt", "A");
		write(oldHome, "same.txt", "same");
		write(oldHome, "gone.txt", "G");
		write(oldHome, "sub/moved.txt", "M");
		File newHome = tmp.newFolder("new");
		write(newHome, "a.txt", "A2");
		write(newHome, "same.txt", "same");
		write(newHome, "added.txt", "new");
		write(newHome, "other/moved.txt", "M");
		// The old home ends with a slash and the new one does not, so the relative paths must come
		// out the same either way.
		return new FileList(oldHome.getPath() + "/").compareBaseLines(new FileList(newHome.getPath()));
	}

	@Test
	public void compareBaseLinesMarksEveryDifference() throws IOException {
		FileList result = compare();
		// Compared as sets, as the order is not asserted. Moved content gives both a REMOVE of the
		// old path and a COPY to the new one, and vanished or new directories get REMOVE or ADD as
		// well.
		assertEquals(new TreeSet<String>(Arrays.asList("PATCH a.txt", "OK same.txt", "REMOVE gone.txt",
				"REMOVE sub", "REMOVE sub/moved.txt", "COPY sub/moved.txt other/moved.txt", "ADD other",
				"ADD added.txt")), new TreeSet<String>(describe(result)));
		// The changed file carries the hash of its new content.
		for (FileSignature fs : result.getFiles()) {
			if (fs.getRelativePath().equals("a.txt"))
				assertEquals("7fc56270e7a70fa81a5935b72eacbe29", fs.getHash());
		}
		// a file whose hash could not be computed is identical to no other
		String home = tmp.getRoot().getPath();
		// vanished.txt is never written, so its hash stays null.
		FileSignature unread = new FileSignature(home, home + "/vanished.txt");
		assertNull(unread.getHash());
		assertFalse(unread.isIdenticalTo(new FileSignature(home, home + "/vanished.txt")));
	}

	@Test
	public void sortListPutsDirectoriesAndParentsFirst() throws IOException {
		File home = tmp.newFolder("home");
		write(home, "b.txt", "b");
		write(home, "x/y/a.txt", "a");
		// A freshly built list marks every entry UNDEFINED, directories included.
		FileList list = new FileList(home.getPath());
		// With true each directory comes before what it holds and the x tree before b.txt; false
		// gives exactly the reverse, so contents come before their directory.
		list.sortList(true);
		assertEquals(Arrays.asList("UNDEFINED x", "UNDEFINED x/y", "UNDEFINED x/y/a.txt", "UNDEFINED b.txt"),
				describe(list));
		list.sortList(false);
		assertEquals(Arrays.asList("UNDEFINED b.txt", "UNDEFINED x/y/a.txt", "UNDEFINED x/y", "UNDEFINED x"),
				describe(list));

		// directories that don't contain each other must not form a loop with the parent-first rule
		File tree = tmp.newFolder("tree");
		// Names recur at different depths, as conf/webapp and webapp/conf do, beside unrelated
		// sibling directories.
		for (String dir : new String[] { "conf", "conf/webapp", "docs", "lib", "plugins", "webapp", "webapp/conf",
				"webapp/img" }) {
			write(tree, dir + "/f.txt", dir);
		}
		list = new FileList(tree.getPath());
		list.sortList(true);
		List<String> sorted = describe(list);
		// Only parent before child is checked, since the order among unrelated directories is not
		// fixed.
		for (String dir : new String[] { "conf/webapp", "webapp/conf", "webapp/img" }) {
			String parent = dir.substring(0, dir.indexOf('/'));
			assertTrue(dir, sorted.indexOf("UNDEFINED " + parent) < sorted.indexOf("UNDEFINED " + dir));
		}
	}

	@Test
	public void extractTouchAndSplit() throws IOException {
		FileList result = compare();
		// The map has a key for every Operation, but an operation with no entries maps to null, as
		// UNDELETE shows.
		Map<Operation, FileList> split = result.splitToFileLists();
		assertEquals(Operation.values().length, split.size());
		// REMOVE covers gone.txt, sub and sub/moved.txt; ADD below covers added.txt and other.
		assertEquals(3, split.get(Operation.REMOVE).getFiles().size());
		assertNull(split.get(Operation.UNDELETE));
		assertEquals(2, result.getFilesWithOperation(Operation.ADD).getFiles().size());

		// Only entries beneath sub are marked, not sub itself, so the two sub/moved.txt entries
		// come back.
		result.touchFilesUnderPathWithService("sub", "ps");
		assertEquals(Arrays.asList("REMOVE sub/moved.txt", "COPY sub/moved.txt other/moved.txt"),
				describe(result.getFilesWithService("ps")));
		// Extracting takes the entries out of the list, so the next lookup by service finds none
		// and returns null rather than an empty list.
		assertEquals(2, result.extractFilesWithServices().getFiles().size());
		assertNull(result.getFilesWithService("ps"));
		assertEquals(Arrays.asList("OK same.txt"), describe(result.extractFilesWithOperation(Operation.OK)));
		// After the ADD entries are deleted, the lookup for them also gives null.
		result.deleteFilesWithOperation(Operation.ADD);
		assertNull(result.getFilesWithOperation(Operation.ADD));

		File home = tmp.newFolder("todo");
		write(home, "ps/5.0.txt", "p");
		write(home, "ps/4.0.txt", "q");
		write(home, "5.0.txt", "s");
		FileList todo = new FileList(home.getPath());
		todo.touchFilesUnderPathWithOperation("", Operation.TODO);
		// Only entries named after the version are taken: the webapp target draws from the ps
		// directory, the server target from the top level, and a version with no file gives null.
		assertEquals(Arrays.asList("TODO ps/5.0.txt"), describe(todo.extractTodoFiles("5.0", "webapp")));
		assertEquals(Arrays.asList("TODO 5.0.txt"), describe(todo.extractTodoFiles("5.0", "server")));
		assertNull(todo.extractTodoFiles("6.0", "server"));
	}
}
