/*
 * Robolectric tests drive MainActivity through its lifecycle and pass synthetic OpenCV frames to
 * its camera callbacks, then find pure green pixels in the returned Mat to tell what was drawn.
 * newFrame builds each input, and greenBounds reduces a green mark to its bounding box. CascadeApp
 * replaces the raw resource the activity reads, using a static string that must be set before each
 * activity is built. Each frame test calls onCameraViewStarted before its first onCameraFrame.
 */
package com.mivara.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.hardware.Camera;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Alpha 0 makes this the lower bound for greenBounds, whose upper bound differs only in alpha
     * 255, so green pixels match whatever their alpha.
     */
    private static final Scalar GREEN = new Scalar(0, 255, 0, 0);

    // A 640x480 frame; with bFace, a light grey face with two dark eyes in its centre.
    private static Mat newFrame(boolean bFace) {
        // Mat takes rows before columns, so this frame is 640 wide and 480 tall, filled dark grey
        // and opaque.
        Mat matFrame = new Mat(480, 640, CvType.CV_8UC4, new Scalar(40, 40, 40, 255));
        if (bFace) {
            // Axes of 70 by 90 make the face taller than wide; each eye sits 25 px to one side of
            // the centre and 25 px above it.
            Imgproc.ellipse(matFrame, new Point(320, 240), new Size(70, 90), 0, 0, 360, new Scalar(200, 200, 200, 255), -1);
            Imgproc.ellipse(matFrame, new Point(295, 215), new Size(14, 8), 0, 0, 360, new Scalar(30, 30, 30, 255), -1);
            Imgproc.ellipse(matFrame, new Point(345, 215), new Size(14, 8), 0, 0, 360, new Scalar(30, 30, 30, 255), -1);
        }
        return matFrame;
    }

    // The bounding box of the pure green pixels, empty when there are none.
    private static Rect greenBounds(Mat matFrame) {
        Mat matMask = new Mat();
        // A pixel passes only when its first and third channels are 0 and its second is 255. An
        // all-zero mask gives an empty Rect.
        Core.inRange(matFrame, GREEN, new Scalar(0, 255, 0, 255), matMask);
        return Imgproc.boundingRect(matMask);
    }

    @Test
    public void startsWithoutErrorDialog() {
        Robolectric.buildActivity(MainActivity.class).setup();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cameraOpensWithSurfaceAndIsReleasedOnPause() {
        ActivityController<MainActivity> objController = Robolectric.buildActivity(MainActivity.class).setup();
        CameraBridgeViewBase objView = objController.get().findViewById(R.id.id_camera_view);

        // Reports a 640x480 surface by hand; the assertions below expect a camera to be opened and
        // previewing after this call.
        objView.surfaceChanged(objView.getHolder(), 0, 640, 480);

        assertTrue(ShadowCamera.getLastOpenedCameraId() >= 0);
        // Read by reflection, from the view's field of that name.
        Camera objCamera = ReflectionHelpers.getField(objView, "mCamera");
        assertTrue(shadowOf(objCamera).isPreviewing());
        objController.pause();
        assertTrue(shadowOf(objCamera).isReleased());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeMarksFaceOnEverySixthFrame() {
        MainActivity objActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        objActivity.onCameraViewStarted(640, 480);
        Mat matFrame = newFrame(true);

        assertSame(matFrame, objActivity.onCameraFrame(matFrame));
        Rect rectGreen = greenBounds(matFrame);
        assertTrue(rectGreen.contains(new Point(320, 240)));
        // A box smaller than the frame shows that the face was marked, not the frame's border.
        assertTrue(rectGreen.width < 640 && rectGreen.height < 480);

        // Frames two to six return the first frame's Mat, not their own, so only every sixth frame
        // is processed.
        for (int i = 0; i < 5; ++i)
            assertSame(matFrame, objActivity.onCameraFrame(newFrame(false)));

        Mat matEmpty = newFrame(false);
        assertSame(matEmpty, objActivity.onCameraFrame(matEmpty));
        // The seventh frame is processed again. With no face, its green pixels reach all four
        // edges.
        assertEquals(new Rect(0, 0, 640, 480), greenBounds(matEmpty));
    }

    // An application whose raw resource reads as s_strCascade.
    public static class CascadeApp extends Application {
        /**
         * Static and shared by every activity built afterwards; each test sets it before building.
         */
        static String s_strCascade = "";

        @Override
        public Resources getResources() {
            Resources objResources = super.getResources();
            // Every openRawResource call returns the string's bytes, whatever id is asked for.
            return new Resources(objResources.getAssets(), objResources.getDisplayMetrics(), objResources.getConfiguration()) {
                @Override
                public InputStream openRawResource(int nId) {
                    return new ByteArrayInputStream(s_strCascade.getBytes());
                }
            };
        }
    }

    @Test
    @Config(qualifiers = "land", application = MainActivityTest.CascadeApp.class)
    public void landscapeShowsFramesWhenCascadeFailsOrIsEmpty() {
        // An empty file fails to load (Error 1); a storage without a cascade loads empty (Error 4).
        String[] aryCascades = { "", "<?xml version=\"1.0\"?>\n<opencv_storage>\n</opencv_storage>\n" };
        String[] aryErrors = { "Error 1", "Error 4" };
        // A new activity is built each time because the cascade is read during setup, when the
        // error dialog appears.
        for (int i = 0; i < 2; ++i) {
            CascadeApp.s_strCascade = aryCascades[i];
            MainActivity objActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertEquals(aryErrors[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            objActivity.onCameraViewStarted(640, 480);
            Mat matFrame = newFrame(true);

            assertSame(matFrame, objActivity.onCameraFrame(matFrame));
            // new Rect() is all zeros, so no green is drawn even though the frame holds a face.
            assertEquals(new Rect(), greenBounds(matFrame));
        }
    }

    @Test
    public void portraitRotatesEverySecondFrameClockwise() {
        MainActivity objActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        objActivity.onCameraViewStarted(640, 480);
        Mat matFrame = newFrame(false);
        // Filled and inclusive of both corners, the square is 11x11 and centred at (100, 240).
        Imgproc.rectangle(matFrame, new Point(95, 235), new Point(105, 245), GREEN, -1);

        Mat matRotated = objActivity.onCameraFrame(matFrame);
        // Clockwise about the centre (320, 240), a mark left of it moves above it.
        assertEquals(new Rect(315, 15, 11, 11), greenBounds(matRotated));

        // The second frame returns the earlier rotated Mat unchanged.
        assertSame(matRotated, objActivity.onCameraFrame(newFrame(false)));
        assertNotSame(matRotated, objActivity.onCameraFrame(newFrame(false)));
        // The previous output is emptied once the next rotated frame is made, so a caller can't
        // keep using it after that.
        assertTrue(matRotated.empty());
    }
}
