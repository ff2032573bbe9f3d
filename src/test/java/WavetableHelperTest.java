/*
 * These tests start the sketch once in a real window, then drive it in two ways: by posting mouse
 * clicks, which the sketch handles on its own thread, and by calling its callbacks and sendAll
 * directly on the test thread. They write their own wav files into a temporary folder. All tests
 * share the one static sketch, so emptySlots clears all 15 slots before each test. Click-driven
 * tests poll with waitFor until the sketch's state changes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;
import processing.event.MouseEvent;

/**
 * Runs the sketch as Processing starts it, in a real window (under Xvfb where there is no
 * display), with wav files the tests write themselves.
 */
public class WavetableHelperTest {

	static micromonsta_wavetable_helper_tool sketch;

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		sketch = new micromonsta_wavetable_helper_tool();
		PApplet.runSketch(new String[] { "micromonsta_wavetable_helper_tool" }, sketch);
		// Waits for a few drawn frames so that setup has run and the controls exist before any
		// test touches wtArea.
		waitFor(() -> sketch.frameCount > 2);
	}

	@Before
	public void emptySlots() {
		for (int i = 0; i < 15; i++) {
			// A single space marks an empty slot; the assertions compare against it.
			sketch.wtPath[i] = " ";
			sketch.wtArea[i].setText("");
		}
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// After 30 seconds the assertion fails the test instead of letting it hang.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static void click(int x, int y) {
		// The event is queued and handled on the sketch's thread, where ControlP5 calls the method
		// of the button under the point.
		sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), MouseEvent.CLICK, 0, x, y, PApplet.LEFT, 1));
	}

	/** A 16-bit mono 44.1 kHz wav of a sine, exactly size bytes long. */
	File wav(File dir, String name, int size) throws IOException {
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// Writes a 44-byte PCM header: 1 channel, 44100 Hz, byte rate 88200 = 44100 * 2, block
		// align 2 and 16 bits, with chunk sizes derived from size. For size 12800 the data chunk
		// is 12756 bytes, or 6378 samples.
		b.put("RIFF".getBytes()).putInt(size - 8).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(44100).putInt(88200)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size - 44);
		// With an odd data size, such as 12799, the last byte stays zero.
		for (int i = 0; b.remaining() >= 2; i++) b.putShort((short) (20000 * Math.sin(i / 10.0)));
		File file = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(b.array());
		}
		return file;
	}

	@Test
	public void scanClickFillsSlotsInOrderWithValidFilesOnly() throws Exception {
		File dir = temp.getRoot();
		File a = wav(dir, "a.wav", 12800);
		File b = wav(dir, "B.WAV", 21248);
		// short.wav is refused for its size and notes.txt for its extension, leaving only a and B.
		wav(dir, "short.wav", 12000);
		wav(dir, "notes.txt", 12800);
		sketch.path = dir.getPath();

		click(470, 110);
		waitFor(() -> !sketch.wtPath[1].equals(" "));

		// Listing order is not fixed, so the two filled slots are compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList(a.getPath(), b.getPath())),
				new HashSet<String>(Arrays.asList(sketch.wtPath[0], sketch.wtPath[1])));
		assertEquals(new File(sketch.wtPath[0]).getName(), sketch.wtArea[0].getText());
		assertEquals(" ", sketch.wtPath[2]);

		b.delete();
		// The rescan after B is deleted must empty slot 1, so a scan also clears slots it no
		// longer fills.
		click(470, 110);
		waitFor(() -> sketch.wtArea[1].getText().isEmpty());
		assertEquals(a.getPath(), sketch.wtPath[0]);
		assertEquals(" ", sketch.wtPath[1]);
	}

	@Test
	public void selectedFolderIsShownAndScannedButCancelChangesNothing() throws Exception {
		File dir = temp.newFolder("tables");
		File a = wav(dir, "a.wav", 21248);

		// The callback runs on the test thread, so the results can be checked at once.
		sketch.setFolderCallback(dir);
		assertEquals(dir.getPath().replaceAll("/", " > "), sketch.folder.getText());
		assertEquals(a.getPath(), sketch.wtPath[0]);

		// Null stands for a cancelled folder dialog.
		sketch.setFolderCallback(null);
		assertEquals(dir.getPath(), sketch.path);
		assertEquals(dir.getPath().replaceAll("/", " > "), sketch.folder.getText());
	}

	@Test
	public void loadFillsTheChosenSlotWithAValidFileOnly() throws Exception {
		File good = wav(temp.getRoot(), "good.wav", 12800);
		// This file is one byte short of the accepted 12800.
		File bad = wav(temp.getRoot(), "bad.wav", 12799);
		// wtId picks the slot that loadWtCallback fills.
		sketch.wtId = 4;

		sketch.loadWtCallback(good);
		assertEquals("good.wav", sketch.wtArea[4].getText());
		assertEquals(good.getPath(), sketch.wtPath[4]);

		sketch.loadWtCallback(bad);
		assertEquals("good.wav", sketch.wtArea[4].getText());
		assertEquals(good.getPath(), sketch.wtPath[4]);
	}

	@Test
	public void extensionIsAfterTheLastSeparatorAndIgnoresCase() {
		assertTrue(sketch.checkFileExtension("x/y.WAV", "wav"));
		assertTrue(sketch.checkFileExtension("x\\y.wav", "wav"));
		assertFalse(sketch.checkFileExtension("tables.wav/readme", "wav"));
		assertFalse(sketch.checkFileExtension("x/y.wav.txt", "wav"));
		assertFalse(sketch.checkFileExtension("wav", "wav"));
	}

	@Test
	public void onlyTheTwoWavetableSizesAreValid() throws Exception {
		File dir = temp.getRoot();
		assertTrue(sketch.checkValidWavetable(wav(dir, "small.wav", 12800).getPath()));
		assertTrue(sketch.checkValidWavetable(wav(dir, "large.wav", 21248).getPath()));
		assertFalse(sketch.checkValidWavetable(wav(dir, "odd.wav", 21250).getPath()));
		assertFalse(sketch.checkValidWavetable(wav(dir, "table.raw", 12800).getPath()));
		assertFalse(sketch.checkValidWavetable(new File(dir, "missing.wav").getPath()));
	}

	File synthMemory() {
		// Deleted first, so the size and existence checks only see what this run wrote.
		File memory = new File(sketch.sketchPath("synth-memory.bin"));
		memory.delete();
		return memory;
	}

	@Test
	public void sendClickFlashesABankOfTheFilledSlots() throws Exception {
		File memory = synthMemory();
		sketch.wtPath[0] = wav(temp.getRoot(), "a.wav", 12800).getPath();
		sketch.wtPath[1] = wav(temp.getRoot(), "b.wav", 21248).getPath();
		sketch.console.clear();

		click(470, 345);
		waitFor(() -> sketch.processing == 0 && sketch.console.getText().endsWith("END OF PROCESS"));

		byte[] bank = Files.readAllBytes(memory.toPath());
		// Each sample becomes 4 bytes: (12800 - 44) / 2 = 6378 and (21248 - 44) / 2 = 10602, which
		// gives 4 * 16980 = 67920, with 64 bytes of slack.
		assertEquals(4 * ((12800 - 44) / 2 + (21248 - 44) / 2), bank.length, 64);
		byte[] silence = new byte[bank.length];
		assertFalse(Arrays.equals(silence, bank));
		assertTrue(sketch.console.getText().startsWith("Processing wavetable 1\nProcessing wavetable 2\n"));
		assertFalse(new File(sketch.tmpDir).exists());
	}

	@Test
	public void anEmptyFirstSlotSendsNothing() throws Exception {
		File memory = synthMemory();
		sketch.wtPath[1] = wav(temp.getRoot(), "b.wav", 21248).getPath();

		// sendAll is called directly and runs to the end before returning.
		sketch.sendAll();

		assertFalse(memory.exists());
		assertFalse(new File(sketch.tmpDir).exists());
	}

	@Test
	public void aToolThatFailsIsReportedAndEndsTheRun() throws Exception {
		File memory = synthMemory();
		sketch.wtPath[0] = wav(temp.getRoot(), "a.wav", 12800).getPath();
		File notWav = temp.newFile("b.wav");
		// The file has a valid size but no wav header, so it passes the slot checks, yet the tool
		// run on it fails.
		Files.write(notWav.toPath(), new byte[12800]);
		sketch.wtPath[1] = notWav.getPath();
		sketch.sendAll();
		assertTrue(sketch.console.getText().startsWith("Exception error, contact support"));
		assertFalse(sketch.console.getText().contains("END OF PROCESS"));
		assertFalse(memory.exists());

		String binDir = sketch.binDir;
		// With binDir pointing at an empty folder the tool cannot be found. The finally block
		// restores binDir so that later tests still work.
		sketch.binDir = temp.newFolder("empty").getPath();
		try {
			sketch.sendAll();
		} finally {
			sketch.binDir = binDir;
		}
		assertTrue(sketch.console.getText().startsWith("Exception error, contact support"));
		assertFalse(sketch.console.getText().contains("END OF PROCESS"));
	}
}
