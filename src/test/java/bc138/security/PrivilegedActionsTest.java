/*
 * Runs each privileged action through AccessController.doPrivileged, as a caller would, and checks
 * both the value it returns and its effect on a temporary directory. The file steps run in order
 * on shared files, so later steps depend on earlier ones: the rename needs the appended file, and
 * the delete needs the renamed one. For the chooser tests, the action runs on a pool thread while
 * the test thread polls for the modal dialog. The test thread then drives the JFileChooser on the
 * event thread and collects the action's result.
 */
package bc138.security;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The actions as callers run them, with AccessController.doPrivileged; the choosers under Xvfb. */
class PrivilegedActionsTest {

	/**
	 * JUnit injects a fresh directory for each test method, so no file from one test reaches
	 * another.
	 */
	@TempDir
	Path dir;

	/**
	 * The action is a raw PrivilegedAction, so its result comes back as Object and is compared
	 * with a Boolean, byte[], String or null.
	 */
	static Object run(PrivilegedAction action) {
		return AccessController.doPrivileged(action);
	}

	String path(String name) {
		return dir.resolve(name).toString();
	}

	@Test
	void fileActions() throws Exception {
		// Only the last of the 600 bytes is non-zero, so a read that lost or truncated the tail
		// would not match.
		byte[] data = new byte[600];
		data[599] = 9;
		// The first write to a new file gives true and a second write to the same path gives
		// false. The read below still returns the 600 bytes, so the existing file kept its
		// contents.
		assertEquals(true, run(new LocalFileWritePrivilegedAction(path("a.bin"), data)));
		assertEquals(false, run(new LocalFileWritePrivilegedAction(path("a.bin"), new byte[] { 1 })));
		assertArrayEquals(data, (byte[]) run(new LocalFileReadPrivilegedAction(path("a.bin"))));
		// Reading a file that does not exist returns null rather than throwing.
		assertNull(run(new LocalFileReadPrivilegedAction(path("missing.bin"))));

		// The first append creates b.txt with 2 bytes and the second adds 600, so the file holds 2
		// + 600 = 602 bytes.
		assertEquals(true, run(new LocalFileAppendPrivilegedAction(path("b.txt"), "ab".getBytes())));
		assertEquals(true, run(new LocalFileAppendPrivilegedAction(path("b.txt"), data)));
		assertEquals(602, Files.size(dir.resolve("b.txt")));

		assertEquals(true, run(new LocalFileRenamePrivilegedAction(path("b.txt"), path("c.txt"))));
		assertEquals(false, run(new LocalFileExistPrivilegedAction(path("b.txt"))));
		assertEquals(true, run(new LocalFileExistPrivilegedAction(path("c.txt"))));
		// Renaming a source that is already gone gives false.
		assertEquals(false, run(new LocalFileRenamePrivilegedAction(path("b.txt"), path("d.txt"))));
		assertEquals(true, run(new LocalFileDeletePrivilegedAction(path("c.txt"))));
		assertFalse(Files.exists(dir.resolve("c.txt")));

		// One call creates both levels, x and y.
		assertEquals(true, run(new LocalPathCreatePrivilegedAction(path("x/y"))));
		assertTrue(Files.isDirectory(dir.resolve("x/y")));
		// The expected value is the canonical form of the JVM's current directory.
		assertEquals(new File(".").getCanonicalPath(), run(new LocalWorkingPathPrivilegedAction()));
	}

	@Test
	void executeCommandLine() throws Exception {
		// The command's standard output comes back as one string, with its trailing newline.
		assertEquals("hello card\n", run(new ExecuteCommandLine("echo hello card")));
		// much output on the error stream, which nothing reads for the caller
		Files.writeString(dir.resolve("noisy.sh"), "head -c 1000000 /dev/zero >&2\necho done\n");
		// The script writes a million bytes to standard error before it prints "done". If the
		// action never returns, the preemptive timeout fails the test after 30 seconds instead of
		// letting it hang.
		assertEquals("done\n", assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> run(new ExecuteCommandLine("sh " + path("noisy.sh")))));
	}

	/** runs a chooser action, waits for its modal chooser and lets the user's step act on it */
	static Object choose(PrivilegedAction action, Consumer<JFileChooser> user) throws Exception {
		// supplyAsync keeps the action off the test thread, because the modal chooser blocks its
		// caller until the user's step closes it.
		CompletableFuture<Object> result = CompletableFuture.supplyAsync(() -> run(action));
		// The loop polls up to 500 times, 20 ms apart, which is about 10 seconds in all.
		for (int i = 0; i < 500; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) {
					// The dialog holds the JFileChooser as the first component of its content
					// pane.
					JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
					// The user's step runs on the event thread. Approving or cancelling closes the
					// dialog, which lets the action return so that result.get() can finish.
					SwingUtilities.invokeAndWait(() -> user.accept(chooser));
					return result.get();
				}
			}
			Thread.sleep(20);
		}
		// fail always throws; its generic return type lets it stand as the method's return value.
		return fail("no chooser");
	}

	@Test
	void fileAndFolderChoosers() throws Exception {
		File target = dir.resolve("out.txt").toFile();
		// The dialog type, title and starting directory are set before the action runs, and each
		// is checked inside the user's step.
		LocalFileChoosePrivilegedAction saveAs = new LocalFileChoosePrivilegedAction(null, "Save As");
		saveAs.setFileSaveAsDialog();
		saveAs.setDefaultPath(dir.toString());
		assertEquals(target.getPath(), choose(saveAs, chooser -> {
			assertEquals(JFileChooser.SAVE_DIALOG, chooser.getDialogType());
			assertEquals("Save As", chooser.getDialogTitle());
			assertEquals(dir.toFile(), chooser.getCurrentDirectory());
			chooser.setSelectedFile(target);
			chooser.approveSelection();
		}));

		LocalFileChoosePrivilegedAction folder = new LocalFileChoosePrivilegedAction(null, "Folder");
		folder.setPathSelectDialog();
		// Cancelling the folder chooser gives null.
		assertNull(choose(folder, chooser -> {
			assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
			chooser.cancelSelection();
		}));

		File pfx = dir.resolve("user.P12").toFile();
		// The filter accepts .P12 and .pfx names in either case and accepts directories so the
		// user can move between them. It rejects a .txt file.
		assertEquals(pfx.getPath(), choose(new LocalFileSelectPrivilegedAction(null, "PFX", dir.toString()), chooser -> {
			assertEquals(dir.toFile(), chooser.getCurrentDirectory());
			assertTrue(chooser.getFileFilter().accept(pfx));
			assertTrue(chooser.getFileFilter().accept(new File("a.pfx")));
			assertTrue(chooser.getFileFilter().accept(dir.toFile()));
			assertFalse(chooser.getFileFilter().accept(new File("a.txt")));
			chooser.setSelectedFile(pfx);
			chooser.approveSelection();
		}));

		File sub = dir.resolve("sub").toFile();
		sub.mkdir();
		// Approving a directory returns that directory's path.
		assertEquals(sub.getPath(), choose(new LocalPathSelectPrivilegedAction(null, "Path", dir.toString()), chooser -> {
			assertEquals(JFileChooser.DIRECTORIES_ONLY, chooser.getFileSelectionMode());
			chooser.setSelectedFile(sub);
			chooser.approveSelection();
		}));
	}
}
