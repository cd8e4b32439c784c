/*
 * Tests buying workouts through the fake IabHelper store: stock() lists the prices and
 * grantPurchase decides whether a buy succeeds. The tests then read the prebuy, details and
 * special-offer dialogs, and check whether workouts in Utils.workoutsMap have lost their comercial
 * flag. Dialogs and freed workouts are awaited with waitFor, since they only appear after the app
 * handles the store's answers. Other tests restore purchases from inventory.db, match owned skus
 * to workouts, and check the discount arithmetic and the parsing of store prices.
 */
package net.p4p.base;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import java.util.List;
import java.util.concurrent.Callable;

import net.p4p.purchase.IabHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchasesTest extends AppTestBase {

	/** The store offers chest.level2..4 at these prices and chest.proversion at proPrice. */
	private static void stock(String proPrice, String... prices) {
		// For three prices the skus are chest.level2, chest.level3 and chest.level4, so the index
		// i is offset by 2.
		for (int i = 0; i < prices.length; i++) {
			IabHelper.addSkuDetails("chest.level" + (i + 2), "Workout " + (i + 2), prices[i]);
		}
		IabHelper.addSkuDetails("chest.proversion", "All workouts", proPrice);
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	/** The newest showing dialog that holds the view, once one does. */
	private static Dialog dialogWith(final int viewId) throws Exception {
		// The one-element array lets the anonymous Callable hand back what it finds. The loop runs
		// from the newest shown dialog downwards and stops at the first showing one that contains
		// viewId.
		final Dialog[] found = new Dialog[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				List<Dialog> shown = ShadowDialog.getShownDialogs();
				for (int i = shown.size() - 1; i >= 0 && found[0] == null; i--) {
					if (shown.get(i).isShowing() && shown.get(i).findViewById(viewId) != null) {
						found[0] = shown.get(i);
					}
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	private static boolean free(String key) {
		return !Utils.workoutsMap.get(key).comercial;
	}

	private static void waitFree(final String... keys) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (String key : keys) {
					if (!free(key)) {
						return false;
					}
				}
				return true;
			}
		});
	}

	private static MainActivity mainOn(int position) throws Exception {
		MainActivity main = startMain();
		main.gallery.setSelection(position);
		settle();
		return main;
	}

	@Test
	public void getItShowsThePrebuyPopupBuysOneThenAll() throws Exception {
		stock("$3.99", "$2.99", "$2.99", "$2.99");
		// SPECIAL_OFFER_HIDE is set first, so the special offer that otherwise follows the start
		// does not get in the way of the prebuy dialogs.
		prefs().edit().putBoolean(CommerceHelper.SPECIAL_OFFER_HIDE, true).commit();
		MainActivity main = mainOn(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Utils.workoutsMap.get("4").price != null; // the start's own store query answered
			}
		});

		main.getitB.performClick();
		Dialog prebuy = dialogWith(R.id.buyBt);
		assertEquals("Buy for $2.99", text(prebuy, R.id.buyBt));
		// With three levels at $2.99, the set costs 8.97 and the pro version 3.99. The saving is
		// 4.98 of 8.97, which is 55.5% and is shown as 56%.
		assertEquals("Or get all workouts and save 56%", text(prebuy, R.id.discoutText));
		// The purchase is granted before the buy button is pressed, so the buy succeeds and
		// workout "2" alone becomes free, with getIt swapped for start.
		IabHelper.grantPurchase("chest.level2");
		prebuy.findViewById(R.id.buyBt).performClick();
		assertTrue(free("2") && !free("3"));
		assertTrue(main.startB.getVisibility() == View.VISIBLE && main.getitB.getVisibility() == View.GONE);

		main.gallery.setSelection(2);
		settle();
		main.getitB.performClick();
		prebuy = dialogWith(R.id.getAllBt_details);
		prebuy.findViewById(R.id.getAllBt_details).performClick();
		Dialog details = dialogWith(R.id.getAllBt);
		// With level 2 owned, the two workouts left cost 5.98. 5.98 - 3.99 = 1.99, which is 33% of
		// 5.98, and the list holds those two workouts.
		assertEquals("Regular price: 5.98 $", text(details, R.id.regularPrice));
		assertEquals("You save 1.99 $ (33%)", text(details, R.id.save));
		assertEquals("All for 3.99 $", text(details, R.id.getAllBt));
		assertEquals(2, ((ListView) details.findViewById(R.id.mylistView)).getAdapter().getCount());
		IabHelper.grantPurchase("chest.proversion");
		details.findViewById(R.id.getAllBt).performClick();
		assertFalse(details.isShowing() || prebuy.isShowing());
		assertTrue(free("3") && free("4") && main.startB.getVisibility() == View.VISIBLE);
	}

	@Test
	public void getItFailsWithoutAStoreAnswerOrAGrantedPurchase() throws Exception {
		// With nothing stocked, the store has no answer and pressing getIt ends in the Google Play
		// error alert.
		MainActivity main = mainOn(1);
		main.getitB.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		assertEquals(main.getString(R.string.google_play_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Once the store is stocked but no purchase is granted, the buy leaves workout "2" locked
		// and getIt visible.
		stock("$3.99", "$2.99", "$2.99", "$2.99");
		main.getitB.performClick();
		dialogWith(R.id.buyBt).findViewById(R.id.buyBt).performClick();
		assertFalse(free("2"));
		assertEquals(View.VISIBLE, main.getitB.getVisibility());
	}

	@Test
	public void specialOfferShowsAfterStartUntilDoNotShow() throws Exception {
		stock("$3.99", "$2.99", "$2.99", "$2.99");
		startMain();
		Dialog offer = dialogWith(R.id.do_not_show_button);
		// At $2.99 each and $3.99 for all, the saving is 55.5%, which the ribbon rounds to 60%.
		assertEquals("SAVE UP TO 60%", text(offer, R.id.ribbon_text));

		offer.findViewById(R.id.do_not_show_button).performClick();
		assertFalse(offer.isShowing());
		assertTrue(prefs().getBoolean(CommerceHelper.SPECIAL_OFFER_HIDE, false));
		// The count of shown dialogs is kept so the test can show that a second start adds none
		// once "do not show" has been pressed.
		int dialogs = ShadowDialog.getShownDialogs().size();
		startMain();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	private static String offerSaving(String proPrice) throws Exception {
		IabHelper.clearStore();
		// The three levels total 10.00 here, so the saving in percent is 100 minus ten times the
		// pro price.
		stock(proPrice, "$3.00", "$3.00", "$4.00");
		startMain();
		return text(dialogWith(R.id.ribbon_text), R.id.ribbon_text);
	}

	@Test
	public void offerRoundsTheSavingToTensBelowNinety() throws Exception {
		// 10.00 gives 0%. 6.60 gives 34%, rounded to 30%, and 6.50 gives 35%, rounded up to 40%.
		// 0.80 gives 92%, which is above 90 and is kept as it is.
		assertEquals("SAVE UP TO 0%", offerSaving("$10.00"));
		assertEquals("SAVE UP TO 30%", offerSaving("$6.60"));
		assertEquals("SAVE UP TO 40%", offerSaving("$6.50"));
		assertEquals("SAVE UP TO 92%", offerSaving("$0.80"));
	}

	/** Saves a row in inventory.db for the workout key with the payload of sku, as a purchase does. */
	private static void savePurchase(String key, String sku) {
		Utils.curentActivity = Robolectric.buildActivity(MainActivity.class).get();
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("inventory.db", 0, null);
		// A new database reports version 0, so the purchases table is created once and the version
		// is set to 1; later calls only insert.
		if (db.getVersion() == 0) {
			db.execSQL("CREATE TABLE purchases (key c(3), payload c(150), price c(10));");
			db.setVersion(1);
		}
		ContentValues row = new ContentValues();
		row.put("key", key);
		row.put("payload", Utils.createPayload(sku));
		row.put("price", "$2.99");
		db.insert("purchases", null, row);
		db.close();
	}

	@Test
	public void purchasesRestoreFromTheDatabaseOnlyWithTheirPayload() throws Exception {
		// Workout "4" is saved with the payload of chest.level3, so it must stay locked while "3"
		// is restored; "2" has no row at all.
		savePurchase("3", "chest.level3");
		savePurchase("4", "chest.level3");
		MainActivity main = mainOn(2);
		assertEquals(View.VISIBLE, main.startB.getVisibility());
		main.gallery.setSelection(3);
		settle();
		assertEquals(View.VISIBLE, main.getitB.getVisibility());
		assertTrue(free("3") && !free("2") && !free("4"));
	}

	/** Starts afresh with sku owned in the store and waits until the freed workouts are free. */
	private static void startOwning(String sku, String... freed) throws Exception {
		// Each call resets the content and the store, so whatever becomes free comes only from the
		// one sku granted here.
		Utils.baseApp.setAppContent();
		IabHelper.clearStore();
		stock("$3.99", "$2.99", "$2.99", "$2.99");
		IabHelper.grantPurchase(sku);
		startMain();
		waitFree(freed);
	}

	@Test
	public void purchasedSkusNameTheirWorkouts() throws Exception {
		startOwning("chest.level3", "3");
		assertTrue(!free("2") && !free("4"));
		// chest.level2.3.4 and chest.proversion each free workouts 2, 3 and 4.
		startOwning("chest.level2.3.4", "2", "3", "4");
		startOwning("chest.proversion", "2", "3", "4");
	}

	@Test
	public void offerIsShownOnlyWhenTheBundleCostsNoMoreThanTheRest() throws Exception {
		MainActivity.ProductsDiscountInfo info = Robolectric.buildActivity(MainActivity.class).get().new ProductsDiscountInfo();
		// The offer is hidden for a negative discount price or one above the 5 the user would
		// otherwise pay, and shown when the two are equal. A total of 10 with a discount price of
		// 6.5 gives a 35% saving.
		info.realPriceForUser = 5;
		info.discountPrice = -1;
		assertFalse(info.shouldShowOffer());
		info.discountPrice = 5.5f;
		assertFalse(info.shouldShowOffer());
		info.discountPrice = 5;
		assertTrue(info.shouldShowOffer());

		info.totalPrice = 10;
		info.discountPrice = 6.5f;
		assertEquals(35, info.getPercentage());
	}

	@Test
	public void storePricesAreParsed() {
		// Store prices may use either mark as the decimal separator and may carry thousands
		// separators: "1,99 €" is 1.99, "1.299,00 €" is 1299 and "¥1,200" is 1200.
		// extractOnlyStringFromString keeps only the currency text, such as "US$".
		assertEquals(1.99f, Utils.extractFloatFromString("$1.99"), 0);
		assertEquals(1.99f, Utils.extractFloatFromString("1,99 €"), 0);
		assertEquals(1299.99f, Utils.extractFloatFromString("US$ 1,299.99"), 0);
		assertEquals(1299f, Utils.extractFloatFromString("1.299,00 €"), 0);
		assertEquals(1200f, Utils.extractFloatFromString("¥1,200"), 0);
		assertEquals("$", Utils.extractOnlyStringFromString("$1.99"));
		assertEquals("€", Utils.extractOnlyStringFromString("1,99 €"));
		assertEquals("US$", Utils.extractOnlyStringFromString("US$ 1,299.99"));
		// roundFloat rounds half up, so 2.5 gives 3 and 2.49 gives 2.
		assertEquals(3, Utils.roundFloat(2.5f));
		assertEquals(2, Utils.roundFloat(2.49f));
	}
}
