/*
 * Drives the Radio tab end to end under Robolectric. Every test calls connected() first, which
 * starts the activity, connects it to the `station` object inherited from AppTest and waits until
 * the LCD shows 14.074.00. The test then works the UI with touches, item clicks, spinner
 * selections and keypad presses. It checks what the station records and what the views show,
 * mostly through waitFor conditions, because the results arrive later rather than at once. The
 * lookup helpers all read views under `root`, which only connected() sets, so nothing else works
 * before it runs.
 */
package com.dralafen.rcforb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dralafen.rcforb.client.helper.Calculations;
import com.dralafen.rcforb.client.objects.FrequencyMemory;
import com.dralafen.rcforb.client.objects.Point;
import com.dralafen.rcforb.client.uiobjects.SeekArc;
import com.dralafen.rcforb.client.uiobjects.SliderBox;
import com.dralafen.rcforb.client.uiobjects.SpinnerBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;

/** The Radio tab's jobs, run against the stand-in station. */
@Config(qualifiers = "w360dp-h800dp")
public class RadioControlTest extends AppTest {
    /**
     * Label colour of a toggle the station reports as on; OFF is the colour when it is off. Tests
     * compare getCurrentTextColor against these exact values.
     */
    private static final int ON = Color.parseColor("#45ff18");
    private static final int OFF = Color.parseColor("#0A7B00");
    // keypad codes (res/xml/keyboard.xml)
    private static final int K1 = 0, K2 = 1, K4 = 4, K5 = 5, K7 = 8, KB = 3, KC = 7, KU = 11, DOT = 12, KE = 14, KD = 15;

    /**
     * View of the Radio fragment, set by connected(). Every lookup goes through it, so it is null
     * until connected() has run.
     */
    private View root;

