// Stand-in: obfuscated outside dialog builder family, written from its callers. a_3 is an
// AlertDialog.Builder with a title, an icon with its colour, a dialog type (b_2) that gives a
// default icon and colour, and a one-method listener (c_2) called when the dialog is dismissed.
package android.app;

import android.content.Context;
import android.content.DialogInterface;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;

public final class a_2 {

    private a_2() {
    }

    public enum b_2 {
        DEFAULT(null, 0),
        SUCCESS_DIALOG(FontAwesomeIcons.fa_check_circle, 0xFF4CAF50),
        WARNING_DIALOG(FontAwesomeIcons.fa_exclamation_triangle, 0xFFFF9800),
        ERROR_DIALOG(FontAwesomeIcons.fa_times_circle, 0xFFF44336),
        CUSTOM_DIALOG(null, 0xFF607D8B);

        final FontAwesomeIcons icon;
        final int color;

        b_2(FontAwesomeIcons icon, int color) {
            this.icon = icon;
            this.color = color;
        }
    }

    public interface c_2 {
        void a(DialogInterface dialog);
    }

    public static class a_3 extends AlertDialog.Builder {
        private FontAwesomeIcons icon;
        private Integer iconColor;
        private b_2 type = b_2.DEFAULT;
        private c_2 dismissListener;

        public a_3(Context context, int themeResId) {
            super(context, themeResId);
        }

        public a_3 a(int titleRes) {
            setTitle(titleRes);
            return this;
        }

        public a_3 a(CharSequence title) {
            setTitle(title);
            return this;
        }

        public a_3 a(FontAwesomeIcons icon) {
            this.icon = icon;
            return this;
        }

        public a_3 b(int color) {
            this.iconColor = color;
            return this;
        }

        public a_3 a(b_2 type) {
            this.type = type != null ? type : b_2.DEFAULT;
            return this;
        }

        public a_3 a(c_2 listener) {
            this.dismissListener = listener;
            return this;
        }

        @Override
        public AlertDialog create() {
            // An icon set on the builder wins over the type's own icon; the same for the colour.
            FontAwesomeIcons shownIcon = icon != null ? icon : type.icon;
            if (shownIcon != null) {
                setIcon(new IconDrawable(getContext(), shownIcon).color(iconColor != null ? iconColor : type.color).sizeDp(32));
            }
            AlertDialog dialog = super.create();
            if (dismissListener != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        dismissListener.a(d);
                    }
                });
            }
            return dialog;
        }
    }
}
