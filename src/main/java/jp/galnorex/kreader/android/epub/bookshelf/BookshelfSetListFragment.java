/*
 * Shows book sets in a list for the transport screen and fills it from a BookshelfSyncTask.
 * onAttach takes the host activity as SetListListener. onActivityCreated builds the list, adapter,
 * footer and database. onStart shows a wait dialog and calls reload, which runs fetchSets; the
 * task's callbacks then fill the shared items list, toggle the activity's result and message
 * views, report a count through onPageChanged and close the dialog. Each row carries a
 * three-string array of name, update text and set id, which clicks and hasSetNamed read back, and
 * in export mode the row whose id matches the set saved in the database shows a selected mark.
 */
package jp.galnorex.kreader.android.epub.bookshelf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.db.BookshelfSetDao;
import app.db.DatabaseHelper;
import app.dialog.WaitDialog;
import jp.galnorex.kreader.android.epub.R;
import jp.galnorex.kreader.android.epub.bookshelf.BookshelfSetTransportActivity.TransportMode;
import jp.galnorex.kreader.android.epub.support.BuildVariant;
import app.books.api.BookSet;
import app.sync.BookshelfSyncTask;

public class BookshelfSetListFragment extends ListFragment {

	private Activity activity;
	private SetListListener listener;
	/**
	 * Null until setExportMode or the MODE intent extra sets it; only EXPORT turns on the selected
	 * mark in rows, and IMPORT changes which views the fetch callbacks and the footer setup show.
	 */
	private BookshelfSetTransportActivity.TransportMode transportMode = null;
	private ListView listView = null;
	private ArrayAdapter adapter;
	/**
	 * Backing list of SetItem rows; the adapter wraps this same list, so adapter.clear() empties
	 * it and items.add shows up once setListAdapter or notifyDataSetChanged runs.
	 */
	private List items;
	/**
	 * Refresh flag of the last fetchSets call, reused by reload and passed on with each transfer
	 * request; false until the first fetch sets it.
	 */
	private boolean forceRefresh;
    /**
     * Opened in onActivityCreated and closed through dbHelper in onDestroy; the sync tasks and
     * setDao share it.
     */
    private SQLiteDatabase database;
    private Dialog waitDialog;
    private DatabaseHelper dbHelper;
    private BookshelfSetDao setDao;
    
	/**
	 * The host activity must implement this, which onAttach enforces; isCloseBlocked and
	 * isTransferLocked are read during row binding and fetches, so they steer what the list shows.
	 */
	public interface SetListListener{
		void onTransferRequested(String[] values, boolean isForceRefresh);
		void onPageChanged(int targetSetSize);
	    boolean isTransferLocked();
	    void onSetItemClicked(View v, String[] values);
	    boolean isCloseBlocked();
	}    

	/**
	 * Binds SetItem rows to set_row views, reusing each inflated view through an ItemViewHolder
	 * kept in its tag.
	 */
	private class SetAdapter extends ArrayAdapter {
		
		private LayoutInflater inflater;

