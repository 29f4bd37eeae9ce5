/*
 * RectF whose four edges are written and read as floats, because RectF itself is not serializable.
 */
package meridian.util.svgparse;

import android.graphics.RectF;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A RectF that can be written to a stream.
 */
public class SerializableRectF extends RectF implements Serializable {
    private static final long serialVersionUID = 1L;

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeFloat(left);
        out.writeFloat(top);
        out.writeFloat(right);
        out.writeFloat(bottom);
    }

    private void readObject(ObjectInputStream in) throws IOException {
        set(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
    }
}
