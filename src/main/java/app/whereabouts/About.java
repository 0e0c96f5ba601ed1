package app.whereabouts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared "About" dialog — look, structure and text are identical wherever called from.
 * The app's own details (emoji, name, version, tagline) are passed in; contact info
 * lives here.
 */
public final class About {

    private static final String DOC_URL = "https://example.com/whereabouts/docs";
    private static final String GIFT_EN =
            "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation";
    private static final String PAYPAL_URL = "https://paypal.me/examplepayee";
    private static final String REVOLUT_URL = "https://revolut.me/examplepayee";
    private static final String TERMS_EN =
            "This software is provided free of charge for personal, non-commercial use only. Commercial use — including use within a business, resale, or bundling with a paid product — requires a separate license. Contact %s to purchase a commercial license.";
    private static final String WISE_URL = "https://wise.com/pay/me/examplepayee";
    private static final int BG    = Color.parseColor("#1B232C"),
            FG    = Color.parseColor("#E8EAED"),
            DIM   = Color.parseColor("#9AA5B1"),
            ACCENT = Color.parseColor("#5AB0FF"),
            SEP   = Color.parseColor("#3A4654"),
            BOX   = Color.parseColor("#232D38");

    /** Localized strings by index; rows are English, Swedish and Russian. */
    private static final String[][] TEXT = {
            {
                    "Created by  Alex \"Kit\" Berg",
                    "View documentation",
                    "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
                    "Close",
                    "No app can open the link.",
                    "Swish is not installed on this phone.",
                    "Vipps is not installed on this phone.",
                    "Vipps opened. Paste the number as the recipient (long-press the number field > Paste).",
                    "Terms of use (full text)",
                    "Check for updates",
                    "Could not open the app.",
            },
            {
                    "Skapad av  Alex \"Kit\" Berg",
                    "Visa dokumentation",
                    "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
                    "Stäng",
                    "Ingen app kan öppna länken.",
                    "Swish är inte installerat på den här telefonen.",
                    "Vipps är inte installerat på den här telefonen.",
                    "Vipps öppnades. Klistra in numret som mottagare (håll länge i nummerfältet > Klistra in).",
                    "Användarvillkor (hela texten)",
                    "Sök efter uppdateringar",
                    "Kunde inte öppna appen.",
            },
            {
                    "Автор:  Alex \"Kit\" Berg",
                    "Открыть документацию",
                    "Focusing on us instead of cha-ching\nbut if you like %s, you are welcome to send a token of appreciation",
                    "Закрыть",
                    "Нет приложения для открытия ссылки.",
                    "Swish не установлен на этом телефоне.",
                    "Vipps не установлен на этом телефоне.",
                    "Vipps открыт. Вставьте номер как получателя (долгое нажатие в поле номера > Вставить).",
                    "Условия использования (полный текст)",
                    "Проверить обновления",
                    "Не удалось открыть приложение.",
            },
    };

    private About() {}

    private static String t(int i) {
        String lang = java.util.Locale.getDefault().getLanguage();
        int l = "sv".equals(lang) ? 1 : "ru".equals(lang) ? 2 : 0;
        return TEXT[l][i];
    }

    private static int dp(Activity a, float v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    private static TextView label(Activity a, CharSequence text, float sp, int color,
                                  boolean bold, boolean italic) {
        TextView v = new TextView(a);
        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(color);
        v.setGravity(Gravity.CENTER);
        v.setTypeface(v.getTypeface(),
                bold && italic ? Typeface.BOLD_ITALIC : bold ? Typeface.BOLD
                        : italic ? Typeface.ITALIC : Typeface.NORMAL);
        return v;
    }

    private static TextView link(Activity a, String text, final String url) {
        TextView v = label(a, text, 15, ACCENT, false, false);
        v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        v.setMinHeight(dp(a, 44));                     // приличная зона нажатия
        v.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        v.setClickable(true);
        v.setOnClickListener(view -> {
            try {
                a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                android.widget.Toast.makeText(a, t(4),
                        android.widget.Toast.LENGTH_SHORT).show();
            }
        });
        return v;
    }

    private static TextView action(Activity a, String text, final Runnable what) {
        TextView v = label(a, text, 15, ACCENT, false, false);
        v.setPaintFlags(v.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        v.setMinHeight(dp(a, 44));
        v.setPadding(dp(a, 12), dp(a, 4), dp(a, 12), dp(a, 4));
        v.setClickable(true);
        v.setOnClickListener(view -> what.run());
        return v;
    }

    private static View separator(Activity a, int topMargin) {
        View v = new View(a);
        v.setBackgroundColor(SEP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, Math.max(1, dp(a, 1)));
        lp.setMargins(dp(a, 20), dp(a, topMargin), dp(a, 20), 0);
        v.setLayoutParams(lp);
        return v;
    }

    private static LinearLayout.LayoutParams margin(Activity a, int top, int bottom) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(a, 16), dp(a, top), dp(a, 16), dp(a, bottom));
        return lp;
    }

