/*
 * A non-cancelable dialog that shows a text with confirm and cancel buttons from dialog_confirm,
 * reports the choice to an optional listener and then dismisses itself. setContent must run before
 * hideExtras or show, because it inflates the views they look up.
 */
package com.app.ew001.views;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.app.ew001.utils.ByteUtils;
import com.bitaxon.app.ew001.wizard.freebuds.R;

public class ConfirmDialog extends Dialog {
    private ConfirmListener listener;
    /**
     * The vertical window offset applied in show; it is 0 unless set through the protected
     * constructor.
     */
    private int yOffset = 0;

    public ConfirmDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    protected ConfirmDialog(Context context, int themeResId) {
        this(context, themeResId, Gravity.CENTER, 0);
    }

    protected ConfirmDialog(Context context, int themeResId, int gravity, int yOffset) {
        super(context, themeResId);
        setCancelable(false);
        this.yOffset = yOffset;
    }

    /**
     * Hides the cancel button and its divider line, leaving confirm as the only action; it must
     * follow setContent.
     */
    public void hideExtras(){
        findViewById(R.id.cancel_btn).setVisibility(View.GONE);
        findViewById(R.id.line1).setVisibility(View.GONE);
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    public void setContent(String content, String confirm, String cancel) {
        setContentView(R.layout.dialog_confirm);
        TextView textView = findViewById(R.id.text);
        textView.setText(content);

        // An empty or null label keeps the text the layout defines for that button.
        if (!ByteUtils.isEmpty(confirm)) {
            TextView confirmButton = findViewById(R.id.confirm_btn);
            confirmButton.setText(confirm);
        }
        if(!ByteUtils.isEmpty(cancel)){
            TextView cancelButton = findViewById(R.id.cancel_btn);
            cancelButton.setText(cancel);
        }

        findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onConfirm();
                }
                // The dialog is dismissed whether or not a listener is set, and only after the
                // listener has run.
                ConfirmDialog.this.dismiss();
            }
        });
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
                ConfirmDialog.this.dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // The attributes are changed after super.show, once the window exists. The dialog spans
        // the full width, and its height wraps the content.
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.y = yOffset;
        p.width=WindowManager.LayoutParams.MATCH_PARENT;
        p.height=WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(p);
    }

    public interface ConfirmListener{
        void onConfirm();
        void onCancel();
    }
}
