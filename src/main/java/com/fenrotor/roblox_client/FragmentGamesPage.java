/*
 * Shows a scrolling list of games four to a row, filling the rows from a game list fetched in
 * blocks and loading each game's thumbnail in two stages. Scroll callbacks record the visible rows
 * and call updateGameDataFetching, which runs at most one GamesPageAsyncTask for the missing games
 * around the view. Its onPostExecute stores the results in mGameData and redraws rows still
 * waiting for data. The adapter fills each row's four frames from mGameData and, for images not in
 * the bitmap cache, starts a GamesPageThumbnailAsyncTask that looks up the image URL and hands it
 * to ImageViewHttpLoader. One ImageViewStateTracking per ImageView records which game index it is
 * loading or showing, so late thumbnail lookups for a reused or scrapped view are dropped, and all
 * tasks share one bounded thread pool.
 */
package com.fenrotor.roblox_client;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//========================================================================

public class FragmentGamesPage extends Fragment
    implements AbsListView.OnScrollListener,
               AbsListView.RecyclerListener
{
    private static final String TAG = "roblox_client";
    
    //====================================================================
    
    // Handler on the main thread.
    
    private static Handler sUIThreadHandler =
        new Handler(Looper.getMainLooper());
    
    //====================================================================
    
    // Dedicated thread pool for the games page and thumbnail loads.
    
    private static final int CORE_POOL_SIZE = 12;
    private static final int MAXIMUM_POOL_SIZE = 12;
    private static final int KEEP_ALIVE = 1;
    
    /**
     * Names pool threads "GamesPage 0", "GamesPage 1" and so on; the atomic counter keeps the
     * numbers distinct when threads are created concurrently.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(0);
        
        @Override
        public Thread newThread(Runnable runnable)
        {
            return new Thread(runnable, "GamesPage " + mCount.getAndIncrement());
        }
    };
    
    /**
     * Bounds the waiting tasks: with all 12 threads busy and 256 tasks queued, a further
     * executeOnExecutor throws RejectedExecutionException, which each caller in this class
     * catches, and each caller then undoes its tracking.
     */
    private static final int MAX_ASYNC_TASK = 256;
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
        new LinkedBlockingQueue<Runnable>(MAX_ASYNC_TASK);
    
    /**
     * Shared by page fetches, thumbnail lookups and ImageViewHttpLoader image loads; being static,
     * it is not tied to any one fragment instance.
     */
    public static final Executor sThreadPoolExecutor = new ThreadPoolExecutor(
        CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
        sPoolWorkQueue, sThreadFactory);
    
    //====================================================================
    
    private ActivityNativeSidebar mActivity = null;
    
    private TextView  mPageStatus = null;
    private ListView  mListView   = null;
    
    private GameRowListAdapter mGameRowListAdapter = null;
    
    /**
     * Fetched games keyed by game index, which is row * NUM_FRAMES_PER_ROW + frame; a missing key
     * means not fetched yet. It is a fragment field that onCreateView does not reset, so fetched
     * data survives onDestroyView.
     */
    private SparseArray<GameData> mGameData = new SparseArray<GameData>();
    
    /**
     * Scratch slots for the four frames of the row being worked on, filled by openFindFramesScope
     * and cleared by closeFindFramesScope, valid only between those calls; every user runs on the
     * main thread, one row at a time.
     */
    FrameLayout[] mCurrentFrames = new FrameLayout[ NUM_FRAMES_PER_ROW ];
    
    /**
     * Maps each inflated thumbnail ImageView to its tracking state; onCreateView rebuilds it
     * empty, and entries are added only when getOrUpdateView inflates a new row.
     */
    private Map<ImageView, ImageViewStateTracking> mImageViewStateTracker =
        null;
    
    /**
     * The one page fetch in flight, or null; while it is non-null, updateGameDataFetching starts
     * nothing until its onPostExecute clears it.
     */
    private GamesPageAsyncTask mGamesPageAsyncTask = null;
    
    private final static int NUM_FRAMES_PER_ROW = 4;
    
    /**
     * Visible adapter positions, which are row indexes, not game indexes; set by onScroll.
     */
    int mFirstVisibleRow = 0;
    int mLastVisibleRow  = 0;
    
    /**
     * Last state from onScrollStateChanged; updateGameDataFetching reads it to skip fetching
     * during a fling.
     */
    int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    
    //====================================================================
    
    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState )
    {
        View rootView = inflater.inflate(
            R.layout.fragment_games_page, container, false );
        
        mPageStatus = ((TextView)
            rootView.findViewById(R.id.games_page_status));
        
        mListView = ((ListView)
            rootView.findViewById(R.id.games_page_listview));
        
        mGameRowListAdapter = new GameRowListAdapter();
        mListView.setAdapter(mGameRowListAdapter);
        
        // The fragment itself receives scroll events, which drive fetching, and scrap events,
        // which reset the frames of recycled rows.
        mListView.setOnScrollListener(this);
        mListView.setRecyclerListener(this);
        
        mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        
        // Less drifting.
        
        mListView.setFriction(2 * ViewConfiguration.getScrollFriction());
        
        mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        mListView.setOnItemClickListener(
            new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id)
                {
                    // Each list position is one row of four games, so row 2 covers game indexes 8
                    // to 11; the handler only logs that range.
                    int first = position * NUM_FRAMES_PER_ROW;
                    int  last = position * NUM_FRAMES_PER_ROW
                                + NUM_FRAMES_PER_ROW - 1;
                    
                    String s = Utils.format(
                        "OnItemClick: %d..%d", first, last);
                    
                    Log.i(TAG, s);
                }
            } );
        
        // A page fetch left over from an earlier view is cancelled without interrupting its thread
        // and forgotten; as a cancelled AsyncTask its onPostExecute does not run, and the call
        // below can start a fresh fetch.
        if (mGamesPageAsyncTask != null)
        {
            mGamesPageAsyncTask.cancel(false);  // no thread interrupt
            mGamesPageAsyncTask = null;
        }
        
        // New views get fresh trackers; entries for ImageViews of the destroyed view go away with
        // the old map.
        mImageViewStateTracker = new HashMap<ImageView, ImageViewStateTracking>();
        
        mFirstVisibleRow = 0;
        mLastVisibleRow = 5;  // estimated for UI refresh after taking focus
        
        // Starts fetching before any onScroll reports the real range: rows 0 to 5 plus the margin
        // give games 0 to (5 + 3) * 4 + 3 = 35.
        updateGameDataFetching();
        
        return rootView;
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        // Only view-bound references are dropped here; mGameData and mActivity stay, and
        // onCreateView rebuilds the list, adapter and tracker map.
        mListView           = null;
        mGameRowListAdapter = null;
        mImageViewStateTracker = null;
    }
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast requires the host activity to be an ActivityNativeSidebar; any other activity
        // throws ClassCastException here.
        mActivity = (ActivityNativeSidebar) activity;
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        mActivity = null;
    }
    
    //====================================================================
    
    private static class GameData
    {
        /**
         * All four values are kept as the strings read from the page JSON, the player count
         * included, and shown as text unchanged.
         */
        public String  mPlaceId;
        public String  mName;
        public String  mCreatorName;
        public String  mPlayerCount;
    }
    
    //====================================================================
    
    public boolean isGameDataFetched( int startIndex )
    {
        // Checks the whole row: startIndex 8 needs indexes 8, 9, 10 and 11 all present, so a row
        // with any gap stays blank.
        for (int i = startIndex; i < startIndex + NUM_FRAMES_PER_ROW; i++)
            if (mGameData.get(i) == null)
                return false;
        
        return true;
    }
    
    /**
     * Called from onCreateView, both scroll callbacks and the end of a full page; each call either
     * returns early or starts one task for the missing block around the visible rows.
     */
    public void updateGameDataFetching()
    {
        if (mScrollState == OnScrollListener.SCROLL_STATE_FLING)
            return;  // while flinging only
        
        // Only one page fetch at a time.
        
        if (mGamesPageAsyncTask != null)
            return;
        
        final int MARGIN = 3;  // number of extra rows fetched off-screen
        
        // Example: rows 10 to 15 visible give start (10 - 3) * 4 = 28 and last (15 + 3) * 4 + 3 =
        // 75, so games 28 to 75 are considered.
        int start = (mFirstVisibleRow - MARGIN) * NUM_FRAMES_PER_ROW;
        int  last = (mLastVisibleRow  + MARGIN) * NUM_FRAMES_PER_ROW
                    + (NUM_FRAMES_PER_ROW - 1);
        
        // Near the top the margin would go negative, for example first row 1 gives -8, so start is
        // raised to 0.
        if (start < 0)
            start = 0;
        
        // Shrink the range from both ends past already fetched games.
        
        for (; start <= last && mGameData.get(start) != null; start++) {}
        
        // Only the ends are trimmed: if 28 to 40 and 70 to 75 are fetched, the request becomes 41
        // to 69 with length 29, and fetched games inside that span are requested again.
        for (; start <= last && mGameData.get(last) != null; last--) {}
        
        // When everything from start to last is already fetched, start passes last and nothing is
        // requested.
        if (start > last)
            return;  // no work
        
        // The task is recorded before it is submitted, so the field blocks a second fetch as soon
        // as this method returns.
        mGamesPageAsyncTask = new GamesPageAsyncTask();
        mGamesPageAsyncTask.mStart  = start;
        mGamesPageAsyncTask.mLength = last - start + 1;
        
        try
        {
            // The null parameter array is never read; doInBackground takes its range from mStart
            // and mLength.
            mGamesPageAsyncTask.executeOnExecutor(sThreadPoolExecutor, (Void[]) null);
        }
        catch (RejectedExecutionException e)
        {
            String s = Utils.format(
                "Flooding GamesPageAsyncTask: %d..%d", start, last);
            
            Log.e(TAG, s);
            // Clearing the field lets the next scroll callback retry the same range.
            mGamesPageAsyncTask = null;
        }
    }
    
    //====================================================================
    
    private class GameRowListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            // The list has this fixed number of rows however many games are fetched; rows without
            // data stay blank.
            return 5000 + 120;
        }
        
        @Override
        public Object getItem(int i) { return null; }
        @Override
        public long   getItemId(int i) { return i; }
        
        @Override
        public View getView( int i, View convertView, ViewGroup parent )
        {
            // Normal list requests pass isUpdating false, so every frame of the row is rewritten.
            return getOrUpdateView(i, convertView, parent, false);
        }
        
        /**
         * Builds or refreshes one row. isUpdating is true only when
         * GamesPageAsyncTask.onPostExecute redraws a recorded row in place; parent is then null
         * and convertView is the row recorded in the tracker, so nothing is inflated, and frames
         * already on the right game index are left alone.
         */
        public View getOrUpdateView(
            int rowIndex, View convertView, ViewGroup parent, boolean isUpdating)
        {
            View rowView = convertView;
            
            // The finally clears mCurrentFrames on every exit, the early break and any exception
            // included.
            try
            {
                // A new row gets its four item layouts added into the empty frames and one tracker
                // per ImageView, so every ImageView the adapter later looks up has a tracker
                // entry.
                if (rowView == null)
                {
                    LayoutInflater inflater =
                        LayoutInflater.from(parent.getContext());
                    
                    rowView = inflater.inflate(
                        R.layout.fragment_games_page_row, parent, false);
                    
                    openFindFramesScope(rowView);
                    
                    // Inflate row item images (frames).
                    
                    for (int i = 0; i < NUM_FRAMES_PER_ROW; i++)
                    {
                        View v = inflater.inflate(
                            R.layout.fragment_games_page_item, parent, false);
                        
                        mCurrentFrames[i].addView(v);
                        
                        // mCurrentFrames[i] is empty frame layout.
                        
                        ImageView iv = (ImageView) mCurrentFrames[i].findViewById(
                            R.id.fragment_games_page_image);
                        
                        {
                            ImageViewStateTracking t =
                                new ImageViewStateTracking();
                            
                            mImageViewStateTracker.put(iv, t);
                            
                            // Only frame 0 carries the row position and view, so each row appears
                            // once in the redraw pass of GamesPageAsyncTask.onPostExecute.
                            if (i == 0)
                            {
                                t.mListViewPosition     = rowIndex;
                                t.mListViewConvertView  = rowView;
                            }
                        }
                    }
                }  // inflate items
                else
                {
                    // A recycled row already has its frames and trackers; only the scope needs
                    // setting.
                    openFindFramesScope(rowView);
                }
                
                rowRefresh:
                {
                    // Reset and reuse the frames/views.
                    // Blank the row if its game data is not fetched yet.
                    
                    int gameIndexFirst = rowIndex * NUM_FRAMES_PER_ROW;
                    
                    // Example: row 3 needs games 12 to 15; if any of them is missing the whole row
                    // stays blank.
                    boolean isGameDataFetched = isGameDataFetched(gameIndexFirst);
                    
                    if (!isGameDataFetched)
                    {
                        // A reused row still shows its previous game, so it is blanked; a new row
                        // keeps its inflated content, and during an update a row still missing
                        // data is left unchanged.
                        if (!isUpdating && convertView != null)
                            blankFramesInScope(rowIndex, rowView);
                        
                        // Leaving the labelled block skips the frame pass; the finally still
                        // closes the scope.
                        break rowRefresh;
                    }
                    
                    // Set text and show image if cached.
                    
                    for (int i = 0; i < NUM_FRAMES_PER_ROW; i++)
                    {
                        FrameLayout frameLayout = mCurrentFrames[i];
                        
                        ImageView iv = (ImageView) frameLayout.findViewById(
                            R.id.fragment_games_page_image);
                        
                        ImageViewStateTracking t =
                            mImageViewStateTracker.get(iv);
                        
                        int currentIndex = gameIndexFirst + i;
                        
                        // In an update, a frame whose tracker already holds this game index is
                        // skipped; a normal getView rewrites every frame.
                        if (!isUpdating || t.getCurrentIndex() != currentIndex)
                        {
                            GameData gameData = mGameData.get(currentIndex);
                            
                            {
                                // Three cases follow: a cached bitmap, a miss for a new index,
                                // which starts a lookup, or a miss for the index the tracker
                                // already holds, which leaves the frame as it is.
                                Bitmap b = ImageViewHttpLoader.checkBitmapCache(
                                    gameData.mPlaceId);
                                
                                // On a cache hit the image is set at once, any tracked thumbnail
                                // task is dropped through setSwitchToNoTask, and reading
                                // getClearScrapped resets the scrap flag.
                                if (b != null)
                                {
                                    iv.setImageBitmap(b);
                                    t.setSwitchToNoTask(currentIndex);
                                    t.getClearScrapped();
                                }
                                else if (t.getCurrentIndex() != currentIndex)
                                {
                                    // Must do this on frames in range.
                                    // Could be using reused frame item.
                                    
                                    if (t.getClearScrapped())
                                        iv.setImageDrawable(getResources().
                                            getDrawable(R.drawable.grey));
                                    
                                    // The grey placeholder above only replaces the drawable
                                    // cleared in onMovedToScrapHeap; a frame that was not scrapped
                                    // keeps its old image until the new one arrives. Each task
                                    // carries the view, place id, tracker and index it was started
                                    // for, and its onPostExecute compares them to detect
                                    // staleness.
                                    GamesPageThumbnailAsyncTask task =
                                        new GamesPageThumbnailAsyncTask();
                                    
                                    task.mImageView = iv;
                                    task.mPlaceId   = gameData.mPlaceId;
                                    task.mTracking  = t;
                                    task.mIndex     = currentIndex;
                                    
                                    // A tracker that still holds a task is switched to the new
                                    // one, so the old task no longer matches the index and is
                                    // ignored when it finishes; an idle tracker starts fresh.
                                    if (t.isStarted())
                                        t.setSwitchTo(task, currentIndex);
                                    else
                                        t.setStarting(task, currentIndex, false);
                                    
                                    try
                                    {
                                        task.executeOnExecutor(sThreadPoolExecutor, (Void[]) null);
                                    }
                                    catch (RejectedExecutionException e)
                                    {
                                        String s = Utils.format(
                                            "Flooding GamesPageThumbnailAsyncTask: %d : %s",
                                            currentIndex, task.mPlaceId);
                                        
                                        Log.e(TAG, s);
                                        // setCancel resets the index to -1, so the next getView
                                        // for this row sees a different index and tries again.
                                        t.setCancel();
                                    }
                                }
                            }
                            
                            // The first frame keeps the row position and view
                            // so that the row can be refreshed once the page
                            // data arrives in GamesPageAsyncTask.onPostExecute.
                            
                            if (i == 0)
                            {
                                t.mListViewPosition    = rowIndex;
                                t.mListViewConvertView = rowView;
                            }
                            
                            // No async for ListView item info (text, row reuse).
                            
                            {
                                // Texts are written whenever the frame is rewritten, even while
                                // its image is still loading.
                                TextView tv = (TextView) frameLayout.findViewById(
                                    R.id.fragment_games_page_link);
                                
                                tv.setText(gameData.mName);
                                
                                tv = (TextView) frameLayout.findViewById(
                                    R.id.fragment_games_page_creator);
                                
                                tv.setText(gameData.mCreatorName);
                                
                                tv = (TextView) frameLayout.findViewById(
                                    R.id.fragment_games_page_player_number);
                                
                                tv.setText(gameData.mPlayerCount);
                            }
                        }  // reusing frame
                    }  // row item pass
                }  // rowRefresh
            }
            finally { closeFindFramesScope(); }
            
            return rowView;
        }
        
        /**
         * Resets all four frames of the row in scope to the grey placeholder with empty texts; the
         * caller must have opened the scope for rowView first.
         */
        public void blankFramesInScope(int rowIndex, View rowView)
        {
            for (int i = 0; i < NUM_FRAMES_PER_ROW; i++)
            {
                FrameLayout frameLayout = mCurrentFrames[i];
                
                ImageView iv = (ImageView) mCurrentFrames[i].findViewById(
                    R.id.fragment_games_page_image);
                
                ImageViewStateTracking t =
                    mImageViewStateTracker.get(iv);
                
                // Drop any pending thumbnail load for this frame, and its game index.
                
                t.setSwitchToNoTask(-1);
                
                // Recording the row on frame 0 while its index is -1 is what lets
                // GamesPageAsyncTask.onPostExecute find this row and redraw it once its games
                // arrive.
                if (i == 0)
                {
                    t.mListViewPosition    = rowIndex;
                    t.mListViewConvertView = rowView;
                }
                
                iv.setImageDrawable(getResources().
                    getDrawable(R.drawable.grey));
                
                TextView tv = (TextView) frameLayout.findViewById(
                    R.id.fragment_games_page_link);
                
                tv.setText("");
                
                tv = (TextView) frameLayout.findViewById(
                    R.id.fragment_games_page_creator);
                
                tv.setText("");
                
                tv = (TextView) frameLayout.findViewById(
                    R.id.fragment_games_page_player_number);
                
                tv.setText("");
            }
        }
    }
    
    /**
     * Slots 0 to 3 get the frames whose ids end in 1 to 4, and slot i shows game rowIndex * 4 + i.
     */
    void openFindFramesScope(View rowView)
    {
        mCurrentFrames[0] = (FrameLayout) rowView.findViewById(
            R.id.fragment_games_page_item_1);
        
        mCurrentFrames[1] = (FrameLayout) rowView.findViewById(
            R.id.fragment_games_page_item_2);
        
        mCurrentFrames[2] = (FrameLayout) rowView.findViewById(
            R.id.fragment_games_page_item_3);
        
        mCurrentFrames[3] = (FrameLayout) rowView.findViewById(
            R.id.fragment_games_page_item_4);
    }
    
    /**
     * With the slots cleared, a use outside a scope fails at once with a NullPointerException and
     * cannot reach another row's frames.
     */
    void closeFindFramesScope()
    {
        for (int i = 0; i < NUM_FRAMES_PER_ROW; i++)
            mCurrentFrames[i] = null;
    }
    
    //====================================================================
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // The state is stored before fetching, so leaving a fling lets the fetch skipped during it
        // run now.
        mScrollState = scrollState;
        
        // Scrolled from FLING to IDLE.
        
        updateGameDataFetching();
    }
    
    @Override
    public void onScroll(
        AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount)
    {
        // Example: firstVisibleItem 10 with 6 visible rows gives rows 10 to 15.
        mFirstVisibleRow = firstVisibleItem;
        mLastVisibleRow  = firstVisibleItem + visibleItemCount - 1;
        
        updateGameDataFetching();
        
        // UI refresh while dragging or flinging.
        
        sUIThreadHandler.post(
            new Runnable() {
                @Override
                public void run() {
                    // Shows 1-based game numbers: rows 10 to 15 give " 41 .. 64". The runnable
                    // reads the fields when it runs, so it shows the latest range.
                    mPageStatus.setText(Utils.format(" %d .. %d",
                        mFirstVisibleRow * NUM_FRAMES_PER_ROW + 1,
                        (mLastVisibleRow  + 1) * NUM_FRAMES_PER_ROW) );
                    
                } } );
    }
    
    /**
     * Called when the list recycles a row: each thumbnail is cleared and its tracker reset to
     * index -1 with no task, so late lookups for the old game count as stale, and the scrap flag
     * makes getOrUpdateView show the grey placeholder on reuse.
     */
    @Override
    public void onMovedToScrapHeap(View rowView)
    {
        openFindFramesScope(rowView);
        
        for (int i = 0; i < NUM_FRAMES_PER_ROW; i++)
        {
            ImageView iv = (ImageView) mCurrentFrames[i].findViewById(
                R.id.fragment_games_page_image);
            
            iv.setImageDrawable(null);
            
            ImageViewStateTracking t = mImageViewStateTracker.get(iv);
            t.setScrapped();
        }
        
        closeFindFramesScope();
    }
    
    //====================================================================
    
    private class GamesPageAsyncTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Set by updateGameDataFetching before execution: the first game index and the count
         * requested.
         */
        public int mStart  = -1;
        public int mLength = -1;
        
        private String      mResponse  = null;
        private JSONArray   mJson      = null;
        /**
         * Sized to the requested length; only the first mCount entries are complete.
         */
        private GameData[]  mNewGameData = null;
        private int         mCount     = 0;  // entries read whole, from mStart on
        
        @Override
        @SuppressLint("DefaultLocale")
        protected Void doInBackground(Void... v_)
        {
            // startRows and maxRows carry mStart and mLength, so the request asks for mLength
            // games starting at index mStart.
            String spec = String.format(
                "https://www.games.example/Games/List-Json?" +
                "sortFilter=0&startRows=%d&maxRows=%d&genreFilter=1",
                mStart, mLength);
            
            // Runs on a pool thread; a null reply leaves mJson null, which onPostExecute reports
            // as a connection failure.
            mResponse = HttpAgent.readUrlToString(spec, null);
            
            if (mResponse != null)
            {
                try
                {
                    // Wrap the JSON array in an object under key "j".
                    
                    mJson = (new JSONObject(
                        Utils.format("{\"j\":%s}", mResponse))).getJSONArray("j");
                    
                    // Example: mStart 28 and mLength 48 with a reply of 20 games: entries 0 to 19
                    // parse, reading entry 20 throws, and mCount stays 20.
                    mNewGameData = new GameData[mLength];
                    
                    for (int i = 0; i < mLength; i++)
                    {
                        JSONObject j = mJson.getJSONObject(i);
                        
                        GameData gd = mNewGameData[i] = new GameData();
                        
                        // All four fields are read as strings. A missing key, or a reply shorter
                        // than mLength, throws JSONException and ends the page at mCount.
                        gd.mPlaceId     = j.getString("PlaceID");
                        gd.mName        = j.getString("Name");
                        gd.mCreatorName = j.getString("CreatorName");
                        gd.mPlayerCount = j.getString("PlayerCount");
                        mCount = i + 1;
                    }
                }
                
                catch (JSONException e)
                {
                    // A failure before the array is set leaves mJson null; a later failure keeps
                    // the games already read.
                    Log.e(TAG, "Games page JSON fail");
                }
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void v_)
        {
            super.onPostExecute(v_);
            
            // The fragment is detached or its view is gone, so there is nothing to update.
            Activity activity = getActivity();
            if (activity == null || getView() == null) return;
            
            if (mJson != null)
            {
                // Games are stored at their absolute index, so the example page fills indexes 28
                // to 47.
                for (int i = 0; i < mCount; i++)
                    mGameData.put(mStart + i, mNewGameData[i]);
                
                // Redraws rows that were shown while their games were missing: only frame-0
                // trackers hold a row position, and index -1 means that frame shows no game. The
                // recorded convertView is reused, so no inflation adds entries to the map while it
                // is iterated.
                for (Map.Entry<ImageView, ImageViewStateTracking> e : mImageViewStateTracker.entrySet())
                {
                    ImageViewStateTracking t = e.getValue();
                    
                    if (t.mListViewPosition == -1)
                        continue;
                    
                    if (t.getCurrentIndex() == -1)
                    {
                        mGameRowListAdapter.getOrUpdateView(
                            t.mListViewPosition, t.mListViewConvertView, null, true);
                    }
                }
                
                // Clear the task before calling updateGameDataFetching, otherwise the
                // one-fetch-at-a-time check returns early. Each whole page starts the next one
                // until the visible window is filled; a short one ends the games for now.
                mGamesPageAsyncTask = null;
                if (mCount == mLength)
                    updateGameDataFetching();
            }
            else
            {
                // Shown when there was no reply or it could not be parsed into an array; mActivity
                // comes from onAttach.
                AlertDialog alertDialog =
                    (new AlertDialog.Builder(mActivity)).create();
                
                alertDialog.setTitle("Cannot connect to games page");
                alertDialog.setIcon(R.drawable.crate);
                alertDialog.show();
                
                // The next scroll fetches again.
                mGamesPageAsyncTask = null;
            }
        }
    }  // GamesPageAsyncTask
    
    //====================================================================
    
    private class GamesPageThumbnailAsyncTask extends AsyncTask<Void, Void, Void>
    {
        public ImageView    mImageView = null;  // onPostExecute for ImageViewHttpLoader
        public String       mPlaceId   = null;
        /**
         * Tracker of mImageView; its current index is compared with mIndex to tell whether this
         * lookup is still wanted.
         */
        public ImageViewStateTracking mTracking = null;
        
        public int mIndex = -1;  // in mGameData
        
        private String      mResponse  = null;
        private JSONObject  mJson      = null;
        
        @Override
        protected Void doInBackground(Void... v_)
        {
            // Requested thumbnail size in pixels, put into the lookup URL together with the place
            // id as asset id.
            final int WITDH  = 396;
            final int HEIGHT = 216;
            
            String spec = Utils.format(
                "https://www.games.example/asset-thumbnail/json" +
                "?assetId=%s&width=" + WITDH + "&height=" + HEIGHT + "&format=jpeg",
                mPlaceId);
            
            // Runs on a pool thread; a null reply or unparsable JSON leaves mJson null.
            mResponse = HttpAgent.readUrlToString(spec, null);
            
            if (mResponse != null)
            {
                try
                {
                    mJson = new JSONObject(mResponse);
                }
                
                catch (JSONException e)
                {
                    Log.e(TAG, "Games page thumbnail JSON fail");
                }
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void v_)
        {
            super.onPostExecute(v_);
            
            Activity activity = getActivity();
            // A detached fragment drops the result without touching the tracker.
            if (activity == null) return;
            
            if (mJson == null)
                Log.e(TAG, "Cannot connect to games page icon JSON.");
            else if (mTracking.getCurrentIndex() != mIndex)
            {
                // Stale.
            }
            else
            {
                // Still current: the lookup task is released, and the tracker then records the
                // image loader under the same index, which setStarting with continuing true
                // checks.
                mTracking.setDone(this);
                
                try
                {
                    String url = mJson.getString("Url");
                    
                    // The loader gets the same view, place id, tracker and index, and the image
                    // URL as its argument.
                    ImageViewHttpLoader i = new ImageViewHttpLoader(
                        mImageView, mPlaceId, mTracking, mIndex);
                    
                    mTracking.setStarting(i, mIndex, true);
                    
                    i.executeOnExecutor(sThreadPoolExecutor, url);
                }
                
                catch (JSONException e)
                {
                    Log.e(TAG, "Games page icon incomplete JSON.");
                }
                
                catch (RejectedExecutionException e)
                {
                    Log.e(TAG, "Flooding ImageViewHttpLoader");
                    // Resetting to index -1 lets the next getView of this row start over.
                    mTracking.setCancel();
                }
            }
        }
    }  // GamesPageThumbnailAsyncTask
    
    //====================================================================
    
    // Keeps track of which game index (in mGameData) an ImageView is
    // loading or showing, and its pending task, so that stale loads
    // are not applied to a reused ImageView.
    
    private static class ImageViewStateTracking implements
        ImageViewHttpLoader.TaskTracking
    {
        /**
         * -1 when the view shows or loads no game; otherwise the index in mGameData being loaded
         * or shown.
         */
        private int     mCurrentIndexInternal   = -1;
        /**
         * The task now working for this view, a thumbnail lookup or an ImageViewHttpLoader; null
         * when idle or done.
         */
        private AsyncTask mAsyncTaskInternal    = null;
        
        /**
         * Set by setScrapped and read-and-cleared by getClearScrapped.
         */
        public boolean mListViewIsScrapInternal = false;
        
        public int mListViewPosition = -1;  // for refresh onPostExecute GamesPageAsyncTask
        /**
         * Row view recorded together with mListViewPosition; only frame 0 of a row sets both.
         */
        public View mListViewConvertView = null;
        
        /**
         * Part of ImageViewHttpLoader.TaskTracking; callers compare it with their own index to
         * spot stale work.
         */
        @Override
        public int getCurrentIndex() { return mCurrentIndexInternal; }
        
        /**
         * Releases the task but keeps the index, so getOrUpdateView sees the same index and starts
         * no other lookup for it.
         */
        @Override
        public void setDone(AsyncTask task)
        {
            if (task != mAsyncTaskInternal)
                Log.w(TAG, "ImageViewStateTracking done task mismatch");
            
            mAsyncTaskInternal = null;
            
            if (mCurrentIndexInternal == -1)
                Log.e(TAG, "ImageViewStateTracking done but no index");
        }
        
        /**
         * Records a task for gameIndex on an idle tracker; continuing true means the caller is the
         * next stage of a load already under this index. Mismatches are only logged, and the new
         * values are stored anyway.
         */
        public void setStarting(AsyncTask newOrContinuingTask, int gameIndex, boolean continuing)
        {
            if (mAsyncTaskInternal != null)
                Log.e(TAG, "ImageViewStateTracking starting task without finishing");
            
            mAsyncTaskInternal = newOrContinuingTask;
            
            if (continuing)
                if (mCurrentIndexInternal != gameIndex)
                    Log.e(TAG, "ImageViewStateTracking continuing task not started");
            
            mCurrentIndexInternal = gameIndex;
        }
        
        // Drop the tracked task and index.
        
        public void setCancel()
        {
            // Logs when nothing was tracked but resets anyway; the index -1 makes a running task's
            // result stale.
            if (mAsyncTaskInternal == null)
                Log.e(TAG, "ImageViewStateTracking scrapping non-existant task");
            
            mAsyncTaskInternal      = null;
            mCurrentIndexInternal   = -1;
        }
        
        /**
         * Replaces a running task with one for another index; the old task then fails its index
         * check and is ignored when it finishes.
         */
        public void setSwitchTo(AsyncTask newTask, int gameIndex)
        {
            if (mAsyncTaskInternal == null || mCurrentIndexInternal == -1)
                Log.e(TAG, "ImageViewStateTracking switching from non-existant task");
            
            if (mCurrentIndexInternal == gameIndex)
                Log.e(TAG, "ImageViewStateTracking switching to same index");
            
            mAsyncTaskInternal      = newTask;
            mCurrentIndexInternal   = gameIndex;
        }
        
        /**
         * Used when no load is needed: a cache hit stores the shown game index, and -1 marks the
         * frame blank. Any tracked task is first dropped through setCancel, whose -1 is then
         * overwritten.
         */
        public void setSwitchToNoTask(int gameIndex)
        {
            if (mAsyncTaskInternal != null)
                setCancel();
            
            mCurrentIndexInternal = gameIndex;
        }
        
        /**
         * True while a task is tracked; getOrUpdateView uses it to choose setSwitchTo over
         * setStarting.
         */
        public boolean isStarted()
        {
            boolean b = (mAsyncTaskInternal != null);
            
            if (b && mCurrentIndexInternal == -1)
                Log.e(TAG, "ImageViewStateTracking started but no index");
            
            return b;
        }
        
        /**
         * Unlike setCancel it logs nothing and also sets the scrap flag; row position and view are
         * kept.
         */
        public void setScrapped()
        {
            mAsyncTaskInternal      = null;
            mCurrentIndexInternal   = -1;
            
            mListViewIsScrapInternal = true;
        }
        
        /**
         * Returns the flag and clears it, so the grey placeholder is drawn at most once after each
         * scrap.
         */
        public boolean getClearScrapped()
        {
            boolean scrapped = mListViewIsScrapInternal;
            mListViewIsScrapInternal = false;
            return scrapped;
        }
    }
}

//========================================================================
