/*
 * Runs JGMessageManager end to end with Robolectric dialogs. Two messages are queued before any
 * activity exists, then an activity and the ready flag let the first one show as an AlertDialog.
 * The callback builds each dialog's content from the queued bundle and receives the button answer.
 * The second dialog appears only after four seconds of looper time. Translations pushed into
 * JGTextManager provide the dialog texts and are popped in a finally block.
 */
package com.meldetec.rutando.intro.JGUtilManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.rutando.visita_siguenza.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JGMessageManagerTest {

    /**
     * Messages queue until an activity is set and the manager is ready; the callback turns each
     * into a confirm with the guide name, the user's answer goes back to the callback, and the
     * next message shows four seconds later.
     */
    @Test
    public void showsOneMessageAtATimeAndPassesTheAnswer() {
        // The pushed map supplies the four texts that the messageId prefix selects; the "$[guide]"
        // placeholder is filled later from messageArgs.
        JGTextManager.init(RuntimeEnvironment.getApplication(), R.string.class);
        HashMap<String, String> texts = new HashMap<>();
        texts.put("download_finished_title", "Descarga");
        texts.put("download_finished_message", "La guía $[guide] está lista");
        texts.put("download_finished_yes", "Abrir");
        texts.put("download_finished_no", "Más tarde");
        JGTextManager.getInstance().pushTranslations(texts);
        try {
            final List<String> answers = new ArrayList<>();
            JGMessageManager messages = new JGMessageManager();
            messages.setCallback(new JGMessageManager.MessageCallback() {
                @Override
                public Bundle buildMessageBundle(Bundle data, int what) {
                    Bundle out = new Bundle();
                    out.putInt("messageType", 1);
                    out.putString("messageId", "download_finished");
                    out.putStringArray("messageArgs", new String[]{"$[guide]", data.getString("name")});
                    return out;
                }

                @Override
                public void onMessageShown(boolean ok, Bundle data) {
                    // ok is true for the positive button and false for the negative one, as the
                    // answers below show, for example "true Sigüenza".
                    answers.add(ok + " " + data.getString("name"));
                }
            });
            messages.enqueue(0, guide("Sigüenza"));
            messages.enqueue(0, guide("Atienza"));
            // Nothing shows yet, because neither an activity nor the ready flag has been set.
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            messages.setActivity(activity);
            // Only the first queued message shows once both are set; the second waits.
            messages.setReady(true);
            AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(first.isShowing());
            assertEquals("La guía Sigüenza está lista", shadowOf(first).getMessage().toString());

            first.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, answers.size());
            assertEquals("true Sigüenza", answers.get(0));
            // Answering does not bring up the next message at once, so the latest dialog is still
            // the first.
            assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

            // Four seconds of looper time is the delay that the second message waits after the
            // first answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
            assertNotSame(first, second);
            second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("false Atienza", answers.get(1));
            // The negative answer dismisses the dialog as well as reporting false.
            assertFalse(second.isShowing());
        } finally {
            // Popping in finally removes the pushed texts even when an assertion above fails.
            JGTextManager.getInstance().popTranslations();
        }
    }

    /**
     * Bundle holding only the guide name that the callback reads back.
     */
    private static Bundle guide(String name) {
        Bundle data = new Bundle();
        data.putString("name", name);
        return data;
    }
}
