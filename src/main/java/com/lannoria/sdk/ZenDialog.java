/*
 * Shows a custom dialog from a layout with a title, optional content and content tips, either one
 * or two buttons, and up to two text fields. Button texts and listeners come through the
 * constructors. The text fields and tips are set on static fields through ZenDialogBuilder, and
 * those setters must be called before show(). On its first show, onCreate sizes the view and
 * initView reads the static fields, wires the buttons and marks this dialog as latest. The builder
 * getters read the typed text until the dialog is dismissed, because dismiss then clears the
 * shared fields if this dialog still owns them.
 */
package com.lannoria.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannoria.platform.common.BaseHelper;

public class ZenDialog extends Dialog {
    private static final String TAG = "ZenDialog";

    /**
     * onCreate casts this to Activity to get a layout inflater, and setResizeContentView reads
     * display metrics from it; only the public constructors set it, so the context passed there
     * must be an Activity.
     */
    Context context;
    Button btn1st, btn2nd, btnOk;
    TextView tvTitle, tvContent;
    String title, content, btnText1st, btnText2nd;

    /**
     * In two-button mode, listener serves the first button and listener2nd the second; otherwise
     * listener serves the single OK button. Either may be null, and then the button only closes
     * the dialog.
     */
    View.OnClickListener listener, listener2nd;
    boolean isTwoButton = false;
    /**
     * These are static, so every instance shares one set of field and tip options:
     * ZenDialogBuilder writes them, initView of the next dialog created reads them, and that
     * dialog's dismiss clears them.
     */
    static String etHint1st, etHint2nd, etTip1st, etText1st, contentTips;
    static EditText editText1st, editText2nd;
    static ZenDialog latest; // the last one created: the static fields above are its own
    TextView tvContentTips;

    private ZenDialog(Context context, int theme) {
        super(context, theme);
    }

    public ZenDialog(Context context, String title, String content) {
        super(context);
        this.context = context;
        this.title = title;
        this.content = content;
    }

    private ZenDialog(Context context, boolean cancelable,
                      OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public ZenDialog(Context context, String title, String content,
                     String btnText1st, View.OnClickListener listener) {
        this(context, title, content);
        this.btnText1st = btnText1st;
        this.listener = listener;
    }

    public ZenDialog(Context context, String title, String content,
                     String btnText1st, View.OnClickListener listener1st,
                     String btnText2nd, View.OnClickListener listener2nd) {
        this(context, title, content, btnText1st, listener1st);
        this.listener2nd = listener2nd;
        this.btnText2nd = btnText2nd;
        isTwoButton = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated without a parent, so the layout's own root size is not applied; the
        // size comes from the params built below.
        View view = ((Activity)context).getLayoutInflater().inflate(R.layout.dialog_365style, null);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(
                android.graphics.Color.TRANSPARENT));
        int[] wh = setResizeContentView(view);
        addContentView(view, new RelativeLayout.LayoutParams(wh[0], wh[1]));
        initView();
    }