    public static void show(final Activity a, String emoji, String name,
                            String version, String tagline) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(BG);
        bg.setCornerRadius(dp(a, 16));
        col.setBackground(bg);
        col.setPadding(0, dp(a, 14), 0, dp(a, 14));

        col.addView(label(a, emoji, 40, ACCENT, false, false), margin(a, 4, 0));
        col.addView(label(a, name, 24, ACCENT, true, false), margin(a, 0, 0));

        col.addView(label(a, version.isEmpty() ? tagline : tagline + "\n" + version,
                13, DIM, false, true), margin(a, 2, 12));

        col.addView(separator(a, 0));

        col.addView(label(a, t(0), 15, FG, true, false), margin(a, 14, 0));

        col.addView(link(a, t(1), DOC_URL), margin(a, 6, 2));

        col.addView(separator(a, 10));

        col.addView(label(a, String.format(java.util.Locale.US, t(2), name),
                13, DIM, false, true), margin(a, 12, 6));

        // Swish and Vipps are shown only when available.
        LinearLayout giftBox = new LinearLayout(a);
        giftBox.setOrientation(LinearLayout.VERTICAL);
        giftBox.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable fb = new GradientDrawable();
        fb.setColor(BOX);
        fb.setCornerRadius(dp(a, 10));
        giftBox.setBackground(fb);
        giftBox.setPadding(dp(a, 12), dp(a, 6), dp(a, 12), dp(a, 6));
        if (Pay.swishAvailable()) {
            giftBox.addView(action(a, "Swish", () -> {
                int r = Pay.openSwish(a, name);
                if (r != 0) android.widget.Toast.makeText(a,
                        t(r == 1 ? 5 : 10), android.widget.Toast.LENGTH_LONG).show();
            }));
        }
        if (Pay.vippsAvailable()) {
            giftBox.addView(action(a, "Vipps", () -> {
                int r = Pay.openVipps(a);
                android.widget.Toast.makeText(a,
                        t(r == 0 ? 7 : r == 1 ? 6 : 10),
                        android.widget.Toast.LENGTH_LONG).show();
            }));
        }
        giftBox.addView(link(a, "Revolut", REVOLUT_URL));
        giftBox.addView(link(a, "PayPal",  PAYPAL_URL));
        giftBox.addView(link(a, "Wise",    WISE_URL));
        col.addView(giftBox, margin(a, 0, 8));

        col.addView(separator(a, 6));

        String terms = String.format(java.util.Locale.US, TERMS_EN, a.getString(R.string.contact_email));
        col.addView(label(a, terms, 11, DIM, false, false), margin(a, 10, 0));

        col.addView(action(a, t(8),  () -> License.show(a)), margin(a, 2, 0));
        col.addView(action(a, t(9),  () -> UpdateCheck.status(a)), margin(a, 0, 8));

        android.widget.ScrollView sv = new android.widget.ScrollView(a);
        sv.addView(col);

        final AlertDialog dialog = new AlertDialog.Builder(a)
                .setView(sv)
                .create();

        TextView close = label(a, t(3), 15, FG, true, false);
        close.setMinHeight(dp(a, 44));
        close.setMinWidth(dp(a, 120));
        GradientDrawable cb = new GradientDrawable();
        cb.setColor(SEP);
        cb.setCornerRadius(dp(a, 10));
        close.setBackground(cb);
        close.setPadding(dp(a, 24), dp(a, 10), dp(a, 24), dp(a, 10));
        close.setClickable(true);
        close.setOnClickListener(v -> dialog.dismiss());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cp.gravity = Gravity.CENTER_HORIZONTAL;
        cp.topMargin = dp(a, 4);
        col.addView(close, cp);

        // transparent dialog window so only the rounded background shows
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.show();
    }
}
