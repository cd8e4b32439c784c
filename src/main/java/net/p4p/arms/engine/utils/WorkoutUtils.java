/*
 * Static helpers around a workout's structure string, a '>'-separated list of block codes that
 * getBlocksForStructure parses into BlockWorkout objects and generateWorkoutStructure joins back.
 * Most workout helpers start from blocks(workout) and derive the estimated duration, calorie
 * estimate, exercise ids, equipment and the media URLs still to download. The rest wrap Realm
 * queries for the App with aID 2 and its exercises in Observables, and copy App records into
 * unmanaged objects.
 */
package net.p4p.arms.engine.utils;

import io.reactivex.Observable;
import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.p4p.api.realm.models.app.App;
import net.p4p.api.realm.models.app.AppWorkoutLink;
import net.p4p.api.realm.models.exercise.Exercise;
import net.p4p.api.realm.models.exercise.ExerciseCountingType;
import net.p4p.api.realm.models.music.MusicPackage;
import net.p4p.api.realm.models.workout.Workout;
import net.p4p.arms.base.BaseActivity;
import net.p4p.arms.engine.firebase.models.user.Gender;
import net.p4p.arms.engine.firebase.models.user.User;
import net.p4p.arms.engine.realm.utils.BlockWorkout;
import net.p4p.arms.engine.realm.utils.LocalMediaManager;
import net.p4p.arms.engine.realm.utils.MusicManager;

public class WorkoutUtils {

    public static Observable<RealmModel> getApp(BaseActivity baseActivity) throws NullPointerException {
        // fromCallable defers the query until subscription; if no App has aID 2 the callable
        // returns null, which RxJava 2 reports as an error instead of an emission.
        return Observable.fromCallable(() -> (RealmModel) baseActivity.getRealm().where(App.class).equalTo("aID", Integer.valueOf(2)).findFirst());
    }

    public static Observable<RealmResults<Exercise>> getApp(BaseActivity baseActivity, List<String> ids) throws NullPointerException {
        // The id list becomes an array for Realm's in() query; ids with no matching exercise
        // simply add nothing to the results.
        return Observable.fromCallable(() -> baseActivity.getRealm().where(Exercise.class).in("eID", ids.toArray(new String[ids.size()])).findAll());
    }

    public static List<AppWorkoutLink> sortWorkoutLinks(RealmModel model) {
        // The model must be an App or the cast throws; links come back ordered by ascending
        // sortIndex.
        return ((App) model).getWorkouts().sort("sortIndex", Sort.ASCENDING);
    }

    public static List<Workout> extractWorkouts(List<AppWorkoutLink> workoutLinks) {
        List<Workout> workouts = new ArrayList<>();

        for (AppWorkoutLink workoutLink : workoutLinks) {
            workouts.add(workoutLink.getWorkout());
        }

        return workouts;
    }

    public static List<App> avoidRealmRestrictions(RealmResults<App> queryResults) {
        List<App> apps = new ArrayList<>();
        for (App app : queryResults) {
            apps.add(copyAppByValue(app));
        }
        return apps;
    }

    public static App avoidRealmRestrictions(RealmModel model) {
        App app = (App) model;
        return copyAppByValue(app);
    }

    /**
     * Builds an unmanaged App field by field; the workout and category lists are handed to the
     * setters exactly as the getters return them.
     */
    private static App copyAppByValue(App app) {
        App newApp = new App();
        newApp.setAid(app.getAid());
        newApp.setAlias(app.getAlias());
        newApp.setIconurl(app.getIconurl());
        newApp.setAppstoreid(app.getAppstoreid());
        newApp.setUrlscheme(app.getUrlscheme());
        newApp.setSmarturl(app.getSmarturl());
        newApp.setAname(app.getAname());
        newApp.setWorkouts(app.getWorkouts());
        newApp.setWorkoutCategories(app.getWorkoutCategories());
        newApp.setStatus(app.getStatus());
        return newApp;
    }

