/*
 * Path that records each moveTo, lineTo, quadTo, cubicTo and close call in a list of float arrays.
 * It forwards each call to Path. Only the list is serialized. On reading, a fresh Path is rebuilt
 * by replaying the list in order.
 */
package meridian.util.svgparse;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A Path that can be written to a stream: it records its drawing calls and replays them when
 * read.
 */
public class SerializablePath extends Path implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Stored as the first float of each entry. Small integers survive the float round trip
     * exactly, so the cast in readObject gets them back.
     */
    private static final int MOVE = 0, LINE = 1, QUAD = 2, CUBIC = 3, CLOSE = 4;

    /** Each call: its kind, then its coordinates. */
    private ArrayList<float[]> calls = new ArrayList<float[]>();

    @Override
    public void moveTo(float x, float y) {
        // Recorded before delegating, so the list follows the drawn path call for call.
        calls.add(new float[] {MOVE, x, y});
        super.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        calls.add(new float[] {LINE, x, y});
        super.lineTo(x, y);
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        calls.add(new float[] {QUAD, x1, y1, x2, y2});
        super.quadTo(x1, y1, x2, y2);
    }

    @Override
    public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
        calls.add(new float[] {CUBIC, x1, y1, x2, y2, x3, y3});
        super.cubicTo(x1, y1, x2, y2, x3, y3);
    }

    @Override
    public void close() {
        calls.add(new float[] {CLOSE});
        super.close();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores calls. Path's own state is not serialized, so the path starts empty until the
        // replay.
        in.defaultReadObject();
        for (float[] c : calls) {
            switch ((int) c[0]) {
            case MOVE:
                // The replay goes through super so it does not record the calls again and double
                // the list.
                super.moveTo(c[1], c[2]);
                break;
            case LINE:
                super.lineTo(c[1], c[2]);
                break;
            case QUAD:
                super.quadTo(c[1], c[2], c[3], c[4]);
                break;
            case CUBIC:
                super.cubicTo(c[1], c[2], c[3], c[4], c[5], c[6]);
                break;
            // CLOSE, and any other code, closes the current contour.
            default:
                super.close();
            }
        }
    }
}