    // Spinner.setSelection as on a device: the selection is reported after layout, not at once and again
    @Before
    public void realSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void shadowSpinners() {
        // Cleared after each test, because system properties are JVM-wide and would otherwise
        // carry into other test classes run in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * The fragment's view exists only after start(), so root is taken after it. The wait ensures
     * the first frequency, 14074000 Hz shown as 14.074.00, has reached the LCD; every test takes
     * this as its starting point.
     */
    private void connected() {
        start();
        connect();
        root = activity.radioControlFragment.getView();
        waitFor("LCD", () -> lcd().equals("14.074.00"));
    }

    private View view(int id) {
        return root.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String lcd() {
        return text(R.id.editRemoteFrequency);
    }

    /**
     * Sends a down and an up at the same spot, in the view's own coordinates, with event times 50
     * ms apart. No clock is advanced in between.
     */
    private void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Taps the item at position of a grid or list as shown. */
    private void item(int id, int position) {
        AdapterView<?> list = (AdapterView<?>) view(id);
        // getChildAt counts only the rows on screen, so the position is offset by the first
        // visible one. For example, position 45 with row 40 first is child 5.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
        idle();
    }

    private void numpad(int position) {
        item(R.id.numPadGridView, position);
    }

    /**
     * Reads the child at the same index as the position, which holds only while the numpad grid is
     * unscrolled.
     */
    private int numpadColour(int position) {
        return ((TextView) ((GridView) view(R.id.numPadGridView)).getChildAt(position)).getCurrentTextColor();
    }

    /** Presses keypad keys by their codes, touching each key's centre. */
    private void keys(int... codes) {
        KeyboardView keyboard = (KeyboardView) view(R.id.keyboardview);
        for (int code : codes) {
            for (Keyboard.Key key : keyboard.getKeyboard().getKeys()) {
                // Matches on each key's first code and taps every key that carries it. A code that
                // no key has sends nothing.
                if (key.codes[0] == code) {
                    // Key x and y are measured inside the padding, so the padding is added to
                    // reach the key's centre in view coordinates.
                    tap(keyboard, keyboard.getPaddingLeft() + key.x + key.width / 2, keyboard.getPaddingTop() + key.y + key.height / 2);
                }
            }
        }
    }

    private void select(int id, int position) {
        ((Spinner) view(id)).setSelection(position);
        // With real spinner selection the listener fires only after layout, so idle() must follow
        // before the change can reach the app.
        idle();
    }

    private void tuned(int hz, String shown) {
        // Waits on both sides, the station's VFO A and the LCD text, so a pass means both reflect
        // the new frequency.
        waitFor("VFO A on " + hz, () -> station.getFrequency() == hz && lcd().equals(shown));
    }

    private void tunedB(int hz, String shown) {
        waitFor("VFO B on " + hz, () -> station.getFrequencyB() == hz && text(R.id.editRemoteFrequency_B).equals(shown));
    }

    @Test
    public void tune() {
        connected();
        select(R.id.spinnerFrequencyStep, 2);
        // Step position 2 is stored under frequencyStep. The taps below show it moves the VFO by 1
        // kHz, from 14074000 to 14075000 and back.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("frequencyStep", -1));
        View jog = view(R.id.jogView);
        // A tap at the top of the jog knob tunes up; a tap 100 px lower, at the bottom, tunes
        // down, one step per tap.
        tap(jog, 60, 10);
        tuned(14075000, "14.075.00");
        tap(jog, 60, 110);
        tuned(14074000, "14.074.00");
        // Numpad 11 and 15 step up and down by the same 1 kHz.
        numpad(11);
        tuned(14075000, "14.075.00");
        numpad(15);
        tuned(14074000, "14.074.00");

        // Numpad 14 brings up the keypad. Typed digits show in the LCD field until E is pressed;
        // 7.1 is then taken as MHz, giving 7100000 Hz.
        numpad(14);
        assertEquals(View.VISIBLE, view(R.id.keyboardview).getVisibility());
        keys(K7, DOT);
        assertEquals("7.", lcd());
        keys(K1);
        assertEquals("7.1", lcd());
        keys(KE);
        tuned(7100000, "7.100.00");

        // Band position 8 retunes VFO A to 21.074 MHz.
        select(R.id.spinnerBand, 8);
        tuned(21074000, "21.074.00");

        // With VFO B selected, the knob and keypad act on B. One tap takes B from 14.200 to 14.201
        // MHz, while A keeps the band's frequency.
        select(R.id.spinnerVFO, 1);
        tap(jog, 60, 10);
        tunedB(14201000, "14.201.00");
        keys(K1, K4, DOT, K2, K5, KE);
        tunedB(14250000, "14.250.00");
        assertEquals(21074000, station.getFrequency());

        ((TextView) view(R.id.editRemoteMode)).performClick();
        idle();
        // Tapping the mode field opens a list dialog of nine modes. Choosing CW posts it to the
        // station, and the field then shows it.
        AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Mode", shadowOf(modes).getTitle().toString());
        assertEquals(9, modes.getListView().getCount());
        assertEquals("CW", modes.getListView().getItemAtPosition(2));
        shadowOf(modes).clickOnItem(2);
        waitFor("mode CW", () -> "CW".equals(station.getDropdown("Mode")) && text(R.id.editRemoteMode).equals("CW"));
    }

    @Test
    public void vfoButtons() {
        connected();
        select(R.id.spinnerFrequencyStep, 4);
        // Numpad 10 snaps VFO A to the nearest multiple of the 9 kHz step: 1564 × 9000 = 14076000
        // Hz.
        numpad(10);
        // Round: 14074000 Hz is 1563.8 steps of 9 kHz
        tuned(14076000, "14.076.00");
        // Numpad 1 copies A into B. Then 2 and 6 move B up and down 1 kHz, and 7 and 3 each move
        // it up 5 kHz, as the waits trace from 14076000 to 14086000.
        numpad(1);
        tunedB(14076000, "14.076.00");
        numpad(2);
        tunedB(14077000, "14.077.00");
        numpad(6);
        tunedB(14076000, "14.076.00");
        numpad(7);
        tunedB(14081000, "14.081.00");
        numpad(3);
        tunedB(14086000, "14.086.00");

        // Numpad 5 presses A/B. Its cell lights and the two VFOs trade frequencies, so A shows
        // 14086000 and B shows 14076000.
        numpad(5);
        waitFor("A/B", () -> "1".equals(station.getButton("A/B")) && numpadColour(5) == ON);
        tuned(14086000, "14.086.00");
        tunedB(14076000, "14.076.00");
        // For the second press only the button state is checked, not the frequencies.
        numpad(5);
        waitFor("A/B off", () -> "0".equals(station.getButton("A/B")) && numpadColour(5) == OFF);

        // Numpad 8 toggles Split; the cell's colour follows the station's state.
        numpad(8);
        waitFor("Split", () -> "1".equals(station.getButton("Split")) && numpadColour(8) == ON);
        numpad(8);
        waitFor("Split off", () -> "0".equals(station.getButton("Split")) && numpadColour(8) == OFF);
    }

    /** Opens the drawer with the menu button and picks a page. */
    private void page(int n) {
        view(R.id.menuButton).performClick();
        // The drawer's list needs to be laid out before item() can read its children.
        idle();
        item(R.id.left_drawer, n);
    }

    /** Fills the open Add memory dialog (unit 0 MHz, 1 kHz, 2 Hz) and presses OK. */
    private void addMemory(String name, String frequency, int unit) {
        View add = dialog("dialogAddNewMemory");
        type(add, R.id.NewMemoryNameEditText, name);
        type(add, R.id.NewMemoryFrequencyEditText, frequency);
        ((Spinner) add.findViewById(R.id.NewMemoryFrequencyUnit)).setSelection(unit);
        // The unit spinner needs the same settling as select() before OK reads the fields.
        idle();
        add.findViewById(R.id.add_new_remote_OK_button).performClick();
        idle();
    }

    private View dialog(String tag) {
        // Looks the dialog up by fragment tag. An unknown tag gives null, and the getView call
        // then throws.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getView();
    }

    private void type(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    private void sent(String line) {
        // Waits until the station's received record contains the line.
        waitFor(line, () -> station.getReceived().contains(line));
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField sees only fields declared on the object's own class, not inherited
            // ones. Any reflection failure becomes an AssertionError, so the test fails with the
            // cause attached.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void stationControls() {
        connected();
        page(1);
        // Page 1 holds the station's twelve buttons, with NB as the sixth.
        GridView buttons = (GridView) view(R.id.gridview);
        assertEquals(12, buttons.getCount());
        TextView nb = (TextView) buttons.getChildAt(5);
        assertEquals("NB", nb.getText().toString());
        item(R.id.gridview, 5);
        // NB lights only once the station reports it on; the second click turns both back off.
        waitFor("NB on", () -> "1".equals(station.getButton("NB")) && nb.getCurrentTextColor() == ON);
        item(R.id.gridview, 5);
        waitFor("NB off", () -> "0".equals(station.getButton("NB")) && nb.getCurrentTextColor() == OFF);
        assertTrue(view(R.id.tuneButton).isEnabled());
        view(R.id.tuneButton).performClick();
        waitFor("Tune", () -> "1".equals(station.getButton("Tune")));
        view(R.id.testButton).performClick();
        waitFor("Test", () -> "1".equals(station.getButton("Test")));
        view(R.id.testButton).performClick();
        waitFor("Test off", () -> "0".equals(station.getButton("Test")));
        // Without the auto-PTT preference, Test does not key TX;
        // testKeysPttWithAutoPttAndLeavesSplit checks the other case.
        assertEquals("0", station.getButton("TX"));

        page(2);
        View af = ((ViewGroup) view(R.id.sliders_linear_layout)).getChildAt(0);
        SeekBar bar = ((SliderBox) af).getSeekBar();
        // Page 2 lists five sliders; AF Gain runs from 0 to 255 and starts at 120.
        assertEquals(5, ((ViewGroup) view(R.id.sliders_linear_layout)).getChildCount());
        assertEquals("AF Gain", ((TextView) af.findViewById(R.id.textViewName)).getText().toString());
        assertEquals(255, bar.getMax());
        assertEquals("120", ((TextView) af.findViewById(R.id.textViewValue)).getText().toString());
        // A tap a quarter of the way along puts the thumb near 64 of 255, so the value is under
        // 100 and differs from 120. Both the station and the value label must show it.
        tap(bar, bar.getWidth() / 4, bar.getHeight() / 2);
        int value = bar.getProgress();
        assertTrue(value < 100);
        waitFor("AF Gain", () -> ("" + value).equals(station.getSlider("AF Gain")));
        assertEquals("" + value, ((TextView) af.findViewById(R.id.textViewValue)).getText().toString());

        page(3);
        // Opening the dropdown page posts nothing by itself; only the user's pick below may post.
        assertFalse(station.getReceived().stream().anyMatch(l -> l.startsWith("post::dropdown::")));
        // The second spinner box is Filter, with six widths and 3.0k selected; position 2 is 2.4k.
        Spinner filter = ((SpinnerBox) ((ViewGroup) view(R.id.spinners_linear_layout)).getChildAt(1)).spinner;
        assertEquals(6, filter.getCount());
        assertEquals("3.0k", filter.getSelectedItem());
        filter.setSelection(2);
        idle();
        waitFor("Filter", () -> "2.4k".equals(station.getDropdown("Filter")));

        // A new button list without Tune rebuilds the grid with four buttons and disables the Tune
        // button.
        station.sendToAll("post::buttons::TX,Split,A/B,Test");
        waitFor("buttons without Tune", () -> ((GridView) view(R.id.gridview)).getCount() == 4);
        assertFalse(view(R.id.tuneButton).isEnabled());
    }

    @Test
    public void pages() {
        connected();
        ViewFlipper flipper = (ViewFlipper) view(R.id.viewFlipper);
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        view(R.id.menuButton).performClick();
        // Twenty frames of 50 ms advance the clock by one second, with computeScroll moving the
        // drawer each time, so it is fully open before the check.
        for (int frame = 0; frame < 20; frame++) {
            // the drawer slides in as frames are drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ListView entries = (ListView) view(R.id.left_drawer);
        // Eight entries. The flipper shows the child with the same index as the picked entry; CW
        // is index 4.
        assertEquals(8, entries.getCount());
        assertEquals("CW", entries.getItemAtPosition(4));
        item(R.id.left_drawer, 4);
        assertEquals(4, flipper.getDisplayedChild());
        assertTrue(view(R.id.cwSendButton).isShown());
        // On the CW page, button6 leads to the rotator page; on page 7 it leads back to child 0.
        view(R.id.button6).performClick();
        idle();
        assertTrue(view(R.id.rotatorGoButton).isShown());
        page(7);
        view(R.id.button6).performClick();
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void memories() throws Exception {
        connected();
        // Numpad 12 opens the station's memories, fifty per page. Page 2 holds the last ten,
        // starting at id 51, so there are sixty in all.
        numpad(12);
        ListView list = (ListView) view(R.id.RemoteMemoriesListView);
        waitFor("page 1", () -> list.getCount() == 50);
        assertEquals("1", text(R.id.PageNumberMemoryTextView));
        view(R.id.NextPageMemoryButton).performClick();
        waitFor("page 2", () -> list.getCount() == 10 && "RU380".equals(((FrequencyMemory) list.getItemAtPosition(0)).name));
        assertEquals(51, ((FrequencyMemory) list.getItemAtPosition(0)).id);
        assertEquals("2", text(R.id.PageNumberMemoryTextView));
        // Next on the last page leaves both the page number and the list unchanged.
        view(R.id.NextPageMemoryButton).performClick();
        assertEquals("2", text(R.id.PageNumberMemoryTextView));
        waitFor("page 2 again", () -> list.getCount() == 10);
        view(R.id.PrevPageMemoryButton).performClick();
        waitFor("page 1 again", () -> list.getCount() == 50);
        assertEquals("1", text(R.id.PageNumberMemoryTextView));

        // Row 21 of page 1 sets frequency, FM, a CTCSS tone and TSQ on the station in one go.
        item(R.id.RemoteMemoriesListView, 21);
        waitFor("RV49", () -> station.getFrequency() == 145612500 && "FM".equals(station.getDropdown("Mode"))
                && "71.9".equals(station.getDropdown("CTCSS")) && "1".equals(station.getButton("TSQ")));
        item(R.id.RemoteMemoriesListView, 45);
        // Add memory copies the LCD and the mode that the app shows: wait for both sides
        waitFor("RU370", () -> station.getFrequency() == 438625000 && "1".equals(station.getButton("DCS"))
                && lcd().equals("438.625.00") && text(R.id.editRemoteMode).equals("FM"));
        sent("post::dropdown::DCS::23");

        // Numpad 13 switches to the local memories, which start empty.
        numpad(13);
        waitFor("no local memories", () -> list.getCount() == 0);
        view(R.id.addNewMemoryButton).performClick();
        idle();
        // The Add dialog starts with the LCD frequency in MHz to three decimals: 438625000 Hz
        // gives 438.625.
        assertEquals("438.625", ((EditText) dialog("dialogAddNewMemory").findViewById(R.id.NewMemoryFrequencyEditText)).getText().toString());
        // 7100 with unit 1 (kHz) is stored as 7100000 Hz, with the FM mode copied from the mode
        // field.
        addMemory("Net", "7100", 1);
        waitFor("local memory", () -> list.getCount() == 1);
        FrequencyMemory net = (FrequencyMemory) list.getItemAtPosition(0);
        assertEquals("Net 7100000 FM", net.name + " " + net.frequency + " " + net.mode);
        // Local memories are written as XML to the app's files directory, each Mem element
        // carrying its Freq in Hz.
        File file = new File(activity.getFilesDir(), "LocalMemories");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("<Freq>7100000</Freq>"));

        item(R.id.RemoteMemoriesListView, 0);
        tuned(7100000, "7.100.00");

        // The first item of the long-press menu deletes; both the list and the file lose the
        // entry.
        list.showContextMenuForChild(list.getChildAt(0));
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete from memory", menu.getListView().getItemAtPosition(0).toString());
        shadowOf(menu).clickOnItem(0);
        idle();
        assertEquals(0, list.getCount());
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("<Mem>"));
    }

    @Test
    public void cw() {
        connected();
        page(4);
        // Sending clears the input and shows the text with its Morse elements; TEST is - . ... -.
        type(root, R.id.cwEncoderEditText, "TEST");
        view(R.id.cwSendButton).performClick();
        waitFor("sent text", () -> text(R.id.cwSentTextView).contains("TEST") && text(R.id.cwSentElementsTextView).contains("- . ... -"));
        assertEquals("", text(R.id.cwEncoderEditText));

        view(R.id.cwSetupButton).performClick();
        idle();
        // The calls, report, name, QTH and grid entered here feed the eight macro buttons. Each
        // button posts its text as a CW message, and CQx2 repeats the CQ call twice.
        View setup = dialog("dialogSetupCW");
        type(setup, R.id.cwCallSign, "XX9ABC");
        type(setup, R.id.cwDxCallSign, "YY1ZZ");
        type(setup, R.id.cwRST, "5NN");
        type(setup, R.id.cwOperatorName, "ANN");
        type(setup, R.id.cwQTH, "BERLIN");
        type(setup, R.id.cwGrid, "JO62QM");
        setup.findViewById(R.id.add_new_remote_OK_button).performClick();
        idle();
        int[] macros = {R.id.cwCQButton, R.id.cwCQx2Button, R.id.cwDxCallButton, R.id.cwDeMycallButtocn, R.id.cw5NNButton,
                R.id.cwMyNameButton, R.id.cwQthButton, R.id.cwGridButton};
        String[] texts = {"CQ CQ de XX9ABC XX9ABC", "CQ CQ de XX9ABC XX9ABC CQ CQ de XX9ABC XX9ABC", "YY1ZZ", "de XX9ABC", "5NN",
                "ANN", "BERLIN", "JO62QM"};
        for (int i = 0; i < macros.length; i++) {
            view(macros[i]).performClick();
            sent("post::message::CW::" + texts[i]);
        }
        // The sent-text view echoes the macros; the grid is the last one sent.
        waitFor("macro echo", () -> text(R.id.cwSentTextView).contains("JO62QM"));

        // Decoded text broadcast by the station lands in the decoder field unchanged.
        station.sendToAll("post::message::decoder::CQ DE JA1QRZ K");
        waitFor("decoder", () -> text(R.id.cwDecodereditText).equals("CQ DE JA1QRZ K"));
    }

    @Test
    public void rotator() {
        connected();
        page(5);
        SeekArc dial = (SeekArc) view(R.id.SeekArc_Rotator);
        // The dial starts at 90 degrees, centred on the map point of grid JO62QM.
        assertEquals(90f, (float) field(dial, "position"), 0);
        Point centre = Calculations.cordinates("JO62QM");
        assertEquals(centre.x, (double) field(dial, "mapCenterX"), 0);
        assertEquals(centre.y, (double) field(dial, "mapCenterY"), 0);

        long t = SystemClock.uptimeMillis();
        // The drag starts near the top of the dial and ends 50 px left of its centre at centre
        // height. On a compass with 0 at the top that is due west, so the field shows 270.
        float x = dial.getWidth() / 2f, y = dial.getHeight() / 2f;
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 50, y, 0));
        dial.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x - 50, y, 0));
        assertEquals("270", text(R.id.rotatorBearingText));
        // Only Go sends the bearing; the dial's position moves to 270 once the station holds that
        // bearing.
        view(R.id.rotatorGoButton).performClick();
        waitFor("bearing 270", () -> station.getBearing() == 270 && (float) field(dial, "position") == 270f);
        view(R.id.rotatorStopButton).performClick();
        sent("rotator::stop");
    }

    @Test
    public void ampAndSwitch() {
        connected();
        page(6);
        // The no_amp notice stays hidden, and the amplifier's three sliders, Power first, are
        // shown.
        assertEquals(View.GONE, view(R.id.no_amp).getVisibility());
        ViewGroup ampSliders = (ViewGroup) view(R.id.sliders_amp_linear_layout);
        assertEquals(3, ampSliders.getChildCount());
        assertEquals("Power", ((TextView) ampSliders.getChildAt(0).findViewById(R.id.textViewName)).getText().toString());
        GridView amp = (GridView) view(R.id.gridview_amp_buttons);
        TextView operate = (TextView) amp.getChildAt(0);
        assertEquals("Operate", operate.getText().toString());
        item(R.id.gridview_amp_buttons, 0);
        waitFor("Operate on", () -> "1".equals(station.getAmpButton("Operate")) && operate.getCurrentTextColor() == ON);

        // Page 7's four antenna buttons act as a single choice. Ant 1 starts on, and picking Ant 2
        // turns Ant 1 off, both in the grid and on the station.
        page(7);
        assertEquals(View.GONE, view(R.id.no_switch).getVisibility());
        GridView antennas = (GridView) view(R.id.gridview_switch_buttons);
        assertEquals(4, antennas.getCount());
        TextView ant1 = (TextView) antennas.getChildAt(0);
        TextView ant2 = (TextView) antennas.getChildAt(1);
        assertEquals(ON, ant1.getCurrentTextColor());
        item(R.id.gridview_switch_buttons, 1);
        waitFor("Ant 2", () -> "1".equals(station.getSwitchButton("Ant 2")) && ant2.getCurrentTextColor() == ON
                && ant1.getCurrentTextColor() == OFF);
        assertEquals("0", station.getSwitchButton("Ant 1"));
    }

    // Rules the jobs rest on

    @Test
    public void keypadEditsAndItsUpDownKeysStep() {
        connected();
        numpad(14);
        // B removes the last digit, so 7.1 becomes 7.; C then drops the entry and restores the LCD
        // to the current frequency.
        keys(K7, DOT, K1, KB);
        assertEquals("7.", lcd());
        keys(KC);
        assertEquals("14.074.00", lcd());
        // With digits typed, U and D discard them and step the VFO by 10 Hz, from 14074000 up to
        // 14074010 and back. No frequency built from the typed 7 or 4 is ever posted.
        keys(K7, KU);
        tuned(14074010, "14.074.01");
        keys(K4, KD);
        tuned(14074000, "14.074.00");
        assertFalse(station.getReceived().stream().anyMatch(l -> l.startsWith("post::frequency::7") || l.startsWith("post::frequency::4")));
    }

    @Test
    public void knobStepsByTicksAndWaitsForTheRadio() {
        connected();
        select(R.id.spinnerFrequencyStep, 2);
        View jog = view(R.id.jogView);
        long t = SystemClock.uptimeMillis();
        // The touch lands at the top of a circle of radius 50 around (60, 60). Each move's point
        // lies on that circle at the given angle, measured clockwise from the top.
        jog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 10, 0));
        // five moves only warm up; the sixth turns the knob 12 degrees clockwise: 10 ticks
        for (int degrees : new int[] {20, 22, 24, 26, 28, 40}) {
            double a = Math.toRadians(degrees);
            t += 20;
            jog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, (float) (60 + 50 * Math.sin(a)), (float) (60 - 50 * Math.cos(a)), 0));
        }
        jog.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 10, 0));
        // After the turn, the tap ends at 14084000 with one frequency line sent in all, so the
        // ticks were not posted one by one. The next tap adds the usual 1 kHz.
        tap(jog, 60, 10);
        tuned(14084000, "14.084.00");
        assertEquals(1, station.getReceived().stream().filter(l -> l.startsWith("post::frequency::")).count());
        tap(jog, 60, 10);
        tuned(14085000, "14.085.00");

        // a long press scans up until the touch ends, here by a cancel
        t = SystemClock.uptimeMillis();
        jog.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 10, 0));
        // Held without moving for a second of looper time, the knob starts scanning up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("scan up", () -> station.getFrequency() > 14085000);
        jog.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 60, 10, 0));
        // The jog view's scan timer, read by reflection, must be cancelled by the cancel event.
        Timer scan = (Timer) field(jog, "timer");
        // a cancelled Timer takes no more tasks
        assertThrows(IllegalStateException.class, () -> scan.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    /** Gives a grid 80 buttons, B0 on, then scrolls B0's button onto a later one. */
    private void recycledButtonShowsItsOwnButton(int gridId, String command) {
        // Joins the names B0 to B79 with commas and sends them under the plural command, for
        // example post::buttons::B0,B1,…, then sets B0 on.
        StringBuilder names = new StringBuilder("B0");
        for (int i = 1; i < 80; i++) names.append(",B").append(i);
        station.sendToAll(command + "s::" + names);
        station.sendToAll(command + "::B0::1");
        GridView grid = (GridView) view(gridId);
        waitFor("B0 on", () -> grid.getCount() == 80 && grid.getChildAt(0) != null
                && ((TextView) grid.getChildAt(0)).getCurrentTextColor() == ON);
        TextView recycled = (TextView) grid.getChildAt(0);
        // Scrolling by one grid height reuses B0's view for a later position. k is that position:
        // the first visible position plus the view's child index.
        grid.scrollListBy(grid.getHeight());
        int k = grid.getFirstVisiblePosition() + grid.indexOfChild(recycled);
        // The reused view must show its new button's name and state, not B0's.
        assertEquals("B" + k, recycled.getText().toString());
        assertEquals(OFF, recycled.getCurrentTextColor());
        station.sendToAll(command + "::B" + k + "::1");
        waitFor("B" + k + " on", () -> recycled.getCurrentTextColor() == ON);
        // B0, scrolled away, no longer reaches that button
        station.sendToAll(command + "::B0::0");
        // The decoder line is a marker. Once it shows, the B0 off line sent before it has been
        // handled, since the test relies on lines being handled in order; the reused view must
        // still be on.
        station.sendToAll("post::message::decoder::B0 off in " + gridId);
        waitFor("B0 off", () -> text(R.id.cwDecodereditText).equals("B0 off in " + gridId));
        assertEquals(ON, recycled.getCurrentTextColor());
    }

    @Test
    public void scrolledButtonGridsShowEachButtonsOwnState() {
        connected();
        page(1);
        recycledButtonShowsItsOwnButton(R.id.gridview, "post::button");
        page(6);
        // The same check runs on the amplifier and antenna switch grids, whose commands use the
        // amp:: and switch:: prefixes.
        recycledButtonShowsItsOwnButton(R.id.gridview_amp_buttons, "amp::button");
        page(7);
        recycledButtonShowsItsOwnButton(R.id.gridview_switch_buttons, "switch::button");
    }

    @Test
    public void testKeysPttWithAutoPttAndLeavesSplit() {
        connected();
        // commit() writes the preference at once; the test then waits for the audio link before
        // keying.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("other_auto_ptt_test", true).commit();
        waitFor("audio link", () -> station.getAudioClientCount() == 1);
        numpad(8);
        waitFor("Split", () -> "1".equals(station.getButton("Split")) && numpadColour(8) == ON);
        page(1);
        view(R.id.testButton).performClick();
        // With auto PTT on, Test also keys TX, and turning Test off releases TX.
        waitFor("Test and TX", () -> "1".equals(station.getButton("Test")) && "1".equals(station.getButton("TX")));
        view(R.id.testButton).performClick();
        waitFor("Test and TX off", () -> "0".equals(station.getButton("Test")) && "0".equals(station.getButton("TX")));
        page(0);
        // Split is still on after Test, so one more press turns it off.
        numpad(8);
        waitFor("Split off", () -> "0".equals(station.getButton("Split")) && numpadColour(8) == OFF);
    }

    @Test
    public void memoryPagesEndAtTheLastMemory() {
        connected();
        numpad(12);
        ListView list = (ListView) view(R.id.RemoteMemoriesListView);
        waitFor("page 1", () -> list.getCount() == 50);
        // a station with exactly two pages of memories
        station.sendToAll("memtotal::100");
        station.sendToAll("post::message::decoder::100 memories");
        waitFor("memtotal", () -> text(R.id.cwDecodereditText).equals("100 memories"));
        // Two Next presses stop at page 2, because there is no page 3.
        view(R.id.NextPageMemoryButton).performClick();
        view(R.id.NextPageMemoryButton).performClick();
        assertEquals("2", text(R.id.PageNumberMemoryTextView));
    }

    @Test
    public void localMemoriesInMegahertzAndHertz() {
        connected();
        numpad(13);
        ListView list = (ListView) view(R.id.RemoteMemoriesListView);
        view(R.id.addNewMemoryButton).performClick();
        idle();
        // no frequency: the dialog stays open with what was typed
        addMemory("MW", "", 0);
        assertTrue(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogAddNewMemory")).getDialog().isShowing());
        // 1.001 in MHz (unit 0) gives 1001000 Hz; 145500000 in Hz (unit 2) is taken as is.
        addMemory("MW", "1.001", 0);
        view(R.id.addNewMemoryButton).performClick();
        idle();
        addMemory("2m", "145500000", 2);
        waitFor("two local memories", () -> list.getCount() == 2);
        // the newest is listed first
        assertEquals(145500000, ((FrequencyMemory) list.getItemAtPosition(0)).frequency);
        assertEquals(1001000, ((FrequencyMemory) list.getItemAtPosition(1)).frequency);
        assertEquals(2, ((FrequencyMemory) list.getItemAtPosition(1)).id);
    }

    @Test
    public void rotatorGoClampsTheBearing() {
        connected();
        page(5);
        EditText bearing = (EditText) view(R.id.rotatorBearingText);
        // Go clamps the typed bearing to the range 0 to 360 and writes the clamped value back: 400
        // becomes 360, and -5 becomes 0.
        bearing.setText("400");
        view(R.id.rotatorGoButton).performClick();
        waitFor("360", () -> station.getBearing() == 360);
        assertEquals("360", bearing.getText().toString());
        bearing.setText("-5");
        view(R.id.rotatorGoButton).performClick();
        waitFor("0", () -> station.getBearing() == 0);
        // An empty bearing sends nothing. The Stop that follows marks when Go has been handled,
        // leaving two bearing lines in all.
        bearing.setText("");
        view(R.id.rotatorGoButton).performClick();
        view(R.id.rotatorStopButton).performClick();
        sent("rotator::stop");
        assertEquals(2, station.getReceived().stream().filter(l -> l.startsWith("rotator::bearing::")).count());
    }
}
