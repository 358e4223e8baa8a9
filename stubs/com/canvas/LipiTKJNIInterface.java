/*
 * Stand-in for the LipiTK native handwriting recognizer, which is not served. It reads digit
 * templates from <lipiDirectory>/projects/<project>/digits.txt, unpacked from the app's assets, and
 * ranks them by their distance to the drawn stroke once both are resampled and normalised.
 * Template lines read "id digit x,y x,y ...", with coordinates in a unit square.
 */
package com.canvas;

import android.graphics.PointF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LipiTKJNIInterface {

    private static final int SAMPLES = 32;

    private final String lipiDirectory;
    private final String project;
    private final Map<Integer, Integer> symbols = new HashMap<>();
    private final Map<Integer, float[][]> templates = new HashMap<>();

    public LipiTKJNIInterface(String lipiDirectory, String project) {
        this.lipiDirectory = lipiDirectory;
        this.project = project;
    }

    public void initialize() {
        File file = new File(lipiDirectory, "projects/" + project + "/digits.txt");
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length < 4) {
                    continue;
                }
                List<PointF> points = new ArrayList<>();
                for (int i = 2; i < parts.length; i++) {
                    String[] xy = parts[i].split(",");
                    points.add(new PointF(Float.parseFloat(xy[0]), Float.parseFloat(xy[1])));
                }
                int id = Integer.parseInt(parts[0]);
                symbols.put(id, Integer.parseInt(parts[1]));
                templates.put(id, normalise(points));
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Recognizer data missing or unreadable: " + file, e);
        }
        if (templates.isEmpty()) {
            throw new IllegalStateException("No templates in " + file);
        }
    }

    /**
     * Candidates ordered from the nearest template; a stroke with fewer than two points has none.
     */
    public LipitkResult[] recognize(Stroke[] strokes) {
        List<PointF> points = new ArrayList<>();
        for (Stroke stroke : strokes) {
            for (int i = 0; i < stroke.getNumberOfPoints(); i++) {
                points.add(stroke.getPointAt(i));
            }
        }
        if (points.size() < 2) {
            return new LipitkResult[0];
        }
        float[][] drawn = normalise(points);
        List<LipitkResult> results = new ArrayList<>();
        for (Map.Entry<Integer, float[][]> template : templates.entrySet()) {
            float distance = Math.min(distance(drawn, template.getValue(), false),
                    distance(drawn, template.getValue(), true));
            results.add(new LipitkResult(template.getKey(), 1f / (1f + distance)));
        }
        LipitkResult[] sorted = results.toArray(new LipitkResult[0]);
        Arrays.sort(sorted, new Comparator<LipitkResult>() {
            @Override
            public int compare(LipitkResult a, LipitkResult b) {
                return Float.compare(b.Confidence, a.Confidence);
            }
        });
        return sorted;
    }

    public int getSymbolByCode(int id) {
        Integer symbol = symbols.get(id);
        return symbol == null ? -1 : symbol;
    }

    /**
     * Mean distance between matching points; reversed compares the drawing read backwards, so the
     * direction it was drawn in does not matter.
     */
    private static float distance(float[][] a, float[][] b, boolean reversed) {
        float sum = 0;
        for (int i = 0; i < SAMPLES; i++) {
            float[] p = a[reversed ? SAMPLES - 1 - i : i];
            sum += Math.hypot(p[0] - b[i][0], p[1] - b[i][1]);
        }
        return sum / SAMPLES;
    }

    /**
     * Resamples to SAMPLES points evenly spaced along the path, centres them on their mean and
     * scales the longer side of their box to 1, keeping the shape's proportions.
     */
    private static float[][] normalise(List<PointF> points) {
        float length = 0;
        for (int i = 1; i < points.size(); i++) {
            length += segment(points, i);
        }
        float[][] result = new float[SAMPLES][2];
        int index = 1;
        float walked = 0;
        for (int s = 0; s < SAMPLES; s++) {
            float target = length * s / (SAMPLES - 1);
            while (index < points.size() - 1 && walked + segment(points, index) < target) {
                walked += segment(points, index);
                index++;
            }
            PointF from = points.get(index - 1);
            PointF to = points.get(index);
            float part = segment(points, index) == 0 ? 0 : Math.min(1f, (target - walked) / segment(points, index));
            result[s][0] = from.x + (to.x - from.x) * part;
            result[s][1] = from.y + (to.y - from.y) * part;
        }
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        float meanX = 0, meanY = 0;
        for (float[] p : result) {
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
            meanX += p[0] / SAMPLES;
            meanY += p[1] / SAMPLES;
        }
        float size = Math.max(Math.max(maxX - minX, maxY - minY), 1e-6f);
        for (float[] p : result) {
            p[0] = (p[0] - meanX) / size;
            p[1] = (p[1] - meanY) / size;
        }
        return result;
    }

    private static float segment(List<PointF> points, int index) {
        PointF a = points.get(index - 1);
        PointF b = points.get(index);
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }
}
