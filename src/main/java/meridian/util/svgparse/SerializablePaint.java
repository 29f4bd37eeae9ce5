package meridian.util.svgparse;

import android.graphics.Paint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Paint that can be written to a stream: its colour, style and stroke width, its shadow and the
 * name of its texture.
 */
public class SerializablePaint extends Paint implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Shadow radius, dx and dy. */
    public float[] shadowStore;
    public int shadowStoreColor;
    /** Name of the texture drawable the paint fills with. */
    public String bitmapShaderHack;

    /**
     * Paint is not Serializable, so only these fields are written; any other Paint setting comes
     * back as a new Paint's default. Writes must stay in the order readObject reads them.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(getColor());
        // Style goes as its ordinal and comes back through Style.values().
        out.writeInt(getStyle().ordinal());
        out.writeFloat(getStrokeWidth());
        // shadowStore and the texture name may be null.
        out.writeObject(shadowStore);
        out.writeInt(shadowStoreColor);
        out.writeObject(bitmapShaderHack);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        setColor(in.readInt());
        setStyle(Style.values()[in.readInt()]);
        setStrokeWidth(in.readFloat());
        // The shadow and texture are restored as fields only; no shadow layer or shader is set on
        // the paint here.
        shadowStore = (float[]) in.readObject();
        shadowStoreColor = in.readInt();
        bitmapShaderHack = (String) in.readObject();
    }
}
