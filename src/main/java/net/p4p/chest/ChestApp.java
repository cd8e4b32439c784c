/*
 * The Application class. At process start it fills the Utils settings, creates the download
 * manager and builds the map of four chest workouts with their exercises. It stores itself in
 * Utils.baseApp as the AppContentInterface. setAppContent rebuilds the map in the current
 * language, so titles and stream URLs follow a language change. workout() registers a Workout
 * under its number and returns it, and each exercise() call appends one ExerciseTrainer to that
 * Workout.
 */
package net.p4p.chest;

import android.app.Application;

import net.p4p.base.AppContentInterface;
import net.p4p.base.Exercise;
import net.p4p.base.ExerciseTrainer;
import net.p4p.base.MainActivity;
import net.p4p.base.MyDownloadManager;
import net.p4p.base.R;
import net.p4p.base.Settings;
import net.p4p.base.Utils;
import net.p4p.base.Workout;

import java.util.HashMap;

/**
 * The application: sets the app's settings in Utils and builds the chest workouts.
 */
public class ChestApp extends Application implements AppContentInterface {
	// One track per exercise of a workout, so each preview's music button plays its own.
	private static final int[] musicUrls = {R.string.music_url_1, R.string.music_url_2, R.string.music_url_3, R.string.music_url_4};

	@Override
	public void onCreate() {
		super.onCreate();
		Utils.baseApp = this;
		Utils.admobId = "placeholder-admob-id";
		Utils.addColonyID = "placeholder-adcolony-app-id";
		Utils.analyticsTrackerId = "placeholder-analytics-id";
		Utils.sku_prefix = "chest.level";
		Utils.ProVersionSKU = "chest.proversion";
		Utils.notificationSmallIcon = R.drawable.ic_launcher;
		Utils.notificationContentClass = MainActivity.class;
		// built here, on the main thread, so its callbacks run there
		Utils.downloadManager = new MyDownloadManager(this);
		// sets the language too
		setAppContent();
	}

	/**
	 * Builds a new Utils.workoutsMap in the current language (re-read first, so it follows a
	 * language change at once).
	 */
	public void setAppContent() {
		// Runs before every getString and URL below, since they read the language this sets.
		Settings.get_set_AppCurentLanguage(this);
		Settings.setResourcesLanguage(getResources());
		// The current activity has its own Resources, so it gets the new locale too; at first
		// start there is none yet.
		if (Utils.curentActivity != null)
			Settings.setResourcesLanguage(Utils.curentActivity.getResources());
		Utils.appFullTitle = getString(R.string.app_name);

		// Built in a local map and assigned at the end, so Utils.workoutsMap keeps the old
		// complete map until the new one is ready.
		HashMap<String, Workout> map = new HashMap<String, Workout>();
		// Number 1 gives key "1", 20 minutes, difficulty 1 and programAlgorithm {1, 3, 5}; the
		// last argument is the sharing link's slug.
		Workout w = workout(map, 1, R.drawable.workout_1, R.raw.workout_1, R.string.workout_1_title, R.string.workout_1_description, 20, 1, new int[]{1, 3, 5}, "chest-starter");
		exercise(w, ExerciseTrainer.mark, "101", R.string.exercise_101_title, 1, "none", R.drawable.ex_thumb_101);
		exercise(w, ExerciseTrainer.mark, "102", R.string.exercise_102_title, 1, "none", R.drawable.ex_thumb_102);
		exercise(w, ExerciseTrainer.mark, "103", R.string.exercise_103_title, 2, "none", R.drawable.ex_thumb_103);

		w = workout(map, 2, R.drawable.workout_2, R.raw.workout_2, R.string.workout_2_title, R.string.workout_2_description, 25, 2, new int[]{1, 3, 5}, "push-up-power");
		exercise(w, ExerciseTrainer.rob, "201", R.string.exercise_201_title, 2, "none", R.drawable.ex_thumb_201);
		exercise(w, ExerciseTrainer.rob, "202", R.string.exercise_202_title, 2, "bench", R.drawable.ex_thumb_202);
		exercise(w, ExerciseTrainer.rob, "203", R.string.exercise_203_title, 2, "dumbbells, bench", R.drawable.ex_thumb_203);
		exercise(w, ExerciseTrainer.rob, "204", R.string.exercise_204_title, 2, "dumbbells, bench", R.drawable.ex_thumb_204);

		w = workout(map, 3, R.drawable.workout_3, R.raw.workout_3, R.string.workout_3_title, R.string.workout_3_description, 30, 2, new int[]{2, 4, 6}, "chest-and-shoulders");
		exercise(w, ExerciseTrainer.trissa, "301", R.string.exercise_301_title, 1, "bench", R.drawable.ex_thumb_301);
		exercise(w, ExerciseTrainer.trissa, "302", R.string.exercise_302_title, 2, "none", R.drawable.ex_thumb_302);
		exercise(w, ExerciseTrainer.trissa, "303", R.string.exercise_303_title, 3, "parallel bars", R.drawable.ex_thumb_303);

		w = workout(map, 4, R.drawable.workout_4, R.raw.workout_4, R.string.workout_4_title, R.string.workout_4_description, 35, 3, new int[]{1, 2, 4, 6}, "chest-blast");
		exercise(w, ExerciseTrainer.belen, "401", R.string.exercise_401_title, 3, "none", R.drawable.ex_thumb_401);
		exercise(w, ExerciseTrainer.belen, "402", R.string.exercise_402_title, 3, "none", R.drawable.ex_thumb_402);
		exercise(w, ExerciseTrainer.belen, "403", R.string.exercise_403_title, 2, "none", R.drawable.ex_thumb_403);
		exercise(w, ExerciseTrainer.belen, "404", R.string.exercise_404_title, 2, "none", R.drawable.ex_thumb_404);

		// Keys "1" to "4" with no gap, as Utils.getAllZoneIds needs.
		Utils.workoutsMap = map;
	}

