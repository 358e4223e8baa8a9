/*
 * Stand-in for the LipiTK handwriting recognizer's result (the native library is not served): a
 * candidate's template id and how close the drawing came to it.
 */
package com.canvas;

public class LipitkResult {

    public int Id;

    public float Confidence;

    public LipitkResult(int id, float confidence) {
        Id = id;
        Confidence = confidence;
    }
}
