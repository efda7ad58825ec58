// Stand-in for the camera preview, a device part (not the real view; it shows nothing): keeps the
// decoder's region of interest that it is given.
package com.manateeworks.cameramanager;

public class PartialView {
    private int[] decoderROI;
    private boolean percentage;

    public void setDecoderROI(int[] roi, boolean usePercentage, boolean apply) {
        if (apply) {
            decoderROI = roi.clone();
            percentage = usePercentage;
        }
    }
}