	// Workout n (key "n"); only the first is free.
	private Workout workout(HashMap<String, Workout> map, int n, int image, int rawImage, int title, int description, int minutes, int difficulty, int[] days, String slug) {
		Workout w = new Workout(n, image);
		w.imageRawId = rawImage;
		w.title = getString(title);
		w.description = getString(description);
		w.duration = minutes;
		w.difficulty = difficulty;
		w.programAlgorithm = days;
		// n 1 gives comercial false, and n 2 to 4 give true.
		w.comercial = n > 1;
		w.zoneId = "placeholder-zone-chest-" + n;
		w.sharingLink = "https://workouts.example.net/en/chest/workout-" + n + "-" + slug;
		// The video path depends on the language: with Utils.lang "en", workout 2 gets
		// "workouts/en/chest_workout_2.mp4" under media_base_url.
		w.videostream_url = getString(R.string.media_base_url) + "workouts/" + Utils.lang + "/chest_workout_" + n + ".mp4";
		w.local_filename = "chest_workout_" + n;
		map.put(String.valueOf(n), w);
		return w;
	}

	// The local server has one file per exercise and language, for streaming and download alike.
	private void exercise(Workout w, int trainer, String id, int title, int difficulty, String equipment, int thumb) {
		String url = getString(R.string.media_base_url) + "exercises/" + Utils.lang + "/" + id + ".mp4";
		// urlEn always points at the English file, whatever Utils.lang is.
		String urlEn = getString(R.string.media_base_url) + "exercises/en/" + id + ".mp4";
		// The localized and English URLs are passed twice, for streaming and for download. The
		// thumbnail name is "ex_thumb_" plus the id, so id "201" gives "ex_thumb_201".
		Exercise ex = new Exercise(id, getString(title), difficulty, equipment, "strength", "ex_thumb_" + id,
				url, urlEn, url, urlEn, "chest_ex_" + id, "1 MB");
		// Each exercise maps only its own trainer to its thumbnail drawable.
		ex.thumbIDs.put(trainer, thumb);
		// The music index is the exercise's position in its workout: the first gets music_url_1
		// and the fourth music_url_4.
		w.exeTrain.add(new ExerciseTrainer(ex, trainer, musicUrls[w.exeTrain.size()]));
	}
}
