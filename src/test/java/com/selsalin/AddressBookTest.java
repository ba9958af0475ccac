/*
 * Robolectric tests of the address books and the home grid. Each test starts with an empty
 * database singleton and one stored, selected local unit, then opens the main screen. It drives
 * the screen through helpers that click tabs, the add button, chooser items, editor spinners and
 * the save button, running the main looper after each step so fragment changes and dialogs take
 * effect. Results are read back from AddressBookDb, filtered by the unit's server id, and from the
 * list and grid adapters as they draw. Each entry carries a one-letter kind: tabs 1 to 3 each hold
 * two kinds, and tab 0 is the home grid of favourites.
 */
package com.selsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selsalin.avapi.support.SelsalinGlobals;
import com.selsalin.core.StatusNotification;
import com.selsalin.remotevip.R;
import com.selsalin.stubs.ShadowSelsalinSignaling;
import com.selsalin.ui.data.AddressBookDb;
import com.selsalin.ui.data.AddressBookElement;
import com.selsalin.ui.data.UnitSettingElement;
import com.selsalin.ui.gui.NewAddressBook;
import com.selsalin.ui.gui.SelsalinUIMain;
import com.selsalin.ui.gui.UiSettings;
import com.selsalin.ui.gui.UiUnitSettings;
import com.selsalin.ui.gui.component.HomeFragment;