		public SetAdapter(Context context, List objects) {
			super(context, 0, objects);
		    inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
          // データを取り出す
		  SetItem item = (SetItem)getItem(position);

          View view = convertView;
		  ItemViewHolder holder;
          if (view == null) {
            view = inflater.inflate(R.layout.set_row, parent, false);         
            holder = new ItemViewHolder();
            holder.title = (TextView) view.findViewById(R.id.title);
            holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
            holder.actionButton = (ImageView) view.findViewById(R.id.action_button);
            holder.selectedIcon = (FrameLayout) view.findViewById(R.id.selected_frame);
            holder.actionContainer = (FrameLayout) view.findViewById(R.id.action_container);
            holder.actionLabel = (TextView) view.findViewById(R.id.action_label);
            view.setTag(holder);
          } else {
            holder = (ItemViewHolder) view.getTag();
          }
          
          // Populate views with the data
          final String[] values = item.getValues();
          holder.title.setText(values[0]);
          holder.subtitle.setText(values[1]);
          // The action area shows only while the listener reports a locked transfer; refreshList
          // must run after that state changes for already bound rows to follow.
          if (listener.isTransferLocked()) {
        	  holder.actionContainer.setVisibility(View.VISIBLE);
              holder.actionLabel.setVisibility(View.VISIBLE);
          } else {
              holder.actionContainer.setVisibility(View.GONE);
              holder.actionLabel.setVisibility(View.GONE);
          }
          // A new click listener per bind captures this row's values, so a recycled view never
          // passes on an earlier row's array.
          holder.actionButton.setOnClickListener(new View.OnClickListener() {
        	 @Override
        	 public void onClick(View v) {
        		 listener.onSetItemClicked(v, values);
        	 }
          });

          // エクスポート時、保存済みのセットと一致する場合は選択状態を表示する
          if(transportMode == null) return view;
          if(TransportMode.EXPORT != transportMode) return view;
          // Loaded from the database on every bind, so the mark follows the saved set without
          // caching; a saved set with no id marks no row.
          BookSet selectedSet = setDao.loadSet();
          if(selectedSet.getSetId() == null){
              holder.selectedIcon.setVisibility(View.GONE);
              return view;
          }
          // values[2] is the set id; only the row with the saved id shows the mark, and each other
          // branch hides it so a recycled view drops a stale mark.
          if(!selectedSet.getSetId().equals(values[2])){
              holder.selectedIcon.setVisibility(View.GONE);
              return view;
          }
          holder.selectedIcon.setVisibility(View.VISIBLE);
          
          return view;
		}
		
		@Override
		public boolean isEnabled(int position) {
		    // While closing is blocked every row is disabled, so taps don't reach onListItemClick.
		    if(listener.isCloseBlocked()){
		    	return false;
		    }
		    return true;
		}
	}
	
	/**
	 * Caches a row's child views so findViewById runs once per inflated view rather than on every
	 * bind.
	 */
	private class ItemViewHolder {
	     TextView title;
	     TextView subtitle;
	     ImageView actionButton;
	     FrameLayout selectedIcon;
	     FrameLayout actionContainer;
	     TextView actionLabel;		
	}
	
	/**
	 * 表示する1件文のデータ。
	 *
	 */
	public class SetItem {
        /**
         * Index 0 is the set name, 1 the formatted update text, 2 the set id.
         */
        private String[] values;
        
        public SetItem(String[] values){
        	this.values = values;
        }
		public String[] getValues() {
			return values;
		}
    }

