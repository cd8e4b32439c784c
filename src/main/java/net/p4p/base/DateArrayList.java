/*
 * Keeps a workout plan as a list of date/status pairs that CustomCalendar draws, saves and
 * normalizes. insert(date, status) keeps the dates ascending. The indexed insert and the index
 * getters work on raw positions, so callers that use them must keep that order themselves.
 */
package net.p4p.base;

import java.util.ArrayList;
import java.util.Date;

public class DateArrayList {
	
	private class DateStatus{
		Date date;
		int status;
	}
	ArrayList <DateStatus> dateArray = new ArrayList<DateStatus>();
	
	public void insert(Date date, int status){
		DateStatus dsToInsert = new DateStatus();
		dsToInsert.date = date;
		dsToInsert.status = status;
		boolean inserted = false;
		for(int i =0; i<dateArray.size(); i++){
			DateStatus ds = dateArray.get(i);
			// Strict > places a new date after any equal ones, so duplicates stay in insertion
			// order. Inserting B into the list A, C lands it at index 1.
			if(ds.date.compareTo(dsToInsert.date)>0){
				dateArray.add(i, dsToInsert);
				inserted = true;
				break;
			}
		}
		// If the new date is not earlier than any other add to the end of the list
		if(!inserted)
			dateArray.add(dsToInsert);
	}
	
	public void insert(Date date, int status, int index){
		DateStatus dsToInsert = new DateStatus();
		dsToInsert.date = date;
		dsToInsert.status = status;
		dateArray.add(index, dsToInsert);
	}
	
	public Date getDate4Index(int index){
		Date date=null;
		// An empty list or a negative index gives null here and -1 in getStatus4Index. An index
		// past the end throws.
		if (dateArray.size() != 0 && index >=0){
			DateStatus ds = dateArray.get(index);
			date = ds.date;
		}
		
		return date;
	}
	
	public int getStatus4Index(int index){
		int status = -1;
		if (dateArray.size() != 0 && index >=0){
			DateStatus ds = dateArray.get(index);
			status = ds.status;
		}
		
		return status;
	}
	
	public int getIndex4Date(Date date){
		int index = -1;
		for(int i =0; i<dateArray.size(); i++){
			DateStatus ds = dateArray.get(i);
			if(ds.date.compareTo(date)==0){
				index = i;
				break;
			}
		}
		return index;
	}
	
	public int getStatus4Date(Date date){
		// A missing date gives 0 here, unlike the -1 from getStatus4Index.
		int status = 0;
		for(int i =0; i<dateArray.size(); i++){
			DateStatus ds = dateArray.get(i);
			if(ds.date.compareTo(date)==0){
				status = ds.status;
				break;
			}
		}
		
		return status;
	}
	
	public void removeDate(Date date){
		for(int i =0; i<dateArray.size(); i++){
			DateStatus ds = dateArray.get(i);
			if(ds.date.compareTo(date)==0){
				dateArray.remove(i);
				break;
			}
		}
		
	}
	
	public int getSize(){
		return dateArray.size();
	}
	
	public void clearAllToDo(){
		
		for(int i =0; i<dateArray.size(); i++){
			if(getStatus4Index(i) == 1){
				dateArray.remove(i);
				// Stepping back re-checks the element that shifted into slot i.
				i--;
			}	
		}
		
	}
}
