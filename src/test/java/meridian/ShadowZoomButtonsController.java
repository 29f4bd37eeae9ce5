/*
 * Robolectric shadow that intercepts the ZoomButtonsController(View) constructor and runs the
 * framework's own code for it on the shadowed instance.
 */
package meridian;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Restores the framework's own ZoomButtonsController constructor, which Robolectric empties. */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
    /**
     * Robolectric injects the instance being shadowed here.
     */
    @RealObject
    private ZoomButtonsController realObject;

    @Implementation
    protected void __constructor__(View ownerView) {
        // ClassParameter selects the one-View overload so reflection finds that constructor.
        Shadow.invokeConstructor(ZoomButtonsController.class, realObject, ClassParameter.from(View.class, ownerView));
    }
}
