/*
 * Checks the Kotlin map and view helpers: booleanValue must read a flag stored as the Double 1.0
 * as true, and each background helper must give a bare View a GradientDrawable that carries the
 * colour or radius it was asked for.
 */
package net.calneto.wkapp.extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import net.calneto.wkapp.AppCase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** The map and view helpers that the screens read replies and draw with. */
public class ExtTest extends AppCase {

    @Test
    public void aNumericFlagParsedAsDoubleReadsAsABoolean() {
        // Gson, which the list pages parse with, gives every number as a Double
        assertTrue(ExtMapKt.booleanValue(Collections.singletonMap("isokJoin", 1.0), "isokJoin"));
    }

    @Test
    public void backgroundHelpersDrawOnAViewWithoutBackground() {
        // Each helper gets its own new View, so none of them finds a drawable left by another; the
        // casts fail the test if the helper set anything other than a GradientDrawable.
        View solid = new View(RuntimeEnvironment.getApplication());
        ExtViewKt.setSolidColor(solid, Color.RED);
        assertEquals(Color.RED, ((GradientDrawable) solid.getBackground()).getColor().getDefaultColor());
        View stroked = new View(RuntimeEnvironment.getApplication());
        // Only the drawable's type is checked for the stroke helper.
        ExtViewKt.setStroke(stroked, 2, Color.BLUE);
        assertTrue(stroked.getBackground() instanceof GradientDrawable);
        View rounded = new View(RuntimeEnvironment.getApplication());
        ExtViewKt.setCornerRadius(rounded, 8f);
        // A delta of 0f asks for the radius to be exactly 8.
        assertEquals(8f, ((GradientDrawable) rounded.getBackground()).getCornerRadius(), 0f);
    }
}