    public static List<BlockWorkout> createBlocks(List<Exercise> exercises, int setCount, ExerciseCountingType exerciseCountingType, int reps) {
        List<BlockWorkout> blocks = new ArrayList<>();

        for (Exercise exercise : exercises) {
            blocks.add(new BlockWorkout(exercise.getEid(), setCount, exerciseCountingType, reps));
        }

        return blocks;
    }

    public static String estimateWorkoutTime(Workout workout) {
        long seconds = estimateWorkoutTime(WorkoutUtils.blocks(workout));

        // seconds / 60 is long division, so minutes are truncated before Math.round: 150 s gives
        // 2, and anything under 60 s gives 0, which is shown as "1".
        int roundedMinutes =  Math.round(seconds / 60);

        return roundedMinutes == 0 ? "1" : "" + roundedMinutes;
    }

    public static long estimateWorkoutTime(List<BlockWorkout> blocks) {
        long seconds = 0;

        for (BlockWorkout block : blocks) {
            // Each block's cachedDuration is divided by 1,000,000 and truncated per block before
            // summing; callers treat the sum as seconds.
            seconds += block.cachedDuration() / 1000000L;
        }

        return seconds;
    }

    public static String generateWorkoutStructure(List<BlockWorkout> blocks) {
        StringBuilder structure = new StringBuilder();

        for (BlockWorkout block : blocks) {
            structure.append(block.generateStructure()).append(">");
        }

        // Drops the trailing '>' separator; with an empty list the builder is empty and
        // deleteCharAt(-1) throws, so callers must pass at least one block.
        structure.deleteCharAt(structure.length() - 1);

        return structure.toString();
    }

    public static List<BlockWorkout> blocks(Workout workout) {
        return getBlocksForStructure(workout.getStructure(), workout.getWid());
    }

    public static List<BlockWorkout> getBlocksForStructure(String structure, long workoutId) {
        List<BlockWorkout> blocks = new ArrayList<>();

        String[] components = structure.split(">");

        for (int i = 0; i < components.length; i++) {
            // The component's position becomes the block index: "a>b" yields blocks 0 and 1, and
            // an empty structure yields one block built from the empty string.
            blocks.add(new BlockWorkout(components[i], i, workoutId));
        }

        return blocks;
    }

    public static List<String> allURLsForMissingFiles(Workout workout, boolean withImages) {
        // A set merges duplicate URLs shared by several blocks or by both music sources.
        Set<String> urls = new HashSet<>();

        for (BlockWorkout block : blocks(workout)) {
            urls.addAll(block.allURLsForMissingFiles(withImages));
        }

        if (workout.getMusicPackage() != null && workout.getMusicPackage().getMid() != 0) {
            urls.addAll(MusicPackageUtils.allURLsForMissingFiles(workout.getMusicPackage()));
        }

        // A second music package looked up by workout id is added on top of the workout's own
        // package; 0 means there is none.
        long musicPackageId = MusicManager.getMusicPackageIdForWorkoutId(workout.getWid());

        if (musicPackageId != 0) {
            // Every stored MusicPackage is scanned for the matching id, and the instance opened
            // here is closed before returning.
            Realm realm = Realm.getDefaultInstance();
            RealmResults<MusicPackage> musicPackages = realm.where(MusicPackage.class).findAll();

            for (MusicPackage musicPackage : musicPackages) {
                if (musicPackage.getMid() == musicPackageId) {
                    urls.addAll(MusicPackageUtils.allURLsForMissingFiles(musicPackage));
                }
            }
            realm.close();

        }
        return new ArrayList<>(urls);
    }

    public static List<String> allURLsForOptionalFiles(Workout workout) {
        Set<String> urls = new HashSet<>();

        for (BlockWorkout block : blocks(workout)) {
            String optionalFile = block.getFileForAuxAudio(true);

            // An aux audio URL is collected only when the file named by getFileForAuxAudio(false)
            // has no local URL and the getFileForAuxAudio(true) value is not null.
            if (LocalMediaManager.urlForFileName(block.getFileForAuxAudio(false)) == null && optionalFile != null) {
                urls.add(optionalFile);
            }
        }
        return new ArrayList<>(urls);
    }


