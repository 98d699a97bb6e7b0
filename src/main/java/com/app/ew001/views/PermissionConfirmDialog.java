/*
 * A non-cancelable dialog, anchored at the bottom, that asks the user to confirm permissions. It
 * shows bold keywords in its title and content and a clickable link to the user agreement.
 * initViews inflates dialog_permission_confirm, stores the views and wires both buttons, so it
 * must run before show. Each show applies the window layout, then bolds the keywords in the texts
 * the layout supplied and appends the agreement link.
 */
package com.app.ew001.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.ew001.activity.UserAgreementActivity;
import com.app.ew001.utils.ByteUtils;
import com.bitaxon.app.ew001.wizard.freebuds.R;

public class PermissionConfirmDialog extends Dialog {
    private CheckBox checkBox;
    private TextView contentView;
    private TextView confirmButton;
    private TextView titleView;
    private TextView agreementView;
    private boolean checkRequired;
    private PermissionListener listener;
    /**
     * The public constructor chains down to gravity BOTTOM and offset 0. Both are applied to the
     * window in show.
     */
    private int yOffset = 0;
    private int gravity;

    public PermissionConfirmDialog(Context context) {
        this(context, R.style.V5_AlertDialog);
    }

    private PermissionConfirmDialog(Context context, int themeResId) {
        this(context, themeResId, Gravity.BOTTOM, 0);
    }

    private PermissionConfirmDialog(Context context, int themeResId, int gravity, int yOffset) {
        super(context, themeResId);
        setCancelable(false);
        this.yOffset = yOffset;
        this.gravity = gravity;
    }

    /**
     * Appends the text as a single clickable span over its full length, added after whatever the
     * view already holds. LinkMovementMethod is needed for the span to receive taps. Highlight
     * color 0 is transparent, so a tap shows no highlight box. Empty text adds nothing.
     */
    private void appendClickableSpan(TextView textView, String text, ClickableSpan clickableSpan) {
        if (!ByteUtils.isEmpty(text)) {
            SpannableString value = new SpannableString(text);
            value.setSpan(clickableSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setHighlightColor(0);
            textView.append(value);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Bolds each non-overlapping match of keyword in content and sets the result. For keyword "ab"
     * in "abcab", matches at 0 and 3 give bold ranges 0-2 and 3-5. Empty content leaves the view
     * untouched, and an empty or absent keyword sets the plain content.
     */
    private static void highlightKeyword(TextView textView, String keyword, String content) {
        if (ByteUtils.isEmpty(content)) {
            return;
        }
        if (ByteUtils.isEmpty(keyword)) {
            textView.setText(content);
            return;
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(content);
        int curIndex = content.indexOf(keyword);
        if (curIndex < 0) {
            textView.setText(content);
            return;
        }
        // The search resumes after the end of each match, so "aaa" with keyword "aa" bolds only
        // 0-2. indexOf returning -1 ends the loop.
        while (curIndex < content.length() && curIndex >= 0) {
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), curIndex, curIndex + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(spannableStringBuilder);
            curIndex = content.indexOf(keyword, curIndex + keyword.length());
        }
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    public void initViews(boolean checkRequired) {
        this.checkRequired = checkRequired;
        setContentView(R.layout.dialog_permission_confirm);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        contentView = (TextView) findViewById(R.id.content);
        titleView = (TextView) findViewById(R.id.title);
        confirmButton = (TextView) findViewById(R.id.confirm_btn);
        agreementView = (TextView) findViewById(R.id.user_agreement);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onConfirm();
                }
                PermissionConfirmDialog.this.dismiss();
            }
        });
        // The cancel button is looked up rather than stored, since only its click is needed.
        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onCancel();
                }
                PermissionConfirmDialog.this.dismiss();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // getWindow and its attributes are null-checked before the gravity, offset and size are
        // applied.
        if (null != getWindow()) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            if (null != p) {
                p.gravity = gravity;
                p.y = yOffset;
                p.width = WindowManager.LayoutParams.MATCH_PARENT;
                p.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getWindow().setAttributes(p);
            }
        }
        // The current text from the layout is read back and re-set with the keyword in bold.
        highlightKeyword(contentView, this.getContext().getResources().getString(R.string.permission_confirm_keyword), contentView.getText().toString());
        highlightKeyword(titleView, this.getContext().getResources().getString(R.string.permission_confirm_title_keyword), titleView.getText().toString());
        appendClickableSpan(agreementView, this.getContext().getResources().getString(R.string.permission_confirm_user_agreement_keyword), new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // Opens the user agreement screen with the dialog's context.
                PermissionConfirmDialog.this.getContext().startActivity(new Intent(getContext(), UserAgreementActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint textPaint) {
                // super runs first to keep the default link state, and then the color and
                // underline are forced.
                super.updateDrawState(textPaint);
                textPaint.setColor(getContext().getResources().getColor(R.color.emui_hyperlink));
                textPaint.setUnderlineText(true);
            }
        });
    }

    public interface PermissionListener {
        void onConfirm();
        void onCancel();
    }
}
