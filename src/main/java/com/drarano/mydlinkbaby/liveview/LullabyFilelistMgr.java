/*
 * Builds a paged list of lullaby file names in a ViewPager, with 10 names per page or 20 on
 * tablets, and tracks a single selected entry. addFilelist fills fixed item slots in inflated page
 * layouts and tags each slot with its overall zero-based index. A click restyles the previous and
 * the new entry, then asks the device on a new thread to play file number index+1. The constructor
 * looks up the pager in the activity, so the activity's layout must already contain it.
 */
package com.drarano.mydlinkbaby.liveview;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlinkbaby.MainApplication;
import com.drarano.mydlinkbaby.R;
import com.drarano.mydlinkbaby.model.Core;
import com.drarano.mydlinkbaby.model.Device;

import java.util.List;

public class LullabyFilelistMgr implements View.OnClickListener{

	private Activity _activity=null;
	private MainApplication _globalVariable=null;
	private Core _system=null;
	private Device _device=null;
	private LayoutInflater _inflater=null;	
	
	
	private ViewPager _pager=null;
	private LullabyPagerAdapter _pagerAdapter=null;	
	private static final int item_id[]=
	    {
		    R.id.item1,R.id.item2,R.id.item3,R.id.item4,R.id.item5,
		    R.id.item6,R.id.item7,R.id.item8,R.id.item9,R.id.item10,
		    R.id.item11,R.id.item12,R.id.item13,R.id.item14,R.id.item15,
		    R.id.item16,R.id.item17,R.id.item18,R.id.item19,R.id.item20,
	    };
	/**
	 * -1 means nothing has been selected yet.
	 */
	private int _lastClicked=-1;
	
	private int _clrNormalBg=0xFFFAF9F9;
	private int _clrNormalText=0xFF535353;
	private int _clrSelectedBg=0xFF6CAECE;
	private int _clrSelectedText=0xFFFFFFFF;
	
	private int _itemSizeInPage=10;
	
	public LullabyFilelistMgr(Activity activity){
	    this._activity = activity;
	    _globalVariable = (MainApplication) _activity.getApplicationContext();
		_system = Core.getCoreInstance();
		this._lastClicked=-1;
		
		_device=(Device)_globalVariable.getTempProfile().getItem();
		
		_itemSizeInPage=_system.isTablet()?20:10;
		_pager= (ViewPager)_activity.findViewById(R.id.pager_sd_music);
		
		_pagerAdapter=new LullabyPagerAdapter();
		_pager.setAdapter(_pagerAdapter);		
		_inflater=_activity.getLayoutInflater();
		
	}
	public void setNormalStyle(int bgColor,int textColor){
		_clrNormalBg=bgColor;
		_clrNormalText=textColor;
	}
	public void setSelectedStyle(int bgColor,int textColor){
		_clrSelectedBg=bgColor;
		_clrSelectedText=textColor;
	}
	public int getSelectMusicIdx(){
		return this._lastClicked;
	}	
	/**
	 * A new page is inflated whenever itemIdx is a multiple of the page size, and it is added to
	 * the adapter once it is full or holds the last name. For example, 23 names at 10 per page
	 * give pages 0 and 1 with 10 names each and page 2 with 3, whose remaining slots keep the
	 * layout's defaults. Page positions start at 0 on each call, and an empty list adds no pages.
	 */
	public void addFilelist(List<String> list){
		
		RelativeLayout page=null;
		int itemIdx=0;
		int pageNo=0;
		int id=0;
		
		for(String item:list){
			if(itemIdx%_itemSizeInPage==0)
				page=(RelativeLayout) _inflater.inflate(R.layout.filelist_page_view, null);
			
			View v=(View)(page.findViewById(item_id[id]));
			TextView tvNo=(TextView)(v.findViewById(R.id.tv_no));
			TextView tvName=(TextView)(v.findViewById(R.id.tv_filename));

			tvNo.setText(""+(itemIdx+1));
			tvName.setText(item);

			v.setTag(itemIdx);
			v.setOnClickListener(this);
			
			id++;
			itemIdx++;
			if(id==_itemSizeInPage || itemIdx==list.size()){
				id=0;
				_pagerAdapter.addView(page,pageNo++);				
			}
		}
		_pagerAdapter.notifyDataSetChanged();		
	}
	/**
	 * For example, index 23 at 10 per page maps to page 2, slot item4.
	 */
	private int Id2Page(int id){
		return id/_itemSizeInPage;
	}
	private int Id2ItemId(int id){
		return
			item_id[id%_itemSizeInPage];
	}
	
	private void setItemStyle(boolean isSelected,int id) {
		
		int bkClr, txtClr;
		if (isSelected) {
			bkClr = _clrSelectedBg;
			txtClr = _clrSelectedText;
		} else {
			bkClr = _clrNormalBg;
			txtClr = _clrNormalText;
		}
		
		int pageNo=Id2Page(id);
		int itemId=Id2ItemId(id);
		
		// The page is fetched from the adapter, so addFilelist must already have added it.
		View item=(View)(_pagerAdapter.getView(pageNo).findViewById(itemId));
		item.setBackgroundColor(bkClr);
		
		TextView tvNo=(TextView)(item.findViewById(R.id.tv_no));
		TextView tvName=(TextView)(item.findViewById(R.id.tv_filename));
		
		tvNo.setTextColor(txtClr);
		tvName.setTextColor(txtClr);
	}

	@Override
	public void onClick(View v) {
		if(_lastClicked!=-1)
			setItemStyle(false,_lastClicked);
		// The tag holds the overall index set in addFilelist.
		int id=((Integer)v.getTag()).intValue();
		setItemStyle(true,id);
		_lastClicked=id;
		
		// The device call runs off the UI thread with a 1-based file number. The index is read
		// when the thread runs, so a quicker later click can change it first.
		new Thread(new Runnable(){
			@Override
			public void run(){
				_device.onPlayMusicFile(true, getSelectMusicIdx()+1);
			}
		}).start();
		
	}
}
