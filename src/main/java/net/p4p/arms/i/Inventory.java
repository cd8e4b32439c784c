/*
 * Holds the store SKU constants and an in-memory catalog of SKU details and purchases, both keyed
 * by SKU. The three subscription SKUs are fixed when the class loads: the static block reads the
 * App with aID 2 from the default Realm, so Realm must already be initialized before the class is
 * first used. The package-private add methods fill both maps and the getters read them back.
 * getPurchase can fall back to a purchase stored under an older-style SKU.
 */
package net.p4p.arms.i;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.p4p.api.realm.models.app.App;

public class Inventory {

    public static final String PRO_ITEM = "chest" +  ".proversion";

    public static final String MONTHLY_SUBSCRIPTION_PATTERN = "chest" +  ".monthlysubscription";
    public static final String HALF_YEAR_SUBSCRIPTION_PATTERN = "chest" +  ".sixmonthssubscription";
    public static final String YEARLY_SUBSCRIPTION_PATTERN = "chest" +  ".yearlysubscription";

    /** overridden by the app's hard trainer SKUs when they are set */
    public static final String MONTHLY_SUBSCRIPTION;
    public static final String HALF_YEAR_SUBSCRIPTION;
    public static final String YEARLY_SUBSCRIPTION;

    public static List<String> additionalItemSkus, additionalSubsSkus;

    public static final String OLD_ITEMS_PATTERN = "chest" + ".level";

    static {
        String base = MONTHLY_SUBSCRIPTION_PATTERN;
        String baseHalf = HALF_YEAR_SUBSCRIPTION_PATTERN;
        String baseYearly = YEARLY_SUBSCRIPTION_PATTERN;
        // A trainer SKU replaces its pattern only when it is present and non-empty; otherwise the
        // pattern value is kept.
        App app = Realm.getDefaultInstance().where(App.class).equalTo("aID", Integer.valueOf(2)).findFirst();

        if (app != null && app.getHardTrainer() != null) {
            if (app.getHardTrainer().getTrainerOne() != null && !app.getHardTrainer().getTrainerOne().isEmpty()) {
                base = app.getHardTrainer().getTrainerOne();
            }

            if (app.getHardTrainer().getTrainerTwo() != null && !app.getHardTrainer().getTrainerTwo().isEmpty())  {
                baseHalf = app.getHardTrainer().getTrainerTwo();
            }

            if (app.getHardTrainer().getTrainerThree() != null && !app.getHardTrainer().getTrainerThree().isEmpty()) {
                baseYearly = app.getHardTrainer().getTrainerThree();
            }
        }

        MONTHLY_SUBSCRIPTION = base;
        HALF_YEAR_SUBSCRIPTION = baseHalf;
        YEARLY_SUBSCRIPTION = baseYearly;
    }

    /**
     * Initialized after the static block in textual order, so the array holds the resolved
     * subscription SKUs.
     */
    public static final String[] ALL_INAPP_PURCHASES = {
            PRO_ITEM,
            MONTHLY_SUBSCRIPTION,
            HALF_YEAR_SUBSCRIPTION,
            YEARLY_SUBSCRIPTION
    };

    Map<String, SkuDetails> mSkuMap = new HashMap<>();

    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    static List<String> getAdditionalSubsSkus() {
        // Each call rebuilds the list and reassigns the shared static field.
        additionalSubsSkus = new ArrayList<>();
        additionalSubsSkus.add(MONTHLY_SUBSCRIPTION);
        additionalSubsSkus.add(HALF_YEAR_SUBSCRIPTION);
        additionalSubsSkus.add(YEARLY_SUBSCRIPTION);
        return additionalSubsSkus;
    }

    static List<String> getAdditionalItemSkus() {
        additionalItemSkus = new ArrayList<>();
        additionalItemSkus.add(PRO_ITEM);
        return additionalItemSkus;
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        Purchase value = mPurchaseMap.get(sku);
        // The fallback runs only when the SKU is absent as a key, not when it maps to null. It
        // uses the first key in HashMap iteration order that starts with an old or pattern prefix,
        // so with several matches the choice does not follow insertion order.
        if (value == null && !mPurchaseMap.containsKey(sku)) {
            String oldSku = tryToFindOldSku();
            if (oldSku != null)
                value = mPurchaseMap.get(oldSku);
        }
        return value;
    }

    private String tryToFindOldSku() {
        for (String id : mPurchaseMap.keySet()) {
            // Compares against the fixed patterns, not the trainer-overridden SKUs.
            if (id.startsWith(OLD_ITEMS_PATTERN) || id.startsWith(MONTHLY_SUBSCRIPTION_PATTERN) || id.startsWith(HALF_YEAR_SUBSCRIPTION_PATTERN) || id.startsWith(YEARLY_SUBSCRIPTION_PATTERN)) {
                return id;
            }
        }
        return null;
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public boolean isEmpty() {
        // Emptiness reflects only the SKU details, not the purchases.
        return mSkuMap.isEmpty();
    }

    List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase purchase : mPurchaseMap.values()) {
            if (purchase.getItemType().equals(itemType)) {
                result.add(purchase.getSku());
            }
        }
        return result;
    }

    public List<Purchase> getAllOwnedPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        // A later entry with the same SKU replaces the earlier one, in both this map and the
        // purchase map.
        mSkuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

}
