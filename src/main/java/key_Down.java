import ij.IJ;
import ij.ImageJ;
import ij.ImageListener;
import ij.ImagePlus;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.plugin.PlugIn;

import java.awt.Event;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class key_Down implements PlugIn, KeyListener, ImageListener {

	private static boolean debug=true;
	private static int key=0, keyChar=0, flags=0;
	private static ImageWindow Iwin;
	private static Window win;
	private static ImageCanvas canvas;
	private static KeyEvent keySav=null;
	
	public void run(String arg) {
		ImageJ ij1=IJ.getInstance();
		ImagePlus img=IJ.getImage();
		Iwin=img.getWindow(); 
		canvas=Iwin.getCanvas();
		Iwin.removeKeyListener(ij1);
		canvas.removeKeyListener(ij1);
		Iwin.addKeyListener(this);
		canvas.addKeyListener(this);

		ImagePlus.addImageListener(this);
		
		IJ.log("add KeyListener on "+Iwin);
	}

	static int useFilter(int filter, int key) {
		// -- Filter value --
		//  1 : pass other keys on to ImageJ
		//  2 : space
		//  4 : number  1st row of keyboard
		//  8 : letter  az and AZ
		// 16 : numpad digits
		// 32 : special non char
		// 64 : F x
		//128 : numpad operators
			
		if(key==KeyEvent.VK_ESCAPE) return(key);

		boolean vSpace=key==KeyEvent.VK_SPACE && ((filter & 2)!=0);
		if(vSpace) return(key);
		
		// Codes 33 to 40 are page, end, home and arrow keys; 112 to 123 below are F1 to F12.
		boolean vSpecialChar=key>32 && key < 41 && ((filter & 32)!=0);
		if(vSpecialChar) return(key);
		
		boolean vNumMain=key>47 && key < 58 && ((filter & 4)!=0);
		if(vNumMain) return(key);

		boolean vLetters=key>64 && key < 91 && ((filter & 8)!=0);
		if(vLetters) return(key);
		
		boolean vNumPadN_L=key>95 && key < 106 && ((filter & 16)!=0);
		if(vNumPadN_L) return(key);
		
		boolean vNumPadF_N=key>105 && key < 112 && ((filter & 128)!=0);
		if(vNumPadF_N) return(key);
		
		boolean vFN=key>111 && key < 124 && ((filter & 64)!=0);
		if(vFN) return(key);
		
		return 0;
	}
	
	public static void restore() {
		if(Iwin!=null) {
			IJ.log("restoreKeyListener");		
			Iwin.addKeyListener(IJ.getInstance());
			if(canvas!=null)	canvas.addKeyListener(IJ.getInstance());
			// Cleared so that a second call does not add ImageJ's listener again.
			Iwin=null;
		}
	}

	public static synchronized long get(int filter) {
		int sav;
		if(canvas==null) return 0;
		
		sav=key;
		// A key is returned only once; 0 means no key, or one the filter rejected.
		if(key!=0) {
			sav=useFilter(filter, key);
			key=0;
		}
		// hand a key rejected by the filter back to ImageJ
		if(((filter & 1)>0) && keySav!=null) {
			if(sav==0) IJ.getInstance().keyPressed(keySav);
		}
		keySav=null;	// handed on at this read or never, so no later read replays it
			
		return sav;
	}
	
	public static void flush() {
		// Each read clears the held key, so this loop ends.
		long val=get();
		while (val!=0) {
			if(debug) IJ.log("flushing  = "+val);
			val=get();
		}
	}
	
	public static long get() {
		return get(0xFF);
	}
	
	public static long get(String sMask) {
		// A non-numeric mask throws NumberFormatException.
		return get(Integer.parseInt(sMask));
	}
	
	
	public void keyPressed(KeyEvent e) {
		if(Iwin==null) return;	// restored: the key is ImageJ's
		// Only the latest key is held, so a key pressed before get() reads the previous one
		// overwrites it.
		synchronized(key_Down.class) {	// get() reads these on the macro thread
			key=e.getKeyCode();
			flags=e.getModifiers();
			keyChar=e.getKeyChar();
			
			// Consuming keeps the canvas from acting on the key; an unconsumed copy is kept so get()
			// can pass it on to ImageJ if the filter rejects it.
			e.consume();	// remove from Canvas
			keySav=new KeyEvent(e.getComponent(), e.getID(), e.getWhen(), flags, key, e.getKeyChar());
		}
	}
	
	public void keyReleased(KeyEvent e) {}

	public void keyTyped(KeyEvent e) {}

	public void imageClosed(ImagePlus imp) {
		if(imp!=canvas.getImage()) return;	// another image closed: the capture stays
		canvas.removeKeyListener(this);
		ImagePlus.removeImageListener(this);
		IJ.log("removeKeyListener");			
		if(Iwin!=null) restore();
		
	}

	public void imageOpened(ImagePlus imp) {}

	public void imageUpdated(ImagePlus imp) {}
	
	public String modifiers(int flags) {
		String s= " [ ";
		if (flags==0) return "";
	
		
		if (((flags & Event.SHIFT_MASK) != 0)) s=s+"Shift ";
		if (((flags & Event.CTRL_MASK) != 0)) s=s+"Control ";

		if (((flags & Event.META_MASK) != 0)) s=s+"Meta ";
		if (((flags & Event.ALT_MASK) != 0)) s=s+"Alt ";
		s=s+"] ";
		return s;
	}
}
