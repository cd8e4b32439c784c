/*
 * Pairs an exercise with a trainer id and a music string id. The trainer id is turned into the
 * name used in loop file names and used as the key into the exercise's thumbnail map.
 */
package net.p4p.base;

import android.net.Uri;
import android.util.Log;

public class ExerciseTrainer {
 public final static int mark = 0;
 public final static int rob = 1;
 public final static int trissa = 2;
 public final static int belen = 3;
 public final static int yumi = 4;
 public final static int akio = 5;
 public final static int patricia = 6;

 Exercise ex;
 int trainner;
 int musicUrlStringId;
 
 public ExerciseTrainer(Exercise exercise, int trainner, int _musicUrl){
	 
	 ex = exercise;
	 this.trainner = trainner;
	 musicUrlStringId =  _musicUrl;
 }
 
 public Exercise getExercise() {return ex;}
 
 public int getTrainerId(){return trainner;}
 
 /** Gets the drawable resource id of the trainer's thumbnail.
  */
 public int getThumbResourseId(){
	 Integer thumbId = ex.thumbIDs.get(trainner);
	 // A trainer with no registered thumbnail falls back to the launcher icon.
	 if(thumbId != null)
	 	return thumbId;
	else
		return R.drawable.ic_launcher;
 }
 
 public Uri getLoopUri() {
	 String baseUrlString = Utils.getRawResourceBasePath();
	 // For eID 12 and trainer rob this gives id_12_l_rob. An unknown trainer id gives an empty
	 // name, so the file name ends in _l_.
	 String loopFileName = "id_"+ex.eID+"_l_"+getTrainerName();
	 Log.d("atf", "Loop name: "+loopFileName);
	return Uri.parse(baseUrlString+loopFileName);
}
 
 public String getTrainerName(){
	 String result;
	 switch (this.trainner) {
	case trissa: result =  "trissa"; break;
	case belen: result =  "belen"; break;
	case yumi: result =  "yumi"; break;
	case akio: result =  "akio"; break;
	case mark: result =  "mark"; break;
	case rob: result = "rob"; break;
	case patricia: result = "patricia"; break;
	default:
		result = "";
		break;
	}
	 return result;
 }
}