    public static List<String> getEquipmentList(Workout workout) {
        // Opens its own default Realm instance and closes it after the loop; recovery blocks and
        // ids without a stored Exercise add no equipment.
        Realm r = Realm.getDefaultInstance();
        Set<String> items = new HashSet<>();

        for (BlockWorkout blockWorkout : blocks(workout)) {
            if (!blockWorkout.isRecovery()) {
                Exercise exe = r.where(Exercise.class).equalTo("eID", blockWorkout.getExeId()).findFirst();

                if (exe != null) {
                    items.addAll(ExerciseUtils.getEquipmentList(exe));
                }
            }
        }
        r.close();

        // Item order is the HashSet's iteration order, not block order.
        return new ArrayList<>(items);
    }

    public static String getEquipmentListString(Workout workout) {
        List<String> equipmentList = getEquipmentList(workout);
        StringBuilder itemsText = new StringBuilder();

        for (int i = 0; i < equipmentList.size(); i++) {
            if (i > 0) {
                itemsText.append(", ");
            }

            itemsText.append(equipmentList.get(i));
        }

        return itemsText.toString();
    }

    public static List<String> getExerciseIds(Workout workout) {
        // Each non-recovery exercise id appears once even if several blocks use it.
        HashSet<String> exerciseIds = new HashSet<>();

        for (BlockWorkout blockWorkout : blocks(workout)) {
            if (!blockWorkout.isRecovery()) {
                exerciseIds.add(blockWorkout.getExeId());
            }
        }

        return new ArrayList<>(exerciseIds);
    }

    public static int getCachedEstimatedCalories(BaseActivity activity, Workout workout) {
        // A value of 0 means not yet estimated, so the estimate is computed once and stored on the
        // workout; an estimate that rounds to 0 is recomputed on every call. Only non-recovery
        // blocks count toward the active time.
        if (workout.getCalories() == 0) {
            long seconds = 0L;

            for (BlockWorkout blockWorkout : blocks(workout)) {
                if (!blockWorkout.isRecovery()) {
                    seconds += blockWorkout.cachedDuration() / 1000000L;
                }
            }

            workout.setCalories(getEstimatedCalories(activity, (int) (seconds)));
        }

        return workout.getCalories();
    }

    public static int getEstimatedCalories(BaseActivity activity, int seconds) {
        // Seconds become fractional hours, e.g. 1800 s gives 0.5.
        float hours = seconds / 3600f;

        Gender gender = Gender.NOT_SET;
        double weight, height, age, basalCalories;

        User user = (User) activity.getFirebaseHelper().getUserRepository().getValue();

        // without a user, fall back to average values
        if (user != null) {
            weight = user.getWeight();
            height = user.getHeight();
            age = user.getAge();
            gender = user.getGender();
        } else {
            weight = 80.7;
            height = 175.5;
            age = 30;
        }

        // basal metabolic rate per day
        if (gender.equals(Gender.MALE) || gender.equals(Gender.NOT_SET)) {
            // Worked with the fallback values: 13.75 × 80.7 + 5 × 175.5 − 6.76 × 30 + 66 ≈ 1850.3
            // kcal per day. A gender that is neither MALE, FEMALE nor NOT_SET gives 0, so the
            // result is 0 calories.
            basalCalories = (13.75 * weight) + (5 * height) - (6.76 * age) + 66;
        } else if (gender.equals(Gender.FEMALE)) {
            basalCalories = (9.56 * weight) + (1.85 * height) - (4.68 * age) + 655;
        } else {
            basalCalories = 0;
        }

        double caloriesPerHour = basalCalories / 24;

        // multiplier of the basal hourly rate during a workout
        double workoutPace = 8;

        // Continuing the example: 1850.3 / 24 ≈ 77.1 per hour, × 8 ≈ 616.8, × 0.5 h ≈ 308.4,
        // returned as 308 for a 30-minute workout.
        double caloriesDuringWorkout = caloriesPerHour * workoutPace * hours;

        return (int) Math.round(caloriesDuringWorkout);
    }
}
