/*
 * Holds one named group of vector paths from a parsed map drawing, with a shared base paint,
 * accumulated bounds and an optional repeating texture. Setting the name, directly or while
 * deserializing, loads the texture named by the base paint into a BitmapShader scaled by
 * textureScale. drawRect draws the paths whose bounds meet a rectangle, using the paint
 * getPaintLevelForLevel derives from a detail level and the group name. cleanUp detaches the
 * shader and recycles the texture. Custom writeObject and readObject keep the fields in a fixed
 * order.
 */
package meridian.util.svgparse;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import meridian.model.App;
import meridian.util.Dev;
import meridian.util.MeridianResources;

public class PathGroup implements Serializable {

	private static final long serialVersionUID = -8262606101816852880L;

	// group's base paint
	public SerializablePaint basePaint;

	/**
	 * Applied to the texture shader's matrix when buildPaints runs, so it must be set before the
	 * name.
	 */
	public float textureScale = 1.0f;
		
	// paths
	public ArrayList<SerializablePath> paths;

	// group bounds
	public SerializableRectF bounds;

	// does this group get displayed?
	public boolean hidden = false;

	// used for importing into groups property
	public int parentIndex = 0;

	private String groupName;
	private Bitmap shaderBitmap;
	private BitmapShader bs;

	public PathGroup() {
		this.basePaint = new SerializablePaint();
		this.bounds = new SerializableRectF();
		this.paths = new ArrayList<SerializablePath>();
	}

	/**
	 * Paths are culled by their bounds against rect; a null paint for this level means nothing of
	 * the group is drawn.
	 */
	public void drawRect(RectF rect, int paintIndex, float scale, Canvas c) {
		RectF scratch = new RectF();
		Paint p = getPaintLevelForLevel(paintIndex, scale);

		if (p != null) {
			if (p.getShader() != null) {
				// Textured draws hold basePaint's monitor; only untextured draws turn on
				// anti-aliasing.
				synchronized (basePaint) {
					for (SerializablePath path : paths) {
						path.computeBounds(scratch, false);
						if (RectF.intersects(rect, scratch)) {
							c.drawPath(path, p);
						}
					}
				}
				
			} else {
				p.setAntiAlias(true);
				for (SerializablePath path : paths) {
					path.computeBounds(scratch, false);
					if (RectF.intersects(rect, scratch)) {
						c.drawPath(path, p);
					}
				}
			}
		}
		Thread.yield();
	}
	
	/**
	 * Works on a copy of basePaint and clamps paintIndex to 0..7, so 9 becomes 7 and -2 becomes 0,
	 * then adjusts style, alpha, shadow and shader by group name.
	 */
	public synchronized Paint getPaintLevelForLevel(int paintIndex, float scale) {
		Paint retVal = new Paint(basePaint);
		if (bs != null) {
			retVal.setShader(bs);
		}
		
		int pi = Math.max((Math.min(paintIndex, 7)), 0);
		
		// compensate for entire map scaling by scaling paint
		if (scale < 1) {
			// Below full scale, stroke width and shadow are multiplied by density and divided by
			// scale to keep their on-screen size; at scale 0.5 a width of 1 becomes 2*DENSITY.
			retVal.setStrokeWidth(retVal.getStrokeWidth()*Dev.DENSITY/scale);
			if (basePaint.shadowStore != null) {
				// Shadow color is unpacked from shadowStoreColor's red, green and blue bytes.
				retVal.setShadowLayer((2*basePaint.shadowStore[0]*Dev.DENSITY)/scale, (basePaint.shadowStore[1]*Dev.DENSITY)/scale, (basePaint.shadowStore[2]*Dev.DENSITY)/scale, Color.rgb((basePaint.shadowStoreColor >> 16) & 0x000000FF, (basePaint.shadowStoreColor >> 8) & 0x000000FF, basePaint.shadowStoreColor & 0x000000FF));
			}
		}
		
		// hard coded depth draws, to put some things on specific layers of the map
		if (groupName == null || groupName.length() == 0) {

		} else if (groupName.compareTo("floor") == 0 || groupName.compareTo("floors") == 0 || groupName.startsWith("base_")) {
			// Resetting to basePaint discards the scale compensation above before the shadow is
			// cleared.
			retVal.set(basePaint);
			retVal.clearShadowLayer();
			retVal.setStyle(Paint.Style.FILL);
			retVal.setAlpha(255);
			switch (pi) {
			case 0:
			case 1:
				break;
			default:
				retVal.setShader(null);
				break;
			}
		} else if (groupName.compareTo("concessions") == 0 || groupName.startsWith("accent_")) {
			retVal.setStyle(Paint.Style.FILL);
			retVal.setAlpha(255);
			switch (pi) {
			case 0:
			case 1:
				break;
			default:
				retVal.clearShadowLayer();
				retVal.setShader(null);
			}
		} else if (groupName.compareTo("exterior-walls") == 0 || groupName.startsWith("outline_")) {
			retVal.setStyle(Paint.Style.STROKE);
			switch (pi) {
			case 0 :
			case 1:
			case 2:
				break;
			case 3:
			case 4:
				retVal.clearShadowLayer();
				break;
			// Levels 5 to 7 fall through into default, so they also lose the shader.
			case 5:
			case 6:
			case 7:
				retVal.clearShadowLayer();
				retVal.setAlpha(255);
			default:
				retVal.clearShadowLayer();
				retVal.setAlpha(255);
				retVal.setShader(null);
			}
		} else if (groupName.compareTo("streets") == 0 || groupName.compareTo("restrooms") == 0 || groupName.compareTo("stairs-elevators") == 0 || 
				groupName.compareTo("inaccessible") == 0 || groupName.compareTo("walkways") == 0 || groupName.compareTo("grass") == 0 ||
				groupName.compareTo("concrete") == 0 || groupName.compareTo("water") == 0 || 
				groupName.startsWith("secondaryaccent_")) {
			retVal.setStyle(Paint.Style.FILL);
			switch (pi) {
			case 0:				
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5: {
				retVal.setShader(null);
				break;
			}
			default:
				retVal.clearShadowLayer();
				retVal.setShader(null);
			}
		} else if (groupName.compareTo("interior-walls") == 0 || groupName.startsWith("secondaryoutline_")) {
			retVal.setStyle(Paint.Style.STROKE);
			switch (pi) {
			case 0: 

				break;
			case 1:
				retVal.clearShadowLayer();
				retVal.setAlpha(255);
				// Interior walls get a null paint at every level above 0, so drawRect skips them
				// there.
				retVal = null;
				break;
			default:
				retVal = null;
				break;
			}
		}		
		// END special depth things
		
		
		if (retVal != null && pi > 0) {
			// Whatever the branches chose, a shader survives only at level 0.
			retVal.setShader(null);
		}

		return retVal;
	}

