/*
 * Tests the translation screen opened from the first row of the tools tab. Typed or spoken input
 * becomes a user bubble followed by a translated reply, and the reply's voice row speaks the
 * English part. Empty input, a rejected sign and a talk gesture dragged upward add no reply.
 * `@Before` opens the screen and picks the first language pair before each test. `rows()` lays the
 * chat list out 5000 px tall so every row of these short chats is present, and `bubbles()` gathers
 * their texts.
 */
package net.calneto.wkapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;

import net.calneto.wkapp.activity.main.MainActivity;
import net.calneto.wkapp.activity.tools.translate.TranslateActivity;
import net.calneto.wkapp.config.Config;
import net.calneto.wkapp.fragment.ToolsFragment;

import org.junit.Before;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TranslateTest extends AppCase {

    /**
     * Set by `openFromTools`, so every test works on a screen with the language pair already
     * chosen.
     */
    private TranslateActivity t;

    @Before
    public void openFromTools() {
        MainActivity main = start(MainActivity.class);
        // The second tab shows the tools fragment. Its first list row is clicked once that
        // fragment is found among the attached fragments.
        main.findViewById(R.id.tab2).performClick();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ToolsFragment) {
                rows(f.getView().findViewById(R.id.mRecyclerView)).get(0).performClick();
            }
        }
        t = (TranslateActivity) next(main);
        // the pair 中文/英语 from the list
        ViewGroup languages = t.findViewById(R.id.languages);
        // The first entry of the language list sets the pair shown in the chat bar and hides the
        // list.
        languages.getChildAt(0).performClick();
        assertEquals("中文/英语", texts(t.findViewById(R.id.chat_bar)).get(0));
        assertEquals(View.GONE, languages.getVisibility());
    }

    private static List<View> rows(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        // Copies the laid-out children in order; `Arrays.asList` returns a fixed-size list.
        View[] out = new View[rv.getChildCount()];
        for (int i = 0; i < out.length; i++) {
            out[i] = rv.getChildAt(i);
        }
        return Arrays.asList(out);
    }

    /** The shown texts of the chat rows. */
    private List<String> bubbles() {
        RecyclerView rv = t.findViewById(R.id.xRecyclerView);
        List<String> out = new ArrayList<>();
        for (View row : rows(rv)) {
            // Only adapter positions above 0 count, so the row at position 0 and any row with no
            // position are left out.
            if (rv.getChildAdapterPosition(row) > 0) {
                out.addAll(texts(row));
            }
        }
        return out;
    }

    private void type(String text) {
        EditText input = t.findViewById(R.id.input_text);
        input.setText(text);
        // The send action on the keyboard triggers the same path as sending a message.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    @Test
    public void typedTextIsTranslatedAndTheVoiceBubbleSpeaksIt() {
        type("你好");
        assertEquals("", ((EditText) t.findViewById(R.id.input_text)).getText().toString());
        waitFor(() -> bubbles().size() == 2);
        // The reply puts both languages on one line pair, joined by CRLF.
        assertEquals(Arrays.asList("你好", "中文:你好\r\n英语:Hello"), bubbles());
        idleFor1ms();
        List<View> rows = rows(t.findViewById(R.id.xRecyclerView));
        // The last row is the reply's voice row, and the row before it is the text reply.
        View voice = rows.get(rows.size() - 1);
        assertEquals(View.VISIBLE, voice.findViewById(R.id.image).getVisibility());
        voice.findViewById(R.id.content).performClick();
        // Tapping the voice row speaks only the English half, "Hello".
        assertEquals("Hello", SpeechSynthesizer.getSynthesizer().getLastText());
        idle();
        // the voice row's holder, rebound to the text reply as a scrolled list does, speaks no more
        RecyclerView rv = t.findViewById(R.id.xRecyclerView);
        // Rebinds the voice row's holder to the text reply's position, as scrolling would, and
        // checks that the old speak action is gone.
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(voice), rv.getChildAdapterPosition(rows.get(rows.size() - 2)));
        voice.findViewById(R.id.content).performClick();
        assertFalse(SpeechSynthesizer.getSynthesizer().isSpeaking());
    }

    private static void idleFor1ms() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    @Test
    public void emptyTextAndARejectedSignAddNoReply() {
        type("");
        assertTrue(bubbles().isEmpty());
        // The server's keys are changed so the app's sign no longer matches and the translation is
        // rejected.
        server.setTranslateKeys(Config.BDFY_KEY, "other");
        type("谢谢");
        // The request runs off the main thread, so real time passes before the main looper is
        // idled.
        sleepAndIdle();
        assertEquals(Arrays.asList("谢谢"), bubbles());
    }

    private static void sleepAndIdle() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idleFor1ms();
    }

    private void touch(View v, int action, float y) {
        // A touch event with zero down and event times, x fixed at 10, the given y and no meta
        // state.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    @Test
    public void holdToTalkSendsWhatWasHeardAndADragCancels() {
        // Switching to voice input shows the hold-to-talk button.
        t.findViewById(R.id.voice_keybord_layout).performClick();
        View talk = t.findViewById(R.id.voice_text);
        assertEquals(View.VISIBLE, talk.getVisibility());
        touch(talk, MotionEvent.ACTION_DOWN, 300);
        assertEquals(View.VISIBLE, t.findViewById(R.id.popVoice).getVisibility());
        // A partial result arrives while the finger is still down (last flag false).
        SpeechRecognizer.getRecognizer().deliverResult("{\"sn\":1,\"ws\":[{\"cw\":[{\"w\":\"谢\"}]}]}", false);
        // Lifting 10 px below the press counts as a release, so the recognition is kept.
        touch(talk, MotionEvent.ACTION_UP, 310);
        assertEquals(View.GONE, t.findViewById(R.id.popVoice).getVisibility());
        // The final result arrives after release; the two pieces join in order into the sentence
        // sent for translation.
        SpeechRecognizer.getRecognizer().deliverResult("{\"sn\":2,\"ws\":[{\"cw\":[{\"w\":\"谢\"}]}]}", true);
        waitFor(() -> bubbles().size() == 2);
        assertEquals(Arrays.asList("谢谢", "中文:谢谢\r\n英语:Thank you"), bubbles());

        // a long sentence comes in more than ten pieces, in the order they arrive
        String said = "我想去成都的春熙路吃火锅";
        touch(talk, MotionEvent.ACTION_DOWN, 300);
        touch(talk, MotionEvent.ACTION_UP, 310);
        for (int i = 0; i < said.length(); i++) {
            // Each character of the 12-character sentence is sent as one piece, with sn 1 through
            // 12 and only the last marked final.
            SpeechRecognizer.getRecognizer().deliverResult("{\"sn\":" + (i + 1) + ",\"ws\":[{\"cw\":[{\"w\":\""
                    + said.charAt(i) + "\"}]}]}", i == said.length() - 1);
        }
        waitFor(() -> bubbles().size() == 4);
        assertEquals(said, bubbles().get(2));

        touch(talk, MotionEvent.ACTION_DOWN, 300);
        // Lifting 200 px above the press (300 to 100) cancels, so the result delivered next adds
        // no bubble.
        touch(talk, MotionEvent.ACTION_UP, 100);
        SpeechRecognizer.getRecognizer().deliverResult("{\"sn\":1,\"ws\":[{\"cw\":[{\"w\":\"再见\"}]}]}", true);
        sleepAndIdle();
        assertEquals(4, bubbles().size());
    }
}
