package com.telderix.mobile.hke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanyShotsScratchTest {
    static void idle(long ms) throws Exception {
        for (long t = 0; t < ms; t += 50) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }
    static void shot(Activity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
        Bitmap b = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500));
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/build-company/shots/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    Activity open(Activity from, String name) throws Exception {
        Intent i = shadowOf(from).getNextStartedActivity();
        System.out.println("SHOT " + name + " " + i + " " + i.getExtras());
        Activity a = (Activity) Robolectric.buildActivity((Class) Class.forName(i.getComponent().getClassName()), i).setup().get();
        idle(3000);
        android.widget.ListView l = a.findViewById(R.id.headline_list_view);
        if (l != null) { l.setLayoutAnimation(null); for (int c = 0; c < l.getChildCount(); c++) { View ch = l.getChildAt(c); System.out.println("ROW " + ch.getAnimation() + " " + ch.getAlpha() + " " + ((android.widget.TextView) ch.findViewById(R.id.headline_text_content)).getText()); ch.clearAnimation(); } }
        shot(a, name);
        return a;
    }
    @Test
    public void screens() throws Exception {
        StubServer.start();
        Intent q = new Intent(RuntimeEnvironment.getApplication(), QuoteDetailActivity.class).putExtra("code", "0005.HK").putExtra("number", "0005.HK");
        QuoteDetailActivity qa = Robolectric.buildActivity(QuoteDetailActivity.class, q).setup().get();
        idle(3000);
        int[] items = {R.id.action_income_statement, R.id.action_balance_sheet, R.id.action_cash_flow, R.id.action_financial_statistics,
            R.id.action_dividends, R.id.action_company_info, R.id.action_officers, R.id.action_headlines, R.id.action_google_headlines, R.id.action_note};
        String[] names = {"income", "balance", "cash", "stats", "dividends", "company", "officers", "yahoonews", "googlenews", "note"};
        for (int k = 7; k < items.length; k++) {
            shadowOf(qa).clickMenuItem(items[k]);
            Activity a = open(qa, names[k]);
            if (k == 9) {
                android.app.DialogFragment d = (android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("note_item");
                ((android.widget.EditText) d.getView().findViewById(R.id.note_dialog_content)).setText("Buy below 60");
                d.getView().findViewById(R.id.note_dialog_ok).performClick();
                idle(500); shot(a, "note2");
            }
            if (k == 5) { a.findViewById(R.id.company_info_website).performClick(); open(a, "web"); }
        }
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(2000);
        m.onNavigationDrawerItemSelected(3);
        open(m, "generalnews");
    }
}
