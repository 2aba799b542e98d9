package com.meldetec.library.extensions;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.meldetec.rutando.visita_siguenza.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JGTextManagerTest {

    @Before
    public void setUp() {
        // As MainApp does: the app's string resources are the text source.
        JGTextManager.init(RuntimeEnvironment.getApplication(), R.string.class);
    }

    /** The language and the unit templates come from the app's strings. */
    @Test
    public void formatsWithTheAppStrings() {
        JGTextManager texts = JGTextManager.getInstance();
        assertEquals("ES", texts.getDefaultLanguage());
        assertEquals("titleES", texts.appendLanguage("title"));
        assertEquals("850 m", texts.formatDistance(850f));
        assertEquals("1.23 km", texts.formatDistance(1234f));
        assertEquals("41° 4' 1\" N, 2° 30' 0\" O", texts.formatCoordinates(-2.5, 41.0670));
        assertEquals("12.3 km · 2 h 15 min", texts.formatTrackStat(12.34f, 135));
        assertEquals("45 min", texts.formatTrackStat(0f, 45));
    }

    /** The POI search folds every accented letter to its plain one, the diaeresis too. */
    @Test
    public void stripAccentsFoldsEveryAccent() {
        assertEquals("siguenza castillo", JGTextManager.stripAccents("Sigüenza Castíllo"));
    }

    /** A guide's texts override the resources while pushed, and no longer once popped. */
    @Test
    public void guideTranslationsApplyUntilPopped() {
        JGTextManager texts = JGTextManager.getInstance();
        HashMap<String, String> guide = new HashMap<>();
        guide.put("global_slope_unit", "guide");
        texts.pushTranslations(guide);
        assertEquals("guide", texts.translate("GLOBAL_SLOPE_UNIT"));
        texts.popTranslations();
        assertEquals("%s %%", texts.translate("global_slope_unit"));
        assertEquals("fallback", texts.getString("missing_key", "fallback"));
    }

    /** A screen's confirm comes up with every text filled, and a screen's format key formats. */
    @Test
    public void screenDialogsAndFormatsComeFromTheAppStrings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JGTextManager texts = JGTextManager.getInstance();
        // As IntroActivity.onPressCancel asks before cancelling a guide update.
        texts.showTokenConfirm("alert_upd_cancel", null, null, activity, "$[guide]", "Sigüenza");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancelar actualización", shadowOf(dialog).getTitle().toString());
        assertEquals("¿Quieres cancelar la actualización de la guía Sigüenza?",
                shadowOf(dialog).getMessage().toString());
        assertEquals("Sí", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // As DownloadStatusHandler shows a queued guide and PoiMinicardView its references.
        assertEquals("En espera (posición 2)", String.format(texts.translate("download_status_queue"), 2));
        assertEquals("3 referencias", String.format(texts.translate("view_00_minicard_references"), 3));
    }
}
