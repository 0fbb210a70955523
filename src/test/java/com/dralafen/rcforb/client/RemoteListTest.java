/*
 * Drives the station list of MainActivity under Robolectric. It checks the rows built from the
 * station feed, the search box that filters them, the refresh button, the dialog that adds a
 * remote by hand, and the favourites context menu together with the LocalRemotes file it writes.
 * The helpers read the list through its adapter rather than its views, so rows off screen count
 * too. shown() idles the main looper first, so pending UI work has landed before names are read.
 * restart() rebuilds the activity, which lets tests check what was saved and reloaded.
 */
package com.dralafen.rcforb.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralafen.rcforb.client.objects.RemoteStation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RemoteListTest extends AppTest {
    private static final String ADDED = "XX9ADD <Tom & Jerry's>";

    @Test
    public void listsTheFeedSearchesAndRefreshes() {
        start();
        // The stations in the order the feed lists them; four entries, matching the "Count:4"
        // label.
        List<String> all = Arrays.asList(STATION, DOWN_STATION, "XX3TKY Tokyo Club Station", "XX4PER Perth Remote");
        assertEquals(all, shown());
        assertEquals("Count:4", text(activity.remoteListFragment.getView(), R.id.countRemotesTextView));
        ListView lv = stationList();
        View row = lv.getAdapter().getView(0, null, lv);
        // Joining the five fields with "|" checks the whole first row in one assertion and shows
        // which field differs on failure.
        assertEquals(STATION + "|Yaesu FT-991A|Berlin|Berlin|Germany", text(row, R.id.station_server_name) + "|"
                + text(row, R.id.station_radio_name) + "|" + text(row, R.id.station_city) + "|"
                + text(row, R.id.station_state) + "|" + text(row, R.id.station_country));
        assertTrue(text(row, R.id.station_message).startsWith("HF, 6 m, 2 m and 70 cm"));
        // The second row's message must show an ampersand as itself.
        assertTrue(text(lv.getAdapter().getView(1, null, lv), R.id.station_message).contains("hill & a dipole"));

        // Upper-case "CANADA" still matches, but only DOWN_STATION; an empty search then brings
        // back every station in feed order.
        search("CANADA", Arrays.asList(DOWN_STATION));
        search("", all);

        // The adapter is empty straight after the click, and it fills again once the reload
        // finishes; the test expects two feed requests by the end.
        activity.remoteListFragment.getView().findViewById(R.id.refreshRemotesButton).performClick();
        assertEquals(0, stationList().getAdapter().getCount());
        waitFor("reloaded list", () -> shown().size() == 4);
        assertEquals(2, feed.getRequests().size());
    }

    @Test
    public void searchMatchesEveryFieldAnyCase() {
        start();
        // Each case is the search text followed by the names expected; "ic-7" matches two
        // stations, and "no such station" expects none.
        String[][] cases = {{"germany", STATION}, {"Hilltop", DOWN_STATION}, {"tokyo, JAPAN", "XX3TKY Tokyo Club Station"},
                {"ic-7", DOWN_STATION, "XX3TKY Tokyo Club Station"}, {"OTTAWA", DOWN_STATION},
                {"western", "XX4PER Perth Remote"}, {"no such station"}};
        for (String[] c : cases) {
            // For a one-element case, subList(1, 1) is the empty expected list.
            search(c[0], Arrays.asList(c).subList(1, c.length));
        }
    }

    @Test
    public void addsARemoteByHand() {
        start();
        DialogFragment dialog = openAddDialog();
        ((EditText) dialog.getView().findViewById(R.id.NameEditText)).setText("XX9ADD Cancelled");
        // Cancelling must not add "XX9ADD Cancelled", so the count stays at four.
        dialog.getView().findViewById(R.id.add_new_remote_Cancel_button).performClick();
        idle();
        assertEquals(4, shown().size());

        dialog = openAddDialog();
        View v = dialog.getView();
        ((EditText) v.findViewById(R.id.NameEditText)).setText(ADDED);
        ((EditText) v.findViewById(R.id.IpEditText)).setText("localhost");
        ((EditText) v.findViewById(R.id.CommunicationPortEditText)).setText("4525 ");
        ((EditText) v.findViewById(R.id.AudioPortEditText)).setText("4524");
        ((EditText) v.findViewById(R.id.GridEditText)).setText("JO62QM");
        v.findViewById(R.id.add_new_remote_OK_button).performClick();
        waitFor("new remote", () -> position(ADDED) >= 0 && shown().size() == 5);
        // isLocal marks a remote that was added by hand rather than taken from the feed.
        assertTrue(remote(ADDED).isLocal);

        // After a restart the remote must still be listed, with its domain, both ports and grid as
        // typed.
        restart();
        waitFor("new remote after restart", () -> position(ADDED) >= 0);
        RemoteStation added = remote(ADDED);
        assertTrue(added.isLocal);
        assertEquals("localhost:4525:4524:JO62QM", added.domain + ":" + added.port + ":" + added.voipPort + ":" + added.grid);
        assertEquals(5, shown().size());

        // a remote without ports is listed too, and so is what follows it
        dialog = openAddDialog();
        ((EditText) dialog.getView().findViewById(R.id.NameEditText)).setText("XX9NOP");
        ((EditText) dialog.getView().findViewById(R.id.CommunicationPortEditText)).setText("");
        dialog.getView().findViewById(R.id.add_new_remote_OK_button).performClick();
        // A blank communication port yields port -1, and the list still reaches six entries.
        waitFor("remote without ports", () -> shown().size() == 6 && remote("XX9NOP").port == -1);
    }

    @Test
    public void favouritesAreSavedFollowTheFeedAndAreDeleted() throws Exception {
        start();
        contextMenu(STATION, "Add to favorites");
        // Adding a favourite puts a local copy first, so STATION shows twice at the top.
        assertEquals(Arrays.asList(STATION, STATION), shown().subList(0, 2));
        assertTrue(remote(STATION).isLocal);
        File file = activity.getFileStreamPath("LocalRemotes");
        String saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains("<ServerName>" + STATION + "</ServerName>"));

        // The saved domain, port and grid are overwritten with other values; after the restart the
        // favourite shows the feed's values again, so it follows the feed.
        Files.write(file.toPath(), saved.replace("<Domain>localhost<", "<Domain>old.example<")
                .replace("<Port>4525<", "<Port>4999<").replace("<Grid>JO62QM<", "<Grid>AA00AA<").getBytes(StandardCharsets.UTF_8));
        restart();
        // Five entries means four from the feed plus the one favourite.
        waitFor("favourite", () -> shown().size() == 5);
        RemoteStation favourite = remote(STATION);
        assertTrue(favourite.isLocal);
        assertEquals("localhost:4525:JO62QM", favourite.domain + ":" + favourite.port + ":" + favourite.grid);

        contextMenu(STATION, "Delete from favorites");
        assertEquals(4, shown().size());
        // Once the local copy is gone, the entry left under that name is the feed's own, and the
        // file no longer names the station.
        assertFalse(remote(STATION).isLocal);
        saved = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertFalse(saved.contains(STATION));
    }

    @Test
    public void deletingAFavouriteWhileSearchingDeletesThatOne() throws Exception {
        start();
        contextMenu(STATION, "Add to favorites");
        contextMenu(DOWN_STATION, "Add to favorites");
        // While filtered, STATION appears twice; deleting must remove that favourite, not whatever
        // sits at the same position in the unfiltered list.
        search("germany", Arrays.asList(STATION, STATION));
        contextMenu(STATION, "Delete from favorites");
        String saved = new String(Files.readAllBytes(activity.getFileStreamPath("LocalRemotes").toPath()), StandardCharsets.UTF_8);
        assertTrue(saved.contains(DOWN_STATION));
        assertFalse(saved.contains(STATION));
        // Clearing the search shows the remaining DOWN_STATION favourite first, then the four feed
        // stations.
        search("", Arrays.asList(DOWN_STATION, STATION, DOWN_STATION, "XX3TKY Tokyo Club Station", "XX4PER Perth Remote"));
    }

    /** Starts MainActivity again; the licence was accepted before, so no dialog shows. */
    private void restart() {
        // The old activity is torn down before a new one is built, so only one activity is live.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor("station list", () -> position(STATION) >= 0);
    }

    private DialogFragment openAddDialog() {
        activity.remoteListFragment.getView().findViewById(R.id.addNewRemoteButton).performClick();
        idle();
        // The add dialog is found by the tag it was shown under.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogAddNewStation");
    }

    /** Long-presses the station's row and picks the context menu item of that title. */
    static void contextMenu(ListView lv, int position, String title) {
        // getChildAt counts only visible rows, so the adapter position is shifted by the first
        // visible position.
        assertTrue(lv.getChildAt(position - lv.getFirstVisiblePosition()).performLongClick());
        // The long press opens the context menu as the latest alert dialog.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int k = 0; k < items.getAdapter().getCount(); k++) {
            if (title.equals(items.getAdapter().getItem(k).toString())) {
                shadowOf(menu).clickOnItem(k);
                idle();
                return;
            }
        }
        // Reached only when no item of the menu has that title.
        throw new AssertionError("no menu item " + title);
    }

    void contextMenu(String serverName, String title) {
        contextMenu(stationList(), position(serverName), title);
    }

    RemoteStation remote(String serverName) {
        return (RemoteStation) stationList().getAdapter().getItem(position(serverName));
    }

    List<String> shown() {
        // Idling first lets posted list updates finish before the adapter is read.
        idle();
        ListView lv = stationList();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            names.add(((RemoteStation) lv.getAdapter().getItem(i)).serverName);
        }
        return names;
    }

    /** Types the text in the search box and waits until the list shows the expected stations. */
    void search(String text, List<String> expected) {
        ((EditText) activity.remoteListFragment.getView().findViewById(R.id.searchEditText)).setText(text);
        // Polls until the shown names equal the expected list exactly, in order; the message
        // quotes the search text.
        waitFor("\"" + text + "\" to list " + expected, () -> shown().equals(expected));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
