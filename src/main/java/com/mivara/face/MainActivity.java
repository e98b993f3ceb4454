/*
 * Shows camera frames through OpenCV, boxing one face per checked frame in landscape and rotating
 * frames in portrait. onCreate loads a face cascade from a raw resource. onResume starts OpenCV,
 * and the loader callback then enables the camera view. Each frame goes through onCameraFrame,
 * which changes the shared output Mat only on some frames and returns the last output otherwise;
 * onCameraViewStarted and onCameraViewStopped create and release that Mat.
 */
package com.mivara.face;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.CameraBridgeViewBase;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class MainActivity extends AppCompatActivity implements CameraBridgeViewBase.CvCameraViewListener {
    /**
     * Stays null when the layout has no view with that id, and every use checks for null first.
     */
    private CameraBridgeViewBase m_objCameraView = null;
    /**
     * The frame returned to the view, which is reused between the frames that are skipped.
     */
    private Mat m_matOutputFrame = null;
    /**
     * Frames still to skip before the next one is processed.
     */
    private int m_nFrameCount = 0;
    /**
     * Left null when the cascade fails to load, which turns detection off without stopping the
     * preview.
     */
    private CascadeClassifier m_objFaceDetector = null;

    static { System.loadLibrary("opencv_java4"); }

    /**
     * Reports a load error in a dialog whose Close button only dismisses it.
     */
    private void MsgBox(String strMessage) {
        AlertDialog.Builder objAlertDialog = new AlertDialog.Builder(this);

        objAlertDialog.setTitle( "title" );
        objAlertDialog.setMessage( strMessage );
        objAlertDialog.setPositiveButton( "Close", null );
        objAlertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        m_objCameraView = findViewById(R.id.id_camera_view);

        if( null != m_objCameraView ) {
            m_objCameraView.setCvCameraViewListener(this);
            m_objCameraView.setCameraPermissionGranted();
        }

        try {
            // Copies the bundled cascade to a file, because CascadeClassifier loads from a file
            // path and not from a resource.
            String strResource = Utils.exportResource(getApplicationContext(),R.raw.haarcascade_frontalface_default);
            System.out.println( strResource );
            if( null != strResource ) {
                File objFile = new File(strResource);
                if( objFile.exists() ) {
                    m_objFaceDetector = new CascadeClassifier();

                    m_objFaceDetector.load( strResource );

                    // Errors 1 to 4 mean: an exception, no path, a missing file, or an empty
                    // cascade. On each of them the detector is null, so frames are shown
                    // without detection.
                    if( m_objFaceDetector.empty() ) {
                        m_objFaceDetector = null;
                        MsgBox("Error 4");
                    }
                } else
                    MsgBox("Error 3");
            } else
                MsgBox("Error 2");
        } catch( Exception e ) {
            m_objFaceDetector = null;
            MsgBox("Error 1");
        }
    }

    public void onPause()
    {
        super.onPause();

        if (null != m_objCameraView)
            m_objCameraView.disableView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When OpenCV is bundled, the callback is called at once with SUCCESS, so the camera is
        // only enabled after OpenCV is ready.
        if(!OpenCVLoader.initDebug()) {
            System.out.println( "Internal OpenCV library not found. Using OpenCV Manager for initialization.\n" );
            OpenCVLoader.initAsync( "3.0.0", this, m_objLoaderCallback );
        } else {
            System.out.println( "OpenCV library found inside package. Using it!\n" );
            m_objLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    public void onDestroy() {
        super.onDestroy();

        if( null != m_objCameraView ) {
            m_objCameraView.disableView();
            m_objCameraView = null;
        }
    }

    @Override
    public void onCameraViewStarted(int nWidth, int nHeight) {
        if(null != m_matOutputFrame) {
            m_matOutputFrame.release();
            m_matOutputFrame = null;
        }

        // Gives the view a frame of its own size to show until a processed frame replaces it.
        m_matOutputFrame = new Mat(nHeight, nWidth, CvType.CV_8UC1);
    }

    @Override
    public void onCameraViewStopped() {
        if(null != m_matOutputFrame) {
            m_matOutputFrame.release();
            m_matOutputFrame = null;
        }
    }

    @Override
    public Mat onCameraFrame(Mat matInputFrame) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In landscape, one frame in six is processed: the count is reset to 5, and the next
            // five frames only count down and return the previous output.
            if (m_nFrameCount > 0) {
                --m_nFrameCount;
            } else {
                m_nFrameCount = 5;

                if( null != m_objFaceDetector) {
                    MatOfRect objFaces = new MatOfRect();

                    // Detects on the full input frame at the default scales.
                    m_objFaceDetector.detectMultiScale( matInputFrame,objFaces);

                    // Only the first rectangle found is drawn, even when there are more faces.
                    if (objFaces.toArray().length > 0) {
                        Rect[] aryRect = objFaces.toArray();
                        Imgproc.rectangle(matInputFrame, aryRect[0], new Scalar(0, 255, 0));
                    } else {
                        // object not found : draw image border
                        Rect rectPart = new Rect(0, 0, (int)matInputFrame.size().width, (int)matInputFrame.size().height);
                        // With no face, the green outline around the whole frame shows that
                        // detection ran.
                        Imgproc.rectangle(matInputFrame, rectPart, new Scalar(0, 255, 0));
                    }
                }

                // The input frame, with its drawing, becomes the output that is reused on skipped
                // frames.
                m_matOutputFrame = matInputFrame;
            }
        } else {
            if (m_nFrameCount > 0) {
                --m_nFrameCount;
            } else {
                // Portrait processes one frame in two.
                m_nFrameCount = 1;

                // portrait: rotate the frame by -90 degrees around its center
                Mat matRotatedFrame = new Mat( (int)matInputFrame.size().width, (int)matInputFrame.size().height, matInputFrame.type(), new Scalar(0, 0, 0) );
                // An angle of -90 turns the image clockwise about its center at scale 1.
                Mat matTransformationMatrix = Imgproc.getRotationMatrix2D( new Point( matInputFrame.size().width / 2, matInputFrame.size().height / 2), -90, 1 );
                // The output keeps the input size, so for 640x480 the turned 480x640 image is
                // centered, with 80 black columns on each side and 80 rows cut off at the top and
                // bottom.
                Imgproc.warpAffine( matInputFrame, matRotatedFrame, matTransformationMatrix, new Size(matInputFrame.size().width, matInputFrame.size().height) );
                // The matrix and the previous output are released before the new frame replaces it.
                matTransformationMatrix.release();
                if(null != m_matOutputFrame)
                    m_matOutputFrame.release();
                m_matOutputFrame = matRotatedFrame;
            }
        }

        // Skipped frames return this same Mat, so the preview holds still until the next processed
        // frame.
        return m_matOutputFrame;
    }

    private BaseLoaderCallback m_objLoaderCallback = new BaseLoaderCallback(this) {
        // The success callback enables the view. Any other status goes to the base callback's
        // default handling.
        @Override
        public void onManagerConnected(int nStatus) {
            switch (nStatus) {
                case LoaderCallbackInterface.SUCCESS:
                    if (null != m_objCameraView) {
                        m_objCameraView.enableView();

                        System.out.println( "SUCCESS\n" );
                    }

                    break;

                default:
                    super.onManagerConnected(nStatus);

                    System.out.println( "ERROR?\n" );

                    break;
            }
        }
    };
}