	private void buildPaints(Context c) {
				// Runs only when basePaint names a texture; any exception is printed and not
				// rethrown.
				if (basePaint != null && basePaint.bitmapShaderHack != null && basePaint.bitmapShaderHack.length() != 0) {
						try {
							Matrix m;
							
							shaderBitmap = MeridianResources.getBitmapForTexture(c, basePaint.bitmapShaderHack);
							if (shaderBitmap != null) {
								m = new Matrix();
								// The texture tiles in both directions at textureScale; setting it
								// on basePaint lets every paint copied from it carry the texture.
								m.setScale(textureScale, textureScale);
								bs = new BitmapShader(shaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

								bs.setLocalMatrix(m);

								basePaint.setShader(bs);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
				}
	}

	public void cleanUp() {
			basePaint.setShader(null);
			bs = null;
			if (shaderBitmap != null) {
				shaderBitmap.recycle();
			}
	}

	public void addPath(SerializablePath path) {
		this.paths.add(path);

		RectF scratch = new RectF();
		path.computeBounds(scratch, false);

		this.bounds.union(scratch);
	}

	public String getName() {
		return groupName;
	}

	public void setName(String name) {
		// Building the shader reads App.getCurrent().context, so an app context must exist
		// whenever a name is set, deserialization included.
		this.groupName = new String(name);
		buildPaints(App.getCurrent().context);
	}
	
	/**
	 * Writes basePaint, bounds, textureScale, hidden, name, parentIndex, then a path count and
	 * each path; nulls become empty objects, an empty string or a zero count, and readObject reads
	 * in this same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		if (basePaint != null)
		{
			out.writeObject(basePaint);
		}
		else
		{
			out.writeObject(new SerializablePaint());
		}

		if (bounds != null)
		{
			out.writeObject(bounds);
		}
		else
		{
			out.writeObject(new SerializableRectF());
		}
		
		out.writeFloat(textureScale);

		out.writeBoolean(hidden);

		if (groupName != null)
		{
			out.writeObject(groupName);
		}
		else
		{
			out.writeObject("");
		}
		
		out.writeInt(parentIndex);

		if (paths != null && paths.size() > 0)
		{
			out.writeInt(paths.size());
			for (SerializablePath i : paths)
			{
				out.writeObject(i);
			}
		}
		else
		{
			out.writeInt(0);
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		basePaint = (SerializablePaint)in.readObject();
		bounds = (SerializableRectF)in.readObject();
		textureScale = in.readFloat();
		hidden = in.readBoolean();
		// Going through setName rebuilds the texture shader using the textureScale read just
		// above.
		setName((String)in.readObject());
		parentIndex = in.readInt();
		
		// Deserialization runs neither this class's constructor nor its field initializers, so
		// paths starts out null.
		if (paths == null)
		{
			paths = new ArrayList<SerializablePath>();
		}
		
		int pathCount = in.readInt();
		for (int i=0;i<pathCount;i++)
		{
			this.paths.add((SerializablePath)in.readObject());
		}
	}
}
