/*
 * Writes an 8×8 PNG into the Download folder, launches the page, builds frames with
 * PlaybackTest.settings(0), then calls playLogoView and releaseLogoView directly on d1's frame in
 * the logo layer (index 2). The logo's ImageView is checked through its layout parameters,
 * visibility and stored URI.
 */
package com.cylenor.rktv;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bg.ipcrenderer2.CustomViewFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The logo image on a frame of the logo layer. */
@RunWith(RobolectricTestRunner.class)
public class LogoTest {

    @Test
    public void theLogoShowsAtItsCornerUntilReleased() throws Exception {
        File png = new File(Page.appDir("Download"), "logo.png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        Page page = Page.open();
        page.send("play_setting_in_app", PlaybackTest.settings(0));
        CustomViewFrame frame = PlaybackTest.frame(page, 2, "d1");

        frame.playLogoView(10, 20, 64, 32, 12, "//" + png.getAbsolutePath());
        // The logo view is taken as the frame's last child.
        ImageView logo = (ImageView) frame.getChildAt(frame.getChildCount() - 1);
        FrameLayout.LayoutParams corner = (FrameLayout.LayoutParams) logo.getLayoutParams();
        assertEquals(View.VISIBLE, logo.getVisibility());
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, corner.gravity);
        assertEquals(10, corner.rightMargin);
        assertEquals(20, corner.bottomMargin);
        assertEquals(64, corner.width);
        // ImageView keeps the URI in the private field mUri, so it is read by reflection.
        assertEquals("file://" + png.getAbsolutePath(), String.valueOf(Page.read(ImageView.class, "mUri", logo)));

        frame.playLogoView(5, 6, 64, 32, 10, "//" + png.getAbsolutePath());
        assertEquals(Gravity.RIGHT | Gravity.TOP, ((FrameLayout.LayoutParams) logo.getLayoutParams()).gravity);
        frame.releaseLogoView();
        // Releasing leaves the view in place and only makes it INVISIBLE.
        assertEquals(View.INVISIBLE, logo.getVisibility());
    }
}
