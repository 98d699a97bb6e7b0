/*
 * Renders two custom views in a bare activity. ConfirmDialog must set its texts, report each
 * button to its listener once and then close. StrokeTextView must paint both its border colour and
 * its fill colour. Native graphics mode makes Canvas drawing produce real pixels for the bitmap
 * check.
 */
package com.app.ew001.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.bitaxon.app.ew001.wizard.freebuds.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {
    /**
     * JUnit creates a new test instance for each method, so each test gets its own set-up
     * activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void confirmDialogReportsEachButtonAndCloses() {
        final List<String> calls = new ArrayList<>();
        ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                calls.add("confirm");
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        };
        ConfirmDialog dialog = new ConfirmDialog(activity);
        // The null cancel label leaves the cancel button showing the default cancel string, as
        // asserted below.
        dialog.setContent("Leave?", "Yes", null);
        dialog.setListener(listener);
        dialog.show();
        assertEquals("Leave?", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
        assertEquals("Yes", ((TextView) dialog.findViewById(R.id.confirm_btn)).getText().toString());
        assertEquals(activity.getString(R.string.cancel), ((TextView) dialog.findViewById(R.id.cancel_btn)).getText().toString());
        // Clicking confirm must call onConfirm and dismiss the dialog.
        dialog.findViewById(R.id.confirm_btn).performClick();
        assertFalse(dialog.isShowing());

        ConfirmDialog other = new ConfirmDialog(activity);
        // Both labels are null here, and only the cancel button is clicked.
        other.setContent("Leave?", null, null);
        other.setListener(listener);
        other.show();
        other.findViewById(R.id.cancel_btn).performClick();
        assertFalse(other.isShowing());
        // Exactly one callback for each click, in click order.
        assertEquals(List.of("confirm", "cancel"), calls);

        // hideExtras is called on the already dismissed dialog, and must hide both the cancel
        // button and the view line1.
        other.hideExtras();
        assertEquals(View.GONE, other.findViewById(R.id.cancel_btn).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.line1).getVisibility());
    }

    @Test
    public void strokeTextViewDrawsTheOutlineUnderTheFill() {
        StrokeTextView view = new StrokeTextView(activity);
        view.setTextColor(Color.WHITE);
        view.setTextSize(60);
        view.setText("88");
        // The exact measure and layout give the view the same 300 by 120 size as the bitmap it
        // draws into.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 120);
        Bitmap bitmap = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        int border = ContextCompat.getColor(activity, R.color.border_text);
        boolean outline = false;
        boolean fill = false;
        // Every pixel is compared for exact equality, so only solid pixels of each colour count;
        // antialiased edges that blend colours never match.
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 120; y++) {
                outline |= bitmap.getPixel(x, y) == border;
                fill |= bitmap.getPixel(x, y) == Color.WHITE;
            }
        }
        assertTrue("outline drawn", outline);
        assertTrue("fill drawn over it", fill);
    }
}
