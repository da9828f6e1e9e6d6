package com.velterex.splashscreen;

import java.awt.MediaTracker;
import java.awt.Toolkit;

public class CL_AsyncImageLoader implements Runnable {
    String imageFileName = null;
    Thread loaderThread = null;
    CL_SplashScreen parentFrame = null;

    public CL_AsyncImageLoader(CL_SplashScreen parent) {
        this.parentFrame = parent;
        // The thread is only created here and runs once start() is called. Calling start() a
        // second time throws IllegalThreadStateException.
        loaderThread = new Thread(this);
    }

    public void start() {
        loaderThread.start();
    }

    // this method will internally wait for the image to load so this is
    // done in the non-dispatching thread
    @Override
    public void run() {
    	CL_SplashScreen.splashImage = Toolkit.getDefaultToolkit().getImage(getClass().getResource("/Images/LOGOEuropeSoftwares.jpg"));

        MediaTracker mediaTracker = new MediaTracker(parentFrame);
        mediaTracker.addImage(CL_SplashScreen.splashImage, 0);

        try {
            // Blocks this thread, not the dispatch thread, until loading ends. An interruption
            // exits the whole JVM with status 1.
            mediaTracker.waitForID(0);
        } catch (InterruptedException e) {
            e.printStackTrace();
            System.exit(1);
        }

        // The width and height read below are valid only because waitForID finished first.
        if (mediaTracker.isErrorID(0)) {
            System.err.println(new StringBuilder("splashloader: error loading image : ").append(imageFileName) //$NON-NLS-1$
                .toString());
            // Returning early leaves imageLoaded false, so the frame paints nothing.
            return;
        }

        // OK we have the image
        // let us position ourselves properly
        parentFrame.positionAtCenter(CL_SplashScreen.splashImage.getWidth(null),
        		CL_SplashScreen.splashImage.getHeight(null));

        // notify (the dispatch thread that) we are ready!
        // (to get the benefit of dispatched painting) :)
        CL_SplashScreen.imageLoaded = true;
        // The flag is set before this repaint so that paint draws the image.
        parentFrame.repaint();
    }
}