/**
 * The address books and the home grid, as a user works them from the main screen of a stored local
 * unit: the add button and its chooser open the entry editor, the tabs list the entries of their
 * kinds, the bar modifies and deletes, the star and the help-call check mark favourites and the
 * emergency contact, and a tap on the home grid asks before calling.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
	private SelsalinUIMain main;
	private HomeFragment home;
	/**
	 * Server id of the selected unit as text, the unit key that every database query here takes.
	 */
	private String unit;

	@Before
	public void startWithLocalUnit() {
		// Resets the database singleton so each test starts with an empty address book rather than
		// the previous test's entries.
		ReflectionHelpers.setStaticField(AddressBookDb.class, "sInstance", null);
		// Set before any settings or database call, since they take the app context from here.
		SelsalinGlobals.appContext = RuntimeEnvironment.getApplication();
		UnitSettingElement u = new UnitSettingElement();
		u._ID = 1;
		u.name = "Home";
		u.vipaddr = "00000021";
		UiSettings.initDb(SelsalinGlobals.appContext);
		UiSettings.getSettingDb().insertUnit(u);
		UiSettings.setUnitSettings(u);
		StatusNotification._prev_status = StatusNotification.Selsalin_status.RED_STATE;
		// setup runs create, start and resume, so the home fragment and its tabs exist before any
		// helper runs.
		main = Robolectric.buildActivity(SelsalinUIMain.class).setup().get();
		home = main.getHomeFragment();
		unit = String.valueOf(UiUnitSettings.getServerId());
	}

	@Test
	public void addsOneEntryOfEachKindWithTheChooser() {
		// On tab 1, chooser item 0 makes a contact (kind I) and item 1 a porter (S). Tab 2 makes C
		// and P, and tab 3 makes G and O, as the assertions below read them back.
		add(1, 0, "Anna", "22");
		// Subaddress spinner position 4 is stored as "3", and position 0 on the camera is stored
		// as "HOU", both asserted below.
		pick(R.id.AddSubAddress, 4);
		save();
		add(1, 1, "Joe", "30");
		save();
		add(2, 0, "Garden", "40");
		pick(R.id.AddSubAddress, 0);
		save();
		add(2, 1, "Gate", "50");
		save();
		add(3, 0, "Lights", "60");
		// These positions come back below as the light icon, extension "1" and relay "1"; the
		// door's relay position 2 comes back as "2".
		pick(R.id.selectIcon, 3);
		pick(R.id.AddExtNumber, 2);
		pick(R.id.AddRelayNumber, 1);
		save();
		add(3, 1, "Door", "70");
		pick(R.id.AddRelayNumber, 2);
		save();

		AddressBookElement i = one("I"), c = one("C"), g = one("G"), o = one("O");
		assertEquals("Anna", i.getDisplayName());
		// The typed address "22" is stored padded to eight digits, "00000022".
		assertEquals("00000022", i.getVIPAddress());
		assertEquals("3", i.getVIPSubaddr());
		assertEquals("Joe", one("S").getDisplayName());
		assertEquals("HOU", c.getVIPSubaddr());
		assertEquals("Gate", one("P").getDisplayName());
		assertEquals("1", g.getVIPExtnum());
		assertEquals("1", g.getVIPRelay());
		assertEquals(String.valueOf(R.drawable.light), g.getDrawableIcon());
		assertEquals("2", o.getVIPRelay());
		// the Actuators tab lists both kinds under their title rows
		assertEquals(List.of("Actuator", "Lights", "Door opener", "Door"), rows(3));

		// refused input: the code's message, nothing stored
		add(1, 1, "", "31");
		// An empty name is refused and the editor stays open, so the next lines fill in the same
		// editor.
		save();
		assertEquals("Name not valid", ShadowToast.getTextOfLatestToast());
		editText(R.id.DisplayName).setText("Bad");
		// Nine digits is not a valid address, so the format error toast is shown instead of
		// saving.
		editText(R.id.VIPAddress).setText("123456789");
		save();
		assertEquals(main.getString(R.string.vip_address_format_error), ShadowToast.getTextOfLatestToast());
		// Only Joe from the first round is a porter; neither refused save added an entry.
		assertEquals(1, AddressBookDb.getInstance().getAllContactsByType("S", null, unit).size());
	}

	@Test
	public void modifiesAndDeletesTheSelectedEntry() {
		add(1, 0, "Anna", "22");
		save();
		add(1, 1, "Joe", "30");
		save();
		// The list puts a title row before each kind (Porter, Contact), so the entries sit at
		// positions 1 and 3.
		assertEquals(List.of("Porter", "Joe", "Contact", "Anna"), rows(1));

		// Selecting a row shows the context bar whose buttons modify or delete the selection.
		select(1, 3);
		assertEquals(View.VISIBLE, homeView(R.id.contextButtonMenu).getVisibility());
		homeView(R.id.ButtonHomeMod).performClick();
		idle();
		assertEquals("Anna", editText(R.id.DisplayName).getText().toString());
		editText(R.id.DisplayName).setText("Anna B");
		save();
		// Modify updates the entry in place: one() still finds exactly one contact, now renamed.
		assertEquals("Anna B", one("I").getDisplayName());
		assertEquals(List.of("Porter", "Joe", "Contact", "Anna B"), rows(1));

		select(1, 1);
		homeView(R.id.ButtonHomeCanc).performClick();
		// The entry is deleted only after the confirm dialog's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(AddressBookDb.getInstance().getAllContactsByType("S", null, unit).isEmpty());
		// With no porter left, its title row is gone as well.
		assertEquals(List.of("Contact", "Anna B"), rows(1));

		// an entry of a kind the editor does not know is edited and saved as a porter
		AddressBookDb db = AddressBookDb.getInstance();
		NewAddressBook edit = new NewAddressBook();
		// Kind D is written straight to the database, opened in the editor through setElement, and
		// saved unchanged.
		edit.setElement(db.getContact((int) db.addContact(new AddressBookElement("Odd", "LOC", "", "00000033", "HOU", "", "", "D", "", "true", "", 1))));
		main.showSecondaryFragment(edit, "addressDataFragment", true);
		idle();
		save();
		assertEquals("Odd", one("S").getDisplayName());
	}

	@Test
	public void starTogglesFavouritesShownOnTheHomeGrid() {
		add(2, 0, "Garden", "40");
		save();
		add(3, 0, "Lights", "60");
		pick(R.id.selectIcon, 3);
		save();
		add(3, 1, "Door", "70");
		save();
		// new entries start as favourites, each kind with its icon, an actuator with its own
		assertEquals(List.of("Door <" + R.drawable.chiave + ">", "Garden <" + R.drawable.camera + ">",
				"Lights <" + R.drawable.light + ">"), grid());

		// On tab 2, row 1 is the camera Garden, just below its title row.
		tab(2);
		View row = rowView(2, 1);
		// touch sends only ACTION_DOWN, and that is enough to toggle the star.
		touch(row.findViewById(R.id.favoriteLayout));
		assertFalse(one("C").getIsElementFavorite());
		// The row view taken before the touch now shows the off star, and the grid no longer lists
		// Garden.
		assertEquals(R.drawable.star_off_v, icon(row.findViewById(R.id.favoriteLayout)));
		assertEquals(List.of("Door <" + R.drawable.chiave + ">", "Lights <" + R.drawable.light + ">"), grid());
		// A fresh row view is taken for the second touch, because the list has been redrawn since.
		touch(rowView(2, 1).findViewById(R.id.favoriteLayout));
		assertTrue(one("C").getIsElementFavorite());
	}

	@Test
	public void helpCallCheckMakesTheEmergencyContact() {
		add(1, 1, "Joe", "30");
		((CheckBox) editorView(R.id.helpCallCheck)).setChecked(true);
		save();
		long sos = one("S").getId();
		// The saved porter's database id becomes the emergency id for the book the unit is using.
		assertEquals(sos, UiSettings.getEmergencyID(SelsalinGlobals.appContext, !UiUnitSettings.getRemoteBook()));
		// The emergency contact's cell shows the sos icon instead of its kind's icon.
		assertEquals(List.of("Joe <" + R.drawable.sos + ">"), grid());

		// another entry checked takes its place; deleting it leaves no emergency contact
		add(1, 0, "Anna", "22");
		((CheckBox) editorView(R.id.helpCallCheck)).setChecked(true);
		save();
		// Anna takes the sos icon, and Joe is drawn with the porter icon again.
		assertEquals(List.of("Anna <" + R.drawable.sos + ">", "Joe <" + R.drawable.portiere + ">"), grid());
		tab(1);
		// On tab 1 the rows are Porter, Joe, Contact and Anna, so Anna is at position 3.
		select(1, 3);
		homeView(R.id.ButtonHomeCanc).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// -1 is what getEmergencyID returns once the emergency contact has been deleted.
		assertEquals(-1, UiSettings.getEmergencyID(SelsalinGlobals.appContext, !UiUnitSettings.getRemoteBook()));
	}

	@Test
	public void tapOnHomeItemAsksThenActsOnlyWhenRegistered() {
		add(3, 1, "Door", "70");
		save();
		tab(0);
		AdapterView<?> grid = (AdapterView<?>) home.tabActivity[0].findViewById(R.id.gridView1);
		// A tap only opens a dialog titled with the call text followed by the entry's name.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.msg_call_title) + " Door", shadowOf(ask).getTitle().toString());
		int before = ShadowSelsalinSignaling.commands().size();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// No service is started in this class, so confirming sends nothing and the command count
		// stays the same.
		assertEquals(before, ShadowSelsalinSignaling.commands().size());
	}

	@Test
	public void closingTheMainScreenDestroysTheTabs() {
		// A separate main screen, so destroying it leaves the one built in setup alone.
		ActivityController<SelsalinUIMain> c = Robolectric.buildActivity(SelsalinUIMain.class).setup();
		Activity tab = c.get().getHomeFragment().tabActivity[0];
		c.pause().stop().destroy();
		// The tab activity that the home fragment hosts is destroyed along with its parent.
		assertTrue(tab.isDestroyed());
	}

	@Test
	public void databaseRules() {
		AddressBookDb db = AddressBookDb.getInstance();
		// other is one above this unit's id, a second unit whose entries the unit filter must keep
		// apart.
		long here = Long.parseLong(unit), other = here + 1;
		long i = db.addContact(new AddressBookElement("Anna", "LOC", "", "00000022", "3", "", "", "I", "", "true", "", here));
		db.addContact(new AddressBookElement("Bob", "LOC", "", "00000023", "HOU", "", "", "I", "", "false", "", here));
		db.addContact(new AddressBookElement("Carl", "LOC", "", "00000024", "HOU", "", "", "I", "", "true", "", other));
		// Same unit and kind as Anna and Bob, but a remote-book entry, so the local queries below
		// leave it out.
		db.addContact(new AddressBookElement("Remote", "REM", "", "00000025", "HOU", "", "", "I", "", "true", "", here));
		db.addContact(new AddressBookElement("Cam", "LOC", "", "00000040", "HOU", "", "", "C", "", "true", "", here));
		// entries by kind and unit; the remote book's entries stay out of the local book
		assertEquals(List.of("Anna", "Bob"), names(db.getAllContactsByType("I", null, unit)));
		assertEquals(List.of("Carl"), names(db.getAllContactsByType("I", null, String.valueOf(other))));
		assertEquals(List.of("Cam"), names(db.getAllContactsByType("C", null, unit)));
		// two kinds at once, still of this unit only
		assertEquals(List.of("Anna", "Bob", "Cam"), names(db.getAllContactsByType("C", "I", unit)));
		// favourites: the flag "true", of this unit only
		assertEquals(List.of("Anna", "Cam"), names(db.getAllFavouriteContacts(unit)));
		AddressBookElement anna = db.getContact((int) i);
		// Clearing the flag and calling updateContact is enough to drop Anna from the favourites
		// query.
		anna.setIsElementFavorite(false);
		db.updateContact(anna);
		assertEquals(List.of("Cam"), names(db.getAllFavouriteContacts(unit)));
		db.deleteContact(anna);
		assertEquals(List.of("Bob"), names(db.getAllContactsByType("I", null, unit)));
		// a deleted entry's id finds nothing
		assertNull(db.getContact((int) i));
	}

	// ------------------------------------------------------------------ the user's steps

	private void idle() {
		// Runs posted main-thread work such as fragment transactions, list refreshes and dialog
		// clicks.
		ShadowLooper.idleMainLooper();
	}

	private void tab(int t) {
		// Tab 0 is the home grid, and tabs 1 to 3 are the address-book lists.
		home.getTabWidget().getChildTabViewAt(t).performClick();
		idle();
	}

	private View homeView(int id) {
		return home.getView().findViewById(id);
	}

	/** On tab t the add button, the chooser's item, then the editor's name and address. */
	private void add(int t, int item, String name, String address) {
		tab(t);
		homeView(R.id.btnContactsAdd).performClick();
		// The add button opens a chooser dialog; the chosen item sets the new entry's kind and
		// opens the editor fragment.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
		editText(R.id.DisplayName).setText(name);
		editText(R.id.VIPAddress).setText(address);
	}

	private View editorView(int id) {
		// Every editor control is looked up under the fragment tag addressDataFragment.
		return main.getSupportFragmentManager().findFragmentByTag("addressDataFragment").getView().findViewById(id);
	}

	private EditText editText(int id) {
		return (EditText) editorView(id);
	}

	private void pick(int spinner, int position) {
		((Spinner) editorView(spinner)).setSelection(position);
	}

	private void save() {
		// The looper is run after the click so the editor closes and the lists refresh before the
		// next step.
		editorView(R.id.saveButton).performClick();
		idle();
	}

	private AdapterView<?> list(int t) {
		return (AdapterView<?>) home.tabActivity[t].findViewById(R.id.listView1);
	}

	private View rowView(int t, int position) {
		// Builds a fresh row view from the adapter instead of finding one on screen, so it
		// reflects the current data.
		return list(t).getAdapter().getView(position, null, list(t));
	}

	private void select(int t, int position) {
		// Goes through the list's item-click listener the way a tap on that row would.
		list(t).performItemClick(rowView(t, position), position, 0);
	}

	private List<String> rows(int t) {
		List<String> out = new ArrayList<String>();
		// Reads adapter items, title rows included, in the order the list draws them.
		for (int p = 0; p < list(t).getAdapter().getCount(); p++)
			out.add(((AddressBookElement) list(t).getAdapter().getItem(p)).getDisplayName());
		return out;
	}

	/** The home grid as drawn: each cell's name and the resource id of its icon. */
	private List<String> grid() {
		// Switches to tab 0 first so the grid reflects the latest changes.
		tab(0);
		AdapterView<?> grid = (AdapterView<?>) home.tabActivity[0].findViewById(R.id.gridView1);
		List<String> out = new ArrayList<String>();
		View cell = null;
		for (int p = 0; p < grid.getAdapter().getCount(); p++) {
			// Passes the previous cell back as the recycled view, so each cell is drawn the way a
			// scrolling grid reuses views.
			cell = grid.getAdapter().getView(p, cell, grid);
			out.add(((TextView) cell.findViewById(R.id.addressBookName)).getText() + " <" + icon(cell.findViewById(R.id.contactPhoto)) + ">");
		}
		return out;
	}

	private static int icon(View image) {
		// Returns the drawable resource id the image was created from, which is what the grid
		// assertions compare.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	private static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1, 1) with no ACTION_UP after it.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private AddressBookElement one(String kind) {
		List<AddressBookElement> l = AddressBookDb.getInstance().getAllContactsByType(kind, null, unit);
		// Fails the test unless exactly one entry of the kind exists for this unit.
		assertEquals(1, l.size());
		return l.get(0);
	}

	private static List<String> names(List<AddressBookElement> l) {
		List<String> out = new ArrayList<String>();
		for (AddressBookElement e : l)
			out.add(e.getDisplayName());
		return out;
	}
}
