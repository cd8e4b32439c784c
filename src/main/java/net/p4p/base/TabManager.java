package net.p4p.base;

import android.view.View;

import java.util.ArrayList;

/**
 * This class will handle several tabs, it will make apropriate selections ..and so on 
 *
 */
public class TabManager {

	private ArrayList<View>tabs;
	private View curentTab;
	private TabCKLListener tabCKL;
	private SelectListener selectListener;
	private View tabView;
	
	/**
	 * On a change, onDeselect for the old tab always comes before onSelect for the new one.
	 */
	public interface SelectListener{
		public void onDeselect(View tab, int index);
		public void onSelect(View tab, int index);
	}
	
	/** a constructor
	 * we must send the tabView, it shall contain all the tabs.
	 * @param tabView
	 */
	public TabManager(View tabView,SelectListener selectListener){
		this.selectListener=selectListener;
		this.tabView=tabView;
		tabs=new ArrayList<View>();
		tabCKL=new TabCKLListener();
	}	
	
	public void addTab(int tabId){
		// findViewById returns null for an id not inside tabView, and addTab then fails on
		// setOnClickListener.
		View tab= tabView.findViewById(tabId);
		addTab(tab);
	}
	
	/**
	 * Replaces any click listener the view already had, and indexes follow the order of addTab
	 * calls.
	 */
	public void addTab(View tab){
		tab.setOnClickListener(tabCKL);
		tabs.add(tab);
	}
	
	public void setTabSelected(int index){
		setTabSelected(tabs.get(index));
	}
	
	private void setTabSelected(View v){
		// Selecting the current tab again does nothing and fires no callbacks.
		if(curentTab!=v){
			if(curentTab!=null){
				curentTab.setSelected(false);
				if(selectListener!=null)
					selectListener.onDeselect(curentTab, tabs.indexOf(curentTab));
			}
			
			v.setSelected(true);
			curentTab=v;	
			if(selectListener!=null)
				selectListener.onSelect(curentTab, tabs.indexOf(curentTab));
		}
	}
	
	private class TabCKLListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			setTabSelected(v);
		}		
	}
}
