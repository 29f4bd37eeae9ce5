/*
 * Callbacks a map view host implements. Only two return values: the MapInfo for a string
 * identifier, and an overlay View for a placemark given its previous overlay and layout
 * parameters. onMapViewClick comes with or without coordinates.
 */
package meridian.view;

import android.graphics.Matrix;
import android.view.View;

import meridian.MeridianSDKOverlayLayoutParams;
import meridian.model.MapInfo;
import meridian.model.Placemark;

public interface MapViewListener {
	public MapInfo mapForIdentifier(String identifier);
	public View overlayForPlacemark(Placemark placemark, View oldOverlay, MeridianSDKOverlayLayoutParams parent);
	public void onMapViewPlacemarkClick(Placemark pm);
	
	public void onMapChanged(MapInfo mi);
	
	public void onMapViewLayout();
	
	public void onMapViewDestinationButtonClick();

	public void onMapViewAbortCompass();
	
	public void onMapViewClick();

	public void onMapMatrixChanged(Matrix matrix);

	public void onMapViewClick(float x, float y);

}