    private void initView() {
        // This dialog claims the static fields before reading them, which lets dismiss tell
        // whether it or a newer dialog owns them.
        latest = this;
        // Two-button mode hides the single-button bar and shows the two-button bar; the first text
        // and listener go to the button with id btn_cancel, and the second go to btn_ok.
        if (isTwoButton) {
            findViewById(R.id.dialog_bottom_1st).setVisibility(View.GONE);
            findViewById(R.id.dialog_bottom_2nd).setVisibility(View.VISIBLE);
            btn1st = (Button) findViewById(R.id.btn_cancel);
            btn1st.setText(btnText1st);
            btn1st.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(v);
                    }
                    // This runs after the listener, so the listener can still read the typed text
                    // through the builder getters before dismiss clears the shared fields.
                    dismiss();
                }
            });

            btn2nd = (Button) findViewById(R.id.btn_ok);
            btn2nd.setText(btnText2nd);
            btn2nd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener2nd != null) {
                        listener2nd.onClick(v);
                    }
                    dismiss();
                }
            });
        } else {
            btnOk = (Button) findViewById(R.id.btn_ok_single);
            // With one button and no text, the OK button is hidden and only the close button
            // remains.
            if (!TextUtils.isEmpty(btnText1st)) {
                btnOk.setText(btnText1st);
                btnOk.setVisibility(View.VISIBLE);
            } else {
                btnOk.setVisibility(View.GONE);
            }
        }

        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(title);

        tvContent = (TextView) findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(content)) {
            tvContent.setText(content);
        } else {
            tvContent.setVisibility(View.GONE);
        }
        tvContentTips = (TextView) findViewById(R.id.tv_content_tips);
        if (!TextUtils.isEmpty(contentTips)) {
            tvContentTips.setVisibility(View.VISIBLE);
            tvContentTips.setText(contentTips);
        } else {
            tvContentTips.setVisibility(View.GONE);
        }
        // The close button shuts the dialog without calling any listener.
        findViewById(R.id.btn_finish).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

        // This is wired in both modes, but in two-button mode its bar is hidden, so it only acts
        // for the single button.
        findViewById(R.id.btn_ok_single).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onClick(v);
                        }
                        dismiss();
                    }
                });

        // The fields appear only when the first hint is set, and the second field depends on the
        // first. So setDoubleEditText with an empty first hint shows neither field.
        if (!TextUtils.isEmpty(etHint1st)) {
            editText1st = (EditText) findViewById(R.id.et_1st);
            editText1st.setHint(etHint1st);
            if (!TextUtils.isEmpty(etText1st)) {
                editText1st.setText(etText1st);
            }
            editText1st.setVisibility(View.VISIBLE);

            // A length of 0 means no limit; for example, setEditTextFilters(6, true) caps the
            // field at six characters and accepts digits only.
            if (length != 0) {
                editText1st.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
            }
            // DigitsKeyListener(false, true) accepts digits and a decimal point but no sign.
            if (onlyDigits)
                editText1st.setKeyListener(new DigitsKeyListener(false, true));
            if (!TextUtils.isEmpty(etTip1st)) {
                TextView tip = (TextView) findViewById(R.id.et_1st_tip);
                tip.setText(etTip1st);
                tip.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(etHint2nd)) {
                editText2nd = (EditText) findViewById(R.id.et_2nd);
                editText2nd.setHint(etHint2nd);
                editText2nd.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * These are also shared static state; 0 and false are the defaults that dismiss restores.
     */
    static int length = 0;
    static boolean onlyDigits = false;

    /**
     * The height is the screen height divided by 1.4, and the width is four thirds of that height.
     * For a display 1080 pixels high, the height is 771 and the width is 771*4/3 = 1028, since the
     * width does not depend on the screen width.
     */
    public int[] setResizeContentView(View view) {
        DisplayMetrics dMetrics = context.getApplicationContext().getResources()
                .getDisplayMetrics();
        int height = (int) (dMetrics.heightPixels / 1.4);
        int width = height * 4 / 3;
        BaseHelper.log(TAG, dMetrics.toString());
        BaseHelper.log(TAG, "width=" + width + "height=" + height);

        return new int[]{width, height};
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (latest != this) { // a listener has opened another: the fields are that one's
            return;
        }
        // Resetting every option makes the next dialog start with only a title and content and no
        // fields.
        etText1st = null;
        etTip1st = null;
        etHint1st = null;
        etHint2nd = null;
        editText1st = null;
        editText2nd = null;
        tvContentTips = null;
        contentTips = null;
        length = 0;
        onlyDigits = false;
        latest = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event closes the dialog and is consumed; repeats from a held key
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dismiss();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * These are instance methods but they write only the static fields of ZenDialog, so any
     * builder instance configures whichever dialog is created next.
     */
    public static class ZenDialogBuilder {
        public void setContentTips(String text) {
            contentTips = text;
        }
        /**
         * This leaves etHint2nd and etText1st unchanged, so values from an earlier call still
         * apply until a dismiss clears them.
         */
        public void setEditText(String hint1st, String tip1st) {
            etHint1st = hint1st;
            etTip1st = tip1st;

        }

        public void setEditTextFilters(int maxLength, boolean digitsOnly){
            length = maxLength;
            onlyDigits = digitsOnly;
        }
        public void setEditText(String text1st, String hint1st, String tip1st) {
            setEditText(hint1st, tip1st);
            etText1st = text1st;
        }
        /**
         * This sets no tip and no starting text for the first field.
         */
        public void setDoubleEditText(String hint1st, String hint2nd) {
            etHint1st = hint1st;
            etHint2nd = hint2nd;
        }

        /**
         * Returns null when the first field was never shown or after its owning dialog was
         * dismissed, because in both cases editText1st is null.
         */
        public String getEditText1st() {
            if (editText1st != null) {

                return editText1st.getText().toString();
            }
            return null;
        }
        public String getEditText2nd() {
            if (editText2nd != null) {

                return editText2nd.getText().toString();
            }
            return null;
        }
    }
}
