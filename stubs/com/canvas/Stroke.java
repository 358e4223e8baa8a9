/*
 * Stand-in for the LipiTK handwriting recognizer's stroke (the native library is not served):
 * the points of one drawing, in the order they were drawn.
 */
package com.canvas;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class Stroke {

    private final List<PointF> points = new ArrayList<>();

    public void addPoint(PointF point) {
        points.add(point);
    }

    public int getNumberOfPoints() {
        return points.size();
    }

    public PointF getPointAt(int index) {
        return points.get(index);
    }
}