	/**
	 * Gives the list a fixed height equal to its rows' natural heights plus the dividers between
	 * them; for example three rows of 120 px with a 2 px divider give 360 + 2 × 2 = 364 px.
	 */
	private void adjustListViewHeight(ListView listView){
	    // リストアダプター取得
	    Adapter adapter = listView.getAdapter(); 
	    if (adapter == null) {
	        // null ならばサイズ計測できないので、ここで終わり。
	        return;
	    };
	    int totalHeight = 0;
	    for (int i=0, len=listView.getCount(); i<len; i++) {
	            // listViewのサイズを計測
	            View listItem = adapter.getView(i, null, listView);
	            // Measure specs of 0 are UNSPECIFIED, so each row reports the height its content
	            // wants.
	            listItem.measure(0, 0);
	            // 子要素の高さを足し算。
	            totalHeight += listItem.getMeasuredHeight();
	    }
	    // 最終的な高さが決定されるので、それをlayoutParamsに格納
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount()-1));
	    // layoutParamsから、listViewのサイズを指定。
	    listView.setLayoutParams(params);
	}

	/**
	 * Empties the list and runs a sync task with the caller's listener instead of the one
	 * fetchSets builds, so filling the rows and views is left to that listener.
	 */
	public void loadSets(BookshelfSyncTask.BookshelfSyncListener listener) {
        adapter.clear();
        new BookshelfSyncTask(activity, database, listener).executeSerially(new Void[0]);
	}

	/**
	 * セット一覧を取得する。
	 */
	public void fetchSets(final boolean refresh) {
		
	  // Stored before the task runs so reload and later transfer requests reuse the same flag.
	  forceRefresh = refresh;
		
	  BookshelfSyncTask task = new BookshelfSyncTask(
		 activity, 
		 database, 
		 refresh, 
		 new BookshelfSyncTask.BookshelfSyncListener() {
 
		   // Shared by all four failure callbacks: empties the list, shows the unavailable message
		   // in place of the main container, reports items.size(), which is 0 after the clear, and
		   // closes the wait dialog.
		   public void showErrorState(){
	         adapter.clear();
	         TextView noResultsTextView = (TextView)activity.findViewById(R.id.no_results_mainMessage);
	         noResultsTextView.setText(R.string.set_selection_unavailable);
	         activity.findViewById(R.id.no_results_layout).setVisibility(View.VISIBLE);
	         activity.findViewById(R.id.main_container).setVisibility(View.GONE);
             listener.onPageChanged(items.size());
             setListAdapter(adapter);
		     dismissWaitDialog();
		   }
		
		   @Override
		   public void onNetworkError() {
		   	 showErrorState();
		   }

		   @Override
		   public void onParseError() {
			 showErrorState();
			 
		   }

		   @Override
		   public void onNotFound() {
			 showErrorState();
		   }

		   @Override
		   public void onFailure() {
			 showErrorState();
		   }
	
		   @Override
		   public void onSuccess(List sets, List localSets) {
			 // Emptying first keeps a repeated fetch from appending the same sets twice.
			 adapter.clear();
	         View moreFooter = activity.getLayoutInflater().inflate(R.layout.paging_footer, null);
	         listener.isCloseBlocked();
             // A refresh shows only local sets, and only on the import screen when there is at
             // least one; remote sets are ignored and the callback returns early. For example two
             // local sets give two rows and onPageChanged(2) in IMPORT mode, but no rows and still
             // onPageChanged(2) in EXPORT mode.
             if(refresh){
                 if(localSets != null && localSets.size() >= 1 && TransportMode.IMPORT == transportMode){
                	 if(!BuildVariant.isThBuild()) {
                		 activity.findViewById(R.id.sync_bookshelf_button).setVisibility(View.VISIBLE);
                	 }else {
                		 activity.findViewById(R.id.sync_bookshelf_button).setVisibility(View.GONE);
                	 }
                	 activity.findViewById(R.id.local_set_container).setVisibility(View.VISIBLE);
	                 for (Iterator i=localSets.iterator(); i.hasNext();){
	                     BookSet set = (BookSet)i.next();
	                     String setId = set.getSetId();
	                     String setName = set.getSetName();
	                     // The update text formats the date as yyyy/MM/dd kk:mm:ss, where kk is
	                     // the hour from 01 to 24; the array order matches what SetAdapter and
	                     // hasSetNamed index by.
	                     String updateDate = getString(R.string.set_updated_at, DateFormat.format("yyyy/MM/dd kk:mm:ss", set.getUpdateDate()) );
	                     items.add(new SetItem(new String[]{setName, updateDate, setId}));
	                 }
	                 setListAdapter(adapter);
	                 // Sized after setListAdapter, since adjustListViewHeight stops early when the
	                 // list has no adapter.
	                 adjustListViewHeight(listView);
                 }else{
                	 activity.findViewById(R.id.sync_bookshelf_button).setVisibility(View.GONE);
                 }
	             listener.onPageChanged(localSets == null ? 0 : localSets.size());
	             dismissWaitDialog();
	             return;
             }
			 // Without a refresh, remote sets fill the list; with none, the message shown depends
			 // on whether closing is blocked and on the transport mode.
			 if (sets != null && sets.size()>=1) {
			 	boolean blocked = listener.isCloseBlocked();
                if(!blocked){
                	activity.findViewById(R.id.info_container).setVisibility(View.GONE);
                	moreFooter.findViewById(R.id.paging_button).setVisibility(View.GONE);
                }
	            activity.findViewById(R.id.no_results_layout).setVisibility(View.GONE);
	            activity.findViewById(R.id.main_container).setVisibility(View.VISIBLE);
	            for (Iterator i=sets.iterator(); i.hasNext();){
	                BookSet set = (BookSet)i.next();
	                String setId = set.getSetId();
	                String setName = set.getSetName();
	                String updateDate = getString(R.string.set_updated_at, DateFormat.format("yyyy/MM/dd kk:mm:ss", set.getUpdateDate()) );
	                items.add(new SetItem(new String[]{setName, updateDate, setId}));
	             }
	             setListAdapter(adapter);
	             adjustListViewHeight(listView);
             } else {
	           if(!listener.isCloseBlocked()){
	             if(TransportMode.IMPORT != transportMode){
	               activity.findViewById(R.id.info_container).setVisibility(View.VISIBLE);
	             }else{
	               moreFooter.findViewById(R.id.paging_button).setVisibility(View.GONE);
	               activity.findViewById(R.id.no_results_layout).setVisibility(View.VISIBLE);
	               TextView noSetTextView = (TextView)activity.findViewById(R.id.no_results_mainMessage);
	               noSetTextView.setText(R.string.no_import_sets);
	               activity.findViewById(R.id.info_container).setVisibility(View.GONE);
	               activity.findViewById(R.id.sync_bookshelf_button).setVisibility(View.GONE);
	             }
               }else{
	             activity.findViewById(R.id.no_results_layout).setVisibility(View.VISIBLE);
	             TextView noSetTextView = (TextView)activity.findViewById(R.id.no_results_mainMessage);
	             noSetTextView.setText(R.string.no_sets);
	           }
             }
	         // The page count comes from the local sets, even when the rows shown are the remote
	         // ones.
	         listener.onPageChanged(localSets.size());	
	         dismissWaitDialog();
	       }
	  });
	  task.executeSerially(new Void[0]);
	}
	
	/** Fetches the set list again with the refresh flag of the last fetch. */
	public void reload() {
		fetchSets(forceRefresh);
	}

	public void dismissWaitDialog() {
		// Null before the first onStart, when no dialog has been built yet.
		if(waitDialog == null) return;
		waitDialog.dismiss();		
	}

	// 同じIDのセットがある場合には Trueを返す
	public boolean hasSetNamed(String setName) {
		for (Iterator i=items.iterator(); i.hasNext();){
		    SetItem item = (SetItem)i.next();
		    String itemSetName = item.getValues()[2];
		    if(setName == null) continue;
		    if(setName.equals(itemSetName)) return true;
		}
		return false;
	}

    public ArrayAdapter getAdapter(){
    	return adapter;
    }
    
    /** Which list of the transport screen this is: the export list marks its rows, the import list does not. */
    public void setExportMode(boolean exportMode) {
    	// A MODE extra on the activity's intent replaces this value if onActivityCreated runs
    	// after this call.
    	transportMode = exportMode ? TransportMode.EXPORT : TransportMode.IMPORT;
    }

    public int getItemCount(){
    	return items.size();
    }
   
    public List getItems(){
    	return items;
    }

    public SetListListener getListener(){
    	return listener;
    }
   
    /**
     * リストを更新
     */
    public void refreshList() {
    	// notifyDataSetChanged reports the changed list and invalidateViews rebinds the visible
    	// rows, which picks up a new lock state or saved selection.
    	adapter.notifyDataSetChanged();
    	listView.invalidateViews();
    }
    
    @Override
  	public void onActivityCreated(Bundle savedInstanceState) {
  		super.onActivityCreated(savedInstanceState);
        // Kept in a field for adjustListViewHeight and refreshList; the list view exists only once
        // the fragment's view has been created.
        listView = getListView();
		
  		// The list shows at once: the wait dialog (onStart) stands in for ListFragment's own progress view.
  		setListShown(true);

  		// Modify ListView
  		listView.setDivider(null);
  		listView.setCacheColorHint(0);
  		listView.setFocusable(false);
  		
  		// The adapter is built here but attached to the list only by the fetch callbacks.
  		items = new ArrayList();
        activity = getActivity();
   	    adapter = new SetAdapter(activity, items);
   	    // An intent MODE extra overrides any mode set earlier through setExportMode.
   	    if(activity.getIntent().hasExtra("MODE")){
          Bundle extras = activity.getIntent().getExtras();
          transportMode = (TransportMode)extras.getSerializable("MODE");
        }
        // No footer is added while closing is blocked. Otherwise the import screen, and other
        // screens when the AUTOSYNC extra is true, get a paging footer with its button hidden;
        // other screens get the feed footer.
        if(!listener.isCloseBlocked()){
	     LayoutInflater layoutInflater = activity.getLayoutInflater();
	     View moreFooter;
	     if(TransportMode.IMPORT != transportMode) {
	    	 if (!activity.getIntent().getBooleanExtra("AUTOSYNC", false)) {
	    		 moreFooter = layoutInflater.inflate(R.layout.feed_footer, null);
	    	 } else {
	    		 if(BuildVariant.isThBuild()) {
	    			 activity.findViewById(R.id.sync_bookshelf_button).setVisibility(View.GONE);
	    		 }
	    		 moreFooter = layoutInflater.inflate(R.layout.paging_footer, null);
	    		 moreFooter.findViewById(R.id.paging_button).setVisibility(View.GONE);
			 	 activity.findViewById(R.id.paging_container).setVisibility(View.GONE);
			 	 activity.findViewById(R.id.empty_items).setVisibility(View.GONE);
	    	 }
	     }else{
	    	 if(BuildVariant.isThBuild()) {
	    		 activity.findViewById(R.id.sync_bookshelf_button).setVisibility(View.GONE);
	    	 }
	    	 moreFooter = layoutInflater.inflate(R.layout.paging_footer, null);
	   	     moreFooter.findViewById(R.id.paging_button).setVisibility(View.GONE);
	    	 activity.findViewById(R.id.paging_container).setVisibility(View.GONE);
	   	 }
       // Added as not selectable, so taps on the footer don't reach onListItemClick, whose
       // position indexes items.
       listView.addFooterView(moreFooter, null, false);
       }
   	   // データベースの準備
       dbHelper = new DatabaseHelper(activity.getApplicationContext());
       // Opened here so it exists when onStart runs reload, which hands it to the sync task.
       database = dbHelper.getWritableDatabase();
       setDao = new BookshelfSetDao(database);   	   
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Checked at attach time so a wrong host fails at once instead of at the first use of
		// listener.
		if (!(activity instanceof SetListListener)) {
			throw new ClassCastException("activity が OnListItemClickListener を実装していません.");
		}
		listener = (SetListListener)activity;	
	}

  @Override
  public void onDestroy() {
	// dbHelper stays null if the fragment is destroyed before onActivityCreated ran.
	if (dbHelper != null) {
		dbHelper.close();
	}
	super.onDestroy();
  }
    
  @Override
  public void onStart() {
	super.onStart();
 	// The dialog is built once and reused; it can't be cancelled, so it stays up until a fetch
 	// callback calls dismissWaitDialog.
 	if(waitDialog == null){
	  waitDialog = new WaitDialog(activity);
      waitDialog.setCancelable(false);
      waitDialog.setCanceledOnTouchOutside(false);
      waitDialog.show();
    }else{
      waitDialog.show();
	}
	// The sets are fetched on every start; the fetch's callbacks dismiss the dialog.
	reload();
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
	super.onListItemClick(l, v, position, id);
	// Positions map straight to items because no header views are added; forceRefresh tells the
	// listener whether the last fetch was a refresh.
	SetItem item = (SetItem)items.get(position);
	listener.onTransferRequested(item.getValues(), forceRefresh);
  }
}
