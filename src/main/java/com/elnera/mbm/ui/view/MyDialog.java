/*
 * Builds a custom alert dialog. The Builder collects a title, a message or a custom content view,
 * button texts with their listeners, and a cancelable flag. create() inflates alert_dialog in the
 * MyDialog style, hides each button that has no text, fills in the title and body, and sets the
 * window width to 85% of Constant.screenWidth. create() only builds the dialog, so the caller must
 * still show it.
 */
package com.elnera.mbm.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elnera.mbm.R;
import com.elnera.mbm.data.Constant;
import com.elnera.mbm.util.StringUtil;

public class MyDialog extends Dialog {
    public MyDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private boolean isCancelable;
        private String message;
        DialogInterface.OnClickListener negativeButtonClickListener;
        private String negativeButtonText;
        DialogInterface.OnClickListener positiveButtonClickListener;
        private String positiveButtonText;
        private String title;
        /**
         * Set directly by callers and used only when no message is set.
         */
        public View contentView = null;
        private Context context = null;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int message) {
            // The resource text must be a plain String for this cast to succeed.
            this.message = (String) this.context.getText(message);
            return this;
        }

        /**
         * Returns void, so it cannot be chained. The default of false makes the dialog ignore back
         * presses and outside touches.
         */
        public void setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
        }

        public Builder setPositiveButton(int positiveButtonText, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = (String) this.context.getText(positiveButtonText);
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = (String) this.context.getText(negativeButtonText);
            this.negativeButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = negativeButtonText;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public MyDialog create() {
            final MyDialog dialog = new MyDialog(this.context, R.style.MyDialog);
            dialog.setContentView(R.layout.alert_dialog);
            dialog.setCancelable(this.isCancelable);
            dialog.setCanceledOnTouchOutside(this.isCancelable);
            Button okButton = (Button) dialog.findViewById(R.id.ok_button);
            Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);
            if (this.positiveButtonText != null) {
                okButton.setText(this.positiveButtonText);
                // A button with text but no listener is shown and does nothing on click. Listeners
                // get -1 or -2, DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, and must
                // dismiss the dialog themselves.
                if (this.positiveButtonClickListener != null) {
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Builder.this.positiveButtonClickListener.onClick(dialog, -1);
                        }
                    });
                }
            } else {
                okButton.setVisibility(View.GONE);
            }
            if (this.negativeButtonText != null) {
                cancelButton.setText(this.negativeButtonText);
                if (this.negativeButtonClickListener != null) {
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Builder.this.negativeButtonClickListener.onClick(dialog, -2);
                        }
                    });
                }
            } else {
                cancelButton.setVisibility(View.GONE);
            }
            if (!StringUtil.isEmptyString(this.title)) {
                ((TextView) dialog.findViewById(R.id.title)).setText(this.title);
            }
            // A non-empty message takes priority. Otherwise contentView replaces every child of
            // the content area at wrap-content size.
            if (!StringUtil.isEmptyString(this.message)) {
                ((TextView) dialog.findViewById(R.id.message)).setText(this.message);
            } else if (this.contentView != null) {
                LinearLayout content_view = (LinearLayout) dialog.findViewById(R.id.content);
                content_view.removeAllViews();
                content_view.addView(this.contentView, new RelativeLayout.LayoutParams(-2, -2));
            }
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // For example, a screen width of 1080 gives a dialog width of 918.
            lp.width = (int) (Constant.screenWidth * 0.85d);
            window.setAttributes(lp);
            return dialog;
        }
    }
}
