package com.velterex.splashscreen;

import com.velterex.constants.CL_Constants;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.JFrame;

/**
 * Frame that paints the splash image once it has been loaded.
 */
public class CL_SplashScreen extends JFrame implements CL_Constants {

	private static final long serialVersionUID = -5734243938589578280L;
    /**
     * These statics are shared with CL_AsyncImageLoader, which sets both from its own thread.
     */
    public static Image splashImage = null;
    public static boolean imageLoaded = false;


    
	public CL_SplashScreen() {
		super();
	    setUndecorated(false);
	    setResizable(false);
	    
        // Repaint whenever the window gains or loses focus
        addWindowFocusListener(new WindowFocusListener() {
        	@Override
        	public void windowGainedFocus(WindowEvent e) { CL_SplashScreen.this.repaint();  }
			@Override
			public void windowLostFocus(WindowEvent e)   { CL_SplashScreen.this.repaint();  }
        });
	}

    /** Repositions the window to be centered */
    public void positionAtCenter(int w, int h) {
        // compute the proper position in the screen
        Dimension scrdim = Toolkit.getDefaultToolkit().getScreenSize();

        // Centers the frame: a 600 x 400 image on a 1920 x 1080 screen gives origin (660, 340).
        setBounds((scrdim.width - w) / 2, (scrdim.height - h) / 2, w, h);
    }

    @Override
    public void paint(Graphics g) {
        // Until the loader sets imageLoaded, nothing at all is drawn, since super.paint is never
        // called.
        if (imageLoaded) {
            g.drawImage(CL_SplashScreen.splashImage, 0, 0, null);
        }
    }

    @Override
    public void update(Graphics g) {
        paint(g);
    }
	
}
