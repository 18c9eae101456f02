/*
 * Tests a plugin that takes the canvas key listener slot from ImageJ, holds pressed keys until
 * they are read through a numeric mask, hands rejected keys on to ImageJ and can restore ImageJ's
 * listener. Each test starts from a freshly shown 64×64 image, a cleared log and a new run of the
 * plugin, and the After step closes the image and drains the event queue. Key presses are
 * delivered by calling the canvas listeners directly, and the static fields carry the current
 * image and canvas between setup, helpers and tests.
 */
import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import org.junit.*;
import static org.junit.Assert.*;

public class key_DownTest {
	static ImagePlus imp;
	static ImageCanvas canvas;

	@BeforeClass public static void startImageJ() { new ImageJ(ImageJ.NO_SHOW); }

	@Before public void takeOver() {
		imp=IJ.createImage("keys", "8-bit black", 64, 64, 1);
		imp.show();
		IJ.log("\\Clear");
		canvas=imp.getCanvas();
		IJ.runPlugIn("key_Down", "");
	}

	@After public void close() throws Exception {
		imp.close();
		EventQueue.invokeAndWait(() -> {}); // let the close reach the listeners before the next capture
	}

	static void press(int code, char c) {
		KeyEvent e=new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, code, c);
		// The listeners run on the test thread here, so a test can read the captured key as soon
		// as press returns, without waiting for the event queue.
		for (KeyListener l : canvas.getKeyListeners()) l.keyPressed(e);
	}

	static long count(Class<?> type) {
		return Arrays.stream(canvas.getKeyListeners()).filter(type::isInstance).count();
	}

	static void assertZoomsIn() {
		// ImageJ's zoom may land later, so this polls up to 100 times at 50 ms, about five
		// seconds, before asserting.
		for (int i=0; i<100 && canvas.getMagnification()==1.0; i++) IJ.wait(50);
		assertTrue(canvas.getMagnification()>1.0);
	}

	@Test public void takesOverTheKeys() {
		assertEquals(1, count(key_Down.class));
		assertEquals(0, count(ImageJ.class));
		assertTrue(IJ.getLog().contains("add KeyListener on"));
	}

	@Test public void givesTheKeyOnceThroughTheMask() {
		press(KeyEvent.VK_1, '1');
		assertEquals(49, key_Down.get("255"));
		// A second read returns 0, so each captured key is handed out only once.
		assertEquals(0, key_Down.get());
		press(KeyEvent.VK_A, 'a');
		assertEquals(0, key_Down.get(4));
	}

	@Test public void handsRejectedKeysOnToImageJ() {
		press(KeyEvent.VK_EQUALS, '=');
		assertEquals(0, key_Down.get(5));
		assertZoomsIn();
	}

	@Test public void flushes() {
		press(KeyEvent.VK_A, 'a');
		key_Down.flush();
		assertEquals(0, key_Down.get());
		assertTrue(IJ.getLog().contains("flushing  = 65"));
	}

	@Test public void restoresImageJsKeys() {
		key_Down.restore();
		// Restoring twice must still leave exactly one ImageJ listener.
		key_Down.restore();
		assertEquals(1, count(ImageJ.class));
		assertTrue(IJ.getLog().contains("restoreKeyListener"));
		press(KeyEvent.VK_EQUALS, '=');
		assertZoomsIn();
	}

	@Test public void closingEndsTheCapture() throws Exception {
		ImagePlus other=IJ.createImage("other", "8-bit black", 64, 64, 1);
		other.show();
		other.close();
		EventQueue.invokeAndWait(() -> {});
		assertEquals(1, count(key_Down.class)); // closing another image leaves the capture
		imp.close();
		EventQueue.invokeAndWait(() -> {}); // ImageJ tells its listeners on the event queue
		assertEquals(0, count(key_Down.class));
		assertEquals(1, count(ImageJ.class));
		assertTrue(IJ.getLog().contains("removeKeyListener"));
	}

	@Test public void describesModifiers() {
		assertEquals(" [ Shift Control ] ", new key_Down().modifiers(Event.SHIFT_MASK|Event.CTRL_MASK));
		assertEquals("", new key_Down().modifiers(0));
	}

	@Test public void maskRules() {
		// Each row holds a mask bit and the first and last key codes of its range; for example,
		// bit 8 must pass 65 and 90, while mask 247 (0xFF-8) must return 0 for them.
		int[][] bitFirstLast={{2,32,32},{32,33,40},{4,48,57},{8,65,90},{16,96,105},{128,106,111},{64,112,123}};
		for (int[] r : bitFirstLast) for (int key : new int[]{r[1], r[2]}) {
			assertEquals(key, key_Down.useFilter(r[0], key));
			assertEquals(0, key_Down.useFilter(0xFF-r[0], key));
		}
		for (int key : new int[]{31, 41, 47, 58, 64, 91, 95, 124}) assertEquals(0, key_Down.useFilter(0xFF, key));
		// Escape passes even when the mask is 0.
		assertEquals(KeyEvent.VK_ESCAPE, key_Down.useFilter(0, KeyEvent.VK_ESCAPE));
	}

	@Test(expected=NumberFormatException.class) public void nonNumericMaskThrows() { key_Down.get("all"); }
}
